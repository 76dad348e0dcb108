/*
 * Lists the sections of one category, given in the launch intent with the category's position, and
 * opens a clicked section's article list inside the parent ActivityGroup. The child's
 * layout_list_cat view is moved into activity_layout and cached by list position. The onSection
 * flag blocks further clicks until executeBack clears it. While a section is open, the parent's
 * btn_back is shown and tagged with this activity, and the back key also calls executeBack.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalverix.android.duonews.initial.ConfigComments;
import com.jalverix.android.duonews.initial.Section;
import com.jalverix.android.asmartphones.R;

import java.util.HashMap;
import java.util.List;

public class ListTabSectionCategoriesActivity extends ListActivity {

	/**
	 * Vues des rubriques ouvertes, par position : une table par catégorie, comme l'id d'activité
	 * qui inclut posOfCategory.
	 */
	public HashMap<Integer, View> mFlashFlowViewHolder = new HashMap<Integer, View>();

	private List<Section> listOfSections;
	private String tabNameRubriques[];
	private int posOfCategory = 0;
	private boolean onSection = false;
	
	/**
	 * List position of the section opened last; executeBack hides the cached view under it.
	 */
	private int currentAct = 0;
	
	ProgressBar pbMAS;
	TextView tvMAS;
	
	private Button btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout_category_or_more);
		
		// btn_back is looked up in the parent's layout, so this activity must run inside a parent
		// whose layout has it.
		btnBack = (Button) getParent().findViewById(R.id.btn_back);

		listOfSections = getIntent().getParcelableArrayListExtra("listOfSections");
		posOfCategory = getIntent().getIntExtra("posOfCategory", 0);
		
		tvMAS = (TextView)findViewById(R.id.mas_cat);
		pbMAS = (ProgressBar)findViewById(R.id.progressbar_home_cat);
		
		initSections();
	}
	
	private void initSections() {

		tabNameRubriques = new String[listOfSections.size()];
		for(int i = 0 ; i < listOfSections.size() ; i++){
			tabNameRubriques[i] = listOfSections.get(i).getSectionName();
		}
		setListAdapter(new ArrayAdapter<String>(this, R.layout.row_category,
				R.id.name_of_rub, tabNameRubriques));
	}

	private void launchArticleActivity(int pos, int type, String url, ConfigComments cc) {
		final Intent intent = new Intent(this, ListTabActivity.class);
		intent.putExtra("address", url);
		// numFlux joins "5", the category position and the section position as text: category 2,
		// section 3 gives "523", parsed as 523. The activity id joins the same two numbers, here
		// "Article23".
		intent.putExtra("numFlux", Integer.parseInt("5" + posOfCategory + pos));
		intent.putExtra("type", type);
		intent.putExtra("enabledComments", listOfSections.get(pos).isSectionCommentsEnabled());
		intent.putExtra("configComments", cc);
		
		currentAct = pos;
		
		final ActivityGroup parentGroup = (ActivityGroup) getParent();
		final LinearLayout wrapper = (LinearLayout) findViewById(R.id.activity_layout);

		final Window w = parentGroup.getLocalActivityManager().startActivity(
				"Article" + posOfCategory + pos, intent);
		final View view = w != null ? w.getDecorView() : null;
		if (view != null) {
			if (!mFlashFlowViewHolder.containsKey(pos)) {
				mFlashFlowViewHolder.put(pos,
						view.findViewById(R.id.layout_list_cat));
			}
			// The view leaves the child window, or the wrapper after an earlier launch, before
			// addView, which refuses a view that still has a parent.
			View content = mFlashFlowViewHolder.get(pos);
			((ViewGroup) content.getParent()).removeView(content);
			mFlashFlowViewHolder.get(pos).setVisibility(View.VISIBLE);
			wrapper.addView(content);
			wrapper.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// appui sur le bouton back
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (onSection) {
				MainActivity.nbPageViews++;
				executeBack();
				handled = true;
			}
		}

		// Without an open section, and for any other key, this returns false and never calls
		// super.onKeyDown.
		return handled;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position,
			long id) {
		super.onListItemClick(l, v, position, id);
		MainActivity.nextActivity = true;
		MainActivity.nbPageViews++;
		
		if(!onSection){
			btnBack.setVisibility(View.VISIBLE);
			btnBack.setTag(this);
			onSection = true;
			// Every section here opens an article list whatever its type, and the comments
			// configuration gets the list position as its last argument.
			ConfigComments cc = new ConfigComments(listOfSections.get(position).getSectionUrlComments(), 
					listOfSections.get(position).getSectionUrlApi(), 
					listOfSections.get(position).getSectionPrivateApiKey(), listOfSections.get(position).getSectionPublicApiKey(), position);
			cc.createParametersComments();
			launchArticleActivity(position, listOfSections.get(position).getSectionType(), listOfSections.get(position).getSectionUrl(), cc);
		}
	}
	
	/**
	 * Clears onSection so the list takes clicks again, then hides the parent's back button and the
	 * view of the section being left.
	 */
	public void executeBack(){
		onSection = false;
		btnBack.setVisibility(View.GONE);
		
		if(mFlashFlowViewHolder != null){
			mFlashFlowViewHolder.get(currentAct).setVisibility(View.GONE);	
		}
		
		tvMAS.setVisibility(View.GONE);
		pbMAS.setVisibility(View.GONE);
	}
	
	public void finishFromChild (Activity child){
		if(child instanceof FlickrActivity){
			
		}
	}

}
