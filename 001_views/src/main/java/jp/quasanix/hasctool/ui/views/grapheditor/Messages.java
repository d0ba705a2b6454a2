/*
 * Fills the public static fields with localised texts from the messages bundle when the class is
 * first used, matching each field to a key by name. Several texts are format patterns filled in
 * with String.format, as the tests show.
 */
package jp.quasanix.hasctool.ui.views.grapheditor;

import org.eclipse.osgi.util.NLS;

/**
 * ブロック図エディタのメッセージ.
 */
public class Messages extends NLS {

	/** The bundle that holds the texts. */
	private static final String BUNDLE_NAME = "jp.quasanix.hasctool.ui.views.grapheditor.messages";

	/** The title of the new block dialog. */
	public static String BlockDiagramGraphWidget_NewBlock;

	/** The prompt of the new block dialog. */
	public static String BlockDiagramGraphWidget_NewBlockMsg;

	/** Tells to select two blocks to connect. */
	public static String BlockDiagramGraphWidget_SelectTwoBlocksToConnect;

	/** Tells that a block has no default output port; takes the block name. */
	public static String BlockDiagramGraphWidget_NoDefaultOutputPort;

	/** Tells that a block has no default input port; takes the block name. */
	public static String BlockDiagramGraphWidget_NoDefaultInputPort;

	/** Tells that an input port already has a connection; takes the block name and the port name. */
	public static String BlockDiagramGraphWidget_DuplicatedInputPortConnections;

	static {
		// Each field is filled from the bundle key with the same name, so renaming a field also
		// needs the key renamed.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/** No instances. */
	private Messages() {
	}
}
