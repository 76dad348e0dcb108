/*
 * SQLite helper for the list database named by Fixes.nomBaseNews. Opening it only creates the
 * empty file; onCreate does nothing because each tab creates its own tables, which
 * ThumbnailAdapter also writes into.
 */
package com.jalverix.android.duonews;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base des listes (articles, vidéos, images) de chaque onglet. Les tables sont créées par
 * Utils.createTables et ses voisines, à la demande de chaque onglet.
 */
public class MainBase extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	public MainBase(Context context) {
		super(context, Fixes.nomBaseNews, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
