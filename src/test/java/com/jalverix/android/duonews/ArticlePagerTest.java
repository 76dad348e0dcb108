/*
 * Robolectric tests of the article pager reached from the first tab, of favourites and the saved
 * tab's count, and of DetailsArticleActivity. start launches MainActivity and keeps its controller
 * in main, so tab, savedLabel and open work only after it. A row tap's started intent is built
 * into a GBDetailsArticleActivity. menu and tap drive the options menu the way the panel does, and
 * page and shown read the HTML loaded into the current page's WebView.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jalverix.android.asmartphones.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The article pager, favourites and the saved tab, and DetailsArticleActivity. */
public class ArticlePagerTest extends HostTest {

	/**
	 * Set by start and used by every tab switch and lifecycle cycle later in the same test.
	 */
	private ActivityController<MainActivity> main;

	/** Welcome opens MainActivity; its first tab shows the five articles of une.xml. */
	private ListActivity start() {
		main = startFromWelcome();
		ListActivity list = tab(0);
		assertTrue(waitUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 5));
		return list;
	}

	private ListActivity tab(int index) {
		main.get().getTabHost().setCurrentTab(index);
		// Read after setCurrentTab, because the manager's current activity is the selected tab's.
		return (ListActivity) main.get().getLocalActivityManager().getCurrentActivity();
	}

	/** Taps a row and opens the pager that the tap starts. */
	private static GBDetailsArticleActivity open(ListActivity list, int pos) {
		shadowOf(list.getListView()).performItemClick(pos);
		// The tap's intent is taken from the application's started-activity queue and must target
		// the pager class.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GBDetailsArticleActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(GBDetailsArticleActivity.class, next).setup().get();
	}

	/** The saved tab's label, as the user sees it on coming back to the tabs. */
	private String savedLabel() {
		// Cycling the lifecycle lets the saved tab update its count before its label is read.
		main.pause().stop().restart().start().resume();
		return ((TextView) tab(3).findViewById(R.id.mas)).getText().toString();
	}

	private static Menu menu(Activity a) {
		// A PopupMenu supplies a real Menu to fill; create runs before prepare so titles,
		// visibility and enabled state match the current article.
		Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		return m;
	}

	/** Picks the options menu item of that order, as the menu panel does. */
	private static void tap(Activity a, int order) {
		Menu m = menu(a);
		// Orders start at 1 and sit at index order - 1; the check ties the tests' numbers to the
		// menu, e.g. tap(a, 2) picks item 1, the favourite toggle.
		assertEquals(order, m.getItem(order - 1).getOrder());
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.getItem(order - 1));
	}

	private static WebView page(ViewPager pager, int position) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			// Pages are matched by offset rather than child index: position 2 in a 480-wide pager
			// lies at left 960.
			if (child.getLeft() == position * pager.getWidth()) {
				return (WebView) child.findViewById(R.id.webkit);
			}
		}
		// Only pages the pager has created can be found; any other position fails the test.
		throw new AssertionError("no page at " + position);
	}

	private static String shown(Activity a) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		return shadowOf(page(pager, pager.getCurrentItem())).getLastLoadDataWithBaseURL().data;
	}

	private static void swipeLeft(View v) {
		long t0 = SystemClock.uptimeMillis();
		// The gesture goes down at x 300, makes seven moves 40 px apart every 10 ms, and comes up
		// at x 20 after 80 ms: a fast 280 px drag left, which below takes the pager from 1 to 2.
		v.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 300, 200, 0));
		for (int i = 1; i <= 7; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 10 * i, MotionEvent.ACTION_MOVE, 300 - 40 * i, 200, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 80, MotionEvent.ACTION_UP, 20, 200, 0));
	}

	@Test
	public void pagerOpensOnTheTappedArticleAndSwipes() {
		// Row 1 is article 104, by Paul Martin.
		GBDetailsArticleActivity pager = open(start(), 1);
		String html = shown(pager);
		assertTrue(html, html.contains("Neige & verglas : le Nord en alerte orange"));
		assertTrue(html, html.contains("Publié le 13/03/2012 à 09:15 par Paul Martin"));
		swipeLeft(pager.findViewById(R.id.pager));
		assertEquals(2, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
		html = shown(pager);
		assertTrue(html, html.contains("Le festival de jazz dévoile sa programmation"));
		// chapeau of type "texte": not shown; no author: no "par"
		assertFalse(html, html.contains("Vingt concerts"));
		assertTrue(html, html.contains("Publié le 12/03/2012 à 16:05</div>"));
	}

	@Test
	public void favouriteOnAndOffAndTheSavedTabCounts() {
		start();
		assertEquals("Aucun favori", savedLabel());
		GBDetailsArticleActivity second = open(tab(0), 1);
		// Item 1 is the favourite toggle; its title flips once the article is saved.
		assertEquals("Ajouter aux favoris", menu(second).getItem(1).getTitle());
		tap(second, 2);
		assertEquals("Retirer des favoris", menu(second).getItem(1).getTitle());
		// Waited on before the label is read, which must already count it.
		assertTrue(waitUntil(() -> Utils.isFavoris(second, 104)));
		assertEquals("1 favori", savedLabel());
		// Row 0 is article 105, saved from a second pager.
		tap(open(tab(0), 0), 2);
		assertTrue(waitUntil(() -> Utils.isFavoris(second, 105)));
		assertEquals("2 favoris", savedLabel());
		tap(second, 2);
		assertTrue(waitUntil(() -> !Utils.isFavoris(second, 104)));
		assertEquals("1 favori", savedLabel());
		// removed from the saved tab's own pager
		tap(open(tab(3), 0), 2);
		assertTrue(waitUntil(() -> !Utils.isFavoris(second, 105)));
		assertEquals("Aucun favori", savedLabel());
	}

	@Test
	public void removingAFavouriteDeletesOnlyItsOwnImages() throws Exception {
		String feed = new String(StubServer.content(ArticleListTest.FEED), StandardCharsets.UTF_8);
		// Article 102 becomes 10, an id that begins 105, so removing it must not take the files of
		// 105.
		StubServer.put(ArticleListTest.FEED, feed.replace("id=\"102\"", "id=\"10\""));
		GBDetailsArticleActivity pager = open(start(), 3);
		tap(pager, 2);
		assertTrue(waitUntil(() -> Utils.isFavoris(pager, 10)));
		// the pictures of articles 10 and 105 as the article screen keeps them
		File own = new File(Fixes.PATH_FILES + "0_photo102.png");
		File other = new File(Fixes.PATH_FILES + "0_photo105.png");
		// Both files are made by hand, as the article screen would keep them, before the favourite
		// is removed.
		assertTrue(own.createNewFile() && other.createNewFile());
		tap(pager, 2);
		assertTrue(waitUntil(() -> !Utils.isFavoris(pager, 10)));
		assertFalse(own.exists());
		// Only the removed article's own image file is gone.
		assertTrue(other.exists());
	}

	@Test
	public void shareSendsAChooserWithTheArticleUrl() {
		GBDetailsArticleActivity pager = open(start(), 1);
		tap(pager, 3);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Partager", chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The chooser wraps the send intent, whose text is the article's url and whose subject is
		// its title.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("http://newsapp.example/a/104", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Neige & verglas : le Nord en alerte orange", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void textSizeGoesDownThreeStepsThenStopsAndIsKept() {
		GBDetailsArticleActivity pager = open(start(), 0);
		assertTrue(shown(pager).contains("font-size:16px"));
		// Order 4, item 3, lowers the size; after three steps it is disabled while item 4 stays
		// enabled.
		for (int i = 0; i < 3; i++) {
			assertTrue(menu(pager).getItem(3).isEnabled());
			tap(pager, 4);
		}
		assertFalse(menu(pager).getItem(3).isEnabled());
		assertTrue(menu(pager).getItem(4).isEnabled());
		String html = shown(pager);
		assertTrue(html, html.contains("font-size:14px") && html.contains("font-size:10px"));
		// the next pager starts at the stored sizes
		GBDetailsArticleActivity again = open(tab(0), 1);
		assertFalse(menu(again).getItem(3).isEnabled());
		assertTrue(shown(again).contains("font-size:10px"));
	}

	@Test
	public void commentsItemHiddenForSavedArticlesAndArticlesWithoutComments() {
		GBDetailsArticleActivity pager = open(start(), 0);
		// Item 0 is the comments entry, shown for article 105 in the list's pager.
		assertTrue(menu(pager).getItem(0).isVisible());
		tap(pager, 2);
		assertTrue(waitUntil(() -> Utils.isFavoris(pager, 105)));
		((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(2);
		// The article at position 2 offers no comments entry.
		assertFalse(menu(pager).getItem(0).isVisible());
		// the same article, saved
		savedLabel();
		// In the saved tab's pager the same article 105 hides it.
		assertFalse(menu(open(tab(3), 0)).getItem(0).isVisible());
	}

	@Test
	public void savedArticleOpensWithItsImagesAndAttachments() {
		GBDetailsArticleActivity pager = open(start(), 0);
		tap(pager, 2);
		assertTrue(waitUntil(() -> Utils.isFavoris(pager, 105)));
		assertEquals("1 favori", savedLabel());
		GBDetailsArticleActivity saved = open(tab(3), 0);
		String html = shown(saved);
		assertTrue(html, html.contains("Le budget 2012 adopté par les députés"));
		// The saved copy carries the absolute image address and the attachment link.
		assertTrue(html, html.contains("<img src=\"http://newsapp.example/images/photos/photo105.png\"/>"));
		assertTrue(html, html.contains("<a href=\"http://newsapp.example/docs/budget.pdf\">Le texte voté</a>"));
	}

	@Test
	public void backClosesAPageVideoViewBeforeLeaving() {
		GBDetailsArticleActivity pager = open(start(), 0);
		WebView web = page((ViewPager) pager.findViewById(R.id.pager), 0);
		boolean[] hidden = { false };
		View video = new View(pager);
		// The chrome client is handed a view and a hide callback that records its call.
		shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
		assertTrue(video.isShown());
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// The first back press is consumed: it runs the callback and detaches the view.
		assertTrue(pager.dispatchKeyEvent(down));
		assertTrue(hidden[0]);
		assertEquals(null, video.getParent());
		pager.dispatchKeyEvent(up);
		// Its key-up must not finish the screen; only a second full press leaves.
		assertFalse(pager.isFinishing());
		pager.dispatchKeyEvent(down);
		pager.dispatchKeyEvent(up);
		assertTrue(pager.isFinishing());
	}

	@Test
	public void legacyDetailsScreenShowsDateHourAuthorAndFetchesImages() {
		start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsArticleActivity.class);
		intent.putExtra("activite", 0);
		intent.putExtra("idArticle", 105);
		intent.putExtra("titre", "Le budget 2012 adopté par les députés");
		intent.putExtra("contenu", "<p><img src=\"photo105.png\"/></p>");
		intent.putExtra("comments", true);
		intent.putExtra("chapeau", "Après trois jours de débats");
		intent.putExtra("typeChapeau", "chapeau");
		intent.putExtra("auteur", "Marie Dupont");
		intent.putExtra("date", "13/03/2012 18:42");
		// The legacy screen takes the article in extras rather than from a list position.
		DetailsArticleActivity details = Robolectric.buildActivity(DetailsArticleActivity.class, intent).setup().get();
		String html = shadowOf((WebView) details.findViewById(R.id.webkit)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Publié le 13/03/2012 à 18:42 par Marie Dupont"));
		// The content's image first shows as loading.gif while its file is fetched.
		assertTrue(html, html.contains("src=\"loading.gif\""));
		assertTrue(html, html.contains("<a href=\"http://newsapp.example/docs/budget.pdf\">Le texte voté</a>"));
		// the next article of the list is ready in the second screen
		String next = shadowOf((WebView) details.findViewById(R.id.webkit_2)).getLastLoadDataWithBaseURL().data;
		assertTrue(next, next.contains("Publié le 13/03/2012 à 09:15 par Paul Martin"));
		// the content's image is fetched through the pool and kept under its stored name
		File kept = details.getFileStreamPath("0_photo105.png");
		// The image counts as kept once its file has bytes.
		assertTrue(waitUntil(() -> kept.length() > 0));
		assertTrue(StubServer.requests.contains("GET /images/photos/photo105.png"));
		// the page is handed the kept file's path
		WebView web = (WebView) details.findViewById(R.id.webkit);
		assertTrue(waitUntil(() -> ("javascript:fadeIn('photo105.png', '" + kept.getPath() + "', 2000);")
				.equals(shadowOf(web).getLastLoadedUrl())));
		// Fixes.PATH_FILES is the activity's file directory path up to the file name, as this
		// equality shows.
		assertEquals(Fixes.PATH_FILES + "0_photo105.png", kept.getPath());
	}

	/** The first article of the Rubriques tab's first section, Politique, whose feed allows comments. */
	private GBDetailsArticleActivity politiqueArticle() throws IOException {
		String feed = new String(StubServer.content("/feed/articles/politique.xml"), "UTF-8");
		// Turns on the comments flag of the Politique articles, so a hidden comments entry comes
		// from the section, not the article.
		StubServer.put("/feed/articles/politique.xml", feed.replace("comments=\"false\"", "comments=\"true\""));
		start();
		shadowOf(tab(1).getListView()).performItemClick(0);
		// The section opens inside the Rubriques tab, so it is now that tab's current activity.
		ListActivity section = (ListActivity) main.get().getLocalActivityManager().getCurrentActivity();
		assertTrue(waitUntil(() -> section.getListAdapter() != null && section.getListAdapter().getCount() > 0));
		return open(section, 0);
	}

	@Test
	public void categorySectionWithoutCommentsOffersNone() throws IOException {
		// Hidden even though the article allows comments.
		assertFalse(menu(politiqueArticle()).getItem(0).isVisible());
	}

	@Test
	@Config(shadows = TabsTest.CategoryInPlus.class)
	public void categorySectionWithCommentsReadsThemAtTheDefaultAddress() throws IOException {
		// With the CategoryInPlus shadow, order 1 starts an intent, run here as
		// CommentaireActivity, which must request the comments feed at the default address.
		tap(politiqueArticle(), 1);
		Intent coms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Robolectric.buildActivity(CommentaireActivity.class, coms).setup();
		assertTrue(waitUntil(() -> StubServer.requests.contains("GET /apps/feed/comments/201.xml")));
	}

	@Test
	public void anotherSectionsTablesLeaveTheFirstListStored() {
		start();
		// A category's section creates its own tables (flushDatabase on the favourites base first).
		ListActivity rubriques = tab(1);
		shadowOf(rubriques.getListView()).performItemClick(0);
		// After the section's tables are made, section 0 still holds its five stored articles and
		// the attachments of 105.
		assertEquals(5, Utils.loadDatabase(rubriques, 0).size());
		assertNotNull(Utils.getBackPJ(rubriques, 0, 105));
	}
}
