/*
 * One content image: nomImage is the name found in the article HTML and urlImage is where it is
 * downloaded from. Both come from the attributes of a contentImage element.
 */
package com.jalverix.android.duonews;

/**
 * Image du contenu d'un article : le nom utilisé dans le src du contenu et son URL.
 */
public class ImagesArticle {

	private String nomImage;
	private String urlImage;

	public String getNomImage() {
		return nomImage;
	}
	public void setNomImage(String nomImage) {
		this.nomImage = nomImage;
	}
	public String getUrlImage() {
		return urlImage;
	}
	public void setUrlImage(String urlImage) {
		this.urlImage = urlImage;
	}
}
