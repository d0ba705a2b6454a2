/*
 * Puts a string on the system clipboard as plain text.
 */
package jp.quasanix.hasctool.core.util;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

public final class CoreUtil {

    private CoreUtil() {
    }

    public static void copyToClipboard(Display display, String text) {
        // A Clipboard is created and disposed on every call, so no handle outlives it; as with any
        // SWT widget, this must run on the display's thread.
        Clipboard clipboard = new Clipboard(display);
        clipboard.setContents(new Object[] {text}, new Transfer[] {TextTransfer.getInstance()});
        clipboard.dispose();
    }
}
