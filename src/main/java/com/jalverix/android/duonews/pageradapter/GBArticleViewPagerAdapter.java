/*
 * Shows each entry of an article list as an HTML page in a WebView, as a pager adapter.
 * instantiateItem inflates a page, wires a WebChromeClient for full-screen views and records the
 * WebView by position. display() builds the HTML from the entry, its stored images and
 * attachments, and the current text sizes. The sizes are loaded from preferences in the
 * constructor, and reduceText and enlargeText change them for every live page at once. Only one
 * full-screen view exists at a time across all pages, held in the custom* fields.
 */
package com.jalverix.android.duonews.pageradapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.jalverix.android.asmartphones.R;
import com.jalverix.android.duonews.Fixes;
import com.jalverix.android.duonews.ImagesArticle;
import com.jalverix.android.duonews.TimeLineEntry;
import com.jalverix.android.duonews.Utils;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Une page (layout article_am) par article de la liste : l'article en HTML dans un WebView, avec
 * les images et les pieces jointes que la base de la liste numList garde (11 : les favoris).
 */
public class GBArticleViewPagerAdapter extends PagerAdapter {

	private Context ctx;
	private ArrayList<TimeLineEntry> list;
	private int numList;
	private int titleSize = 20;
	private int articleSize = 16;

	// WebView de chaque page en vie (la courante et ses voisines)
	private SparseArray<WebView> pages = new SparseArray<WebView>();

	// Vue plein ecran (video) montree par le WebChromeClient d'une page, et la page qui la porte
	private View customView = null;
	private FrameLayout customParent = null;
	private WebChromeClient.CustomViewCallback customCallback = null;

	public GBArticleViewPagerAdapter(Context ctx, ArrayList<TimeLineEntry> list, int numList) {
		this.ctx = ctx;
		this.list = list;
		this.numList = numList;

		// Memes preferences que l'activite : 20 et 16 tant que rien n'est enregistre
		List<String> names = new ArrayList<String>();
		names.add("title");
		names.add("article");
		// Any returned pair that is not named title is taken as the article size; a stored value
		// that is not an integer makes parseInt throw.
		for (NameValuePair nvp : Utils.loadPreferences(ctx, names)) {
			if (nvp.getName().equals("title"))
				titleSize = Integer.parseInt(nvp.getValue());
			else
				articleSize = Integer.parseInt(nvp.getValue());
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated without attaching, so the root can be added to the container here and returned
		// as the page object that isViewFromObject compares.
		View page = LayoutInflater.from(ctx).inflate(R.layout.article_am, container, false);
		final FrameLayout frame = (FrameLayout) page.findViewById(R.id.bandeau_pub);
		WebView browser = (WebView) page.findViewById(R.id.webkit);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// Closing any existing full-screen view first keeps only one open, even when a
				// different page asks for its own.
				hideCustomView();
				customView = view;
				// The view goes into this page's banner frame, and hideCustomView later removes it
				// from that same frame.
				customParent = frame;
				customCallback = callback;
				frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.FILL_PARENT));
			}

			@Override
			public void onHideCustomView() {
				hideCustomView();
			}
		});
		// Keyed by position so changeSizes can redisplay the entry at the same index; destroyItem
		// removes the key when the pager drops the page.
		pages.put(position, browser);
		display(browser, list.get(position));
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		pages.remove(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/** Ferme la vue plein ecran d'une page ; dit s'il y en avait une. */
	public boolean hideCustomView() {
		if (customView == null)
			return false;
		View v = customView;
		// Remis a null avant le callback, qui peut rappeler onHideCustomView
		customView = null;
		customParent.removeView(v);
		customCallback.onCustomViewHidden();
		return true;
	}

	public void reduceText() {
		changeSizes(-2);
	}

	public void enlargeText() {
		changeSizes(2);
	}

	// Titre et texte bougent ensemble, sont enregistres et chaque page en vie est reaffichee
	private void changeSizes(int step) {
		// Each step moves both sizes together: enlargeText from 20/16 gives 22/18, and reduceText
		// brings them back. The new values are saved before any page is redrawn.
		titleSize += step;
		articleSize += step;
		List<NameValuePair> sizes = new ArrayList<NameValuePair>();
		sizes.add(new BasicNameValuePair("title", String.valueOf(titleSize)));
		sizes.add(new BasicNameValuePair("article", String.valueOf(articleSize)));
		Utils.registerPreferences(ctx, sizes);
		// Only pages still held in the SparseArray are redrawn; pages created later read the new
		// sizes in display().
		for (int i = 0; i < pages.size(); i++)
			display(pages.valueAt(i), list.get(pages.keyAt(i)));
	}

	private void display(WebView browser, TimeLineEntry entry) {
		String contenu = entry.contenuArticle;

		// Le contenu cite chaque image par son nom, la base la garde en "<liste>_<nom>" : le
		// fichier deja telecharge s'il existe, l'image en ligne sinon
		ArrayList<ImagesArticle> images = Utils.getBackImg(ctx, numList, entry.idArticle);
		if (images != null) {
			for (ImagesArticle ia : images) {
				// Example: a stored name 11_photo.jpg becomes photo.jpg, and every src="photo.jpg
				// in the content is pointed at the local file if it exists, or else at the online
				// address.
				String nom = ia.getNomImage().substring(ia.getNomImage().indexOf('_') + 1);
				File f = new File(Fixes.PATH_FILES + ia.getNomImage());
				contenu = contenu.replace("src=\"" + nom, "src=\"" + (f.exists() ? f.getPath() : ia.getUrlImage()));
			}
		}

		HashMap<String, String> pj = Utils.getBackPJ(ctx, numList, entry.idArticle);
		if (pj != null) {
			// Each attachment becomes a link after the content, with the map key as target and the
			// value as text; HashMap iteration order decides the order of the links.
			for (Entry<String, String> e : pj.entrySet())
				contenu += "<br><a href=\"" + e.getKey() + "\">" + e.getValue() + "</a><br>";
		}

		// Le chapeau s'affiche sauf si son type dit autre chose que "chapeau"
		String chapeau = "";
		if (entry.typeChapeauArticle == null || entry.typeChapeauArticle.equalsIgnoreCase("chapeau"))
			chapeau = "<b>" + entry.chapeauArticle + "</b><br>";

		String html = "<html><head><meta name='viewport' content='width=device-width, user-scalable=no'/>"
				+ "<style type=\"text/css\">a{color:#D90000;}"
				+ "div.titre{color:#D90000;font-size:" + titleSize + "px;padding:10px;}"
				+ "div.auteurDate{color:#910D0D;background-color:#E2E2E3;padding:10px;}"
				+ "div.contenu{color:#343434;font-size:" + articleSize + "px;padding:10px;word-wrap:break-word;}"
				+ "</style></head><body style=\"margin:0px;\">"
				+ "<div class=\"titre\">" + entry.titreArticle + "</div>"
				+ "<div class=\"auteurDate\">" + published(entry) + "</div>"
				+ "<div class=\"contenu\">" + chapeau + contenu + "</div></body></html>";

		// Using the assets folder as base lets relative references in the HTML load from the app's
		// assets; the font sizes are set in px in the inline style.
		browser.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "about:blank");
	}

	// "Publie le <date> a <heure> par <auteur>", la date du flux etant au format date_format
	private String published(TimeLineEntry entry) {
		String date = entry.dateArticle;
		String heure = "";
		try {
			String format = ctx.getString(R.string.date_format);
			// Both calls parse the same raw date with date_format. If either throws, whatever was
			// already converted keeps its new value, and the rest stays as first set: the raw date
			// and an empty time.
			date = Utils.stringToDate(entry.dateArticle, format, "dd/MM/yyyy");
			heure = Utils.stringToDate(entry.dateArticle, format, ctx.getString(R.string.date_format_h));
		} catch (ParseException e) {
			// date illisible : montree telle quelle
		}
		String text = ctx.getString(R.string.article_a) + " " + date + " " + ctx.getString(R.string.article_par) + " " + heure;
		// The author part is added only when the author text is not empty.
		if (!entry.auteurArticle.equalsIgnoreCase(""))
			text += " " + ctx.getString(R.string.heure) + " " + entry.auteurArticle;
		return text;
	}
}
