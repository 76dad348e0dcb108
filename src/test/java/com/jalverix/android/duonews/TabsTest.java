/*
 * Robolectric tests that start MainActivity through Welcome, switch tabs through its TabHost and
 * drive the local activities those tabs host: the custom web page, the category lists and the
 * "plus" list of other sections. The helpers share the main field, so start(), or an assignment to
 * main, must come before tab() or open(). After every tap, open() checks that exactly one embedded
 * section is visible and that it belongs to the current local activity. Section content is
 * compared with what StubServer serves. The CategoryInPlus shadow rewrites the raw feed
 * configuration, but only for the tests that declare it.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalverix.android.asmartphones.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadow.api.Shadow.directlyOn;

/** Custom page, category tabs and the "plus" tab, from MainActivity as Welcome opens it. */
public class TabsTest extends HostTest {

	/** The types of the "plus" tab's entries, in config_flux.xml's order (types 3 to 9). */
	private static final Class<?>[] PLUS = { PersoActivity.class, YoutubeActivity.class, FlickrActivity.class,
			WebTVActivity.class, YoutubeSavedActivity.class, GBDailymotionActivity.class, GBTwitterActivity.class };

	/**
	 * Set by start() or from an ActivityController; every non-static helper reads it, so it must
	 * be set before any tab is selected.
	 */
	private MainActivity main;

	private void start() {
		main = startFromWelcome().get();
	}

	private ListActivity tab(int index) {
		// Switching the current tab makes that tab's list the LocalActivityManager's current
		// activity, which is why the cast below holds for the tabs used here (1, 2 and 4).
		main.getTabHost().setCurrentTab(index);
		return (ListActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	private static String rowName(ListActivity list, int pos) {
		// Row labels come from the adapter items' toString(), so this relies on the list adapter
		// holding plain names.
		return list.getListAdapter().getItem(pos).toString();
	}

	/** Taps a row of a category or "plus" list and gives the view it embeds in activity_layout. */
	private View open(ListActivity list, int pos) {
		// The shadow's click runs the list's item listener directly; the loop then expects the
		// section it started to be the only visible child of activity_layout, and fails on a
		// second visible one.
		shadowOf(list.getListView()).performItemClick(pos);
		ViewGroup wrapper = (ViewGroup) list.findViewById(R.id.activity_layout);
		View shown = null;
		for (int i = 0; i < wrapper.getChildCount(); i++) {
			if (wrapper.getChildAt(i).getVisibility() == View.VISIBLE) {
				assertEquals("one section at a time", null, shown);
				shown = wrapper.getChildAt(i);
			}
		}
		assertNotNull(shown);
		assertTrue(shown.isShown());
		// The view is the one the started section inflated.
		assertSame(main.getLocalActivityManager().getCurrentActivity(), shown.getContext());
		return shown;
	}

	private static String firstTitle(View section) {
		ListView lv = (ListView) section.findViewById(android.R.id.list);
		// The feed loads in the background, so this waits for an adapter with at least one row,
		// then inflates row 0 with no view to recycle and reads its name field.
		assertTrue(waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0));
		View row = lv.getAdapter().getView(0, null, lv);
		return ((TextView) row.findViewById(R.id.name)).getText().toString();
	}

	/** The first article title of a category section's feed, as the stand-in server serves it. */
	private static String feedTitle(String section) throws IOException {
		// The path is the section name lower-cased, so "Politique" reads
		// /feed/articles/politique.xml from StubServer.
		String xml = new String(StubServer.content("/feed/articles/" + section.toLowerCase() + ".xml"), "UTF-8");
		// The pattern needs the title to be the item's first child with nothing between the tags;
		// the first match is the first article.
		Matcher m = Pattern.compile("<item[^>]*><title>([^<]*)</title>").matcher(xml);
		assertTrue(m.find());
		return m.group(1);
	}

	@Test
	public void customPageShowsWithItsImageAndLinks() throws Exception {
		start();
		ListActivity plus = tab(4);
		assertEquals("Le journal", rowName(plus, 0));
		View page = open(plus, 0);
		WebView web = (WebView) ((ViewGroup) page).getChildAt(0);
		ShadowWebView sw = shadowOf(web);
		// The page HTML reaches loadDataWithBaseURL only after a background fetch, so the test
		// polls until the shadow has recorded a call.
		assertTrue(waitUntil(() -> sw.getLastLoadDataWithBaseURL() != null));
		String html = sw.getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Le journal du jour"));
		// kept as perso<numFlux>: "3" then the entry's place among the tabs (4)
		File kept = new File(main.getFilesDir(), "perso34");
		assertTrue(new String(Files.readAllBytes(kept.toPath()), "UTF-8").contains("Le journal du jour"));

		// Once loaded, the page hands its image to the JavaScript interface (the browser's part is
		// played here with the names that the page's script sets).
		sw.getWebViewClient().onPageFinished(web, "about:blank");
		// Finishing the load makes the client run a javascript: URL that calls the accessor
		// interface with the image's name and address.
		assertTrue(sw.getLastLoadedUrl().startsWith("javascript:window.accessor.getNameOfImage(nom_image, url_image)"));
		Matcher m = Pattern.compile("var nom_image=\"([^\"]+)\";var url_image=\"([^\"]+)\"").matcher(html);
		assertTrue(m.find());
		((PersoActivity.IJavascriptHandler) sw.getJavascriptInterface("accessor")).getNameOfImage(m.group(1), m.group(2));
		// Handling the image stores it under its name both in the files directory and under
		// Fixes.PATH_FILES, then points the page's une_journal element at the Fixes.PATH_FILES
		// copy; the next three asserts check each file and the image request.
		assertTrue(waitUntil(() -> sw.getLastLoadedUrl().contains("getElementById('une_journal').src = '"
				+ Fixes.PATH_FILES + "une_journal'")));
		assertTrue(new File(main.getFilesDir(), "une_journal").length() > 0);
		assertTrue(new File(Fixes.PATH_FILES + "une_journal").length() > 0);
		assertTrue(StubServer.requests.contains("GET /pages/journal.png"));

		// A link opens in the phone's browser.
		assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(web, "http://newsapp.example/abonnement.html"));
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://newsapp.example/abonnement.html"), view.getData());

		// A new start shows the kept copy, with no new request for the page.
		StubServer.requests.clear();
		clearTabStatics();
		start();
		ShadowWebView again = shadowOf((WebView) ((ViewGroup) open(tab(4), 0)).getChildAt(0));
		assertTrue(waitUntil(() -> again.getLastLoadDataWithBaseURL() != null));
		assertTrue(again.getLastLoadDataWithBaseURL().data.contains("Le journal du jour"));
		assertFalse(StubServer.requests.contains("GET /pages/journal.html"));
	}

	@Test
	public void categoryTabOpensEachSectionAndBackReturns() throws IOException {
		start();
		ListActivity cat = tab(1);
		// The back button belongs to MainActivity, not to the tab's list, and stays hidden until a
		// section is open.
		View back = main.findViewById(R.id.btn_back);
		assertFalse(back.isShown());
		// The default configuration gives the first category tab two sections.
		assertEquals(2, cat.getListAdapter().getCount());
		for (int pos = 0; pos < 2; pos++) {
			String name = rowName(cat, pos);
			View section = open(cat, pos);
			assertEquals(feedTitle(name), firstTitle(section));
			assertTrue(back.isShown());
			// Back must hide both the section view (GONE) and the button, so the next pass of the
			// loop starts from the bare list.
			back.performClick();
			assertFalse(back.isShown());
			assertEquals(View.GONE, section.getVisibility());
		}
	}

	@Test
	public void eachCategoryShowsItsOwnFirstSection() throws IOException {
		start();
		ListActivity rubriques = tab(1);
		assertEquals(feedTitle("Politique"), firstTitle(open(rubriques, 0)));
		// Tab 2 is the second category; its first row opens its own section, so the title must
		// come from nord.xml and not from the first category's feed.
		ListActivity regions = tab(2);
		assertEquals("Nord", rowName(regions, 0));
		assertEquals(feedTitle("Nord"), firstTitle(open(regions, 0)));
	}

	@Test
	public void plusTabOpensEveryTypeAndClosesByBackOrTab() {
		start();
		ListActivity plus = tab(4);
		// Touching this indicator selects the tab that is already current, which is the second way
		// of closing a section.
		View indicator = main.getTabHost().getTabWidget().getChildTabViewAt(4);
		assertEquals(PLUS.length, plus.getListAdapter().getCount());
		// Each position must start the class at the same index of PLUS. Even positions close with
		// the Back key on the list, and odd ones with an ACTION_UP at (1,1) on the indicator, so
		// each way of closing is exercised across the types.
		for (int pos = 0; pos < PLUS.length; pos++) {
			View shown = open(plus, pos);
			assertEquals(PLUS[pos], main.getLocalActivityManager().getCurrentActivity().getClass());
			if (pos % 2 == 0) {
				assertTrue(plus.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			} else {
				long t = SystemClock.uptimeMillis();
				indicator.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
			}
			// Either way, the embedded view must end up GONE and MainActivity.onSpecifiedCategory
			// must be false again.
			assertEquals(View.GONE, shown.getVisibility());
			assertFalse(MainActivity.onSpecifiedCategory);
		}
	}

	@Test
	public void plusSectionReopenedAfterRecreationShowsTheNewScreen() {
		// The controller is kept so that the same activity can be recreated after a section has
		// been opened and closed.
		ActivityController<MainActivity> c = startFromWelcome();
		main = c.get();
		ListActivity plus = tab(4);
		open(plus, 1);
		assertTrue(plus.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// recreate() yields a new MainActivity, and tab(4) then reads that activity's
		// LocalActivityManager.
		main = c.recreate().get();
		// open() checks that the view shown is the new section screen's
		open(tab(4), 1);
	}

	/**
	 * config_flux.xml with the second category moved past the fourth entry, into the "plus" tab, a
	 * last section of a type the app does not know, and comments on the first category's Politique.
	 */
	@Implements(Resources.class)
	public static class CategoryInPlus extends ShadowResources {
		/**
		 * The Resources instance being shadowed; other resource ids are passed on to it.
		 */
		@RealObject
		private Resources real;

		@Implementation
		protected InputStream openRawResource(int id) throws IOException {
			// Only the feed configuration is rewritten; any other raw resource goes through
			// directlyOn to the unshadowed method.
			if (id != R.raw.config_flux) {
				return directlyOn(real, Resources.class, "openRawResource", ClassParameter.from(int.class, id));
			}
			// The file is read from a path relative to the working directory, so the test must run
			// from the module's root.
			String xml = new String(Files.readAllBytes(Paths.get("src/main/res/raw/config_flux.xml")), "UTF-8");
			// String.replace rewrites every match: each position="2" becomes position="4", a
			// section of type 10 is added just before </config>, and the Politique entry gets
			// comments="true".
			return new ByteArrayInputStream(xml.replace("position=\"2\"", "position=\"4\"")
					.replace("</config>", "<section type=\"10\" name=\"Radio\"/></config>")
					.replace("politique.xml\" comments=\"false\"", "politique.xml\" comments=\"true\"").getBytes("UTF-8"));
		}
	}

	@Test
	@Config(shadows = CategoryInPlus.class)
	public void plusSectionsAfterACategoryKeepTheirOwnTables() {
		start();
		ListActivity plus = tab(4);
		// Tabs: À la une, Rubriques, Favoris, Le journal; then Régions (not listed), YouTube (5), ...
		assertEquals("YouTube", rowName(plus, 0));
		open(plus, 0);
		Activity youtube = main.getLocalActivityManager().getCurrentActivity();
		// 45 follows the same pattern as perso34: YouTube's type, 4, then its place, 5, among the
		// tabs; moving a category in front of it changes neither.
		assertEquals(45, youtube.getIntent().getIntExtra("numFlux", -1));
	}

	@Test
	@Config(shadows = CategoryInPlus.class)
	public void plusSectionOfUnknownTypeClosesByBackOrTab() {
		start();
		ListActivity plus = tab(4);
		// The added section is the last entry, so its row is the count minus one.
		int radio = plus.getListAdapter().getCount() - 1;
		assertEquals("Radio", rowName(plus, radio));
		// The unknown type is opened twice so that it is closed once by Back and once by a touch
		// on the plus tab's indicator; only Back's return value and the final flag are checked.
		shadowOf(plus.getListView()).performItemClick(radio);
		assertTrue(plus.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		shadowOf(plus.getListView()).performItemClick(radio);
		long t = SystemClock.uptimeMillis();
		main.getTabHost().getTabWidget().getChildTabViewAt(4).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		assertFalse(MainActivity.onSpecifiedCategory);
	}
}
