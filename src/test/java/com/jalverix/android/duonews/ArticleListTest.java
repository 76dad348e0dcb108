/*
 * Robolectric tests of the first list tab against the stub server. They start ListTabActivity with
 * MainActivity's extras and wait for the feed. They then check the laid-out rows, the thumbnails
 * kept in IMAGE0, refresh and menu actions, the offline start from stored data, and the banner.
 * Helpers read rows, stored thumbnails and the feed request count. The last test runs
 * SaxArticlesHandler on a small feed directly.
 */
package com.jalverix.android.duonews;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalverix.android.asmartphones.R;
import com.jalverix.android.duonews.initial.ConfigComments;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.xml.sax.InputSource;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "À la une" tab (ListTabActivity, section type 1) as MainActivity starts it. */
public class ArticleListTest extends HostTest {

	/**
	 * Path of the feed on the stub server; startTab adds the host, and fetches counts GETs of
	 * exactly this path.
	 */
	static final String FEED = "/feed/articles/une.xml";
	static final String THUMBS = "http://newsapp.example/images/thumbs/";
	/**
	 * Expected titles in feed order; the fifth article has no image, so its row keeps the
	 * placeholder.
	 */
	static final String[] TITLES = { "Le budget 2012 adopté par les députés",
			"Neige & verglas : le Nord en alerte orange", "Le festival de jazz dévoile sa programmation",
			"Victoire du club local en coupe", "Ouverture d'une nouvelle ligne de tramway" };

	@Before
	public void noBanner() {
		// These are static fields, so they are cleared before each test; only the banner test sets
		// them.
		MainActivity.urlBandeauListe = null;
		MainActivity.urlClic = null;
	}

	/** Starts the first tab with the extras MainActivity.constructTabBar gives it. */
	static ActivityController<ListTabActivity> startTab() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListTabActivity.class);
		intent.putExtra("valeur", "À la une");
		intent.putExtra("address", "http://newsapp.example" + FEED);
		intent.putExtra("type", 1);
		intent.putExtra("numFlux", 0);
		intent.putExtra("enabledComments", true);
		ConfigComments cc = new ConfigComments("", "", "prive-une", "public-une", 0);
		cc.createParametersComments();
		intent.putExtra("configComments", cc);
		// setup() creates, starts, resumes and shows the activity, so it is running when returned.
		return Robolectric.buildActivity(ListTabActivity.class, intent).setup();
	}

	/** The rows the list view shows (laid out as on a phone screen). */
	static List<View> rows(ListTabActivity a) {
		ListView lv = a.getListView();
		// A ListView makes child views only on layout, so it is measured and laid out by hand at
		// 480×2000, tall enough for every row the tests read.
		lv.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 2000);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			rows.add(lv.getChildAt(i));
		}
		return rows;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Width of the picture a row shows (12 for the served thumbnails). */
	static int thumbWidth(View row) {
		Drawable d = ((ImageView) row.findViewById(R.id.icon)).getDrawable();
		// -1 for a row whose icon holds no bitmap, so it can never equal the 12 of a served
		// thumbnail.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	static boolean listShown(ListTabActivity a, int n) {
		// A null adapter means nothing is shown yet; the count lets callers wait for 5 rows, or 6
		// after the refresh adds one.
		return a.getListAdapter() != null && a.getListAdapter().getCount() == n;
	}

	static boolean thumbsShown(ListTabActivity a) {
		List<View> rows = rows(a);
		// Fewer than five child views means the rows are not all there yet.
		if (rows.size() < 5) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			if (thumbWidth(rows.get(i)) != 12) {
				return false;
			}
		}
		return true;
	}

	static List<String> storedThumbs() {
		SQLiteDatabase db = new MainBase(RuntimeEnvironment.getApplication()).getReadableDatabase();
		List<String> urls = new ArrayList<String>();
		Cursor c = db.rawQuery("SELECT url_image, image_article FROM IMAGE0", null);
		while (c.moveToNext()) {
			byte[] blob = c.getBlob(1);
			// Each row gives "url width", e.g. THUMBS + "une1.png 12", so a check covers both the
			// address and that the stored blob decodes to a 12-pixel picture.
			urls.add(c.getString(0) + " " + BitmapFactory.decodeByteArray(blob, 0, blob.length).getWidth());
		}
		c.close();
		db.close();
		return urls;
	}

	static long fetches() {
		// Only feed fetches count, not thumbnail GETs; entries read "GET /path".
		return StubServer.requests.stream().filter(r -> r.equals("GET " + FEED)).count();
	}

	@Test
	public void listShowsTitlesChapeauxAndUpdateStamp() {
		ListTabActivity a = startTab().get();
		assertTrue(waitUntil(() -> listShown(a, 5)));
		List<View> rows = rows(a);
		for (int i = 0; i < 5; i++) {
			assertEquals(TITLES[i], text(rows.get(i), R.id.name));
		}
		assertEquals("Après trois jours de débats, le texte a été voté mardi soir.", text(rows.get(0), R.id.desc));
		assertEquals("La ligne C relie la gare au campus en vingt minutes.", text(rows.get(4), R.id.desc));
		String label = ((TextView) a.findViewById(R.id.mas)).getText().toString();
		// Only the format is checked: two-digit day and month, four-digit year, then hours and
		// minutes.
		assertTrue(label, label.matches("Mis à jour le \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.refresh_home).getVisibility());
	}

	@Test
	public void rowsShowDownloadedThumbnailsStoredInImageTable() {
		ListTabActivity a = startTab().get();
		// All three conditions are waited on together, with thumbnails checked both in the rows
		// and in IMAGE0; four are expected, since one article has no image.
		assertTrue(waitUntil(() -> listShown(a, 5) && thumbsShown(a) && storedThumbs().size() == 4));
		// the article without image keeps the placeholder
		assertTrue(thumbWidth(rows(a).get(4)) != 12);
		// The path is recorded with a space, and the stored url below keeps that same space.
		assertTrue(StubServer.requests.contains("GET /images/thumbs/une 3.png"));
		assertEquals(new TreeSet<String>(List.of(THUMBS + "une1.png 12", THUMBS + "une2.png 12",
				THUMBS + "une 3.png 12", THUMBS + "une4.png 12")), new TreeSet<String>(storedThumbs()));
	}

	@Test
	public void refreshButtonAndMenuItem1FetchAgain() throws Exception {
		ListTabActivity a = startTab().get();
		assertTrue(waitUntil(() -> listShown(a, 5)));
		String feed = new String(StubServer.content(FEED), StandardCharsets.UTF_8);
		// The new item goes right after <channel>, ahead of the others, so after the refresh it is
		// row 0 of six.
		StubServer.put(FEED, feed.replace("<channel>", "<channel><item id=\"106\" comments=\"true\">"
				+ "<title>Dernière minute</title><chapeau type=\"chapeau\">Nouveau</chapeau></item>"));
		a.findViewById(R.id.refresh_home).performClick();
		// Checked at once after the click, before the new list is waited for.
		assertEquals(View.VISIBLE, a.findViewById(R.id.progressbar_home).getVisibility());
		assertTrue(waitUntil(() -> listShown(a, 6)));
		assertEquals("Dernière minute", text(rows(a).get(0), R.id.name));
		assertEquals(2, fetches());

		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(R.id.refresh_menu));
		// The refresh button being visible again is the end condition for this third load.
		assertTrue(waitUntil(() -> fetches() == 3
				&& a.findViewById(R.id.refresh_home).getVisibility() == View.VISIBLE));
	}

	@Test
	public void menuItem2ClosesTheScreen() {
		ListTabActivity a = startTab().get();
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertEquals("Quitter", menu.findItem(R.id.exit).getTitle().toString());
		a.onOptionsItemSelected(menu.findItem(R.id.exit));
		assertTrue(a.isFinishing());
	}

	@Test
	public void offlineShowsStoredListWithThumbnails() {
		ActivityController<ListTabActivity> online = startTab();
		assertTrue(waitUntil(() -> thumbsShown(online.get()) && storedThumbs().size() == 4));
		// The online activity is torn down, so the second start has only what was stored.
		online.pause().stop().destroy();
		offline();
		// Emptied so the last assertion proves the offline start made no request.
		StubServer.requests.clear();
		ListTabActivity a = startTab().get();
		assertTrue(waitUntil(() -> listShown(a, 5)));
		assertEquals("Pas de connexion internet", ((TextView) a.findViewById(R.id.mas)).getText().toString());
		List<View> rows = rows(a);
		for (int i = 0; i < 5; i++) {
			assertEquals(TITLES[i], text(rows.get(i), R.id.name));
			// Rows 0 to 3 get their stored thumbnails back; row 4 does not.
			assertEquals(i < 4, thumbWidth(rows.get(i)) == 12);
		}
		assertTrue(StubServer.requests.isEmpty());
	}

	@Test
	public void offlineListShownWhenAStoredThumbnailMatchesNoArticle() throws Exception {
		// the feed gives this thumbnail's address encoded; it is stored as "une 3.png"
		String feed = new String(StubServer.content(FEED), StandardCharsets.UTF_8);
		StubServer.put(FEED, feed.replace("une 3.png", "une%203.png"));
		ActivityController<ListTabActivity> online = startTab();
		assertTrue(waitUntil(() -> thumbsShown(online.get()) && storedThumbs().size() == 4));
		online.pause().stop().destroy();
		offline();
		ListTabActivity a = startTab().get();
		assertTrue(waitUntil(() -> listShown(a, 5)));
		// Row 2 is the article whose encoded address no longer equals any stored thumbnail; the
		// list still shows it in place.
		assertEquals(TITLES[2], text(rows(a).get(2), R.id.name));
	}

	@Test
	public void bannerFromPubFeedShowsAndOpensUrlClic() {
		// what MainActivity takes from Welcome (the "liste" entry of apps/feed/pub/android.xml)
		MainActivity.urlBandeauListe = "http://newsapp.example/apps/images/pub/liste.png";
		MainActivity.urlClic = "http://newsapp.example/promo/liste.html";
		ListTabActivity a = startTab().get();
		ImageView banner = (ImageView) a.findViewById(R.id.img_pub);
		assertEquals(View.VISIBLE, a.findViewById(R.id.linear_admob).getVisibility());
		assertTrue(waitUntil(() -> banner.getDrawable() instanceof BitmapDrawable));
		// 64 is the width the banner bitmap must have once downloaded.
		assertEquals(64, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
		banner.performClick();
		// The tap opens urlClic in a view intent, not the banner's own image address.
		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://newsapp.example/promo/liste.html", opened.getDataString());
	}

	@Test
	public void handlerKeepsSplitTextAndReadsOnlyItems() throws Exception {
		SaxArticlesHandler h = new SaxArticlesHandler();
		// A plain JAXP SAX parser is used; the text is split by entities and CDATA, so the handler
		// must join characters() chunks, and the channel title lies outside any item.
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(
				"<rss><channel><title>Canal</title><item id=\"7\" comments=\"false\"><title>A &amp; B</title>"
				+ "<chapeau type=\"texte\">C&#233;</chapeau><description><![CDATA[<p>x</p>]]></description>"
				+ "<contentImage name=\"p.jpg\" url=\"http://h/p.jpg\"/><attachment url=\"http://h/d.pdf\" name=\"Doc\"/>"
				+ "</item></channel></rss>")), h);
		List<Article> list = h.getArticles().getArticles();
		assertEquals(1, list.size());
		Article art = list.get(0);
		// The item's id attribute becomes article id 7, and the chapeau's type attribute is kept
		// apart from its text.
		assertEquals(7, art.getId());
		assertEquals("A & B", art.getTitre());
		assertEquals("Cé", art.getChapeau());
		assertEquals("texte", art.getTypeChapeau());
		assertEquals("<p>x</p>", art.getContenu());
		assertEquals("http://h/p.jpg", art.getListeImg().get(0).getUrlImage());
		// Attachments are a map from url to name.
		assertEquals("Doc", art.getHm().get("http://h/d.pdf"));
	}
}
