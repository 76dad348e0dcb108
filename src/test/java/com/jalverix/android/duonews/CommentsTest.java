/*
 * Drives the comments screens through the app's own navigation: from an article in the first tab's
 * pager, or from a Web TV video's details, it opens CommentaireActivity and reads the HTML that
 * screen loads into its WebView. It then opens PostCommentaireActivity to fill in and send the
 * form. Each step builds the next screen from the intent the previous one started, via
 * delivered(), so the helpers must run in the order the app would. After a post, the tests read
 * the feed held by StubServer to see what was stored, and restart the comments screen to see it
 * listed.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.jalverix.android.asmartphones.R;
import com.jalverix.android.duonews.initial.ConfigComments;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The comments of an article or a web-TV video, and posting one. */
public class CommentsTest extends HostTest {

	/**
	 * Comments feed of article 105: tests check that the comments screen requests it, and read its
	 * content after a post to see what the server stored.
	 */
	private static final String FEED_105 = "/apps/feed/comments/105.xml";
	/**
	 * Set by tab(), so a test can reach the tab host's current child activity after tab() returns.
	 */
	private MainActivity main;

	@Before
	public void statics() {
		// The static outlives any activity, so a post that succeeded in one test would otherwise
		// still show as posted in the next; wrongKeyInTheConfigIsNotSent relies on it starting
		// false.
		CommentaireActivity.comPoster = false;
	}

	/** From Welcome, the tab of that index once its list is loaded. */
	private ListActivity tab(int index, int rows) {
		main = startFromWelcome().get();
		// A negative index picks the last tab: with the five tabs StartTest lists, -1 becomes 4,
		// the "plus" tab.
		main.getTabHost().setCurrentTab(index < 0 ? main.getTabHost().getTabWidget().getChildCount() - 1 : index);
		ListActivity list = (ListActivity) main.getLocalActivityManager().getCurrentActivity();
		// The list loads in the background, so this waits for the exact row count, e.g. 5 articles
		// on the first tab or 7 entries on "plus"; any other count fails the test.
		assertTrue(waitUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == rows));
		return list;
	}

	/** The comments screen that the pager's comments item opens on the first tab's article at pos. */
	private ActivityController<CommentaireActivity> fromPager(int pos) {
		// The click makes the list start the article pager; that intent is the next one
		// delivered() takes for GBDetailsArticleActivity.
		shadowOf(tab(0, 5).getListView()).performItemClick(pos);
		// Robolectric does not launch started activities itself, so the pager is built from the
		// intent it was sent.
		Activity pager = Robolectric.buildActivity(GBDetailsArticleActivity.class, delivered(GBDetailsArticleActivity.class)).setup().get();
		tap(pager, R.id.commentaire);
		// Returns the controller, not the activity, so a test can later take the screen through
		// pause and restart.
		return Robolectric.buildActivity(CommentaireActivity.class, delivered(CommentaireActivity.class)).setup();
	}

	/** Picks the options menu item of that id, as the menu panel does. */
	private static void tap(Activity a, int id) {
		// A PopupMenu supplies a real Menu without any menu panel; create then prepare runs in the
		// order the system uses, so an item hidden in onPrepareOptionsMenu is seen as hidden.
		Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		// Fails the test if the screen hides the item, instead of selecting an item the user could
		// not see.
		assertTrue(m.findItem(id).isVisible());
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findItem(id));
	}

	private static String shown(CommentaireActivity c) {
		WebView wv = (WebView) c.findViewById(R.id.webview);
		// The page is built once the comments arrive in the background, so this waits until the
		// WebView has had data loaded at least once.
		assertTrue(waitUntil(() -> shadowOf(wv).getLastLoadDataWithBaseURL() != null));
		// Only the latest load counts: after a restart, the reloaded page replaces the first.
		return shadowOf(wv).getLastLoadDataWithBaseURL().data;
	}

	private static PostCommentaireActivity post(CommentaireActivity c) {
		// The post item starts PostCommentaireActivity, which is then built from that intent.
		tap(c, R.id.post_menu);
		return Robolectric.buildActivity(PostCommentaireActivity.class, delivered(PostCommentaireActivity.class)).setup().get();
	}

	/**
	 * Sets the fields without sending, so a test can tap send itself; an empty string leaves a
	 * field blank.
	 */
	private static void fill(PostCommentaireActivity p, String pseudo, String email, String site, String com) {
		((EditText) p.findViewById(R.id.pseudo)).setText(pseudo);
		((EditText) p.findViewById(R.id.email)).setText(email);
		((EditText) p.findViewById(R.id.site)).setText(site);
		((EditText) p.findViewById(R.id.com)).setText(com);
	}

	/** Fills the form, taps send and gives the message then shown (the post's answers come later). */
	private static String send(PostCommentaireActivity p, String pseudo, String email, String site, String com) {
		fill(p, pseudo, email, site, com);
		// Counted before the tap so the wait sees this send's message, not one left by an earlier
		// send on the same form.
		int before = ShadowToast.shownToastCount();
		p.findViewById(R.id.btn_send).performClick();
		// A field check shows its message at once, but a post shows its message only once the
		// answer has come back, so both cases are waited for.
		assertTrue(waitUntil(() -> ShadowToast.shownToastCount() > before));
		return ShadowToast.getTextOfLatestToast();
	}

	/** The comments screen of article 105 with the API at that address and that private key. */
	private static CommentaireActivity article105(String urlApi, String privateKey) {
		// Builds the comments screen directly rather than through the pager, so each test chooses
		// the API address and the private key.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentaireActivity.class);
		intent.putExtra("idArticle", 105);
		// Comments feed, API address, private key and public key, in that order, as
		// configComments.
		intent.putExtra("configComments", new ConfigComments(Fixes.FLUX_COM, urlApi, privateKey, "public-une", 0));
		return Robolectric.buildActivity(CommentaireActivity.class, intent).setup().get();
	}

	private static String feed(String path) throws Exception {
		// Reads what the server holds at that path now, so after a post it shows whether the
		// comment was stored.
		return new String(StubServer.content(path), StandardCharsets.UTF_8);
	}

	@Test
	public void pagerCommentsItemListsTheArticlesComments() {
		// The first article of the first tab is article 105, whose feed must have been requested.
		String html = shown(fromPager(0).get());
		assertTrue(StubServer.requests.contains("GET " + FEED_105));
		// Each comment shows the author in bold, then the date, then the text, separated by <br/>.
		assertTrue(html, html.contains("<b>Jeanne</b><br/><small>13/03/2012 19:05</small><br/>Enfin un budget voté à temps."));
		// A comment that gives a site links the author's name to it.
		assertTrue(html, html.contains("<a href=\"http://marc.fr\">Marc R.</a>"));
		// article 104: its own feed; 102: none yet
		assertTrue(shown(fromPager(1).get()).contains("Alain"));
		assertTrue(shown(fromPager(3).get()).contains("Aucun commentaire"));
	}

	@Test
	public void postWithEveryFieldRightIsSentAndListedOnReturn() throws Exception {
		ActivityController<CommentaireActivity> c = fromPager(0);
		// Waits for the first page, so the comments are listed before the form opens.
		shown(c.get());
		PostCommentaireActivity p = post(c.get());
		// Every field is valid here: a pseudo, an email with a dotted domain, a site with its
		// scheme and a comment.
		assertEquals("Commentaire envoyé", send(p, "Zoe", "zoe@mail.example", "http://zoe.fr", "Très juste"));
		assertTrue(p.isFinishing());
		// The site given in the form is stored as the comment's url, right after the author.
		assertTrue(feed(FEED_105).contains("<author>Zoe</author><url>http://zoe.fr</url>"));
		// The restart makes the screen load the feed again; the load runs in the background, hence
		// the polling below.
		c.pause().stop().restart().start().resume();
		assertTrue(waitUntil(() -> shown(c.get()).contains("Très juste")));
		// The new comment is added; the comments already there stay.
		assertTrue(shown(c.get()).contains("Jeanne"));
	}

	@Test
	public void fieldChecksShowTheirMessageAndSendNothing() {
		// One form takes all four sends; each breaks a single field, so only that field's message
		// may show.
		PostCommentaireActivity p = post(fromPager(0).get());
		// A pseudo of only a space counts as empty, while a blank site is accepted.
		assertEquals("Veuillez saisir votre pseudo", send(p, " ", "zoe@mail.example", "", "Bonjour"));
		// An email whose domain has no dot is rejected.
		assertEquals("Adresse email non valide", send(p, "Zoe", "zoe@mail", "", "Bonjour"));
		// A site without a scheme is rejected.
		assertEquals("Adresse du site non valide", send(p, "Zoe", "zoe@mail.example", "www.zoe.fr", "Bonjour"));
		assertEquals("Veuillez saisir un commentaire", send(p, "Zoe", "zoe@mail.example", "", ""));
		// No check finishes the form, and none reaches the server: no POST appears among the
		// requests.
		assertFalse(p.isFinishing());
		assertFalse(StubServer.requests.toString(), StubServer.requests.toString().contains("POST"));
	}

	@Test
	public void wrongKeyInTheConfigIsNotSent() throws Exception {
		// The config holds a private key other than the one the config file gives; the form itself
		// is valid.
		PostCommentaireActivity p = post(article105(Fixes.URL_API, "pas-la-cle"));
		assertEquals("Le commentaire n'a pas été envoyé", send(p, "Zoe", "zoe@mail.example", "", "Bonjour"));
		// The request does reach the API, so the failure message comes from the API's answer, not
		// from a field check.
		assertTrue(StubServer.requests.contains("POST /api/"));
		assertFalse(p.isFinishing());
		assertFalse(CommentaireActivity.comPoster);
		// Nothing was added to the feed.
		assertFalse(feed(FEED_105).contains("Zoe"));
	}

	@Test
	public void redirectedAnswerIsFollowed() throws Exception {
		// the API has moved: its old address answers 302 to the new one
		HttpServer old = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Counts hits on the old address: exactly one means the client followed the 302 once to
		// the new address and did not retry the old one.
		AtomicInteger seen = new AtomicInteger();
		old.createContext("/", ex -> {
			seen.incrementAndGet();
			ex.getResponseHeaders().add("Location", Fixes.URL_API);
			// A length of -1 sends the headers with no body.
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		old.start();
		try {
			// Port 0 let the system pick a free port; the address is built from the one actually
			// bound.
			String urlApi = "http://127.0.0.1:" + old.getAddress().getPort() + "/comments";
			PostCommentaireActivity p = post(article105(urlApi, "prive-une"));
			assertEquals("Commentaire envoyé", send(p, "Zoe", "zoe@mail.example", "", "Bonjour"));
			assertTrue(p.isFinishing());
			// The old address saw exactly one request.
			assertEquals(1, seen.get());
			assertTrue(feed(FEED_105).contains("<author>Zoe</author>"));
		} finally {
			// A delay of 0 stops the server and frees its port at once.
			old.stop(0);
		}
	}

	@Test
	public void screenIsNotHeldWhileTheApiAnswers() throws Exception {
		// a slow API: it answers once the test lets it (5 s at most)
		CountDownLatch go = new CountDownLatch(1);
		// Set by the server thread only once the latch opens or its 5 s run out.
		AtomicBoolean answered = new AtomicBoolean();
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", ex -> {
			try {
				// Holds the answer until the test counts down, or 5 s at most so a failing test
				// cannot hang.
				go.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the answer is still sent.
				Thread.currentThread().interrupt();
			}
			answered.set(true);
			// A minimal answer with stat="ok", which the form takes as sent.
			byte[] ok = "<rsp stat=\"ok\"></rsp>".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, ok.length);
			ex.getResponseBody().write(ok);
			ex.close();
		});
		slow.start();
		try {
			PostCommentaireActivity p = post(article105("http://127.0.0.1:" + slow.getAddress().getPort() + "/api/", "prive-une"));
			fill(p, "Zoe", "zoe@mail.example", "", "Bonjour");
			// The click runs on the test thread: had it waited for the post, it would return only
			// after the 5 s timeout, with answered already true.
			p.findViewById(R.id.btn_send).performClick();
			// Checked right after the click, before the latch opens.
			assertFalse("the tap waited for the server", answered.get());
			go.countDown();
			// The answer is handled in the background and then finishes the form.
			assertTrue(waitUntil(p::isFinishing));
			assertEquals("Commentaire envoyé", ShadowToast.getTextOfLatestToast());
		} finally {
			slow.stop(0);
		}
	}

	@Test
	public void pseudoAndEmailAreFilledInOnTheNextVisit() {
		CommentaireActivity c = fromPager(0).get();
		send(post(c), "Zoe", "zoe@mail.example", "http://zoe.fr", "Bonjour");
		// A second form opened from the same comments screen after a post.
		PostCommentaireActivity again = post(c);
		assertEquals("Zoe", ((EditText) again.findViewById(R.id.pseudo)).getText().toString());
		assertEquals("zoe@mail.example", ((EditText) again.findViewById(R.id.email)).getText().toString());
		// The site is not kept: it is empty on the next visit even though one was sent.
		assertEquals("", ((EditText) again.findViewById(R.id.site)).getText().toString());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void webTvVideoCommentsListAndPost() throws Exception {
		// -1 gives the last tab, "plus", with its 7 entries.
		ListTabCategoryActivity plus = (ListTabCategoryActivity) tab(-1, 7);
		// Looks the entry up by its label, so the test does not depend on the order of the list.
		int i = ((ArrayAdapter<String>) plus.getListAdapter()).getPosition("Web TV");
		// The click replaces the "plus" tab's current activity with the Web TV list, inside the
		// same tab host.
		plus.getListView().performItemClick(null, i, i);
		ListActivity tv = (ListActivity) main.getLocalActivityManager().getCurrentActivity();
		assertTrue(waitUntil(() -> tv.getListAdapter() != null && tv.getListAdapter().getCount() == 3));
		tv.getListView().performItemClick(null, 0, 0);
		// Details of the first of the 3 videos, built from the intent the list started.
		Activity details = Robolectric.buildActivity(DetailsVideoActivity.class, delivered(DetailsVideoActivity.class)).setup().get();
		tap(details, R.id.commentaire);
		ActivityController<CommentaireActivity> c = Robolectric.buildActivity(CommentaireActivity.class,
				delivered(CommentaireActivity.class)).setup();
		assertTrue(shown(c.get()).contains("Entretien très clair, merci."));
		assertEquals("Commentaire envoyé", send(post(c.get()), "Zoe", "zoe@mail.example", "", "Bonne émission"));
		c.pause().stop().restart().start().resume();
		assertTrue(waitUntil(() -> shown(c.get()).contains("Bonne émission")));
		// The post is stored in the video's own comments feed, not in article 105's.
		assertTrue(feed("/apps/feed/comments/501.xml").contains("Bonne émission"));
	}
}
