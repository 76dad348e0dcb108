/*
 * Turns the Flickr public-photos RSS into a list of FlickrPicture as a SAX handler. startElement
 * opens a picture on each item and copies the media:content and media:thumbnail attributes into
 * it. characters gathers text into a shared buffer. endElement sets the title and description from
 * that buffer and closes the item. The list is read through getList() once parsing has ended.
 */
package com.jalverix.android.duonews.flickr;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lit le flux RSS des photos publiques de Flickr : une FlickrPicture par "item". Les espaces de
 * noms sont désactivés (Utils.parse), les balises media:* arrivent donc sous leur qName.
 */
public class SaxFlickrHandler extends DefaultHandler {
	private static final String TAG_ITEM = "item";
	private static final String TAG_TITLE = "title";
	private static final String TAG_DESCRIPTION = "media:description";
	private static final String TAG_CONTENT = "media:content";
	private static final String TAG_THUMBNAIL = "media:thumbnail";
	private static final String ATTR_URL = "url";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_HEIGHT = "height";
	private static final String ATTR_WIDTH = "width";

	private ArrayList<FlickrPicture> listOfPictures = new ArrayList<FlickrPicture>();
	/** Image en cours, null hors d'un item (le titre du canal n'est pas pris) */
	private FlickrPicture picture = null;
	/** Texte de l'élément en cours, qui peut arriver en plusieurs morceaux */
	private StringBuilder sb = new StringBuilder();

	public ArrayList<FlickrPicture> getList() {
		return listOfPictures;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// The buffer is emptied at every opening tag, so when a leaf element such as title closes,
		// it holds just that element's text.
		sb.setLength(0);
		if (qName.equalsIgnoreCase(TAG_ITEM)) {
			picture = new FlickrPicture();
		} else if (picture != null && qName.equalsIgnoreCase(TAG_CONTENT)) {
			picture.setPictureUrl(attributes.getValue(ATTR_URL));
			picture.setPictureType(attributes.getValue(ATTR_TYPE));
			picture.setPictureHeight(attributes.getValue(ATTR_HEIGHT));
			picture.setPictureWidth(attributes.getValue(ATTR_WIDTH));
		} else if (picture != null && qName.equalsIgnoreCase(TAG_THUMBNAIL)) {
			picture.setPictureUrlThumbnail(attributes.getValue(ATTR_URL));
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		sb.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Elements closed outside an item, such as the channel's own title, are ignored.
		if (picture == null)
			return;
		if (qName.equalsIgnoreCase(TAG_ITEM)) {
			listOfPictures.add(picture);
			// Resetting to null ends the item, so later channel-level tags cannot overwrite its
			// fields.
			picture = null;
		} else if (qName.equalsIgnoreCase(TAG_TITLE)) {
			picture.setPictureTitle(sb.toString());
		} else if (qName.equalsIgnoreCase(TAG_DESCRIPTION)) {
			picture.setPictureDescription(sb.toString());
		}
	}
}
