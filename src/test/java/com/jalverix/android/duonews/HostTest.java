/*
 * Base class of these tests. The @Config shadows let the app's tab screens embed their children,
 * and setUpHost then gives every test a fresh host: prepare() sets the content handler, the system
 * context, StubServer and Fixes; after that the files folder is emptied, the server reset and the
 * tab statics cleared. Robolectric does not launch the screens the app starts, so tests take each
 * intent with delivered() and build that screen. waitUntil() lets background loads and the main
 * looper run until a condition holds.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.widget.TabHost;

import com.jalverix.android.asmartphones.Welcome;

import java.io.File;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: Robolectric runs the app as its phone would, with the real TabHost, TabSpec and
 * Activity.getParent() (so TabActivity and ActivityGroup start and embed their children), the
 * phone's files folder, and the stand-in server up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostTest.RealTabHost.class, HostTest.RealTabSpec.class, HostTest.SandboxPackageManager.class,
		HostTest.ParentActivity.class, HostTest.RealActivityGroup.class, HostTest.RealTabActivity.class, HostTest.PhoneFilesDir.class})
public abstract class HostTest {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class SandboxPackageManager extends ShadowApplicationPackageManager {
		@Implementation
		protected String getSdkSandboxPackageName() {
			return "com.android.sdksandbox";
		}
	}

	@Implements(Activity.class)
	public static class ParentActivity extends ShadowActivity {
		@RealObject
		private Activity real;

		@Implementation
		public Activity getParent() {
			// Reads the field the framework sets when an activity is started as an embedded child,
			// so a tab's child sees its real parent; it stays null for a top-level activity.
			return ReflectionHelpers.getField(real, "mParent");
		}
	}

	// Robolectric has its own shadows for ActivityGroup and TabActivity; registering
	// ParentActivity for them as well keeps getParent() real there too.
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ParentActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ParentActivity {
	}

	/** As on the phone, the files folder is Fixes.PATH_FILES, where the app also reads its files. */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class PhoneFilesDir extends ShadowContextImpl {
		@Implementation
		protected File getFilesDir() {
			File dir = new File(Fixes.PATH_FILES);
			// A fresh install has no files folder yet, so it is created on every call.
			dir.mkdirs();
			return dir;
		}
	}

	/** Readies the host as the app's start does: system context, stand-in server, Fixes. */
	public static void prepare() throws Exception {
		try {
			// As on the phone, URLConnection.getContent() answers the stream whatever the type.
			URLConnection.setContentHandlerFactory(mime -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection c) throws IOException {
					return c.getInputStream();
				}
			});
		} catch (Error alreadySet) {
			// une fois par JVM
		}
		// Framework code that asks the activity thread for the system context gets the
		// application's base context.
		ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext",
				RuntimeEnvironment.getApplication().getBaseContext());
		StubServer.start();
		Fixes.initialize();
	}

	@Before
	public void setUpHost() throws Exception {
		prepare();
		// The files folder outlives a run: each test and the start begin as a new install.
		empty(new File(Fixes.PATH_FILES));
		StubServer.reset();
		clearTabStatics();
	}

	// Deletes depth first, since File.delete fails on a folder that is not empty; the folder given
	// stays, only emptied.
	private static void empty(File dir) {
		File[] files = dir.listFiles();
		// listFiles answers null for a plain file or a missing folder, which ends the recursion.
		for (int i = 0; files != null && i < files.length; i++) {
			empty(files[i]);
			files[i].delete();
		}
	}

	/** What one MainActivity leaves in these statics must not reach the next start's. */
	public static void clearTabStatics() {
		MainActivity.onSpecifiedCategory = false;
		ListTabCategoryActivity.mFlashFlowViewHolder.clear();
	}

	/** Starts Welcome as the launcher does and opens MainActivity from the intent Welcome starts. */
	public static ActivityController<MainActivity> startFromWelcome() {
		// Welcome starts MainActivity from background work, so the started intent is waited for
		// rather than read at once.
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		assertTrue(waitUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null));
		assertTrue(welcome.isFinishing());
		// peek above left the intent in place; get takes it, so the next started activity is not
		// this one again.
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, next).setup();
	}

	/** The next intent started for that screen, passed through a Parcel as the system delivers it. */
	public static Intent delivered(Class<? extends Activity> screen) {
		Intent started;
		do {
			// Takes started intents in order and drops those for other screens, e.g. the ones
			// earlier steps left, until one for that screen.
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (!started.getComponent().getClassName().equals(screen.getName()));
		// The round trip through a Parcel makes extras that cannot be parcelled fail here as they
		// would on a device.
		Parcel p = Parcel.obtain();
		started.writeToParcel(p, 0);
		// Rewinds to the start before reading back what was just written.
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		// extras read with the app's classes (FlickrPicture, YoutubeVideo...)
		copy.setExtrasClassLoader(screen.getClassLoader());
		return copy;
	}

	/** Lets background work and the main looper run until the condition holds (10 s at most). */
	public static boolean waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Background results are posted to the main looper, so its pending tasks run on every
			// turn.
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				// The 20 ms sleep gives background threads time to progress between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		// One last run and check after the deadline, so a condition met during the final sleep
		// still counts.
		ShadowLooper.idleMainLooper();
		return condition.getAsBoolean();
	}

	/** Takes the phone off the network. */
	public static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the app sees no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
	}
}
