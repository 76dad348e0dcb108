/*
 * Comment screen: onCreate reads the extras and calls loadComments, which builds the address and
 * starts LoadTask. The task parses the feed in the background and renders every comment as escaped
 * HTML in the WebView. The otherActivity flag marks a move to PostCommentaireActivity, so onPause
 * and onRestart skip the stats calls for that hop. The shared comPoster flag triggers a reload
 * when the user comes back after posting.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import com.jalverix.android.duonews.initial.ConfigComments;
import com.jalverix.android.asmartphones.R;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.InputSource;

/**
 * Commentaires d'un article (extra idArticle) ou d'une vidéo (extra idVideo), lus à l'adresse des
 * commentaires de configComments. Le menu ouvre PostCommentaireActivity avec les mêmes extras.
 */
public class CommentaireActivity extends Activity {

	/** Mis à true par PostCommentaireActivity quand un commentaire est envoyé : la liste est rechargée au retour. */
	public static boolean comPoster = false;

	/**
	 * 0 when the idArticle extra is absent, which selects idVideo instead.
	 */
	private int id;
	private String idVideo = null;
	private ConfigComments cc = null;
	private WebView wv;
	/**
	 * True from opening the post screen until the next onRestart.
	 */
	private boolean otherActivity = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.commentaires);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_coms);
		Bundle bd = getIntent().getExtras();
		id = bd.getInt("idArticle");
		idVideo = bd.getString("idVideo");
		cc = bd.getParcelable("configComments");
		wv = (WebView) findViewById(R.id.webview);
		loadComments();
	}

	private void loadComments() {
		// Without network nothing is loaded and the WebView keeps its current content.
		if (!Utils.checkNetwork(this)) {
			Toast.makeText(this, R.string.time_h, 2000).show();
			return;
		}
		// L'id de l'objet complète l'adresse ; une adresse de dossier désigne des fichiers XML
		String url = cc.getmUrlComments() + (id != 0 ? String.valueOf(id) : idVideo);
		if (cc.getmUrlComments().endsWith("/")) {
			url += Fixes.EXT_XML;
		}
		new LoadTask().execute(url);
	}

	private class LoadTask extends AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {

		@Override
		@SuppressWarnings("unchecked")
		protected ArrayList<HashMap<String, String>> doInBackground(String... url) {
			try {
				// Any failure, such as a bad URL, a network error or a parse error, ends in the
				// catch below.
				return (ArrayList<HashMap<String, String>>) Utils.parse(new InputSource(new URL(url[0]).openStream()), CommentaireActivity.this);
			} catch (Exception e) {
				// pas de flux : aucun commentaire
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> liste) {
			StringBuilder html = new StringBuilder("<html><body style=\"font-family:sans-serif\">");
			// A failed load (null) and an empty list both show the no-comments message.
			if (liste == null || liste.isEmpty()) {
				html.append("<p>").append(TextUtils.htmlEncode(getString(R.string.no_comments))).append("</p>");
			} else {
				for (HashMap<String, String> com : liste) {
					// Every feed value is HTML-escaped, and missing keys become "" through
					// nonNull.
					String author = TextUtils.htmlEncode(nonNull(com.get("author")));
					if (!TextUtils.isEmpty(com.get("url"))) {
						// The author name becomes a link only when the comment has a non-empty
						// url.
						author = "<a href=\"" + TextUtils.htmlEncode(com.get("url")) + "\">" + author + "</a>";
					}
					html.append("<p><b>").append(author).append("</b><br/><small>")
							.append(TextUtils.htmlEncode(nonNull(com.get("date")))).append("</small><br/>")
							.append(TextUtils.htmlEncode(nonNull(com.get("content"))).replace("\n", "<br/>"))
							.append("</p><hr/>");
				}
			}
			wv.loadDataWithBaseURL(null, html.append("</body></html>").toString(), "text/html", "utf-8", null);
		}
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu_post, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.post_menu) {
			otherActivity = true;
			// The post screen counts as a page view.
			MainActivity.nbPageViews++;
			Intent intent = new Intent(this, PostCommentaireActivity.class);
			// Passes the same extras on, so the post screen targets the same article or video.
			intent.putExtras(getIntent().getExtras());
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// A restart not caused by the post screen counts as a new session and sends stats. A
		// return from the post screen only clears the flag.
		if (!otherActivity) {
			Utils.sendStats(this, 0);
		} else {
			otherActivity = false;
		}
		// Cleared before reloading, so the list is fetched once per post.
		if (comPoster) {
			comPoster = false;
			loadComments();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving for the post screen does not end the session, so stats are saved only on other
		// pauses.
		if (!otherActivity) {
			Utils.saveStats(this, System.currentTimeMillis(), MainActivity.nbPageViews);
		}
	}
}
