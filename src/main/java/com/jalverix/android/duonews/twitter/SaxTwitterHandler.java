/*
 * Turns a status timeline XML into Tweet objects as a SAX handler. startElement tracks the nesting
 * depth and opens a Tweet at the first status element it meets. characters buffers text.
 * endElement copies id, text and created_at into the Tweet only when they are direct children of
 * that status. The text is turned into HTML links by toHtml, and dates are formatted by
 * Utils.formatDateTwitter.
 */
package com.jalverix.android.duonews.twitter;

import com.jalverix.android.duonews.Fixes;
import com.jalverix.android.duonews.Utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lit la timeline XML (statuses/status) : un Tweet par "status". Seuls les enfants directs du
 * status comptent, pas ceux de "user" (qui a aussi id et created_at).
 */
public class SaxTwitterHandler extends DefaultHandler {
	private static final String TAG_STATUS = "status";
	private static final String TAG_ID = "id";
	private static final String TAG_TEXT = "text";
	private static final String TAG_DATE = "created_at";
	// Liens, @personnes et #hashtags du texte, transformés en liens HTML
	private static final Pattern LINKS = Pattern.compile("(https?://[^\\s<>\"]+)|@(\\w+)|#(\\w+)");

	private ArrayList<Tweet> tweets = new ArrayList<Tweet>();
	private Tweet tweet = null;
	private int depth = 0;
	private int statusDepth = -1;
	private StringBuilder sb = new StringBuilder();

	public ArrayList<Tweet> getTweets() {
		return tweets;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		depth++;
		if (tweet == null && qName.equalsIgnoreCase(TAG_STATUS)) {
			tweet = new Tweet();
			// Example: statuses at depth 1 and status at depth 2 give statusDepth 2. Its id closes
			// at depth 3 and is read, while the id inside user closes at depth 4 and is skipped.
			statusDepth = depth;
		}
		// A fresh buffer at every opening tag means a leaf element's text is complete when it
		// closes.
		sb = new StringBuilder();
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		sb.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (tweet != null && depth == statusDepth) {
			tweets.add(tweet);
			tweet = null;
		} else if (tweet != null && depth == statusDepth + 1) {
			if (qName.equalsIgnoreCase(TAG_ID)) {
				// A non-numeric id makes Long.parseLong throw NumberFormatException, which ends
				// the parse.
				tweet.setId(Long.parseLong(sb.toString().trim()));
			} else if (qName.equalsIgnoreCase(TAG_TEXT)) {
				tweet.setText(toHtml(sb.toString()));
			} else if (qName.equalsIgnoreCase(TAG_DATE)) {
				tweet.setDate(Utils.formatDateTwitter(sb.toString()));
			}
		}
		// Decremented last, so the checks above see the depth of the element being closed.
		depth--;
	}

	private static String toHtml(String text) {
		Matcher m = LINKS.matcher(text);
		StringBuffer html = new StringBuffer();
		while (m.find()) {
			String link;
			// Example: "hi @abc #news" becomes hi, then a link to URL_TWITTER_PERSON plus abc
			// shown as @abc, then a link to URL_TWITTER_SEARCH plus news shown as #news.
			if (m.group(1) != null) {
				link = "<a href=\"" + m.group(1) + "\">" + m.group(1) + "</a>";
			} else if (m.group(2) != null) {
				link = "<a href=\"" + Fixes.URL_TWITTER_PERSON + m.group(2) + "\">@" + m.group(2) + "</a>";
			} else {
				link = "<a href=\"" + Fixes.URL_TWITTER_SEARCH + m.group(3) + "\">#" + m.group(3) + "</a>";
			}
			// quoteReplacement stops a $ or backslash in the link from being read as a group
			// reference.
			m.appendReplacement(html, Matcher.quoteReplacement(link));
		}
		m.appendTail(html);
		return html.toString();
	}
}
