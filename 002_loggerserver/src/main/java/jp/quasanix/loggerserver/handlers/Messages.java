/*
 * Holds the localized UI strings for the server handlers. The static initializer has NLS fill each
 * public static String field from the bundle entry with the same name.
 */
package jp.quasanix.loggerserver.handlers;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "jp.quasanix.loggerserver.handlers.messages";
	public static String StartServerHandler_PluginLabel;
	public static String StartServerHandler_SelectDataFolder;
	public static String StartServerHandler_StartServer;
	public static String StartServerHandler_StopServer;
	public static String StartServerHandler_TCPPortNumber;
	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
