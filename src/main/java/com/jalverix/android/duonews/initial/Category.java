/*
 * Plain holder for one category read by SaxSectionsHandler. Its name, icon and position are fixed
 * at construction. Its section list starts empty and is filled by the handler through the returned
 * list, which is the live field itself.
 */
package com.jalverix.android.duonews.initial;

import java.util.ArrayList;

/**
 * Une catégorie de config_flux.xml : un onglet qui regroupe des rubriques, inséré à sa position
 * parmi les rubriques.
 */
public class Category {

	private String categoryName;
	private String categoryIcon;
	private int categoryPosition;
	private ArrayList<Section> categoryListOfSections = new ArrayList<Section>();

	public Category(String name, String icon, int position) {
		categoryName = name;
		categoryIcon = icon;
		categoryPosition = position;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getCategoryIcon() {
		return categoryIcon;
	}

	public int getCategoryPosition() {
		return categoryPosition;
	}

	public ArrayList<Section> getCategoryListOfSections() {
		return categoryListOfSections;
	}
}
