/*
 * Starts or stops a single embedded Jetty server, held in static state, on each call. The server
 * sends every path to the uploader servlet and gives it the folder where uploads are written.
 */
package jp.quasanix.loggerserver;

import org.eclipse.core.resources.IFolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class HascLoggerServer {
	
	public static org.eclipse.jetty.server.Server server = null;
	public static int portNum = 80;
	
	

	public static void toggleServer(IFolder basefolder) throws Exception {
		// This is assigned on every call, including a stop, and a null folder prevents a start.
		HascUploaderServlet.basefolder = basefolder;
		
		if (server == null) {
			if (basefolder == null) return;
			// portNum is read only here, so a change to it takes effect at the next start.
			server = new Server(portNum);
			System.out.println("HascLogger Server Started on port " + portNum);
			ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
			context.setContextPath("/");
			server.setHandler(context);
			context.addServlet(new ServletHolder(new HascUploaderServlet()), "/*");
			server.start();
		} else {
			server.stop();
			System.out.println("HascLogger Server Stopped.");
			server = null;
		}
	}
	
	
}
