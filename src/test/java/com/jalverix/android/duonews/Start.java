/*
 * Prints the tab titles joined by " | ", then, for the first tab once its list has rows, the text
 * of its mas view and the text of its first five rows at most.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.app.ListActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jalverix.android.asmartphones.R;

import org.junit.Test;

/**
 * The start command (README): starts Welcome in the host with the stand-in server up, lets it open
 * MainActivity and prints what the screen shows.
 */
public class Start extends HostTest {

	@Test
	public void start() {
		MainActivity main = startFromWelcome().get();
		TabWidget tabs = main.getTabHost().getTabWidget();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			titles.append(i == 0 ? "" : " | ").append(((TextView) tabs.getChildAt(i).findViewById(R.id.tabsText)).getText());
		}
		System.out.println("Tabs: " + titles);
		Activity first = main.getLocalActivityManager().getCurrentActivity();
		if (first instanceof ListActivity) {
			ListActivity list = (ListActivity) first;
			// The result is ignored: if the list stays empty for the 10 s, this prints what there
			// is instead of failing.
			waitUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
			System.out.println(((TextView) list.findViewById(R.id.mas)).getText());
			ListAdapter adapter = list.getListAdapter();
			for (int i = 0; adapter != null && i < Math.min(5, adapter.getCount()); i++) {
				System.out.println("  " + texts(adapter.getView(i, null, list.getListView())));
			}
		}
	}

	/**
	 * Gathers a row's text depth first: a TextView gives its text, a group joins its children's
	 * non-empty texts with " — ", and any other view gives "".
	 */
	private static String texts(View v) {
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			return t == null ? "" : t.toString();
		}
		StringBuilder out = new StringBuilder();
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				String t = texts(g.getChildAt(i));
				if (!t.isEmpty()) {
					out.append(out.length() == 0 ? "" : " — ").append(t);
				}
			}
		}
		return out.toString();
	}
}
