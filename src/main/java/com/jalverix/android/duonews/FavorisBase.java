/*
 * SQLite helper for the favorites database named by Fixes.nomBaseFavoris. A new install gets all
 * three tables in onCreate. createTablePJ is public and static so Utils.flushDatabase can also
 * call it on a version 1 database.
 */
package com.jalverix.android.duonews;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base des favoris (articles enregistres) : ARTICLE, IMAGES_ART et PJ_ART, sans suffixe de flux.
 */
public class FavorisBase extends SQLiteOpenHelper {

	/** Version 2 : la table PJ_ART (pieces jointes) existe. */
	public static int DATABASE_VERSION = 2;

	public FavorisBase(Context context) {
		super(context, Fixes.nomBaseFavoris, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// id is the local row key. id_article is the feed's article id, which the IMAGES_ART and
		// PJ_ART rows also carry.
		db.execSQL("CREATE TABLE ARTICLE(id INTEGER PRIMARY KEY AUTOINCREMENT, id_article INTEGER, " +
				"comments_article TEXT, titre_article TEXT, chapeau_article TEXT, " +
				"type_chapeau_article TEXT, contenu_article TEXT, date_article TEXT, " +
				"auteur_article TEXT, url_article TEXT, short_url_article TEXT, urlImage_article TEXT, image_article BLOB);");
		// Keyed by image name, so two rows with the same nom_image cannot coexist.
		db.execSQL("CREATE TABLE IMAGES_ART(nom_image TEXT PRIMARY KEY, url_image TEXT, id_article INTEGER);");
		createTablePJ(db);
	}

	// Une base de version 1 n'a pas PJ_ART : Utils.flushDatabase l'ajoute par createTablePJ.
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Cree la table des pieces jointes ; leve une exception si elle existe deja. */
	public static void createTablePJ(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE PJ_ART(pj_id INTEGER PRIMARY KEY AUTOINCREMENT, id_article INTEGER, pj_name TEXT, url_pj TEXT);");
	}
}
