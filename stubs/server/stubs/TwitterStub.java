/*
 * Stand-in for the Twitter API (api.twitter.example, twitter.example): the sign-in endpoints of an
 * OAuth 1.0 provider, issuing tokens without checking signatures (the handlers never see headers),
 * and statuses/update and statuses/retweet, which add the new status at the top of the timeline
 * served at /statuses/user_timeline.xml (the file under stubs/site, or what was put in its place).
 */
package stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterStub {

	static final String TIMELINE = "/statuses/user_timeline.xml";
	private static final AtomicInteger counter = new AtomicInteger();
	private static final Set<String> requestTokens = ConcurrentHashMap.newKeySet();

	public static void install() throws IOException {
		StubServer.post("/oauth/request_token", (path, form, query) -> {
			String token = "req" + counter.incrementAndGet();
			requestTokens.add(token);
			return bytes("oauth_token=" + token + "&oauth_token_secret=s" + token);
		});
		// The user approves on the authorize page: back to the callback that the app gave
		StubServer.post("/oauth/authorize", (path, form, query) -> {
			String token = query.get("oauth_token"), callback = query.get("oauth_callback");
			// Approves at once, without sign-in, and the callback gets no oauth_verifier, which
			// Twitter's OAuth 1.0a callback carries.
			if (token == null || callback == null || !requestTokens.contains(token)) {
				return null;
			}
			String back = callback + "?oauth_token=" + token;
			return bytes("<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + back + "\"/></head><body><a href=\""
					+ back + "\">" + back + "</a></body></html>");
		});
		// Issues a token to any caller without checking the request token, which an OAuth provider
		// exchanges only once authorized.
		StubServer.post("/oauth/access_token", (path, form, query) -> {
			String token = "acc" + counter.incrementAndGet();
			return bytes("oauth_token=" + token + "&oauth_token_secret=s" + token);
		});
		StubServer.post("/statuses/update.xml", (path, form, query) -> {
			Map<String, String> p = new HashMap<String, String>(form);
			p.putAll(query);
			// A refused status gets StubServer's bare 404; Twitter answers 403 with an error
			// message.
			String status = p.get("status");
			// as the service does, a status over 140 characters is refused
			return status == null || status.length() > 140 ? null : add(escape(status), p.get("in_reply_to_status_id"));
		});
		// /statuses/retweet/<id>.xml, for a status of the timeline served at the moment
		StubServer.post("/statuses/retweet/", (path, form, query) -> {
			String id = path.substring(path.lastIndexOf('/') + 1).replace(".xml", "");
			String xml = timeline();
			Matcher text = Pattern.compile("<id>" + Pattern.quote(id) + "</id><text>([^<]*)</text>").matcher(xml);
			Matcher user = Pattern.compile("<screen_name>([^<]*)</screen_name>").matcher(xml);
			if (!text.find() || !user.find()) {
				return null;
			}
			return add("RT @" + user.group(1) + ": " + text.group(1), "");
		});
	}

	/** Puts the status (text already escaped) at the top of the timeline, by the account's user. */
	private static synchronized byte[] add(String text, String replyTo) throws IOException {
		String xml = timeline();
		long id = 0;
		Matcher ids = Pattern.compile("<id>(\\d+)</id>").matcher(xml);
		while (ids.find()) {
			id = Math.max(id, Long.parseLong(ids.group(1)));
		}
		id++;
		// The author is the first user in the timeline, not the signed-in account as on Twitter.
		Matcher user = Pattern.compile("<user>.*?</user>").matcher(xml);
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss '+0000' yyyy", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		String status = "<status><created_at>" + f.format(new Date()) + "</created_at><id>" + id + "</id><text>" + text
				+ "</text><in_reply_to_status_id>" + (replyTo == null ? "" : replyTo) + "</in_reply_to_status_id>"
				+ (user.find() ? user.group() : "<user/>") + "</status>";
		int at = xml.indexOf("<status>");
		at = at < 0 ? xml.indexOf("</statuses>") : at;
		StubServer.put(TIMELINE, xml.substring(0, at) + status + xml.substring(at));
		return bytes(status);
	}

	private static String timeline() throws IOException {
		return new String(StubServer.content(TIMELINE), StandardCharsets.UTF_8);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private TwitterStub() {
	}
}
