/*
 * An Eclipse editor that loads a block diagram from its workspace file with XMLDecoder and hands
 * it to the graph widget, which edits it in place. Alongside the diagram it keeps the serialized
 * text: updateText re-encodes the diagram and marks the editor dirty, and doSave writes that text
 * back. A save therefore stores exactly what the last updateText produced. init must run before
 * createPartControl, which needs the decoded diagram.
 */
package jp.quasanix.hasctool.ui.views.grapheditor;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import jp.quasanix.hasctool.core.blockdiagram.model.BlockDiagram;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * ブロック図エディタ. The file holds the diagram as java.beans XML.
 */
public class BlockDiagramEditor extends EditorPart {

	/** ロガー. */
	private static final Log LOG = LogFactory.getLog(BlockDiagramEditor.class);

	/** ブロック図. */
	private BlockDiagram blockDiagram_;

	/** The diagram's text, as read or as last written by updateText. */
	private String text_;

	/** Whether the text differs from the file. */
	private boolean dirty_;

	/** アクティビティ編集用ウィジェット. */
	private BlockDiagramGraphWidget widget_;

	/** Reads the diagram from the file of the input; an empty file is an empty diagram. */
	@Override
	public void init(final IEditorSite site, final IEditorInput input) throws PartInitException {
		// Site and input are stored first because doSave later reads the file back through
		// getEditorInput.
		setSite(site);
		setInput(input);
		// Any failure in this try, including the cast when the input is not a file input, is
		// rethrown as PartInitException.
		try (InputStream in = ((IFileEditorInput) input).getFile().getContents()) {
			text_ = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			throw new PartInitException(ex.toString(), ex);
		}
		// A new, empty file has no XML to decode, so it starts as an empty diagram.
		if (text_.isEmpty()) {
			blockDiagram_ = new BlockDiagram();
		} else {
			// This class's loader is given to the decoder so that it can resolve the model classes
			// named in the XML.
			XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(text_.getBytes(StandardCharsets.UTF_8)), null,
					null, getClass().getClassLoader());
			// The first object in the file must be a BlockDiagram; anything else fails this cast.
			blockDiagram_ = (BlockDiagram) decoder.readObject();
			decoder.close();
		}
	}

	/** Puts the widget on the diagram. */
	@Override
	public void createPartControl(final Composite parent) {
		widget_ = new BlockDiagramGraphWidget(this, parent, SWT.NONE);
		widget_.setBlockDiagram(blockDiagram_);
	}

	/** Writes the diagram as the text and marks the editor dirty. */
	public void updateText() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writes UTF-8 with an XML declaration and no extra indentation, matching the UTF-8
		// decoding used in init and the bytes written by doSave.
		XMLEncoder encoder = new XMLEncoder(out, "UTF-8", true, 0);
		encoder.writeObject(blockDiagram_);
		// Output is complete only after close flushes it, so the text must be read after this
		// call.
		encoder.close();
		text_ = out.toString(StandardCharsets.UTF_8);
		dirty_ = true;
		// The event tells the workbench to query isDirty again.
		firePropertyChange(PROP_DIRTY);
	}

	/** Writes the text to the file and clears dirty. */
	@Override
	public void doSave(final IProgressMonitor monitor) {
		try {
			((IFileEditorInput) getEditorInput()).getFile().setContents(
					new ByteArrayInputStream(text_.getBytes(StandardCharsets.UTF_8)), true, false, monitor);
			dirty_ = false;
			firePropertyChange(PROP_DIRTY);
		} catch (CoreException ex) {
			LOG.warn("CoreException", ex);
		}
	}

	/** Save As is not offered. */
	@Override
	public void doSaveAs() {
	}

	/** Whether the text differs from the file. */
	@Override
	public boolean isDirty() {
		return dirty_;
	}

	/** Save As is not offered. */
	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/** Gives the widget the focus. */
	@Override
	public void setFocus() {
		// widget_ is set in createPartControl, so this must not be called before it.
		widget_.setFocus();
	}
}
