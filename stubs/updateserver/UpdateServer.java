/*
 * Stand-in for the restaurant's update server (its own, not to be had here): serves the files of
 * one folder over HTTP on 127.0.0.1, the update JSON (update.json: {"version": newest version name,
 * "des": description, "url": package URL}) and the package file that it names.
 * Start: java -cp target/classes updateserver.UpdateServer FOLDER [PORT] (port 18080 by default,
 * as the string resource url_updata says).
 */
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {

	public static HttpServer start(final File folder, int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null) {
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 18080);
		System.out.println("update server on http://127.0.0.1:" + (args.length > 1 ? args[1] : "18080") + "/");
	}
}
