/*
 * Robolectric tests of the video sections in the "plus" tab (YouTube, Dailymotion, Web TV and the
 * saved "Vidéos" list) and of the screens they start. These cover the details screen with swipes,
 * menu and text size, the HTML5, web and media players, and sharing. The main and plus fields keep
 * one running app across open() calls; setting main to null and calling clearTabStatics() makes
 * the next open() start from Welcome again. Feeds come from StubServer at the three paths below
 * and are rewritten per test. The helpers wait until a list holds its three videos and a "Mis à
 * jour le" label before reading rows.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.jalverix.android.asmartphones.R;
import com.jalverix.android.duonews.video.YoutubeAdapter;
import com.jalverix.android.duonews.video.YoutubeVideo;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video tabs of the "plus" tab, their details, the saved videos and the players. */
public class VideoTest extends HostTest {

	/**
	 * Feed paths on StubServer for each service; address() maps a tab name to one of them.
	 */
	private static final String YOUTUBE = "/feeds/api/users/newsapp/uploads", DAILYMOTION = "/rss/user/newsapp",
			WEBTV = "/feed/webtv/videos.xml";
	/**
	 * The first Web TV video's file address, used by the save, play and media player checks.
	 */
	private static final String TV_501 = "http://newsapp.example/webtv/videos/501.mp4";

	/**
	 * Null means that the next open() starts the app again from Welcome.
	 */
	private MainActivity main;
	private ListTabCategoryActivity plus;

	@Test
	public void youtubeTabListsStoresAndShowsOffline() {
		// Each service is checked with its own numFlux and with the first video's title, view
		// count and rating from its feed.
		listsStoresAndShowsOffline("YouTube", 45, "Le journal de la semaine", "1520", 4.5f);
	}

	@Test
	public void dailymotionTabListsStoresAndShowsOffline() {
		listsStoresAndShowsOffline("Dailymotion", 89, "Match de la semaine : les buts", "980", 4.2f);
	}

	@Test
	public void webTvTabListsStoresAndShowsOffline() {
		listsStoresAndShowsOffline("Web TV", 67, "L'invité de la rédaction", "760", 4.6f);
	}

	@Test
	public void detailsShowAgeVotesViewsAndSwipeToNextAndPrevious() throws Exception {
		String iso = "yyyy-MM-dd'T'HH:mm:ss";
		// The Web TV date has no zone and is read in the default one, so a formatter with the
		// default zone rewrites it.
		putWithDate(WEBTV, "2024-05-02T14:00:00", new SimpleDateFormat(iso));
		// Row 1 is opened, so the flipper starts on the second video.
		DetailsVideoActivity d = details("Web TV", 1);
		assertEquals("Les coulisses du journal", shown(d, R.id.video_title));
		// putWithDate set the date 49 hours back, which shows as 2 days.
		assertEquals("Il y a 2 jours", shown(d, R.id.video_published));
		assertEquals("(6 votes)", shown(d, R.id.video_votes));
		assertEquals("420 vues", shown(d, R.id.video_views));
		assertEquals("10min 10s", shown(d, R.id.video_duration));
		assertEquals("Une journée avec l'équipe qui fait le journal.", shown(d, R.id.video_description));

		// A drag of -100 px moves to the next video (row 2); two drags of +100 then go back
		// through row 1 to row 0.
		swipe(d, -100);
		assertEquals("Le marché de Noël en images", shown(d, R.id.video_title));
		swipe(d, 100);
		swipe(d, 100);
		assertEquals("L'invité de la rédaction", shown(d, R.id.video_title));

		// The same from the two other services, whose dates come in their own formats
		back();
		// YouTube dates end in Z, so the new date is formatted in UTC to keep that text true.
		SimpleDateFormat utc = new SimpleDateFormat(iso);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		putWithDate(YOUTUBE, "2024-05-03T07:30:00", utc);
		assertEquals("Il y a 2 jours", shown(details("YouTube", 0), R.id.video_published));
		back();
		// Dailymotion dates carry English day and month names and a numeric offset, hence
		// Locale.US and the Z pattern.
		putWithDate(DAILYMOTION, "Fri, 03 May 2024 09:00:00 +0200", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US));
		DetailsVideoActivity dm = details("Dailymotion", 0);
		assertEquals("Il y a 2 jours", shown(dm, R.id.video_published));
		assertEquals("Tous les buts du match.", shown(dm, R.id.video_description).trim());
	}

	/** The indentation after a closing published used to replace the date, and to start the next title. */
	@Test
	public void indentedYoutubeFeedKeepsDatesAndTitles() throws Exception {
		// Every >< gets a newline and four spaces between, so whitespace text lies between each
		// closing and opening tag; the first stored video must still keep its published date and
		// its title.
		StubServer.put(YOUTUBE, new String(StubServer.content(YOUTUBE), StandardCharsets.UTF_8).replace("><", ">\n    <"));
		// loadVideosDatabase reads what the YouTube tab, numFlux 45, stored.
		YoutubeVideo v = Utils.loadVideosDatabase(loaded("YouTube"), 45).get(0);
		assertEquals("2024-05-03T07:30:00.000Z", v.getPublished());
		assertEquals("Le journal de la semaine", v.getTitle());
	}

	/** Comparing with a stored video that lacks a title used to throw, and the new feed was dropped. */
	@Test
	public void dailymotionFeedReplacesAStoredVideoWithoutTitle() throws Exception {
		String feed = new String(StubServer.content(DAILYMOTION), StandardCharsets.UTF_8);
		// A video without a title is stored first, then the full feed is served to a restarted
		// app, which must replace the stored video and show the title in row 0.
		StubServer.put(DAILYMOTION, feed.replace("<title>Match de la semaine : les buts</title>", ""));
		loaded("Dailymotion");
		StubServer.put(DAILYMOTION, feed);
		main = null;
		clearTabStatics();
		ListActivity later = open("Dailymotion");
		assertTrue(waitUntil(() -> count(later) == 3 && "Match de la semaine : les buts".equals(row(later, 0, R.id.name))));
	}

	@Test
	public void menuItemTwoSavesAWebTvVideoAndRemovesIt() {
		// Saving starts from an empty list, and the app restarts between steps so that each Vidéos
		// list is built again.
		assertEquals("Aucune vidéo enregistrée", label(open("Vidéos")));
		main = null;
		clearTabStatics();
		DetailsVideoActivity d = details("Web TV", 0);
		Menu menu = menu(d);
		assertEquals("Ajouter aux favoris", menu.getItem(1).getTitle().toString());
		// Item 1 toggles saving of the current video; its title changes only once
		// onPrepareOptionsMenu runs again.
		d.onOptionsItemSelected(menu.getItem(1));
		assertTrue(waitUntil(() -> Utils.isVideoSaved(d, TV_501)));
		d.onPrepareOptionsMenu(menu);
		assertEquals("Retirer des favoris", menu.getItem(1).getTitle().toString());
		back();
		ListActivity saved = open("Vidéos");
		assertEquals("1 vidéo enregistrée", label(saved));
		assertEquals("L'invité de la rédaction", row(saved, 0, R.id.name));

		// The same item on the details screen, still alive, removes the video; after the restart
		// the empty label shows again.
		d.onOptionsItemSelected(menu.getItem(1));
		assertTrue(waitUntil(() -> !Utils.isVideoSaved(d, TV_501)));
		main = null;
		clearTabStatics();
		assertEquals("Aucune vidéo enregistrée", label(open("Vidéos")));
	}

	@Test
	public void playOpensThePlayerOfEachServiceAndNeedsTheNetwork() {
		ListActivity youtube = loaded("YouTube");
		// YouTube plays in WebPlayerHTML5Activity, which gets only the video id and builds its
		// embed address from it.
		play(youtube, 0);
		Intent html5 = delivered(WebPlayerHTML5Activity.class);
		assertEquals("Yt1aB2cD3eF", html5.getStringExtra("urlVideo"));
		WebPlayerHTML5Activity player = Robolectric.buildActivity(WebPlayerHTML5Activity.class, html5).setup().get();
		WebView embed = (WebView) ((ViewGroup) player.findViewById(R.id.main_content)).getChildAt(0);
		assertEquals("http://youtube.example/embed/Yt1aB2cD3eF", shadowOf(embed).getLastLoadedUrl());

		back();
		// Web TV opens WebPlayerActivity on the file address, while Dailymotion passes its player
		// address to an ACTION_VIEW intent.
		play(loaded("Web TV"), 0);
		assertEquals(TV_501, playedByWebPlayer());

		back();
		play(loaded("Dailymotion"), 0);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://dailymotion.example/swf/video/x8dm01a", view.getDataString());

		// 67 is the Web TV tab's numFlux, so the saved entry plays like a Web TV video.
		Utils.addOrDeleteVideoSaved(youtube, 67, TV_501);
		back();
		ListActivity saved = open("Vidéos");
		play(saved, 0);
		assertEquals(TV_501, playedByWebPlayer());

		// Offline, the tap only shows the toast, and the started-activity queue stays empty.
		offline();
		play(saved, 0);
		assertEquals("Connexion internet requise", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void mediaPlayerScreenPlaysItsAddressAndHidesTheWaitWhenReady() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class).putExtra("urlVideo", TV_501);
		MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
		VideoView video = (VideoView) player.findViewById(R.id.surface);
		// The shadow records the address given to the VideoView and that playback started.
		assertEquals(TV_501, shadowOf(video).getVideoURIString());
		assertTrue(video.isPlaying());
		// The prepared listener is called directly, and it must hide the wait view.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertEquals(View.GONE, player.findViewById(R.id.wait).getVisibility());
	}

	@Test
	public void shareOpensAChooserWithTheLink() {
		DetailsVideoActivity d = details("YouTube", 1);
		// Item 2 starts a chooser titled "Partager" around a text intent that holds the video's
		// watch address.
		d.onOptionsItemSelected(menu(d).getItem(2));
		Intent chooser = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Partager", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://youtube.example/watch?v=Yt2gH4iJ5kL", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void textSizeStaysWithin13And22AndIsKept() {
		DetailsVideoActivity d = details("Web TV", 0);
		Menu menu = menu(d);
		// Item 4 enlarges the text until it disables itself at 22 after 5 clicks, and item 3
		// shrinks it until 13 after 9, so each click is one unit and the start size is 17.
		assertEquals(5, clickWhileEnabled(d, menu, 4));
		assertEquals(22f, ((TextView) d.findViewById(R.id.video_description)).getTextSize(), 0.01f);
		assertEquals(9, clickWhileEnabled(d, menu, 3));
		assertEquals(13f, ((TextView) d.findViewById(R.id.video_description)).getTextSize(), 0.01f);

		// A new details screen built from the same intent still uses 13, so the size outlives the
		// activity.
		DetailsVideoActivity again = Robolectric.buildActivity(DetailsVideoActivity.class, d.getIntent()).setup().get();
		assertEquals(13f, ((TextView) again.findViewById(R.id.video_description)).getTextSize(), 0.01f);
	}

	/** 3605 s used to show "1h 3605s": the seconds are what is left after the hours and minutes. */
	@Test
	public void rowDurationKeepsOnlyTheRemainingSeconds() {
		// A bare Activity is enough as the adapter's context.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<YoutubeVideo> list = new ArrayList<YoutubeVideo>();
		String[] seconds = { "3605", "3725", "7200", "125", "45" };
		for (String s : seconds) {
			YoutubeVideo v = new YoutubeVideo();
			v.setTitle(s);
			v.setTotalViews("1");
			v.setDuration(s);
			list.add(v);
		}
		YoutubeAdapter adapter = new YoutubeAdapter(a, list);
		// Durations split into hours, minutes and remaining seconds. 3605 gives 1h, 0 min and 5 s,
		// shown without the zero minutes; 3725 gives 1h 2min 5s; 7200 keeps "0s"; 125 and 45 have
		// no hours.
		String[] expected = { "1h 5s", "1h 2min 5s", "2h 0s", "2min 5s", "45s" };
		for (int i = 0; i < expected.length; i++) {
			View row = adapter.getView(i, null, null);
			assertEquals(expected[i], ((TextView) row.findViewById(R.id.duration)).getText().toString());
		}
	}

	private void listsStoresAndShowsOffline(String name, int numFlux, String title, String views, float note) {
		ListActivity tab = loaded(name);
		assertTrue(label(tab).startsWith("Mis à jour le "));
		assertEquals(title, row(tab, 0, R.id.name));
		assertEquals("1h 2min 5s", row(tab, 0, R.id.duration));
		assertEquals(views, row(tab, 0, R.id.totalViews));
		assertEquals(note, ((RatingBar) tab.getListAdapter().getView(0, null, tab.getListView())
				.findViewById(R.id.ratingBar)).getRating(), 0.01f);
		// The three videos are also stored under numFlux, and the offline start reads them back
		// from there.
		assertEquals(3, Utils.loadVideosDatabase(tab, numFlux).size());
		ImageView icon = (ImageView) tab.getListAdapter().getView(0, null, tab.getListView()).findViewById(R.id.icon);
		// The thumbnail loads in the background; a bitmap 80 px wide shows that the served image
		// was decoded and set.
		assertTrue(waitUntil(() -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 80));

		main = null;
		clearTabStatics();
		// The app restarts online and the network is cut just before the tap, so the rows must
		// come from storage and no feed request may appear.
		StubServer.requests.clear();
		ListActivity later = open(name, true);
		assertTrue(waitUntil(() -> count(later) == 3));
		assertEquals("Pas de connexion internet", label(later));
		assertEquals(title, row(later, 0, R.id.name));
		assertFalse(StubServer.requests.toString().contains("GET " + address(name)));
	}

	/** The plus tab's entry of that name, tapped in the app started from Welcome (offline once in). */
	@SuppressWarnings("unchecked")
	private ListActivity open(String name, boolean offline) {
		// Only the first open() after main is cleared starts the app and selects the last tab, the
		// plus list.
		if (main == null) {
			main = startFromWelcome().get();
			main.getTabHost().setCurrentTab(main.getTabHost().getTabWidget().getChildCount() - 1);
			plus = (ListTabCategoryActivity) main.getLocalActivityManager().getCurrentActivity();
		}
		// Cutting the network after the start lets Welcome and the tabs load as usual; only the
		// tapped section runs without a network.
		if (offline) {
			offline();
		}
		// Rows are found by their label through the ArrayAdapter, so the order of the plus entries
		// does not matter.
		int i = ((ArrayAdapter<String>) plus.getListAdapter()).getPosition(name);
		plus.getListView().performItemClick(null, i, i);
		return (ListActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	/** Back from the open section to the plus tab's list. */
	private void back() {
		// executeBack on the plus list closes the open section, so the next tap opens a new one.
		plus.executeBack();
	}

	private ListActivity open(String name) {
		return open(name, false);
	}

	private ListActivity loaded(String name) {
		ListActivity tab = open(name);
		// Waiting for the update label as well as the three rows ensures that the online load has
		// finished.
		assertTrue(waitUntil(() -> count(tab) == 3 && label(tab).startsWith("Mis à jour le ")));
		return tab;
	}

	private DetailsVideoActivity details(String name, int position) {
		ListActivity tab = loaded(name);
		tab.getListView().performItemClick(null, position, position);
		// The tap only starts the details activity; the activity is built here from the delivered
		// intent so that its views can be read.
		return Robolectric.buildActivity(DetailsVideoActivity.class, delivered(DetailsVideoActivity.class)).setup().get();
	}

	private static String address(String name) {
		// Any name other than YouTube or Dailymotion maps to the Web TV feed.
		return name.equals("YouTube") ? YOUTUBE : name.equals("Dailymotion") ? DAILYMOTION : WEBTV;
	}

	/** Serves the feed with that date moved to 2 days and 1 hour ago. */
	private static void putWithDate(String path, String date, SimpleDateFormat format) throws Exception {
		String feed = new String(StubServer.content(path), StandardCharsets.UTF_8);
		// 49 hours back is 2 days and 1 hour, which keeps the whole-day count at 2 whatever the
		// minute of the run.
		String now = format.format(new Date(System.currentTimeMillis() - 49L * 3600 * 1000));
		StubServer.put(path, feed.replace(date, now));
	}

	private static int count(ListActivity tab) {
		ListAdapter a = tab.getListAdapter();
		// The adapter is null until the section's first load sets it, and that counts as no rows.
		return a == null ? 0 : a.getCount();
	}

	/** The label above the list, wherever the plus tab moved the list's layout. */
	private static String label(ListActivity tab) {
		View v = tab.getListView();
		// The climb needs an ancestor with id layout_list_cat; the mas label is then looked up
		// inside it.
		while (v.getId() != R.id.layout_list_cat) {
			v = (View) v.getParent();
		}
		return ((TextView) v.findViewById(R.id.mas)).getText().toString();
	}

	private static String row(ListActivity tab, int position, int id) {
		// Rows are inflated anew from the adapter each time, with no view to recycle.
		View row = tab.getListAdapter().getView(position, null, tab.getListView());
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void play(ListActivity tab, int position) {
		// The click goes to the play button of the row the adapter has just built.
		tab.getListAdapter().getView(position, null, tab.getListView()).findViewById(R.id.play).performClick();
	}

	private String playedByWebPlayer() {
		// The intent started for WebPlayerActivity builds the player, and its WebView reports the
		// last address it loaded.
		Intent intent = delivered(WebPlayerActivity.class);
		WebPlayerActivity player = Robolectric.buildActivity(WebPlayerActivity.class, intent).setup().get();
		return shadowOf((WebView) player.findViewById(R.id.wv)).getLastLoadedUrl();
	}

	/** What the visible screen of the details shows in that view. */
	private static String shown(DetailsVideoActivity d, int id) {
		// The flipper holds one screen per video, and only its current view shows the video swiped
		// to.
		View screen = ((ViewFlipper) d.findViewById(R.id.flipper)).getCurrentView();
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** A horizontal drag by dx pixels (negative: to the left, the next video). */
	private static void swipe(Activity a, int dx) {
		long t = SystemClock.uptimeMillis();
		// Down at (200, 300), then a move and an up at x = 200 + dx, 50 and 60 ms later, all
		// through the activity's own touch dispatch.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200 + dx, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200 + dx, 300, 0));
	}

	/** The options menu as the phone builds it, prepared. */
	private static Menu menu(Activity a) {
		// A PopupMenu supplies a real Menu to fill; create, then prepare, so titles and enabled
		// states match the current video and text size.
		Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static int clickWhileEnabled(Activity a, Menu menu, int index) {
		int clicks = 0;
		// Each round selects the item and prepares the menu again so that isEnabled is current;
		// the 20-click cap ends the loop if the item never disables.
		while (menu.getItem(index).isEnabled() && clicks < 20) {
			a.onOptionsItemSelected(menu.getItem(index));
			a.onPrepareOptionsMenu(menu);
			clicks++;
		}
		return clicks;
	}
}
