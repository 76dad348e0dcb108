/*
 * Stand-in for the publisher's site and the video, picture and Twitter services, which cannot be
 * reached here: a JDK HttpServer on 127.0.0.1:80 (stubs/hosts maps their hosts there). It serves the
 * files under stubs/site/ by path, answers what tests put in its place, and hands POSTs to the
 * handlers that the stub classes beside it register.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {

	/** Answers a POST: the form fields of its body and the parameters of its address. */
	public interface Post {
		byte[] answer(String path, Map<String, String> form, Map<String, String> query) throws IOException;
	}

	/** Every request, as "METHOD path?query". */
	public static final List<String> requests = new CopyOnWriteArrayList<String>();

	private static final Map<String, byte[]> overrides = new ConcurrentHashMap<String, byte[]>();
	private static final Map<String, Post> posts = new ConcurrentHashMap<String, Post>();
	private static final File SITE = new File(System.getProperty("stubs.site", "stubs/site"));
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		server.createContext("/", StubServer::handle);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		TwitterStub.install();
		CommentsStub.install();
		server.start();
	}

	public static void put(String path, byte[] body) {
		overrides.put(path, body);
	}

	public static void put(String path, String body) {
		put(path, body.getBytes(StandardCharsets.UTF_8));
	}

	/** Answers the POSTs to that path; a path that ends in "/" answers those to any address in it. */
	public static void post(String path, Post handler) {
		posts.put(path, handler);
	}

	/** Forgets what tests and POSTs put in place of the files, and the requests seen. */
	public static void reset() {
		overrides.clear();
		requests.clear();
	}

	/** The content served at a path: what was put there, else the file under stubs/site, else null. */
	public static byte[] content(String path) throws IOException {
		byte[] body = overrides.get(path);
		if (body != null) {
			return body;
		}
		File f = new File(SITE, path);
		if (!f.getCanonicalPath().startsWith(SITE.getCanonicalPath()) || !f.isFile()) {
			return null;
		}
		return Files.readAllBytes(f.toPath());
	}

	public static Map<String, String> decode(String s) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (s == null || s.isEmpty()) {
			return map;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
		byte[] body;
		Post post = posts.getOrDefault(path, posts.get(path.substring(0, path.lastIndexOf('/') + 1)));
		try {
			if ("POST".equals(ex.getRequestMethod()) && post != null) {
				String form = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
				body = post.answer(path, decode(form), decode(query));
			} else if (query != null && query.startsWith("preaction=stat")) {
				body = "OK".getBytes(StandardCharsets.UTF_8);
			} else {
				body = content(path);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			body = null;
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().add("Content-Type", type(path));
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	private static String type(String path) {
		if (path.endsWith(".png")) return "image/png";
		if (path.endsWith(".jpg")) return "image/jpeg";
		if (path.endsWith(".html")) return "text/html; charset=utf-8";
		return "text/xml; charset=utf-8";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		in.transferTo(buf);
		return buf.toByteArray();
	}

	private StubServer() {
	}

}
