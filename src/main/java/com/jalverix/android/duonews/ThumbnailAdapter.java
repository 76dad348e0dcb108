/*
 * Decorator over a ListAdapter. getView lets the wrapped adapter build the row, then fills each
 * image view from the cache or asks the cache to fetch the image. When a fetch completes, the bus
 * calls onThumbnail on the download thread. That method optionally stores the image in SQLite
 * there and posts the view update to the UI thread. Count, items, view types and observers are all
 * delegated to the wrapped adapter.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.content.ContentValues;
import android.database.DataSetObserver;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.commonsware.cwac.cache.SimpleWebImageCache;

import java.io.ByteArrayOutputStream;

/**
 * Enveloppe un adaptateur de liste : chaque vue d'image de imageIds dont le tag porte une URL reçoit
 * l'image téléchargée, à son arrivée et seulement si la vue montre encore cette URL. Avec act, chaque
 * miniature téléchargée est aussi enregistrée dans la table "IMAGE"+act (url_image, image_article),
 * que relisent Utils.loadDatabase (liste hors connexion) et Utils.addOrDeleteFavoris.
 */
public class ThumbnailAdapter extends BaseAdapter implements ThumbnailBus.Receiver {

	private final Activity host;
	private final ListAdapter wrapped;
	private final SimpleWebImageCache<ThumbnailBus, ThumbnailMessage> cache;
	/**
	 * Ids of the row views to check; only ImageViews whose tag is a String URL are handled.
	 */
	private final int[] imageIds;
	// null : les miniatures ne sont pas enregistrées
	private final String table;

	public ThumbnailAdapter(Activity host, ListAdapter wrapped,
			SimpleWebImageCache<ThumbnailBus, ThumbnailMessage> cache, int[] imageIds) {
		this(host, wrapped, cache, imageIds, null);
	}

	public ThumbnailAdapter(Activity host, ListAdapter wrapped,
			SimpleWebImageCache<ThumbnailBus, ThumbnailMessage> cache, int[] imageIds, int act) {
		// Example: act 2 gives the table IMAGE2.
		this(host, wrapped, cache, imageIds, "IMAGE" + act);
	}

	private ThumbnailAdapter(Activity host, ListAdapter wrapped,
			SimpleWebImageCache<ThumbnailBus, ThumbnailMessage> cache, int[] imageIds, String table) {
		this.host = host;
		this.wrapped = wrapped;
		this.cache = cache;
		this.imageIds = imageIds;
		this.table = table;
		// Every adapter registered on the same bus receives every arrival.
		cache.getBus().register(this);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The wrapped adapter must set the URL as the image view's tag. Views without a String tag
		// are left as it drew them.
		View row = wrapped.getView(position, convertView, parent);
		for (int id : imageIds) {
			View v = row.findViewById(id);
			if (v instanceof ImageView && v.getTag() instanceof String) {
				String url = (String) v.getTag();
				Drawable d = cache.get(url);
				// Cache hit: the image is set at once and no message is sent.
				if (d != null) {
					((ImageView) v).setImageDrawable(d);
				} else {
					// The message records the view and the URL it shows now, so a recycled row can
					// be detected when the image arrives.
					cache.notify(url, new ThumbnailMessage((ImageView) v, url));
				}
			}
		}
		return row;
	}

	// Appelé sur le thread du téléchargement
	@Override
	public void onThumbnail(final ThumbnailMessage message) {
		// Read again from the cache, which now holds the downloaded image.
		final Drawable d = cache.get(message.getUrl());
		// Because the bus broadcasts, every adapter with a table stores each arriving image,
		// whichever adapter asked for it.
		if (table != null) {
			store(message.getUrl(), d);
		}
		host.runOnUiThread(new Runnable() {
			public void run() {
				ImageView image = message.getImageView();
				// A recycled view now tagged with another URL keeps its current image; equals also
				// copes with a null tag.
				if (message.getUrl().equals(image.getTag())) {
					image.setImageDrawable(d);
				}
			}
		});
	}

	private void store(String url, Drawable d) {
		// Only bitmaps can be compressed, so other drawables, null included, are not stored.
		if (!(d instanceof BitmapDrawable)) {
			return;
		}
		// PNG is lossless, so the quality value 100 has no effect.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((BitmapDrawable) d).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
		// Relue avec l'URL telle que le flux la donne : on retire l'encodage que la liste y a mis
		String urlFlux = Uri.decode(url);
		// Example: a list URL ending in photo%20101.jpg is stored as ending in photo 101.jpg.
		ContentValues cv = new ContentValues();
		cv.put("url_image", urlFlux);
		cv.put("image_article", out.toByteArray());
		// Several adapters and download threads can store at once. The class lock serializes the
		// open, delete, insert and close across the separate MainBase connections.
		synchronized (ThumbnailAdapter.class) {
			SQLiteDatabase db = new MainBase(host).getWritableDatabase();
			try {
				// Delete then insert keeps one row per URL, replacing any older image.
				db.delete(table, "url_image=?", new String[] { urlFlux });
				db.insert(table, null, cv);
			} catch (SQLException e) {
				// table absente : la miniature n'est pas gardée
			} finally {
				db.close();
			}
		}
	}

	@Override
	public int getCount() {
		return wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return wrapped.getItemId(position);
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return wrapped.getItemViewType(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Observers attach to the wrapped adapter, so its change notifications refresh the list
		// directly.
		wrapped.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		wrapped.unregisterDataSetObserver(observer);
	}
}
