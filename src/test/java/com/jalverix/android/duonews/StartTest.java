/*
 * Covers the start: Welcome's version check, the banner statics MainActivity gets from the pub
 * feed, the tab titles, the statistics ping sent when the app comes back, and the raw config read
 * into sections that go through a Parcel unchanged.
 */
package com.jalverix.android.duonews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Parcel;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jalverix.android.asmartphones.R;
import com.jalverix.android.asmartphones.Welcome;
import com.jalverix.android.duonews.initial.Category;
import com.jalverix.android.duonews.initial.ConfigComments;
import com.jalverix.android.duonews.initial.SaxSectionsHandler;
import com.jalverix.android.duonews.initial.Section;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

/** Welcome checks the version switch, reads the pub feed and opens MainActivity with its tabs. */
public class StartTest extends HostTest {

	/** The session starts at launch, not after another screen of the app (see MainActivity.onRestart). */
	@Before
	public void launched() {
		MainActivity.nextActivity = false;
	}

	@Test
	public void welcomeOpensTheTabsWithTheBanners() {
		MainActivity main = startFromWelcome().get();
		// Welcome's read of the pub feed sets these four statics for the list and article banners
		// and their click targets.
		assertEquals("http://newsapp.example/apps/images/pub/liste.png", MainActivity.urlBandeauListe);
		assertEquals("http://newsapp.example/promo/liste.html", MainActivity.urlClic);
		assertEquals("http://newsapp.example/apps/images/pub/article.png", MainActivity.urlBandeauArticle);
		assertEquals("http://newsapp.example/promo/article.html", MainActivity.urlClicArticle);
		TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			titles.add(((TextView) tabs.getChildAt(i).findViewById(R.id.tabsText)).getText().toString());
		}
		// "plus" is the last tab, which tab(-1, …) in CommentsTest relies on.
		assertEquals(Arrays.asList("À la une", "Rubriques", "Régions", "Favoris", "plus"), titles);
	}

	@Test
	public void inactiveVersionStaysOnWelcome() {
		// A "1" at this path marks the version as inactive.
		StubServer.put("/apps/version/inactive/android", "1");
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		assertTrue(waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(welcome.getString(R.string.app_disabled), shadowOf(dialog).getMessage().toString());
		// Welcome neither starts MainActivity nor finishes; it stays on its dialog.
		assertNull(shadowOf(welcome).getNextStartedActivity());
		assertFalse(welcome.isFinishing());
	}

	@Test
	public void leavingAndComingBackSendsTheStatistics() {
		ActivityController<MainActivity> main = startFromWelcome();
		// Drops the requests of the start itself, so the ping found below can only come from
		// leaving and returning.
		StubServer.reset();
		main.pause().stop();
		main.restart().start().resume();
		String ping = null;
		// Keeps the last matching request if there are several.
		for (String r : StubServer.requests) {
			if (r.contains("preaction=stat_appli_android")) {
				ping = r;
			}
		}
		assertNotNull(ping);
		assertTrue(ping, ping.endsWith("ping_type=0"));
		// the session started at launch: its length is seconds, not the time since 1970
		Matcher m = Pattern.compile("session_time=(\\d+)").matcher(ping);
		// Under 60 s: a length counted from 1970 would be far larger.
		assertTrue(ping, m.find() && Long.parseLong(m.group(1)) < 60);
	}

	@Test
	public void configReadAsWrittenAndParcelledIntact() throws Exception {
		SaxSectionsHandler h = new SaxSectionsHandler();
		// Parses the raw config directly with the app's SAX handler, without going through
		// Welcome.
		SAXParserFactory.newInstance().newSAXParser()
				.parse(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.config_flux), h);
		assertEquals(9, h.getListOfSections().size());
		Category regions = h.getListOfCategories().get(1);
		assertEquals(2, regions.getCategoryPosition());
		Section une = (Section) h.getListOfSections().get(0);
		ConfigComments cc = new ConfigComments(une.getSectionUrlComments(), une.getSectionUrlApi(),
				une.getSectionPrivateApiKey(), une.getSectionPublicApiKey(), 0);
		cc.createParametersComments();
		// Both objects go into one Parcel and are read back in the same order, so each must read
		// exactly what it wrote; any misread would shift the Section's fields.
		Parcel p = Parcel.obtain();
		cc.writeToParcel(p, 0);
		regions.getCategoryListOfSections().get(1).writeToParcel(p, 0);
		p.setDataPosition(0);
		ConfigComments cc2 = ConfigComments.CREATOR.createFromParcel(p);
		Section sud = Section.CREATOR.createFromParcel(p);
		assertEquals(Fixes.FLUX_COM, cc2.getmUrlComments());
		assertEquals(Fixes.URL_API, cc2.getmUrlAPI());
		assertEquals("prive-une", cc2.getmPrivateKey());
		assertEquals("public-une", cc2.getmPublicKey());
		assertEquals("Sud", sud.getSectionName());
		assertEquals("http://newsapp.example/feed/articles/sud.xml", sud.getSectionUrl());
		// Comments are turned off for this section.
		assertFalse(sud.isSectionCommentsEnabled());
	}
}
