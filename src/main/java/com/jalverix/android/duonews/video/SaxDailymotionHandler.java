/*
 * Builds YoutubeVideo objects from a Dailymotion RSS feed as a SAX parser calls back. startElement
 * opens a video at each item and takes the media URLs and duration from attributes. characters
 * collects text, and endElement hands the trimmed text to the setter for the closing element. The
 * video is listed when its item closes. The three callbacks share the current video and the text
 * buffer.
 */
package com.jalverix.android.duonews.video;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the RSS of a Dailymotion user's videos. Utils.parse turns namespaces off, so element names
 * keep their prefix. One "item" gives one YoutubeVideo:
 * <pre>
 * &lt;rss&gt;&lt;channel&gt;&lt;title&gt;...&lt;/title&gt;
 *  &lt;item&gt;&lt;title&gt;title&lt;/title&gt;&lt;link&gt;video page, shared&lt;/link&gt;
 *   &lt;description&gt;HTML text (escaped)&lt;/description&gt;
 *   &lt;pubDate&gt;Wed, 01 May 2024 10:00:00 +0200&lt;/pubDate&gt;
 *   &lt;guid&gt;http://dailymotion.example/video/x1abc&lt;/guid&gt;  (id: its last "/" segment)
 *   &lt;media:thumbnail url="thumbnail URL"/&gt;
 *   &lt;media:content url="URL the system viewer plays" duration="seconds"/&gt;
 *   &lt;dm:views&gt;views&lt;/dm:views&gt;&lt;dm:videorating&gt;note, 0 to 5&lt;/dm:videorating&gt;
 *   &lt;dm:videovotes&gt;votes&lt;/dm:videovotes&gt;
 *  &lt;/item&gt;...&lt;/channel&gt;&lt;/rss&gt;
 * </pre>
 * Views, votes, note and duration are "0" when an item lacks them. Text outside the items (the
 * channel's own title and link) is ignored. Read getList() only after parsing has finished.
 */
public class SaxDailymotionHandler extends DefaultHandler {
	private static final String TAG_ITEM = "item";
	private static final String TAG_TITLE = "title";
	private static final String TAG_LINK = "link";
	private static final String TAG_DESCRIPTION = "description";
	private static final String TAG_PUBLISHED = "pubDate";
	private static final String TAG_ID = "guid";
	private static final String TAG_THUMBNAIL = "media:thumbnail";
	private static final String TAG_CONTENT = "media:content";
	private static final String TAG_VIEWS = "dm:views";
	private static final String TAG_NOTE = "dm:videorating";
	private static final String TAG_VOTES = "dm:videovotes";
	private static final String ATTR_URL = "url";
	private static final String ATTR_DURATION = "duration";

	/**
	 * Filled in document order and never cleared, so reusing the handler for a second feed appends
	 * to the same list.
	 */
	private List<YoutubeVideo> listOfVideos = new ArrayList<YoutubeVideo>();
	/** The item being read, null outside the items. */
	private YoutubeVideo video = null;
	/** Text of the current element, gathered over every characters() chunk. */
	private StringBuilder sb = new StringBuilder();

	public List<YoutubeVideo> getList() {
		return listOfVideos;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Cleared at every start tag, so at an end tag the buffer holds only the text since the
		// last element opened: for a leaf such as title, just its own text.
		sb.setLength(0);
		if (qName.equalsIgnoreCase(TAG_ITEM)) {
			video = new YoutubeVideo();
			video.setTotalViews("0");
			video.setTotalVotes("0");
			video.setNote("0");
			video.setDuration("0");
		} else if (video != null && qName.equalsIgnoreCase(TAG_THUMBNAIL)) {
			// Media data sits in attributes, so it is read here at the start tag; the guard on
			// video drops media elements found outside an item.
			video.setURLThumbnail(attributes.getValue(ATTR_URL));
		} else if (video != null && qName.equalsIgnoreCase(TAG_CONTENT)) {
			// getValue gives null for a missing attribute: the url is stored even then, but the
			// duration only when present, so "0" stays otherwise.
			video.setURLVideo(attributes.getValue(ATTR_URL));
			if (attributes.getValue(ATTR_DURATION) != null)
				video.setDuration(attributes.getValue(ATTR_DURATION));
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// One text node may arrive in several calls, for example split around an entity, so chunks
		// are appended rather than assigned.
		sb.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// video is null before the first item and again after each one closes, which is how
		// channel-level elements never reach a setter.
		if (video == null)
			return;
		// Trimming drops a pretty-printed feed's line breaks and indentation: "\n  Titre \n" gives
		// "Titre".
		String text = sb.toString().trim();
		if (qName.equalsIgnoreCase(TAG_ITEM)) {
			// An item is listed only at its end tag; a parse that fails inside an item leaves just
			// the items closed before it.
			listOfVideos.add(video);
			video = null;
		} else if (qName.equalsIgnoreCase(TAG_TITLE))
			video.setTitle(text);
		else if (qName.equalsIgnoreCase(TAG_LINK))
			video.setLink(text);
		else if (qName.equalsIgnoreCase(TAG_DESCRIPTION))
			video.setContent(text);
		else if (qName.equalsIgnoreCase(TAG_PUBLISHED))
			video.setPublished(text);
		else if (qName.equalsIgnoreCase(TAG_ID))
			video.setId(text);
		else if (qName.equalsIgnoreCase(TAG_VIEWS))
			video.setTotalViews(text);
		else if (qName.equalsIgnoreCase(TAG_NOTE))
			video.setNote(text);
		else if (qName.equalsIgnoreCase(TAG_VOTES))
			video.setTotalVotes(text);
	}
}
