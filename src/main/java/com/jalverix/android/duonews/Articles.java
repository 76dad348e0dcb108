/*
 * Holds the articles of one feed. getArticles returns the live list, which SaxArticlesHandler
 * appends to in document order.
 */
package com.jalverix.android.duonews;

import java.util.ArrayList;

/**
 * Liste des articles d'un flux, dans l'ordre du flux.
 */
public class Articles {

	private ArrayList<Article> articles = new ArrayList<Article>();

	public ArrayList<Article> getArticles() {
		return articles;
	}
}
