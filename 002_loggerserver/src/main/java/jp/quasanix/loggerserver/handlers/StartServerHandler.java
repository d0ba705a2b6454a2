/*
 * Toggles the logger server from a workbench command. When no server runs, it asks for a selected
 * data folder and a TCP port, then starts one. When a server is running, it stops it without
 * asking anything. Either way it ends with an information dialog saying which happened, and any
 * failure of the toggle surfaces as an ExecutionException.
 */
package jp.quasanix.loggerserver.handlers;

import jp.quasanix.loggerserver.HascLoggerServer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class StartServerHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Shell shell = HandlerUtil.getActiveShell(event);
		// Stop is the default, and the start branch replaces it, so the message always matches
		// whether server was null on entry.
		String message = Messages.StartServerHandler_StopServer;
		Object folder = null;
		if (HascLoggerServer.server == null) {
			ISelection selection = HandlerUtil.getCurrentSelection(event);
			// A selection that is not structured, or is empty, gives null, which fails the IFolder
			// check just as a non-folder element does.
			folder = (selection instanceof IStructuredSelection) ? ((IStructuredSelection) selection).getFirstElement() : null;
			if (!(folder instanceof IFolder)) {
				MessageDialog.openInformation(shell, Messages.StartServerHandler_PluginLabel, Messages.StartServerHandler_SelectDataFolder);
				return null;
			}
			// The validator returns null to accept and an error text to refuse. The regex limits
			// the text to one to five digits before parseInt runs, so "99999" parses but fails the
			// range check, while "80a" or "" never reach parseInt.
			InputDialog dialog = new InputDialog(shell, Messages.StartServerHandler_PluginLabel, Messages.StartServerHandler_TCPPortNumber,
					String.valueOf(HascLoggerServer.portNum), text -> text.matches("[0-9]{1,5}") && Integer.parseInt(text) >= 1
							&& Integer.parseInt(text) <= 65535 ? null : Messages.StartServerHandler_TCPPortNumber);
			if (dialog.open() != Window.OK) {
				return null;
			}
			// The validator has already accepted the value, so parseInt cannot fail here, and the
			// port becomes the default shown in the next start dialog.
			HascLoggerServer.portNum = Integer.parseInt(dialog.getValue());
			message = Messages.StartServerHandler_StartServer;
		}
		try {
			// When stopping, folder is still null here, so toggleServer receives null.
			HascLoggerServer.toggleServer((IFolder) folder);
		} catch (Exception e) {
			throw new ExecutionException(e.toString(), e);
		}
		MessageDialog.openInformation(shell, Messages.StartServerHandler_PluginLabel, message);
		return null;
	}
}
