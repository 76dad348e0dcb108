/*
 * Fills a single Flux from the advertising feed as a SAX handler: each liste or article start tag
 * copies its image and clic attributes, and getFlux() returns the result after parsing.
 */
package com.jalverix.android.duonews.initial;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lit le flux de pub (Fixes.FLUX_PUB), au format :
 * <pre>
 * &lt;pub&gt;
 *   &lt;liste image="adresse du bandeau des listes" clic="adresse ouverte au clic"/&gt;
 *   &lt;article image="adresse du bandeau des articles" clic="adresse ouverte au clic"/&gt;
 * &lt;/pub&gt;
 * </pre>
 * Chaque élément et chaque attribut peut manquer : la valeur reste alors null.
 */
public class SaxFluxHandler extends DefaultHandler {

	private static final String TAG_LISTE = "liste";
	private static final String TAG_ARTICLE = "article";
	private static final String ATTR_IMAGE = "image";
	private static final String ATTR_CLIC = "clic";

	private Flux flux = new Flux();

	public Flux getFlux() {
		return flux;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Tag names match regardless of case; if an element appears twice, the last occurrence
		// overwrites the earlier values, even with null when an attribute is missing there.
		if (qName.equalsIgnoreCase(TAG_LISTE)) {
			flux.bandeau = attributes.getValue(ATTR_IMAGE);
			flux.urlClic = attributes.getValue(ATTR_CLIC);
		} else if (qName.equalsIgnoreCase(TAG_ARTICLE)) {
			flux.bandeauArticle = attributes.getValue(ATTR_IMAGE);
			flux.urlClicArticle = attributes.getValue(ATTR_CLIC);
		}
	}
}
