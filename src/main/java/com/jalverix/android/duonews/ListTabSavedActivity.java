/*
 * Shows the saved favourites with thumbnails and opens one in the details screen. The list is
 * reloaded from Utils.loadDatabaseFavoris on each onStart, which also sets the count label and
 * builds a new adapter. A click writes the current list to the private file liste.ser, then starts
 * GBDetailsArticleActivity with the clicked position and list code 11.
 */
package com.jalverix.android.duonews;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.commonsware.cwac.cache.SimpleWebImageCache;
import com.jalverix.android.asmartphones.R;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ListTabSavedActivity extends ListActivity {
	static final int[] IMAGE_IDS = { R.id.icon };

	TextView tv;
	ProgressBar pb;
	ArrayList<TimeLineEntry> listeFav;
	ThumbnailAdapter thumbsFav;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);

		tv = (TextView) findViewById(R.id.mas);

		pb = (ProgressBar) findViewById(R.id.progressbar_home);
		pb.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// recuperation des favoris
		listeFav = Utils.loadDatabaseFavoris(this);

		// Label by count: 0 shows un_favoris alone, 1 gives "1 " + nb_favoris, and 3 gives "3 " +
		// mas.
		if (listeFav.size() == 0) {
			tv.setText((String) this.getText(R.string.un_favoris));
		} else if (listeFav.size() == 1) {
			tv.setText(listeFav.size() + " "
					+ (String) this.getText(R.string.nb_favoris));
		} else {
			tv.setText(listeFav.size() + " "
					+ (String) this.getText(R.string.mas));
		}

		thumbsFav = new ThumbnailAdapter(this, new TimeLineAdapter(this,
				listeFav),
				new SimpleWebImageCache<ThumbnailBus, ThumbnailMessage>(null,
						null, 101, new ThumbnailBus()), IMAGE_IDS);

		setListAdapter(thumbsFav);

	}

	@Override
	public void onListItemClick(ListView parent, View v, int pos, long id) {

		MainActivity.nextActivity = true;
		MainActivity.nbPageViews++;

		Intent defineIntent = new Intent(this, GBDetailsArticleActivity.class);
		Bundle b = new Bundle();

		try {
			// MODE_PRIVATE replaces any earlier liste.ser, so the file holds the list as shown, in
			// the order the sent position refers to. Any IOException, including
			// NotSerializableException for an entry that can't be serialized, is only logged, and
			// the details screen still starts.
			OutputStream file = this.openFileOutput("liste.ser",
					Context.MODE_PRIVATE);
			OutputStream buffer = new BufferedOutputStream(file);
			ObjectOutput output = new ObjectOutputStream(buffer);
			try {
				output.writeObject(listeFav);
			} finally {
				output.close();
			}
		} catch (IOException ex) {
			Log.e("DEBUG", "Cannot perform output.", ex);
		}

		defineIntent.putExtras(b);
		defineIntent.putExtra("position", pos);
		// numlist : 11 = liste des favoris
		defineIntent.putExtra("numList", 11);
		startActivity(defineIntent);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
