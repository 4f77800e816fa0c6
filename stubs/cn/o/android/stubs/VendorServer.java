package cn.o.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * STAND-IN for the map vendor's servers, which can't be had here. One in-process HTTP server on
 * 127.0.0.1 port 80; stubs/hosts points api.mapvendor.example, search.example, tiles.example and
 * q0..q3.map.example at it. It
 * - refuses every licence check (/apiSnPhoneCheck.shtml answers {code:0}): a licence stand-in
 *   always refuses;
 * - serves tile and hotspot files from {@link #files()}, a folder the tests fill, by the URL's
 *   path, as application/octet-stream, and 404 where there is no file;
 * - answers the coordinate look-ups /getxy.shtml?lng=&lat= and /getxyBaidu.shtml?lngb=&latb= with
 *   {"x":..,"y":..} by a plain linear formula standing in for the vendor's projection:
 *     x = round(1012244 + (lng - 116.39) * 100000), y = round(1121560 - (lat - 39.91) * 100000),
 *   a Baidu point being first moved back by (0.0065, 0.006); a missing or non-numeric value
 *   answers "Error".
 */
public final class VendorServer {
	private static final String FILES = "vendor.server.files";

	/**
	 * Starts the server once per test run and returns the folder it serves files from. A system
	 * property marks the run, since Robolectric may load this class once per sandbox.
	 */
	public static synchronized File files() throws IOException {
		String files = System.getProperty(FILES);
		if (files == null) {
			files = Files.createTempDirectory("vendor-files").toString();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", VendorServer::handle);
			server.start();
			System.setProperty(FILES, files);
		}
		return new File(files);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		if (path.endsWith("/apiSnPhoneCheck.shtml")) {
			answer(exchange, 200, "text/plain", "{code:0}".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/getxy.shtml")) {
			answer(exchange, 200, "text/plain", project(query.get("lng"), query.get("lat"), 0, 0));
		} else if (path.equals("/getxyBaidu.shtml")) {
			answer(exchange, 200, "text/plain", project(query.get("lngb"), query.get("latb"), 0.0065, 0.006));
		} else {
			File file = new File(System.getProperty(FILES), path);
			if (file.isFile()) {
				answer(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
			} else {
				answer(exchange, 404, "text/plain", new byte[0]);
			}
		}
	}

	private static byte[] project(String lng, String lat, double dLng, double dLat) {
		String text;
		try {
			double x = Double.parseDouble(lng) - dLng;
			double y = Double.parseDouble(lat) - dLat;
			text = String.format(Locale.ROOT, "{\"x\":%d,\"y\":%d}", Math.round(1012244 + (x - 116.39) * 100000),
					Math.round(1121560 - (y - 39.91) * 100000));
		} catch (NullPointerException | NumberFormatException e) {
			text = "Error";
		}
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> values = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					values.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
