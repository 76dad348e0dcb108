/*
 * Immutable pair carried from ThumbnailAdapter.getView through the cache and the bus back to
 * onThumbnail, where the stored URL is compared with the view's current tag.
 */
package com.jalverix.android.duonews;

import android.widget.ImageView;

/**
 * Demande d'une miniature : la vue qui l'attend et l'URL qu'elle affichait à la demande.
 */
public class ThumbnailMessage {

	private final ImageView imageView;
	private final String url;

	public ThumbnailMessage(ImageView imageView, String url) {
		this.imageView = imageView;
		this.url = url;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public String getUrl() {
		return url;
	}
}
