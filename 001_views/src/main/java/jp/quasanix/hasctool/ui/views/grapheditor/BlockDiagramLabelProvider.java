/*
 * Supplies the viewer text: block nodes show their block name, and connection edges show their
 * port names joined by an arrow, for example outputPort -> inputPort.
 */
package jp.quasanix.hasctool.ui.views.grapheditor;

import jp.quasanix.hasctool.core.blockdiagram.model.Connection;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * ブロック図の表示名を与えるプロバイダ.
 */
public class BlockDiagramLabelProvider extends LabelProvider {

	/** A block's name, or a connection's output and input port names. */
	@Override
	public String getText(final Object element) {
		if (element instanceof IBlockObject) {
			return ((IBlockObject) element).getBlock().getName();
		} else if (element instanceof ConnectionObject) {
			Connection c = ((ConnectionObject) element).getConnection();
			return c.getOutputPortReference().getPortName() + " -> " + c.getInputPortReference().getPortName();
		}
		// Any other element gets the default LabelProvider text.
		return super.getText(element);
	}
}
