/*
 * Robolectric tests of the Twitter section reached through the "plus" tab: the timeline rows, the
 * on-disk cache, replies and retweets with and without stored OAuth tokens, and the browser-based
 * sign-in. Each test calls openTwitterTab() first. It sets the plus field that refresh clicks go
 * through and waits until the three rows of StubServer's timeline are shown. Sends are checked on
 * the server side by reading StubServer's timeline back, and on the app side by the latest toast.
 */
package com.jalverix.android.duonews;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.jalverix.android.asmartphones.R;
import com.jalverix.android.duonews.twitter.TwitterUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Twitter tab (in "plus"), as the start run opens it: timeline, cache, reply, retweet, sign-in. */
public class TwitterTest extends HostTest {

	/**
	 * The timeline path on StubServer; tests read it to check posted statuses and overwrite it to
	 * change what the app loads.
	 */
	private static final String TIMELINE = "/statuses/user_timeline.xml";
	/**
	 * The "plus" list, kept so that its refresh_home button can still be clicked once the Twitter
	 * section is open.
	 */
	private ListTabCategoryActivity plus;

	@Test
	public void timelineShownWithLinksAndDateThenFromTheCacheOffline() throws Exception {
		GBTwitterActivity twitter = openTwitterTab();
		TextView first = (TextView) row(twitter, 0).findViewById(R.id.tweet_title);
		assertEquals("Notre dossier sur les régionales http://newsapp.example/dossier #regionales", first.getText().toString());
		// The spans follow the text: the plain link first, then the hashtag, which becomes a
		// search link by appending the tag without its # to Fixes.URL_TWITTER_SEARCH.
		URLSpan[] links = ((Spanned) first.getText()).getSpans(0, first.length(), URLSpan.class);
		assertEquals("http://newsapp.example/dossier", links[0].getURL());
		assertEquals(Fixes.URL_TWITTER_SEARCH + "regionales", links[1].getURL());
		assertEquals("13 March 2012", ((TextView) row(twitter, 0).findViewById(R.id.tweet_date)).getText().toString());

		// The cache file is named numFlux followed by twitter.xml in the files directory; waiting
		// until it reaches the served byte length ensures the whole timeline was written before
		// the network is cut.
		File cache = twitter.getFileStreamPath(twitter.getIntent().getIntExtra("numFlux", -1) + "twitter.xml");
		byte[] served = StubServer.content(TIMELINE);
		assertTrue(waitUntil(() -> cache.length() == served.length));

		offline();
		// A fresh activity built from the same intent, with the network off, must rebuild the
		// three rows from that file and show msg_no_username in its mas label.
		GBTwitterActivity again = Robolectric.buildActivity(GBTwitterActivity.class, twitter.getIntent()).setup().get();
		assertTrue(waitUntil(() -> again.getListAdapter() != null));
		assertEquals(3, again.getListAdapter().getCount());
		assertEquals(again.getString(R.string.msg_no_username), ((TextView) again.findViewById(R.id.mas)).getText().toString());
	}

	@Test
	public void shorterTimelineReplacesTheLongerOne() throws Exception {
		GBTwitterActivity twitter = openTwitterTab();
		String xml = new String(StubServer.content(TIMELINE), StandardCharsets.UTF_8);
		// Cutting at the last <status> and closing the root leaves a valid document with one
		// status fewer, so the refresh must go from 3 rows to 2 rather than keep the longer list.
		StubServer.put(TIMELINE, xml.substring(0, xml.lastIndexOf("<status>")) + "</statuses>");
		plus.findViewById(R.id.refresh_home).performClick();
		assertTrue(waitUntil(() -> twitter.getListAdapter().getCount() == 2));
	}

	@Test
	public void replySignedInIsSentAndShownOnRefresh() throws Exception {
		GBTwitterActivity twitter = openTwitterTab();
		// Stored tokens let the send go straight out without the sign-in screen.
		signedIn(twitter);
		Dialog dialog = openReply(twitter);
		EditText msg = (EditText) dialog.findViewById(R.id.edit_msg);
		assertEquals("@newsapp", msg.getText().toString());
		// The counter shows what is left of 140: the prefilled "@newsapp" takes 8 characters,
		// leaving 132, and " merci !" takes 8 more, leaving 124.
		assertEquals("132", ((TextView) dialog.findViewById(R.id.nb_caracters)).getText().toString());
		msg.append(" merci !");
		assertEquals("124", ((TextView) dialog.findViewById(R.id.nb_caracters)).getText().toString());
		dialog.findViewById(R.id.btn_send).performClick();
		assertTrue(waitUntil(() -> "Tweet sent !".equals(ShadowToast.getTextOfLatestToast())));
		// Row 0 is status 1003, so the posted text must carry that id as in_reply_to_status_id.
		assertTrue(timeline().contains("<text>@newsapp merci !</text><in_reply_to_status_id>1003</in_reply_to_status_id>"));

		plus.findViewById(R.id.refresh_home).performClick();
		// The served timeline now holds the reply as a fourth status, and the refresh must show it
		// first.
		assertTrue(waitUntil(() -> twitter.getListAdapter().getCount() == 4));
		assertEquals("@newsapp merci !", ((TextView) row(twitter, 0).findViewById(R.id.tweet_title)).getText().toString());
	}

	@Test
	public void replyRefusedIsToldAndItsTextComesBack() throws Exception {
		GBTwitterActivity twitter = openTwitterTab();
		signedIn(twitter);
		Dialog dialog = openReply(twitter);
		EditText msg = (EditText) dialog.findViewById(R.id.edit_msg);
		// The appended text takes the message past 140 characters, and the send is expected to
		// fail.
		msg.append(" merci pour ce dossier très complet sur les régionales, et pour les cartes détaillées de chaque canton et de chaque commune du département !");
		String typed = msg.getText().toString();
		dialog.findViewById(R.id.btn_send).performClick();
		assertTrue(waitUntil(() -> "Tweet not sent !".equals(ShadowToast.getTextOfLatestToast())));
		// After the failure the dialog must show again with exactly the typed text.
		assertTrue(waitUntil(dialog::isShowing));
		assertEquals(typed, msg.getText().toString());
	}

	@Test
	public void replyNotSignedInSignsInThenSends() throws Exception {
		GBTwitterActivity twitter = openTwitterTab();
		Dialog dialog = openReply(twitter);
		((EditText) dialog.findViewById(R.id.edit_msg)).append(" bonjour");
		// Without tokens, Send starts PrepareRequestTokenActivity; signIn() completes that flow,
		// after which the tokens are stored and the pending reply is posted.
		dialog.findViewById(R.id.btn_send).performClick();
		signIn();
		assertTrue(TwitterUtils.isAuthenticated(PreferenceManager.getDefaultSharedPreferences(twitter)));
		assertTrue(timeline().contains("<text>@newsapp bonjour</text><in_reply_to_status_id>1003</in_reply_to_status_id>"));
	}

	@Test
	public void replyRefusedAfterTheSignInIsTold() throws Exception {
		GBTwitterActivity twitter = openTwitterTab();
		Dialog dialog = openReply(twitter);
		((EditText) dialog.findViewById(R.id.edit_msg)).append(" " + "merci ".repeat(25));
		dialog.findViewById(R.id.btn_send).performClick();
		signIn();
		assertEquals("Tweet not sent !", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void retweetSignsInFirstThenIsSentDirectly() throws Exception {
		// a timeline of its own in place of the file: statuses 880303 to 880301
		StubServer.put(TIMELINE, timeline().replace("<id>100", "<id>88030"));
		GBTwitterActivity twitter = openTwitterTab();
		// Row 1 is retweeted without tokens, so the sign-in runs first; row 2 is then retweeted
		// with the tokens just stored and skips the sign-in.
		chooseOnRow(twitter, 1, 0);
		signIn();
		assertTrue(timeline().contains("<text>RT @newsapp: Merci @lecteur pour votre photo !</text>"));

		chooseOnRow(twitter, 2, 0);
		assertTrue(waitUntil(() -> "Tweet sent !".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(timeline().contains("<text>RT @newsapp: Le journal du jour est en ligne.</text>"));

		plus.findViewById(R.id.refresh_home).performClick();
		// Two retweets added to three statuses make five rows, with the latest retweet first.
		assertTrue(waitUntil(() -> twitter.getListAdapter().getCount() == 5));
		assertEquals("RT @newsapp: Le journal du jour est en ligne.", ((TextView) row(twitter, 0).findViewById(R.id.tweet_title)).getText().toString());
	}

	/** Starts the app from Welcome, opens the "plus" tab, taps Twitter and waits for the timeline. */
	@SuppressWarnings("unchecked")
	private GBTwitterActivity openTwitterTab() {
		MainActivity main = startFromWelcome().get();
		// The last tab is the "plus" tab, whatever the number of tabs.
		main.getTabHost().setCurrentTab(main.getTabHost().getTabWidget().getChildCount() - 1);
		plus = (ListTabCategoryActivity) main.getLocalActivityManager().getCurrentActivity();
		// Twitter's row is found by its label, so its place in the list does not matter;
		// ListView.performItemClick with a null view runs the item listener.
		int pos = ((ArrayAdapter<String>) plus.getListAdapter()).getPosition("Twitter");
		plus.getListView().performItemClick(null, pos, pos);
		GBTwitterActivity twitter = (GBTwitterActivity) main.getLocalActivityManager().getCurrentActivity();
		// The timeline loads in the background; three rows is the length of the served timeline.
		assertTrue(waitUntil(() -> twitter.getListAdapter() != null && twitter.getListAdapter().getCount() == 3));
		return twitter;
	}

	private static View row(GBTwitterActivity twitter, int i) {
		// Each call inflates a fresh row from the adapter, with no view to recycle.
		return twitter.getListAdapter().getView(i, null, twitter.getListView());
	}

	/** Taps the row's tweet button and picks an entry of the menu (0 Retweet, 1 Reply). */
	private static void chooseOnRow(GBTwitterActivity twitter, int i, int item) {
		row(twitter, i).findViewById(R.id.tweet).performClick();
		// The tweet button opens an AlertDialog list, and the latest alert dialog is that menu.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static Dialog openReply(GBTwitterActivity twitter) {
		// Reply is entry 1 on row 0; it opens the dialog that holds edit_msg, the character
		// counter and Send.
		chooseOnRow(twitter, 0, 1);
		return ShadowDialog.getLatestDialog();
	}

	private static void signedIn(GBTwitterActivity twitter) {
		// commit() writes synchronously, so the tokens are in place before the next tap reads
		// them.
		PreferenceManager.getDefaultSharedPreferences(twitter).edit().putString("oauth_token", "acc0")
				.putString("oauth_token_secret", "sacc0").commit();
	}

	/**
	 * Runs the sign-in that was just started: the user approves on the authorize page the browser
	 * opens, and the browser follows the page back to the app's callback.
	 */
	private static void signIn() throws Exception {
		// getNextStartedActivity removes the intent from the queue, so the sign-in start must be
		// the next activity the app started.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PrepareRequestTokenActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<PrepareRequestTokenActivity> sign = Robolectric.buildActivity(PrepareRequestTokenActivity.class, started).setup();
		// The request-token step runs in the background and ends by starting a browser intent on
		// the authorize address.
		assertTrue(waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());

		// Approval is a direct POST to the authorize address; the reply page's first href is the
		// callback the browser would follow.
		HttpURLConnection approve = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		approve.setRequestMethod("POST");
		Matcher back = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(approve.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertTrue(back.find());
		assertTrue(back.group(1).startsWith(TwitterUtils.OAUTH_CALLBACK_URL));
		// Delivering the callback as a new intent to the same activity completes the exchange,
		// which ends when the activity finishes.
		sign.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back.group(1))));
		assertTrue(waitUntil(() -> sign.get().isFinishing()));
	}

	private static String timeline() throws Exception {
		return new String(StubServer.content(TIMELINE), StandardCharsets.UTF_8);
	}
}
