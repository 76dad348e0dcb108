/*
 * Shows the sections passed in the launch intent as a plain list of names, and on a click opens
 * the matching screen inside the parent ActivityGroup. Each launch method builds an intent for its
 * section type and starts it through the group's LocalActivityManager. It then takes one layout
 * view out of the child window, moves it into activity_layout, and keeps it in the static view
 * cache under the section's tabNumFlux value. The static currentAct records which cached view is
 * showing, and MainActivity.onSpecifiedCategory marks that a section is open. A click opens
 * nothing while that flag is set, and the back key clears it through executeBack, which hides the
 * view.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalverix.android.duonews.initial.ConfigComments;
import com.jalverix.android.duonews.initial.Section;
import com.jalverix.android.asmartphones.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the sections of the "plus" tab, those after the first four tabs. A chosen section's
 * activity runs inside the parent ActivityGroup, and its content view is moved into this screen's
 * activity_layout wrapper.
 */
public class ListTabCategoryActivity extends ListActivity {

	static final int[] IMAGE_IDS = { R.id.icon };
	/**
	 * Static, and shared across launch kinds; emptied when this activity is created, as the sections
	 * then start anew. The key is the tabNumFlux value, not the list position, so two sections with
	 * the same number share one cached view.
	 */
	public static HashMap<Integer, View> mFlashFlowViewHolder = new HashMap<Integer, View>();
	/**
	 * Cache key of the section launched last, set by every launch method before its child starts;
	 * executeBack hides the cached view under this key. Being static, it outlives this instance.
	 */
	public static int currentAct = 0;

	private String[] tabNameRubriques;
	/**
	 * One entry per section, in list order, taken from the tabNumFlux extra. It is the pos passed
	 * to every launch method, so it keys the view cache and feeds the numFlux values and activity
	 * ids.
	 */
	private int[] tabNumFlux;
	private int idRubrique;
	
	ProgressBar pbMAS;
	TextView tvMAS;
	
	private ArrayList<Section> moreList;
	
	ArrayList<TimeLineEntry> liste = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_layout_category_or_more);
		mFlashFlowViewHolder.clear();
		
		// Both extras must be present, and tabNumFlux needs at least as many entries as moreList,
		// since onListItemClick indexes it by list position.
		moreList = this.getIntent().getParcelableArrayListExtra("moreList");
		tabNameRubriques = new String[moreList.size()];

		tabNumFlux = this.getIntent().getIntArrayExtra("tabNumFlux");
		
		tvMAS = (TextView)findViewById(R.id.mas_cat);
		pbMAS = (ProgressBar)findViewById(R.id.progressbar_home_cat);
		
		initCategories();
	}

	/**
	 * Copies each section name, in list order, so row i of the adapter shows moreList.get(i);
	 * onListItemClick relies on that order to map a clicked position back to its section. An empty
	 * moreList gives an empty list.
	 */
	private void initCategories() {
		int i = 0;
		for(Section s : moreList){ 
			tabNameRubriques[i] = s.getSectionName();
			i++;
		}
		setListAdapter(new ArrayAdapter<String>(this, R.layout.row_category,
				R.id.name_of_rub, tabNameRubriques));
	}

	/**
	 * Starts the article list for a type 1 section and shows its layout_list_cat view here. Every
	 * launch method repeats the same embed steps, with only the view id changing. The child starts
	 * under an id built from a word and pos. Its window is searched for the view only on the first
	 * launch of that pos, and later launches reuse the cached view.
	 */
	private void launchArticleActivity(int pos, int type, String url, ConfigComments cc, boolean enabledComments) {
		final Intent intent = new Intent(this, ListTabActivity.class);
		intent.putExtra("address", url);
		// numFlux is the digit 1 followed by pos: pos 7 gives "17", parsed as 17, and pos 12 gives
		// 112. A negative pos yields text such as "1-3", and a ten-digit pos can pass the int
		// range; parseInt throws NumberFormatException for both.
		intent.putExtra("numFlux", Integer.parseInt("1" + pos));
		intent.putExtra("type", type);
		intent.putExtra("enabledComments", enabledComments);
		intent.putExtra("configComments", cc);
		currentAct = pos;
		final ActivityGroup parentGroup = (ActivityGroup) getParent();
		final LinearLayout wrapper = (LinearLayout) findViewById(R.id.activity_layout);

		final Window w = parentGroup.getLocalActivityManager().startActivity(
				"Artcile" + pos, intent);
		final View view = w != null ? w.getDecorView() : null;
		if (view != null) {
			// Only the first launch of a pos looks up layout_list_cat in the new window; later
			// launches skip the lookup and take the view stored then.
			if (!mFlashFlowViewHolder.containsKey(pos)) {
				mFlashFlowViewHolder.put(pos,
						view.findViewById(R.id.layout_list_cat));
			}
			// Detach first: on a first launch the view still sits in the child's window, and
			// afterwards in the wrapper from the last launch. addView throws IllegalStateException
			// for a view that still has a parent.
			View content = mFlashFlowViewHolder.get(pos);
			((ViewGroup) content.getParent()).removeView(content);
			// Made visible again because executeBack sets it to GONE when this section is left.
			mFlashFlowViewHolder.get(pos).setVisibility(View.VISIBLE);
			wrapper.addView(content);
			wrapper.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * Opens the saved articles list (type 2) with the same embed steps, under the id "Saved" +
	 * pos. Only the type and the fixed numFlux go in the intent, with no URL.
	 */
	private void launchArticleSavedActivity(int pos, int type) {
		final Intent intent = new Intent(this, ListTabSavedActivity.class);
		// Always 11, the same code ListTabSavedActivity sends as numList for the
		// favourites list.
		intent.putExtra("numFlux", 11);
		intent.putExtra("type", type);
		currentAct = pos;
		final ActivityGroup parentGroup = (ActivityGroup) getParent();
		final LinearLayout wrapper = (LinearLayout) findViewById(R.id.activity_layout);

		final Window w = parentGroup.getLocalActivityManager().startActivity(
				"Saved" + pos, intent);
		final View view = w != null ? w.getDecorView() : null;
		if (view != null) {
			if (!mFlashFlowViewHolder.containsKey(pos)) {
				mFlashFlowViewHolder.put(pos,
						view.findViewById(R.id.layout_list_cat));
			}
			View content = mFlashFlowViewHolder.get(pos);
			((ViewGroup) content.getParent()).removeView(content);
			mFlashFlowViewHolder.get(pos).setVisibility(View.VISIBLE);
			wrapper.addView(content);
			wrapper.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens a Flickr section under the id "Flickr" + pos and embeds flickr_layout rather than
	 * layout_list_cat. Its extra is named position, not numFlux: "4" + pos, so pos 3 gives 43, the
	 * same number the YouTube launcher sends as numFlux for that pos.
	 */
	private void launchFlickrActivity(int pos, String url) {
		final Intent intent = new Intent(this, FlickrActivity.class);
		intent.putExtra("urlFlickr", url);
		intent.putExtra("position", Integer.parseInt("4" + pos));
		final ActivityGroup parentGroup = (ActivityGroup) getParent();
		final LinearLayout wrapper = (LinearLayout) findViewById(R.id.activity_layout);
		currentAct = pos;
		final Window w = parentGroup.getLocalActivityManager().startActivity(
				"Flickr" + pos, intent);
		final View view = w != null ? w.getDecorView() : null;
		if (view != null) {
			if (!mFlashFlowViewHolder.containsKey(pos)) {
				mFlashFlowViewHolder.put(pos, view.findViewById(R.id.flickr_layout));
			}
			View content = mFlashFlowViewHolder.get(pos);
			((ViewGroup) content.getParent()).removeView(content);
			wrapper.addView(content);
			mFlashFlowViewHolder.get(pos).setVisibility(View.VISIBLE);
			wrapper.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Twitter section: numFlux is "9" + pos, so pos 5 gives 95, and the embedded view is
	 * layout_list_cat.
	 */
	private void launchTwitterActivity(int pos, String url) {
		final Intent intent = new Intent(this, GBTwitterActivity.class);
		intent.putExtra("address", url);
		intent.putExtra("numFlux", Integer.parseInt("9" + pos));
		final ActivityGroup parentGroup = (ActivityGroup) getParent();
		final LinearLayout wrapper = (LinearLayout) findViewById(R.id.activity_layout);
		currentAct = pos;
		final Window w = parentGroup.getLocalActivityManager().startActivity(
				"Twitter" + pos, intent);
		final View view = w != null ? w.getDecorView() : null;
		if (view != null) {
			if (!mFlashFlowViewHolder.containsKey(pos)) {
				mFlashFlowViewHolder.put(pos, view.findViewById(R.id.layout_list_cat));
			}
			View content = mFlashFlowViewHolder.get(pos);
			((ViewGroup) content.getParent()).removeView(content);
			wrapper.addView(content);
			mFlashFlowViewHolder.get(pos).setVisibility(View.VISIBLE);
			wrapper.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Personal page section: the URL goes as url, numFlux is "3" + pos (pos 2 gives 32), and
	 * perso_layout is the embedded view.
	 */
	private void launchPersoActivity(int pos, String url) {
		final Intent intent = new Intent(this, PersoActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("numFlux", Integer.parseInt("3" + pos));
		final ActivityGroup parentGroup = (ActivityGroup) getParent();
		final LinearLayout wrapper = (LinearLayout) findViewById(R.id.activity_layout);
		currentAct = pos;
		final Window w = parentGroup.getLocalActivityManager().startActivity(
				"Perso" + pos, intent);
		final View view = w != null ? w.getDecorView() : null;
		if (view != null) {
			if (!mFlashFlowViewHolder.containsKey(pos)) {
				mFlashFlowViewHolder.put(pos, view.findViewById(R.id.perso_layout));
			}
			View content = mFlashFlowViewHolder.get(pos);
			((ViewGroup) content.getParent()).removeView(content);
			wrapper.addView(content);
			mFlashFlowViewHolder.get(pos).setVisibility(View.VISIBLE);
			wrapper.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * YouTube section: numFlux is "4" + pos, sent with the section type. The id "Video" + pos is
	 * also used by the Dailymotion and web TV launchers, so for one pos they share one id in the
	 * group's activity manager.
	 */
	private void launchYoutubeActivity(int pos, int type, String url) {
		final Intent intent = new Intent(this, YoutubeActivity.class);
		intent.putExtra("address", url);
		intent.putExtra("numFlux", Integer.parseInt("4" + pos));
		intent.putExtra("type", type);
		currentAct = pos;
		final ActivityGroup parentGroup = (ActivityGroup) getParent();
		final LinearLayout wrapper = (LinearLayout) findViewById(R.id.activity_layout);

		final Window w = parentGroup.getLocalActivityManager().startActivity(
				"Video" + pos, intent);
		final View view = w != null ? w.getDecorView() : null;
		if (view != null) {
			if (!mFlashFlowViewHolder.containsKey(pos)) {
				mFlashFlowViewHolder.put(pos,
						view.findViewById(R.id.layout_list_cat));
			}
			View content = mFlashFlowViewHolder.get(pos);
			((ViewGroup) content.getParent()).removeView(content);
			mFlashFlowViewHolder.get(pos).setVisibility(View.VISIBLE);
			wrapper.addView(content);
			wrapper.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Dailymotion section, numFlux "8" + pos: pos 4 gives 84.
	 */
	private void launchDailymotionActivity(int pos, int type, String url) {
		final Intent intent = new Intent(this, GBDailymotionActivity.class);
		intent.putExtra("address", url);
		intent.putExtra("numFlux", Integer.parseInt("8" + pos));
		intent.putExtra("type", type);
		currentAct = pos;
		final ActivityGroup parentGroup = (ActivityGroup) getParent();
		final LinearLayout wrapper = (LinearLayout) findViewById(R.id.activity_layout);

		final Window w = parentGroup.getLocalActivityManager().startActivity(
				"Video" + pos, intent);
		final View view = w != null ? w.getDecorView() : null;
		if (view != null) {
			if (!mFlashFlowViewHolder.containsKey(pos)) {
				mFlashFlowViewHolder.put(pos,
						view.findViewById(R.id.layout_list_cat));
			}
			View content = mFlashFlowViewHolder.get(pos);
			((ViewGroup) content.getParent()).removeView(content);
			mFlashFlowViewHolder.get(pos).setVisibility(View.VISIBLE);
			wrapper.addView(content);
			wrapper.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Web TV section, numFlux "6" + pos, also passing the comments configuration built in
	 * onListItemClick.
	 */
	private void launchWebTVActivity(int pos, int type, String url, ConfigComments cc) {
		final Intent intent = new Intent(this, WebTVActivity.class);
		intent.putExtra("address", url);
		intent.putExtra("numFlux", Integer.parseInt("6" + pos));
		intent.putExtra("type", type);
		intent.putExtra("configComments", cc);
		currentAct = pos;
		final ActivityGroup parentGroup = (ActivityGroup) getParent();
		final LinearLayout wrapper = (LinearLayout) findViewById(R.id.activity_layout);

		final Window w = parentGroup.getLocalActivityManager().startActivity(
				"Video" + pos, intent);
		final View view = w != null ? w.getDecorView() : null;
		if (view != null) {
			if (!mFlashFlowViewHolder.containsKey(pos)) {
				mFlashFlowViewHolder.put(pos,
						view.findViewById(R.id.layout_list_cat));
			}
			View content = mFlashFlowViewHolder.get(pos);
			((ViewGroup) content.getParent()).removeView(content);
			mFlashFlowViewHolder.get(pos).setVisibility(View.VISIBLE);
			wrapper.addView(content);
			wrapper.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Saved videos section (type 7): sends the section name as valeur, a type of 2, and pos itself
	 * as numFlux with no prefix digit, under the id "VideoSaved" + pos.
	 */
	private void launchVideoSavedActivity(int pos, int type, String name) {
		
		final Intent intent = new Intent(this, YoutubeSavedActivity.class);
		intent.putExtra("valeur", name);
		intent.putExtra("type", 2);
		intent.putExtra("numFlux", pos);
		currentAct = pos;
		final ActivityGroup parentGroup = (ActivityGroup) getParent();
		final LinearLayout wrapper = (LinearLayout) findViewById(R.id.activity_layout);

		final Window w = parentGroup.getLocalActivityManager().startActivity(
				"VideoSaved" + pos, intent);
		final View view = w != null ? w.getDecorView() : null;
		if (view != null) {
			if (!mFlashFlowViewHolder.containsKey(pos)) {
				mFlashFlowViewHolder.put(pos,
						view.findViewById(R.id.layout_list_cat));
			}
			View content = mFlashFlowViewHolder.get(pos);
			((ViewGroup) content.getParent()).removeView(content);
			mFlashFlowViewHolder.get(pos).setVisibility(View.VISIBLE);
			wrapper.addView(content);
			wrapper.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Back is consumed only while a section is open: it counts a page view and closes the section
	 * through executeBack. Otherwise, and for every other key, the default handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// appui sur le bouton back
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (MainActivity.onSpecifiedCategory) {
				MainActivity.nbPageViews++;
				executeBack();
				handled = true;
			}
		}

		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * Returns from the open section to the list. It clears the flag so the next click is accepted,
	 * hides the section's view, and hides the status text and progress bar that an unknown section
	 * type shows.
	 */
	public void executeBack(){
		MainActivity.onSpecifiedCategory = false;
		
		if(mFlashFlowViewHolder.get(currentAct) != null){
			// Hides the view cached under currentAct, if the section opened one (an unknown type or
			// a launch without a window caches none). The next launch makes it visible again.
			mFlashFlowViewHolder.get(currentAct).setVisibility(View.GONE);	
		}
		
		tvMAS.setVisibility(View.GONE);
		pbMAS.setVisibility(View.GONE);
	}

	/**
	 * Counts a page view on every click but opens something only when no section is open. The flag
	 * is set before the type is checked, so even the unknown-type branch counts as an open section
	 * that back must close. Each branch passes tabNumFlux[position] as pos, never the list
	 * position itself.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position,
			long id) {
		super.onListItemClick(l, v, position, id);
		MainActivity.nextActivity = true;
		MainActivity.nbPageViews++;
		
		if(!MainActivity.onSpecifiedCategory){
			idRubrique = position;
			MainActivity.onSpecifiedCategory = true;
			// Section types: 2 saved articles, 5 Flickr, 4 YouTube, 1 articles, 3 personal page, 6
			// web TV, 9 Twitter, 8 Dailymotion, 7 saved videos.
			if (moreList.get(position).getSectionType() == 2) {
				launchArticleSavedActivity(tabNumFlux[position], moreList.get(position).getSectionType());
			}else if (moreList.get(position).getSectionType() == 5) {
				launchFlickrActivity(tabNumFlux[position], moreList.get(position).getSectionUrl());
			}else if (moreList.get(position).getSectionType() == 4) {
				launchYoutubeActivity(tabNumFlux[position], moreList
						.get(position).getSectionType(), moreList.get(position)
						.getSectionUrl());
			}else if (moreList.get(position).getSectionType() == 1) {
				// The comments configuration is built from the section's comment URL, API URL and
				// both keys, with the tabNumFlux value rather than the list position.
				ConfigComments cc = new ConfigComments(moreList.get(position).getSectionUrlComments(),
																		  moreList.get(position).getSectionUrlApi(),
																		  moreList.get(position).getSectionPrivateApiKey(),
																		  moreList.get(position).getSectionPublicApiKey(), 
																		  tabNumFlux[position]);
				cc.createParametersComments();
				launchArticleActivity(tabNumFlux[position],
						moreList.get(position).getSectionType(), moreList
								.get(position).getSectionUrl(), cc, moreList.get(position).isSectionCommentsEnabled());
			}else if (moreList.get(position).getSectionType() == 3) {
				launchPersoActivity(tabNumFlux[position], moreList.get(position).getSectionUrl());
			}else if(moreList.get(position).getSectionType() == 6){
				// As in MainActivity, the web TV gets its comments configuration, which the video
				// details read.
				ConfigComments cc = new ConfigComments(moreList.get(position).getSectionUrlComments(),
						moreList.get(position).getSectionUrlApi(), moreList.get(position).getSectionPrivateApiKey(),
						moreList.get(position).getSectionPublicApiKey(), tabNumFlux[position]);
				cc.createParametersComments();
				launchWebTVActivity(tabNumFlux[position], moreList
						.get(position).getSectionType(), moreList.get(position)
						.getSectionUrl(), cc);
			}else if(moreList.get(position).getSectionType() == 9){
				launchTwitterActivity(tabNumFlux[position], moreList.get(position).getSectionUrl());
			}else if(moreList.get(position).getSectionType() == 8){
				launchDailymotionActivity(tabNumFlux[position], moreList
						.get(position).getSectionType(), moreList.get(position)
						.getSectionUrl());
			}else if(moreList.get(position).getSectionType() == 7){
				launchVideoSavedActivity(tabNumFlux[position], moreList
						.get(position).getSectionType(), moreList.get(position)
						.getSectionName());
			}else{
				// Any other type shows the noconnection text with the progress bar; executeBack
				// hides both.
				tvMAS.setText(getText(R.string.noconnection));
				tvMAS.setVisibility(View.VISIBLE);
				pbMAS.setVisibility(View.VISIBLE);
			}
		}			
	}
	
	public void finishFromChild (Activity child){
		if(child instanceof FlickrActivity){
			
		}
	}
}
