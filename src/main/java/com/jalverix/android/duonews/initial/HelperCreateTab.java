/*
 * Immutable bundle of the three values needed to build one tab: the Intent the tab starts, its
 * title text and the name of its icon.
 */
package com.jalverix.android.duonews.initial;

import android.content.Intent;

/**
 * Ce qu'il faut pour créer un onglet : l'activité à lancer, le titre et le nom de l'icône.
 */
public class HelperCreateTab {

	private Intent intent;
	private String title;
	private String nameOfIcon;

	public HelperCreateTab(Intent intent, String title, String nameOfIcon) {
		this.intent = intent;
		this.title = title;
		this.nameOfIcon = nameOfIcon;
	}

	public Intent getIntent() {
		return intent;
	}

	public String getTitle() {
		return title;
	}

	public String getNameOfIcon() {
		return nameOfIcon;
	}
}
