/*
 * Shows a JFace information dialog with a fixed title.
 */
package jp.quasanix.hasctool.ui.util;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * UI の共通処理.
 */
public final class UIUtil {

	/** No instances. */
	private UIUtil() {
	}

	/** Shows a message in a dialog and waits until it is closed. */
	public static void showMessageDialog(final Shell shell, final String message) {
		// The title is a literal and is not taken from the Messages bundle.
		MessageDialog.openInformation(shell, "Message", message);
	}
}
