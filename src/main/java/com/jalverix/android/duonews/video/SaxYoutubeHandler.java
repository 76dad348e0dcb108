/*
 * Parses a YouTube Atom feed through SAX callbacks into a list of YoutubeVideo objects, one per
 * entry element. startElement records the open tag and, inside an entry, copies attribute values
 * such as links, media URLs, thumbnail, duration, rating and view count into the pending video.
 * characters collects title, description and id text into a shared buffer, which endElement hands
 * to the video and then resets. Closing an entry appends the pending video and starts a new one,
 * so getList is complete only after parsing ends.
 */
package com.jalverix.android.duonews.video;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxYoutubeHandler extends DefaultHandler{
    // ===========================================================
    // Fields
    // ===========================================================
	private static String TAG_ID = "id";
	private static String TAG_TITLE = "title";
	private static String TAG_PUBLISHED = "published";
	private static String TAG_CONTENT = "media:description";
	private static String TAG_LINK = "link";
	private static String TAG_DURATION = "yt:duration";
	private static String TAG_THUMBNAIL = "media:thumbnail";
	private static String TAG_URL = "media:content";
	private static String TAG_VIEWS = "yt:statistics";
	private static String TAG_NEW = "entry";
	private static String TAG_RATING = "gd:rating";
	private static String ATTR_DURATION = "seconds";
	private static String ATTR_NOTE = "average";
	private static String ATTR_VIEWS = "viewCount";
	private static String ATTR_TOTAL_VOTES = "numRaters";
	private static String ATTR_URL = "url";
	private static String ATTR_FORMAT = "yt:format";
	private static String ATTR_TYPE = "type";
	private static String ATTR_URL_LINK = "href";
	private static String ATTR_TYPE_LINK = "rel";
	private static String ATTR_HEIGHT_THUMB = "height";
	
	/**
	 * Filled in document order; getList returns this same instance, so it grows while parsing
	 * runs.
	 */
	private List<YoutubeVideo> listOfVideos = new ArrayList<YoutubeVideo>();
	/**
	 * The entry being built; it exists before the first entry opens, so a feed-level title also
	 * lands on it until the entry's own title replaces it.
	 */
	private YoutubeVideo video = new YoutubeVideo();
	private String currentTag = "";
	/**
	 * True between an entry's start and end tags; it gates attribute reading and the collection of
	 * id text.
	 */
	private boolean entryTag = false;
	/**
	 * One element's text may arrive over several characters calls, so chunks are appended here and
	 * read only when the element closes.
	 */
	private StringBuilder sb = new StringBuilder();
	
	public List<YoutubeVideo> getList() {
		return listOfVideos;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// The publish date is set from each chunk as it arrives instead of going through the
		// buffer.
		if (currentTag.equalsIgnoreCase(TAG_PUBLISHED))
			video.setPublished(new String(ch, start, length));
		else if (currentTag.equalsIgnoreCase(TAG_TITLE))
			sb.append(new String(ch, start, length));
		else if (currentTag.equalsIgnoreCase(TAG_CONTENT))
			sb.append(new String(ch, start, length));	
		else if (entryTag && currentTag.equalsIgnoreCase(TAG_ID))
			sb.append(new String(ch, start, length));
	}
	
	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		// Text after a closing tag (the indentation before the next one) belongs to no field.
		currentTag = "";
		// Adding the object and then replacing it keeps each stored video separate from later
		// entries.
		if (qName.equalsIgnoreCase(TAG_NEW)){
			entryTag = false;
			listOfVideos.add(video);
			video = new YoutubeVideo();
		}else if (qName.equalsIgnoreCase(TAG_TITLE)){
			video.setTitle(sb.toString());
			sb = new StringBuilder();
		}else if (qName.equalsIgnoreCase(TAG_CONTENT)){
			video.setContent(sb.toString());
			sb = new StringBuilder();
		}else if (qName.equalsIgnoreCase(TAG_ID)){
			video.setId(sb.toString());
			sb = new StringBuilder();
		}
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// currentTag names the element opened last, until it closes.
		currentTag = qName;
       	if(currentTag.equalsIgnoreCase(TAG_NEW))
    		entryTag = true;
       	if(entryTag){
	       	// A link counts only with rel "alternate"; media:content is matched case-sensitively
	       	// and sorted by its type attribute into the Flash URL or the 3GPP RTSP URL.
	       	if(currentTag.equalsIgnoreCase(TAG_LINK) && attributes.getValue(ATTR_TYPE_LINK).equalsIgnoreCase("alternate")){
	       		video.setLink(attributes.getValue(ATTR_URL_LINK));
				
		    }else if (currentTag.equals(TAG_URL) && attributes.getValue(ATTR_TYPE).equalsIgnoreCase("application/x-shockwave-flash")){
				video.setURLVideo(attributes.getValue(ATTR_URL));
		    
	        }else if (currentTag.equals(TAG_URL) && attributes.getValue(ATTR_TYPE).equalsIgnoreCase("video/3gpp")){
				video.setRtspUrl(attributes.getValue(ATTR_URL));
			
			}else if (currentTag.equalsIgnoreCase(TAG_THUMBNAIL)){
				video.setURLThumbnail(attributes.getValue(ATTR_URL));
				
			}else if (currentTag.equalsIgnoreCase(TAG_DURATION)){
				video.setDuration(attributes.getValue(ATTR_DURATION));
				
			}else if (currentTag.equalsIgnoreCase(TAG_RATING)){
				// Rating average and rater count are kept as the raw attribute strings.
				video.setNote(attributes.getValue(ATTR_NOTE));
				video.setTotalVotes(attributes.getValue(ATTR_TOTAL_VOTES));
			}else if (currentTag.equalsIgnoreCase(TAG_VIEWS)){
				video.setTotalViews(attributes.getValue(ATTR_VIEWS));
			}
       	}
	}
}
