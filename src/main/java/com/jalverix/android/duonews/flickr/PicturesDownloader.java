/*
 * Shows Flickr pictures from a local cache folder, downloading missing ones on a background
 * AsyncTask. add() derives the cache file from the URL and decodes it at once when present.
 * Otherwise it starts a DownloadTask that streams the bytes into a temporary file and renames that
 * file into the cache. The task then calls the listener on the UI thread. The task never sets the
 * view itself, so a caller that wants the picture shown after a download must do it from its
 * listener.
 */
package com.jalverix.android.duonews.flickr;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.jalverix.android.duonews.Fixes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Affiche les images Flickr depuis le dossier PATH_FLICKR, où elles sont enregistrées sous le
 * dernier segment de leur URL, après les avoir téléchargées si besoin.
 */
public class PicturesDownloader {
	/** Dossier des images ; FlickrActivity y efface celles qui ne sont plus dans le flux */
	public static final String PATH_FLICKR = Fixes.PATH_FILES + "flickr/";

	public interface OnDownloadFinishedListener {
		/** Appelé sur le thread UI quand l'image est enregistrée dans PATH_FLICKR */
		void onDownloadFinished(String url);
	}

	/**
	 * Une image déjà enregistrée est affichée tout de suite ; sinon elle est téléchargée en tâche
	 * de fond et le listener (s'il y en a un) est prévenu quand elle est là.
	 */
	public static void add(String url, ImageView view, OnDownloadFinishedListener listener) {
		// Only the last path segment names the file, so two URLs that end in the same segment
		// share one cached file.
		String name = Uri.parse(url).getLastPathSegment();
		File file = new File(PATH_FLICKR, name);
		if (file.exists()) {
			// Decoding runs synchronously on the calling thread; BitmapFactory returns null for a
			// file it cannot decode, which leaves the view empty.
			view.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
		} else {
			new DownloadTask(url, file, new File(Fixes.PATH_FILES, name + ".tmp"), listener).execute();
		}
	}

	private static class DownloadTask extends AsyncTask<Void, Void, Boolean> {
		private String mUrl;
		private File mFile;
		/** Fichier d'écriture hors de PATH_FLICKR : une image à moitié écrite n'y est jamais lue */
		private File mTmp;
		private OnDownloadFinishedListener mListener;

		DownloadTask(String url, File file, File tmp, OnDownloadFinishedListener listener) {
			mUrl = url;
			mFile = file;
			mTmp = tmp;
			mListener = listener;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Une demande précédente de la même image a pu la télécharger entre-temps
			if (mFile.exists())
				return true;
			try {
				// Creates the cache folder on first use; the result is not checked, since mkdirs
				// also returns false when the folder already exists.
				mFile.getParentFile().mkdirs();
				InputStream in = new URL(mUrl).openStream();
				OutputStream out = new FileOutputStream(mTmp);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1)
						out.write(buffer, 0, n);
				} finally {
					in.close();
					out.close();
				}
				// The rename moves a fully written file into the cache in one step; if it fails,
				// the task reports false and no listener is called.
				return mTmp.renameTo(mFile);
			} catch (IOException e) {
				// Any network or write error is logged, the partial temporary file is removed and
				// false is returned.
				Log.e("PicturesDownloader", "Download failed: " + mUrl, e);
				mTmp.delete();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			// Runs on the UI thread; ok is true only when the cached file already existed or the
			// rename succeeded.
			if (ok && mListener != null)
				mListener.onDownloadFinished(mUrl);
		}
	}
}
