import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for the quick dial recommend server, for this module's runs and tests.
 * <p>
 * GET /webapp/getapp.php?page=N answers page N (page size 10) of the sites in sites.json as
 * {"content":[...],"nextpage":true|false}; a missing or bad page gives 400. GET /icons/NAME.png
 * serves icons/NAME.png. It listens on 127.0.0.1 and also takes absolute-URI request lines, so the
 * app reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 * <p>
 * Run from the repo root: {@code java stubs/recommend/RecommendServer.java [port]} (default 8080).
 */
public class RecommendServer {

	private static final int PAGE_SIZE = 10;

	private final File mDataDir;
	private HttpServer mServer;

	/** @param dataDir folder holding sites.json and icons/ */
	public RecommendServer(File dataDir) {
		mDataDir = dataDir;
	}

	/** Starts listening on 127.0.0.1:port (0 = any free port) and returns the bound port. */
	public int start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					route(ex);
				} finally {
					ex.close();
				}
			}
		});
		mServer.start();
		return mServer.getAddress().getPort();
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	private void route(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (!"GET".equals(ex.getRequestMethod())) {
			send(ex, 405, "text/plain", "method not allowed");
		} else if ("/webapp/getapp.php".equals(path)) {
			int page = parsePage(ex.getRequestURI().getRawQuery());
			if (page < 1) {
				send(ex, 400, "text/plain", "bad page");
			} else {
				send(ex, 200, "application/json; charset=utf-8", page(page));
			}
		} else if (path != null && path.matches("/icons/[A-Za-z0-9_-]+\\.png")) {
			File icon = new File(new File(mDataDir, "icons"), path.substring("/icons/".length()));
			if (icon.isFile()) {
				send(ex, 200, "image/png", Files.readAllBytes(icon.toPath()));
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} else {
			send(ex, 404, "text/plain", "not found");
		}
	}

	private static int parsePage(String query) {
		if (query == null) {
			return -1;
		}
		for (String pair : query.split("&")) {
			if (pair.startsWith("page=")) {
				try {
					return Integer.parseInt(pair.substring(5));
				} catch (NumberFormatException e) {
					return -1;
				}
			}
		}
		return -1;
	}

	/** Builds the JSON of one page from the site objects of sites.json, read anew each time. */
	private String page(int page) throws IOException {
		List<String> sites = splitObjects(new String(
				Files.readAllBytes(new File(mDataDir, "sites.json").toPath()), StandardCharsets.UTF_8));
		int from = Math.min((page - 1) * PAGE_SIZE, sites.size());
		int to = Math.min(from + PAGE_SIZE, sites.size());
		return "{\"content\":[" + String.join(",", sites.subList(from, to)) + "],\"nextpage\":"
				+ (to < sites.size()) + "}";
	}

	/** Splits a JSON array of flat objects into the text of each object (no JSON library needed). */
	private static List<String> splitObjects(String json) {
		List<String> out = new ArrayList<String>();
		int depth = 0;
		int start = -1;
		boolean inString = false;
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			if (inString) {
				if (c == '\\') {
					i++;
				} else if (c == '"') {
					inString = false;
				}
			} else if (c == '"') {
				inString = true;
			} else if (c == '{') {
				if (depth++ == 0) {
					start = i;
				}
			} else if (c == '}') {
				if (--depth == 0) {
					out.add(json.substring(start, i + 1));
				}
			}
		}
		return out;
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dir = new File("stubs/recommend");
		int bound = new RecommendServer(dir).start(port);
		System.out.println("RecommendServer on 127.0.0.1:" + bound + " serving " + dir.getAbsolutePath());
	}
}
