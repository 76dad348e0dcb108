/*
 * Builds the section and category lists from the configuration XML as a SAX handler. A category
 * start tag creates a Category, appends it to the category list and makes it current until its end
 * tag. Each section start tag builds a Section and adds it either to the current category or to
 * the top-level list. Both lists are complete only once parsing has ended.
 */
package com.jalverix.android.duonews.initial;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lit res/raw/config_flux.xml :
 * <pre>
 * &lt;config&gt;
 *   &lt;section type="1" name="..." image="ic_tab_..." url="..." comments="true"
 *            urlComments="" urlApi="" privateKey="..." publicKey="..."/&gt;
 *   &lt;category name="..." icon="ic_tab_..." position="1"&gt; &lt;section .../&gt; ... &lt;/category&gt;
 * &lt;/config&gt;
 * </pre>
 * Les rubriques hors catégorie, dans l'ordre du document, donnent getListOfSections() ; celles d'une
 * catégorie vont dans sa liste. Un attribut absent donne null (comments absent : false).
 */
public class SaxSectionsHandler extends DefaultHandler {

	private static final String TAG_SECTION = "section";
	private static final String TAG_CATEGORY = "category";

	private ArrayList<Object> listOfSections = new ArrayList<Object>();
	private ArrayList<Category> listOfCategories = new ArrayList<Category>();
	/** Catégorie en cours de lecture, null hors d'une catégorie */
	private Category category = null;

	public ArrayList<Object> getListOfSections() {
		return listOfSections;
	}

	public ArrayList<Category> getListOfCategories() {
		return listOfCategories;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (qName.equalsIgnoreCase(TAG_CATEGORY)) {
			// A missing or non-numeric position makes Integer.parseInt throw
			// NumberFormatException, which aborts the whole parse; the same holds for a section's
			// type.
			category = new Category(attributes.getValue("name"), attributes.getValue("icon"),
					Integer.parseInt(attributes.getValue("position")));
			listOfCategories.add(category);
		} else if (qName.equalsIgnoreCase(TAG_SECTION)) {
			// Boolean.parseBoolean returns true only for the text true in any letter case, so
			// comments="yes" or a missing attribute turns comments off.
			Section s = new Section(Integer.parseInt(attributes.getValue("type")), attributes.getValue("name"),
					attributes.getValue("image"), attributes.getValue("url"),
					Boolean.parseBoolean(attributes.getValue("comments")), attributes.getValue("urlComments"),
					attributes.getValue("urlApi"), attributes.getValue("privateKey"), attributes.getValue("publicKey"));
			if (category != null) {
				category.getCategoryListOfSections().add(s);
			} else {
				listOfSections.add(s);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (qName.equalsIgnoreCase(TAG_CATEGORY)) {
			// Clearing the current category sends the sections that follow it back to the
			// top-level list.
			category = null;
		}
	}
}
