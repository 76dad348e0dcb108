/*
 * Plain data holder that SaxArticlesHandler fills while reading an item, then read by the screens
 * that show or store the article. Text fields start empty, so a missing element gives "" rather
 * than null; urlImage is the exception. Images and attachments are mutable collections that the
 * handler fills through their getters.
 */
package com.jalverix.android.duonews;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Article d'un flux : ses textes, l'URL de sa miniature, les images de son contenu et ses pièces
 * jointes (URL -> nom).
 */
public class Article {

	/**
	 * Numeric id from the item's id attribute; 0 until set.
	 */
	private int id;
	private String titre = "";
	/**
	 * Whether the article accepts comments, from the item's comments attribute.
	 */
	private boolean comments;
	private String urlArticle = "";
	private String shortUrlArticle = "";
	private String chapeau = "";
	private String typeChapeau = "";
	private String contenu = "";
	private String date = "";
	private String auteur = "";
	// null : pas de miniature
	private String urlImage;
	/**
	 * No setter: callers add to the list returned by getListeImg.
	 */
	private ArrayList<ImagesArticle> listeImg = new ArrayList<ImagesArticle>();
	/**
	 * Maps attachment URL to display name. It is keyed by URL, so a second attachment with the
	 * same URL replaces the first name.
	 */
	private HashMap<String, String> hm = new HashMap<String, String>();

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTitre() {
		return titre;
	}
	public void setTitre(String titre) {
		this.titre = titre;
	}
	public boolean getComments() {
		return comments;
	}
	public void setComments(boolean comments) {
		this.comments = comments;
	}
	public String getUrlArticle() {
		return urlArticle;
	}
	public void setUrlArticle(String urlArticle) {
		this.urlArticle = urlArticle;
	}
	public String getShortUrlArticle() {
		return shortUrlArticle;
	}
	public void setShortUrlArticle(String shortUrlArticle) {
		this.shortUrlArticle = shortUrlArticle;
	}
	public String getChapeau() {
		return chapeau;
	}
	public void setChapeau(String chapeau) {
		this.chapeau = chapeau;
	}
	public String getTypeChapeau() {
		return typeChapeau;
	}
	public void setTypeChapeau(String typeChapeau) {
		this.typeChapeau = typeChapeau;
	}
	public String getContenu() {
		return contenu;
	}
	public void setContenu(String contenu) {
		this.contenu = contenu;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getAuteur() {
		return auteur;
	}
	public void setAuteur(String auteur) {
		this.auteur = auteur;
	}
	public String getUrlImage() {
		return urlImage;
	}
	public void setUrlImage(String urlImage) {
		this.urlImage = urlImage;
	}
	public ArrayList<ImagesArticle> getListeImg() {
		return listeImg;
	}
	public HashMap<String, String> getHm() {
		return hm;
	}
	/**
	 * Replaces the whole map; later calls to getHm return the new one.
	 */
	public void setHm(HashMap<String, String> hm) {
		this.hm = hm;
	}
}
