/*
 * Stand-in for the publisher's comments API (http://newsapp.example/api/, method comment.add). It
 * holds the API keys of config_flux.xml's sections (publicKey -> privateKey), checks
 * api_sig = md5(privateKey + publicKey + "comment.add") and the fields, then adds the comment at the
 * end of the comments feed of its object, /apps/feed/comments/<object_id>.xml (the file under
 * stubs/site, or what was put in its place). Answers <rsp stat="ok"> or <rsp stat="fail">.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CommentsStub {

	static final String API = "/api/";
	static final String FEEDS = "/apps/feed/comments/";
	private static final File CONFIG = new File("src/main/res/raw/config_flux.xml");

	public static void install() throws IOException {
		Map<String, String> keys = keys();
		StubServer.post(API, (path, form, query) -> {
			Map<String, String> p = new HashMap<String, String>(query);
			p.putAll(form);
			String pub = p.get("api_key");
			String priv = pub == null ? null : keys.get(pub);
			if (!"comment.add".equals(p.get("method")) || priv == null
					|| !md5(priv + pub + "comment.add").equals(p.get("api_sig"))) {
				return fail(96, "Invalid signature");
			}
			for (String field : new String[] { "object_id", "username", "email", "comment" }) {
				if (p.get(field) == null || p.get(field).trim().isEmpty()) {
					return fail(2, "Missing field " + field);
				}
			}
			if (!p.get("object_id").matches("[A-Za-z0-9_-]+")) {
				return fail(1, "Object not found");
			}
			return add(p);
		});
	}

	/** publicKey -> privateKey of every section that has both. */
	private static Map<String, String> keys() throws IOException {
		Map<String, String> keys = new HashMap<String, String>();
		try {
			NodeList sections = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(CONFIG)
					.getElementsByTagName("section");
			for (int i = 0; i < sections.getLength(); i++) {
				Element s = (Element) sections.item(i);
				if (!s.getAttribute("publicKey").isEmpty() && !s.getAttribute("privateKey").isEmpty()) {
					keys.put(s.getAttribute("publicKey"), s.getAttribute("privateKey"));
				}
			}
		} catch (Exception e) {
			throw new IOException("cannot read " + CONFIG, e);
		}
		return keys;
	}

	private static synchronized byte[] add(Map<String, String> p) throws IOException {
		String path = FEEDS + p.get("object_id") + ".xml";
		byte[] old = StubServer.content(path);
		String feed = old == null ? "<?xml version=\"1.0\" encoding=\"utf-8\"?><comments></comments>"
				: new String(old, StandardCharsets.UTF_8);
		int id = feed.split("<comment ", -1).length;
		String comment = "<comment id=\"" + id + "\"><author>" + escape(p.get("username")) + "</author><url>"
				+ escape(p.getOrDefault("url", "")) + "</url><date>"
				+ new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date()) + "</date><content>"
				+ escape(p.get("comment")) + "</content></comment>";
		int end = feed.lastIndexOf("</comments>");
		StubServer.put(path, feed.substring(0, end) + comment + feed.substring(end));
		return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><rsp stat=\"ok\"><comment id=\"" + id + "\"/></rsp>")
				.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] fail(int code, String msg) {
		return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><rsp stat=\"fail\"><err code=\"" + code + "\" msg=\"" + msg
				+ "\"/></rsp>").getBytes(StandardCharsets.UTF_8);
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private CommentsStub() {
	}
}
