/*
 * Opens the photo tab from MainActivity's "plus" list and checks the grid it builds: the first
 * picture large in row 0, then rows of at most four thumbnails. Bitmap widths show which size a
 * view holds: FULL for a full picture, THUMB for a thumbnail, and 0 while nothing is loaded, so
 * gridShown can wait for downloads to end. Between starts, tests change the feed on StubServer and
 * then read both the stored list (Utils.loadPicturesDatabase) and the files in
 * PicturesDownloader.PATH_FLICKR to see what the run kept. A test may start the app twice, which
 * is why openFlickrTab clears the tab statics first.
 */
package com.jalverix.android.duonews;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalverix.android.asmartphones.R;
import com.jalverix.android.duonews.flickr.PicturesDownloader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Flickr tab (in "plus"), as the start run opens it: grid, refresh, details, zoom. */
public class FlickrTest extends HostTest {

	/**
	 * Path of the photo feed on the server; put() replaces it, and the request log records it as
	 * "GET " plus this path.
	 */
	private static final String FEED = "/services/feeds/photos_public.gne";

	/** Full pictures of the stand-in feed are 12 px wide, thumbnails 6 px. */
	private static final int FULL = 12, THUMB = 6;

	@Test
	public void gridShowsFirstLargeThenRowsOfFourAndAgainFromTheStore() {
		View flickr = openFlickrTab();
		// Six pictures give one large picture, then rows of 4 and 1, so 2 rows: 6 = 1 + 4 + 1.
		assertTrue(waitUntil(() -> gridShown(flickr, 2)));
		LinearLayout table = (LinearLayout) flickr.findViewById(R.id.flickr_table);
		assertEquals(4, ((ViewGroup) table.getChildAt(1)).getChildCount());
		assertEquals(1, ((ViewGroup) table.getChildAt(2)).getChildCount());
		// The stored list keeps all six pictures, the large first one included.
		assertEquals(6, Utils.loadPicturesDatabase(RuntimeEnvironment.getApplication(), 46).size());
		assertTrue(((TextView) flickr.findViewById(R.id.mas)).getText().toString().startsWith("Mis à jour le "));

		// Next start with a broken feed: PICTURES46 and the stored files show it all, nothing downloaded
		StubServer.put(FEED, "<rss><channel>");
		// Cleared so the loop below sees only this start's requests.
		StubServer.requests.clear();
		View again = openFlickrTab();
		// The feed is still requested, but the grid comes from what was stored.
		assertTrue(waitUntil(() -> gridShown(again, 2) && StubServer.requests.contains("GET " + FEED)));
		for (String r : StubServer.requests) {
			// Picture files are served under /photos/, so no request there means nothing was
			// downloaded.
			assertTrue(r, !r.contains("/photos/"));
		}
	}

	/** The stored list used to lose its first picture, so a feed without that picture matched it. */
	@Test
	public void feedWithoutTheFirstPictureReplacesTheStoredGrid() throws Exception {
		View flickr = openFlickrTab();
		assertTrue(waitUntil(() -> gridShown(flickr, 2)));
		String feed = new String(StubServer.content(FEED), StandardCharsets.UTF_8);
		// Cuts out the first item: keeps the text before the first <item> and everything from the
		// second <item> on.
		int first = feed.indexOf("<item>");
		StubServer.put(FEED, feed.substring(0, first) + feed.substring(feed.indexOf("<item>", first + 1)));
		View again = openFlickrTab();
		// Five pictures give 1 large picture and one row of 4; the large one is now the second
		// picture's full file, and the old first picture's file is gone.
		assertTrue(waitUntil(() -> gridShown(again, 1) && names().contains("5002_b.png") && !names().contains("5001_b.png")));
		assertEquals(5, Utils.loadPicturesDatabase(RuntimeEnvironment.getApplication(), 46).size());
	}

	@Test
	public void refreshFetchesAgainAndRemovesFilesOfPicturesGone() throws Exception {
		View flickr = openFlickrTab();
		// One file per picture: only the size that is shown is stored.
		assertTrue(waitUntil(() -> gridShown(flickr, 2) && names().size() == 6));

		String feed = new String(StubServer.content(FEED), StandardCharsets.UTF_8);
		// Position of the third <item>: each search starts one past the previous hit.
		int third = feed.indexOf("<item>", feed.indexOf("<item>", feed.indexOf("<item>") + 1) + 1);
		// Keeps the first two items and closes the channel and rss elements so the feed still
		// parses.
		StubServer.put(FEED, feed.substring(0, third) + "</channel></rss>");
		StubServer.requests.clear();
		// The refresh button fetches again without restarting the app.
		flickr.findViewById(R.id.refresh_home).performClick();

		// Two pictures give 1 large picture and a row with 1 thumbnail; the files of the four
		// pictures gone are deleted.
		assertTrue(waitUntil(() -> gridShown(flickr, 1) && names().size() == 2));
		assertTrue(StubServer.requests.contains("GET " + FEED));
		// The first picture keeps only its full file (_b), the second only its thumbnail (_s).
		assertEquals(new HashSet<String>(Arrays.asList("5001_b.png", "5002_s.png")), names());
		assertEquals(2, Utils.loadPicturesDatabase(RuntimeEnvironment.getApplication(), 46).size());
	}

	@Test
	public void tapOpensDetailsWithTitleAndDescription() {
		// false taps the first thumbnail, whose full picture is not stored yet.
		FlickrDetailsActivity details = openDetails(false);
		assertEquals("Marché de Noël", ((TextView) details.findViewById(R.id.flickr_title)).getText().toString());
		assertEquals("Les chalets de la place Kléber.",
				((TextView) details.findViewById(R.id.flickr_description)).getText().toString());
		// The details screen downloads the full picture, so this waits until it shows at FULL
		// width and the spinner is gone.
		assertTrue(waitUntil(() -> width(details.findViewById(R.id.flickr_first)) == FULL
				&& details.findViewById(R.id.pb_flickr).getVisibility() == View.GONE));
	}

	@Test
	public void tapOnPictureZoomsAndTouchCloses() {
		// The first picture is stored already: shown at once, no spinner left
		FlickrDetailsActivity details = openDetails(true);
		// No wait: the stored full picture is shown when the screen is created.
		assertEquals(FULL, width(details.findViewById(R.id.flickr_first)));
		assertEquals(View.GONE, details.findViewById(R.id.pb_flickr).getVisibility());
		// The click starts FlickrZoomActivity, which is then built from its intent.
		details.findViewById(R.id.flickr_first).performClick();
		FlickrZoomActivity zoom = Robolectric.buildActivity(FlickrZoomActivity.class, delivered(FlickrZoomActivity.class)).setup().get();
		View picture = zoom.findViewById(R.id.flickr_picture_zoom);
		assertEquals(FULL, width(picture));

		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (5, 5), with the same down and event time, closes the zoom.
		picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(zoom.isFinishing());
	}

	/**
	 * Starts the app from Welcome, opens the "plus" tab and taps its Photos section; answers the
	 * Flickr screen that the "plus" tab then shows (PICTURES46: "4" for Flickr, then its position 6).
	 */
	@SuppressWarnings("unchecked")
	private View openFlickrTab() {
		// What a previous start left in the statics of the "plus" tab
		clearTabStatics();
		MainActivity main = startFromWelcome().get();
		main.getTabHost().setCurrentTabByTag("plus");
		ListTabCategoryActivity plus = (ListTabCategoryActivity) main.getLocalActivityManager().getCurrentActivity();
		// Looked up by label, so the position in the "plus" list does not matter.
		int photos = ((ArrayAdapter<String>) plus.getListAdapter()).getPosition("Photos");
		// The click replaces the tab's activity with FlickrActivity inside the tab host; the check
		// below fails if it opened anything else.
		plus.getListView().performItemClick(null, photos, photos);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof FlickrActivity);
		return plus.findViewById(R.id.flickr_layout);
	}

	/** Taps the large first picture or the first thumbnail of the grid. */
	private FlickrDetailsActivity openDetails(boolean first) {
		View flickr = openFlickrTab();
		assertTrue(waitUntil(() -> gridShown(flickr, 2)));
		LinearLayout table = (LinearLayout) flickr.findViewById(R.id.flickr_table);
		(first ? table.getChildAt(0) : ((ViewGroup) table.getChildAt(1)).getChildAt(0)).performClick();
		return Robolectric.buildActivity(FlickrDetailsActivity.class, delivered(FlickrDetailsActivity.class)).setup().get();
	}

	/** First picture shown full size, then the given number of rows of stored thumbnails. */
	private static boolean gridShown(View flickr, int rows) {
		LinearLayout table = (LinearLayout) flickr.findViewById(R.id.flickr_table);
		// rows + 1 because child 0 of the table is the large picture, not a row.
		if (table.getChildCount() != rows + 1 || width(flickr.findViewById(R.id.flickr_first)) != FULL) {
			return false;
		}
		for (int i = 1; i <= rows; i++) {
			ViewGroup row = (ViewGroup) table.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				// A thumbnail not loaded yet has width 0 and keeps the wait going.
				if (width(row.getChildAt(j)) != THUMB) {
					return false;
				}
			}
		}
		return true;
	}

	/** Width of the bitmap an ImageView shows (0 if none). */
	private static int width(View v) {
		Drawable d = ((ImageView) v).getDrawable();
		// Any other drawable, or none, gives 0.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	private Set<String> names() {
		// File.list() answers null when the folder does not exist yet, e.g. before the first
		// download.
		String[] list = new File(PicturesDownloader.PATH_FLICKR).list();
		return new HashSet<String>(Arrays.asList(list == null ? new String[0] : list));
	}
}
