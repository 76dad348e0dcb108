/*
 * Plain holder for the advertising banner addresses and their click targets; the fields are
 * package-private so SaxFluxHandler, in the same package, fills them directly, while other code
 * only reads them.
 */
package com.jalverix.android.duonews.initial;

/**
 * Le flux de pub (Fixes.FLUX_PUB, lu par SaxFluxHandler) : bandeau des listes, bandeau des articles
 * et leurs adresses de clic. Chaque valeur absente du flux reste null.
 */
public class Flux {

	String bandeau;
	String bandeauArticle;
	String urlClic;
	String urlClicArticle;

	public String getBandeau() {
		return bandeau;
	}

	public String getBandeauArticle() {
		return bandeauArticle;
	}

	public String getUrlClic() {
		return urlClic;
	}

	public String getUrlClicArticle() {
		return urlClicArticle;
	}
}
