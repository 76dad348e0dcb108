/*
 * SAX callbacks that build an Articles list. startElement opens an Article on each item and reads
 * its attributes, characters gathers text, and endElement stores the text in the matching field,
 * appending the article when item closes. The article field also serves as the inside-an-item
 * flag, so elements outside items are skipped. The buffer is cleared at every start and end, so
 * each field gets only its own text and not the whitespace between elements. Read the result with
 * getArticles after parsing.
 */
package com.jalverix.android.duonews;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lit le flux RSS des articles de l'éditeur. Chaque article est un élément "item" du "channel" :
 *
 * <pre>
 * &lt;rss version="2.0"&gt;&lt;channel&gt;&lt;title&gt;À la une&lt;/title&gt;
 * &lt;item id="101" comments="true"&gt;
 *  &lt;title&gt;Titre&lt;/title&gt;
 *  &lt;link&gt;http://newsapp.example/articles/101.html&lt;/link&gt;
 *  &lt;shortLink&gt;http://newsapp.example/a/101&lt;/shortLink&gt;
 *  &lt;chapeau type="chapeau"&gt;Chapeau de l'article&lt;/chapeau&gt;
 *  &lt;description&gt;&lt;![CDATA[HTML du contenu, ses images en src="photo101.jpg"]]&gt;&lt;/description&gt;
 *  &lt;pubDate&gt;12/03/2012 14:30&lt;/pubDate&gt;
 *  &lt;author&gt;Auteur&lt;/author&gt;
 *  &lt;image&gt;URL de la miniature&lt;/image&gt;
 *  &lt;contentImage name="photo101.jpg" url="http://newsapp.example/images/photo101.jpg"/&gt;
 *  &lt;attachment url="http://newsapp.example/docs/101.pdf" name="Le rapport"/&gt;
 * &lt;/item&gt;&lt;/channel&gt;&lt;/rss&gt;
 * </pre>
 *
 * id (entier) et comments ("true"/"false") sont des attributs de item ; type de chapeau dit si le
 * chapeau est affiché avant le contenu ("chapeau"). Seuls les éléments d'un item sont lus : le
 * titre du channel n'est pas un article. Un élément absent laisse le champ vide.
 */
public class SaxArticlesHandler extends DefaultHandler {

	private Articles articles = new Articles();
	// Article en cours de lecture, null hors d'un item
	private Article article = null;
	// Le texte d'un élément peut arriver en plusieurs morceaux
	private StringBuilder sb = new StringBuilder();

	public Articles getArticles() {
		return articles;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		sb.setLength(0);
		if (qName.equals("item")) {
			article = new Article();
			// A missing or non-numeric id makes parseInt throw, which stops the whole parse.
			article.setId(Integer.parseInt(attributes.getValue("id")));
			// A missing comments attribute parses as false.
			article.setComments(Boolean.parseBoolean(attributes.getValue("comments")));
		} else if (article == null) {
			return;
		} else if (qName.equals("chapeau")) {
			// Without a type attribute this sets typeChapeau to null rather than "".
			article.setTypeChapeau(attributes.getValue("type"));
		} else if (qName.equals("contentImage")) {
			ImagesArticle ia = new ImagesArticle();
			ia.setNomImage(attributes.getValue("name"));
			ia.setUrlImage(attributes.getValue("url"));
			// Each contentImage is added in document order, and duplicates are kept.
			article.getListeImg().add(ia);
		} else if (qName.equals("attachment")) {
			// Keyed by URL: a repeated URL keeps the last name.
			article.getHm().put(attributes.getValue("url"), attributes.getValue("name"));
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		sb.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Also skips the closing tags of channel-level elements such as the channel title.
		if (article == null) {
			return;
		}
		String text = sb.toString();
		if (qName.equals("item")) {
			// Appended only at the closing tag, so an item cut off by a parse error is never
			// added.
			articles.getArticles().add(article);
			article = null;
		} else if (qName.equals("title")) {
			article.setTitre(text);
		} else if (qName.equals("link")) {
			article.setUrlArticle(text);
		} else if (qName.equals("shortLink")) {
			article.setShortUrlArticle(text);
		} else if (qName.equals("chapeau")) {
			article.setChapeau(text);
		} else if (qName.equals("description")) {
			article.setContenu(text);
		} else if (qName.equals("pubDate")) {
			article.setDate(text);
		} else if (qName.equals("author")) {
			article.setAuteur(text);
		} else if (qName.equals("image")) {
			// This is the only place urlImage is set; an item without an image element keeps null.
			article.setUrlImage(text);
		}
		sb.setLength(0);
	}
}
