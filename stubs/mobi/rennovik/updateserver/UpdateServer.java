// A small stand-in for the app's update server (app.launcher-updates.example), written for this
// project. The real server can't be had; this one answers the same request from data given at start.
package mobi.rennovik.updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers {@code GET /check_updates.php?pkgs[]=a&pkgs[]=b} with one line, a JSON array of
 * {@code {"package_name":..,"version_code":..}} for the asked packages it knows. It listens on
 * loopback; a client may reach it directly or as its HTTP proxy, in which case the request line
 * holds the absolute URL.
 */
public class UpdateServer {
	private final HttpServer mServer;
	private final Map<String, Integer> mVersions;

	private UpdateServer(HttpServer server, Map<String, Integer> versions) {
		mServer = server;
		mVersions = new LinkedHashMap<String, Integer>(versions);
	}

	/**
	 * Starts on the given port (0 picks a free one) with package name to version code pairs.
	 */
	public static UpdateServer start(int port, Map<String, Integer> versions) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		final UpdateServer updateServer = new UpdateServer(server, versions);
		server.createContext("/", updateServer::handle);
		server.start();
		return updateServer;
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		// getPath and getRawQuery read a relative URI and an absolute URL alike.
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		if (!"GET".equals(exchange.getRequestMethod()) || path == null || !path.endsWith("/check_updates.php")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		StringBuilder json = new StringBuilder("[");
		String query = uri.getRawQuery();
		if (query != null) {
			for (String param : query.split("&")) {
				int eq = param.indexOf('=');
				if (eq < 0 || !"pkgs[]".equals(decode(param.substring(0, eq)))) {
					continue;
				}
				String pkg = decode(param.substring(eq + 1));
				Integer code = mVersions.get(pkg);
				if (code != null) {
					if (json.length() > 1) {
						json.append(',');
					}
					json.append("{\"package_name\":\"").append(pkg.replace("\\", "\\\\").replace("\"", "\\\""))
							.append("\",\"version_code\":").append(code).append('}');
				}
			}
		}
		byte[] body = json.append("]\n").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * {@code java mobi.rennovik.updateserver.UpdateServer <port> <package>=<versionCode> ...}
	 */
	public static void main(String[] args) throws IOException {
		Map<String, Integer> versions = new LinkedHashMap<String, Integer>();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].lastIndexOf('=');
			versions.put(args[i].substring(0, eq), Integer.parseInt(args[i].substring(eq + 1)));
		}
		UpdateServer server = start(Integer.parseInt(args[0]), versions);
		System.out.println("Update server listening on 127.0.0.1:" + server.getPort());
	}
}
