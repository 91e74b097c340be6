/*
 * The example's web tier: one servlet in embedded Jetty on a free port of this machine, and a
 * client that requests it.
 */
package demo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class ShopServer {

	/**
	 * Public and static because Jetty creates the servlet from its class, which needs a public
	 * no-argument constructor.
	 */
	public static class ItemServlet extends HttpServlet {
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.setContentType("text/plain");
			// Echoes the id parameter, so a request for /shop/item?id=5 gets "item 5".
			resp.getWriter().println("item " + req.getParameter("id"));
		}
	}

	private final Server server = new Server();
	private final int port;

	ShopServer() throws Exception {
		ServerConnector connector = new ServerConnector(server);
		// No port is set, so the connector binds a free loopback port when the server starts.
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/shop");
		context.addServlet(ItemServlet.class, "/item");
		server.setHandler(context);
		server.start();
		// Read only after start, because the port is chosen when the connector binds.
		port = connector.getLocalPort();
	}

	void get(String path) throws IOException {
		// getInputStream throws IOException for an error status, which then reaches order.
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		InputStream in = http.getInputStream();
		// Drains the body so the exchange completes before get returns.
		while (in.read() >= 0) {
		}
		in.close();
	}

	void stop() throws Exception {
		server.stop();
	}
}
