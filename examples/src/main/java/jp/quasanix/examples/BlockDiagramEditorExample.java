/*
 * Hosts a BlockDiagramEditor in a bare SWT shell outside the workbench and runs the event loop
 * until the shell is disposed.
 */
package jp.quasanix.examples;

import java.io.File;
import java.lang.reflect.Proxy;

import jp.quasanix.hasctool.ui.views.grapheditor.BlockDiagramEditor;
import jp.quasanix.stubs.LocalWorkspace;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Does the workbench's part for the block diagram editor: opens it on the diagram file named on the
 * command line, and saves when the shell is closed dirty.
 */
public class BlockDiagramEditorExample {

	/** Opens the editor on args[0]. */
	public static void main(final String[] args) throws Exception {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("Block diagram: " + args[0]);
		shell.setLayout(new FillLayout());
		BlockDiagramEditor editor = new BlockDiagramEditor();
		// Every method of this site returns null. A site method with a primitive result would
		// throw NullPointerException, since a proxy cannot return null for it.
		IEditorSite site = (IEditorSite) Proxy.newProxyInstance(IEditorSite.class.getClassLoader(),
				new Class<?>[] { IEditorSite.class }, (proxy, method, methodArgs) -> null);
		// init comes before createPartControl, the order the workbench uses.
		editor.init(site, new FileEditorInput(LocalWorkspace.file(new File(args[0]))));
		editor.createPartControl(shell);
		// Close fires before the shell is disposed, so the editor can still save. doSave gets no
		// progress monitor.
		shell.addListener(SWT.Close, e -> {
			if (editor.isDirty()) {
				editor.doSave(null);
			}
		});
		shell.setSize(800, 500);
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
}
