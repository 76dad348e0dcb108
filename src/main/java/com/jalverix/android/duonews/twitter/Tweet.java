/*
 * Plain holder for one timeline status filled by SaxTwitterHandler; text and date start as empty
 * strings and the id as 0, so an unfilled field shows as blank rather than null.
 */
package com.jalverix.android.duonews.twitter;

/**
 * Un statut de la timeline : son id (pour répondre ou retweeter), son texte en HTML (liens
 * déjà posés) et sa date déjà formatée pour l'affichage.
 */
public class Tweet {
	private long id;
	private String text = "";
	private String date = "";

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
