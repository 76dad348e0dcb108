/*
 * Builds YoutubeVideo objects from the web-TV feed as a SAX parser calls back. Each video start
 * tag opens a new object and reads its key and comments flag from attributes. Every other field
 * comes from element text: characters collects it, and endElement passes it, trimmed, to the
 * matching setter. The video's own end tag lists it and clears the current video.
 */
package com.jalverix.android.duonews.video;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the publisher's web-TV feed. One "video" element gives one YoutubeVideo:
 * <pre>
 * &lt;videos&gt;
 *  &lt;video id="501" comments="true"&gt;  (id: the key of its comments; comments: whether it has any)
 *   &lt;title&gt;title&lt;/title&gt;&lt;published&gt;2024-05-01T10:00:00&lt;/published&gt;
 *   &lt;description&gt;plain text&lt;/description&gt;&lt;link&gt;page URL, shared&lt;/link&gt;
 *   &lt;thumbnail&gt;thumbnail URL&lt;/thumbnail&gt;&lt;url&gt;URL the web player plays&lt;/url&gt;
 *   &lt;duration&gt;seconds&lt;/duration&gt;&lt;note&gt;0 to 5&lt;/note&gt;&lt;votes&gt;votes&lt;/votes&gt;
 *   &lt;views&gt;views&lt;/views&gt;
 *  &lt;/video&gt;...
 * &lt;/videos&gt;
 * </pre>
 * Views, votes, note and duration are "0" when a video lacks them. Read getList() only after
 * parsing has finished.
 */
public class SaxWebTVHandler extends DefaultHandler {
	private static final String TAG_VIDEO = "video";
	private static final String TAG_TITLE = "title";
	private static final String TAG_PUBLISHED = "published";
	private static final String TAG_DESCRIPTION = "description";
	private static final String TAG_LINK = "link";
	private static final String TAG_THUMBNAIL = "thumbnail";
	private static final String TAG_URL = "url";
	private static final String TAG_DURATION = "duration";
	private static final String TAG_NOTE = "note";
	private static final String TAG_VOTES = "votes";
	private static final String TAG_VIEWS = "views";
	private static final String ATTR_ID = "id";
	private static final String ATTR_COMMENTS = "comments";

	/**
	 * One entry per closed video, in document order; never cleared between parses.
	 */
	private List<YoutubeVideo> listOfVideos = new ArrayList<YoutubeVideo>();
	/** The video being read, null outside the video elements. */
	private YoutubeVideo video = null;
	/** Text of the current element, gathered over every characters() chunk. */
	private StringBuilder sb = new StringBuilder();

	public List<YoutubeVideo> getList() {
		return listOfVideos;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Cleared at every start tag, so a leaf's end tag sees only its own text.
		sb.setLength(0);
		if (qName.equalsIgnoreCase(TAG_VIDEO)) {
			video = new YoutubeVideo();
			// getValue gives null when id is absent, so such a video gets a null id.
			video.setId(attributes.getValue(ATTR_ID));
			// parseBoolean is true only for "true" in any case: "TRUE" gives true, while "yes" or
			// a missing attribute give false.
			video.setComments(Boolean.parseBoolean(attributes.getValue(ATTR_COMMENTS)));
			video.setTotalViews("0");
			video.setTotalVotes("0");
			video.setNote("0");
			video.setDuration("0");
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Appended because one text node may come in several chunks.
		sb.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Skips the root element and anything else outside a video element.
		if (video == null)
			return;
		// Trimmed, so "\n  42 \n" under duration gives "42".
		String text = sb.toString().trim();
		if (qName.equalsIgnoreCase(TAG_VIDEO)) {
			// Listed only once closed; clearing video makes later elements outside it fall to the
			// null check.
			listOfVideos.add(video);
			video = null;
		} else if (qName.equalsIgnoreCase(TAG_TITLE))
			video.setTitle(text);
		else if (qName.equalsIgnoreCase(TAG_PUBLISHED))
			video.setPublished(text);
		else if (qName.equalsIgnoreCase(TAG_DESCRIPTION))
			video.setContent(text);
		else if (qName.equalsIgnoreCase(TAG_LINK))
			video.setLink(text);
		else if (qName.equalsIgnoreCase(TAG_THUMBNAIL))
			video.setURLThumbnail(text);
		else if (qName.equalsIgnoreCase(TAG_URL))
			video.setURLVideo(text);
		else if (qName.equalsIgnoreCase(TAG_DURATION))
			video.setDuration(text);
		else if (qName.equalsIgnoreCase(TAG_NOTE))
			video.setNote(text);
		else if (qName.equalsIgnoreCase(TAG_VOTES))
			video.setTotalVotes(text);
		else if (qName.equalsIgnoreCase(TAG_VIEWS))
			video.setTotalViews(text);
	}
}
