// Stand-in for the wallpaper server that com.obrotix.reciever.LoadWallpapers posts to and whose images DownloadFile fetches: lists the image files of a folder, read anew on every request.
package stubs.wallpapers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

/**
 * POST /wallpapers/getlist_from_category.php with the form field category=applock answers
 * {"success":1,"applock":[{"imageurl":..,"thumburl":..}, ..]}, one entry per image file of the
 * folder (sorted by name); another category answers {"success":0}. GET /wallpapers/NAME serves
 * the image NAME of the folder (the thumbnail is the image itself). The URLs it hands out name
 * the host the client asked for, so the app keeps using its own host name.
 *
 * Run on its own: java stubs.wallpapers.WallpaperServer FOLDER [PORT] (port 80 by default); point
 * the app's host name at this machine with a hosts file (for a JVM: -Djdk.net.hosts.file=FILE).
 */
public class WallpaperServer {

	private final HttpServer server;
	private final File folder;

	public WallpaperServer(String address, int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(address, port), 0);
		server.createContext("/wallpapers/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} finally {
					exchange.close();
				}
			}
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring("/wallpapers/".length());
		if (name.equals("getlist_from_category.php") && exchange.getRequestMethod().equals("POST")) {
			String category = formField(read(exchange.getRequestBody()), "category");
			String host = exchange.getRequestHeaders().getFirst("Host");
			StringBuilder json = new StringBuilder();
			if ("applock".equals(category)) {
				json.append("{\"success\":1,\"applock\":[");
				String[] images = images();
				for (int i = 0; i < images.length; i++) {
					String url = "http://" + host + "/wallpapers/" + images[i];
					json.append(i > 0 ? "," : "").append("{\"imageurl\":\"").append(url)
							.append("\",\"thumburl\":\"").append(url).append("\"}");
				}
				json.append("]}");
			} else {
				json.append("{\"success\":0}");
			}
			send(exchange, 200, "application/json; charset=UTF-8", json.toString().getBytes("UTF-8"));
		} else if (exchange.getRequestMethod().equals("GET") && Arrays.asList(images()).contains(name)) {
			send(exchange, 200, "image/" + extension(name).replace("jpg", "jpeg"),
					Files.readAllBytes(new File(folder, name).toPath()));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
		}
	}

	/** The image files of the folder now, sorted by name. */
	private String[] images() {
		String[] names = folder.list();
		if (names == null)
			return new String[0];
		Arrays.sort(names);
		return Arrays.stream(names)
				.filter(n -> Arrays.asList("jpg", "jpeg", "png", "gif", "webp").contains(extension(n))
						&& new File(folder, n).isFile())
				.toArray(String[]::new);
	}

	private static String extension(String name) {
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
	}

	private static String formField(String body, String field) throws IOException {
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(field))
				return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
		}
		return null;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		return out.toString("UTF-8");
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java stubs.wallpapers.WallpaperServer FOLDER [PORT]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		new WallpaperServer("127.0.0.1", port, new File(args[0])).start();
		System.out.println("Serving the images of " + args[0] + " on 127.0.0.1:" + port);
	}
}
