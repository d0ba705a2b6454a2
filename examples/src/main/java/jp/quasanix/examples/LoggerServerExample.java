/*
 * Runs StartServerHandler from a single button outside the workbench. The handler keeps the
 * running server in HascLoggerServer's static fields, so alternate presses start and stop it, and
 * the start branch shows its port and confirmation dialogs over this shell.
 */
package jp.quasanix.examples;

import java.io.File;
import java.util.Collections;

import jp.quasanix.loggerserver.HascLoggerServer;
import jp.quasanix.loggerserver.handlers.StartServerHandler;
import jp.quasanix.stubs.LocalWorkspace;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;

/**
 * Does the workbench's part for StartServerHandler: each press of the button runs the command with
 * the shell and a selection of the data folder named on the command line.
 */
public class LoggerServerExample {

	public static void main(String[] args) throws Exception {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("Logger server");
		shell.setLayout(new FillLayout());
		Button button = new Button(shell, SWT.PUSH);
		button.setText("Start / stop the logger server");
		// Built once from args[0] and reused on every press; the handler reads it only when
		// starting.
		StructuredSelection selection = new StructuredSelection(LocalWorkspace.folder(new File(args[0])));
		button.addListener(SWT.Selection, e -> {
			// The selection is also the context's default variable, but HandlerUtil reads the two
			// named variables added below.
			EvaluationContext context = new EvaluationContext(null, selection);
			context.addVariable(ISources.ACTIVE_SHELL_NAME, shell);
			context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, selection);
			try {
				new StartServerHandler().execute(new ExecutionEvent(null, Collections.emptyMap(), null, context));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});
		shell.setSize(320, 100);
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
		// A server still running when the window closes is stopped after the display is gone,
		// passing null just as a stop does.
		if (HascLoggerServer.server != null) {
			HascLoggerServer.toggleServer(null);
		}
	}
}
