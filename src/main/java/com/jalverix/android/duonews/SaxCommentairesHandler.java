/*
 * SAX callbacks that build one map per comment. startElement opens a map on each comment element,
 * characters gathers text, and endElement stores each child's text under its element name,
 * appending the map when comment closes. com is null outside a comment, which also makes the
 * closing root element a no-op. Read getListeCom after parsing.
 */
package com.jalverix.android.duonews;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lit le flux des commentaires d'un article ou d'une vidéo (adresse des commentaires + id de
 * l'objet + ".xml"), du plus ancien au plus récent :
 *
 * <pre>
 * &lt;comments&gt;
 *  &lt;comment id="1"&gt;
 *   &lt;author&gt;Pseudo&lt;/author&gt;
 *   &lt;url&gt;http://site.fr (vide si aucun)&lt;/url&gt;
 *   &lt;date&gt;13/03/2012 19:05&lt;/date&gt;
 *   &lt;content&gt;Texte du commentaire&lt;/content&gt;
 *  &lt;/comment&gt;...
 * &lt;/comments&gt;
 * </pre>
 *
 * Chaque commentaire est rendu comme une table nom d'élément -> texte ("author", "url", "date",
 * "content") ; un élément absent n'y est pas.
 */
public class SaxCommentairesHandler extends DefaultHandler {

	private ArrayList<HashMap<String, String>> listeCom = new ArrayList<HashMap<String, String>>();
	// Commentaire en cours de lecture, null hors d'un élément comment
	private HashMap<String, String> com = null;
	// Le texte d'un élément peut arriver en plusieurs morceaux
	private StringBuilder sb = new StringBuilder();

	public ArrayList<HashMap<String, String>> getListeCom() {
		return listeCom;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Clearing at every start keeps the whitespace between tags out of the next value.
		sb.setLength(0);
		if (qName.equals("comment")) {
			com = new HashMap<String, String>();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		sb.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (com == null) {
			return;
		}
		if (qName.equals("comment")) {
			listeCom.add(com);
			com = null;
		} else {
			// Every child element is stored, not only the four listed, and a repeated element
			// keeps its last text.
			com.put(qName, sb.toString());
		}
		sb.setLength(0);
	}
}
