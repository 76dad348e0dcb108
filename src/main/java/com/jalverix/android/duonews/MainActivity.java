/*
 * Builds the tab bar from the bundled config_flux XML and keeps page-view statistics for the
 * session. onCreate copies banner and click URLs from the launching intent into static fields and
 * sets up the TabHost. constructTabBar then merges the configured sections and categories into one
 * ordered list and turns each entry into an intent for a tab; when there are more than five
 * entries, everything past the fourth goes into a single "plus" tab. Tab changes and re-taps raise
 * the static nbPageViews, and onPause/onRestart save or send the stats unless nextActivity is set.
 */
package com.jalverix.android.duonews;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.jalverix.android.duonews.initial.Category;
import com.jalverix.android.duonews.initial.ConfigComments;
import com.jalverix.android.duonews.initial.Flux;
import com.jalverix.android.duonews.initial.HelperCreateTab;
import com.jalverix.android.duonews.initial.SaxFluxHandler;
import com.jalverix.android.duonews.initial.SaxSectionsHandler;
import com.jalverix.android.duonews.initial.Section;
import com.jalverix.android.asmartphones.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MainActivity extends TabActivity {
	
	//PRIVATE ATTRIBUTES
	private TabHost mTabHost;
	private TabSpec tabSpec;
	
	// Booleens speciaux
	private boolean more = false;
	private boolean modSaved = false;
	private boolean modArticle = false;
	private boolean modVideo = false;
	
	/**
	 * Original list positions of the entries moved into the "plus" tab, in moreList order. It is
	 * sized for every entry past the fourth, but only Section entries fill a cell.
	 */
	private int[] moreNumFlux;
	private ArrayList<Section> moreList;
	
	/**
	 * Filled in list order and only then turned into tabs, so tab 0 is the first configured entry
	 * and "plus", when present, is the last tab.
	 */
	private ArrayList<HelperCreateTab> listTabs = new ArrayList<HelperCreateTab>();
	
	//PUBLIC ATTRIBUTES
	public static int nbPageViews = 0;
	public static long startTimeSession = 0;
	
	/**
	 * While true, onPause skips saving stats, and the next onRestart clears the flag and counts
	 * one page view instead of sending stats.
	 */
	public static boolean nextActivity = false;
	
	/**
	 * Read and cleared only by the tab touch listener, so it acts on the first re-tap of the
	 * selected tab.
	 */
	public static boolean onSpecifiedCategory = false;
	public static boolean videoSaved = false;
	
	public static String urlBandeauListe = null;
	public static String urlBandeauArticle = null;
	public static String urlClic = null;
	public static String urlClicArticle = null;
	
	/**
	 * setup() is required because the TabHost is found by id instead of through getTabHost(), and
	 * it must run before constructTabBar adds any tab.
	 */
	private void setupTabHost() {
	    mTabHost = (TabHost)findViewById(android.R.id.tabhost);
	    mTabHost.setup();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title must be requested before setContentView; its layout is applied
        // afterwards with setFeatureInt.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.main);
        
        // The launching intent must carry extras: with none, getExtras returns null and the next
        // line throws. A missing key only leaves that URL null.
        Bundle bundleMere = getIntent().getExtras();
        urlBandeauListe = bundleMere.getString("bandeau");
        urlBandeauArticle = bundleMere.getString("bandeauArticle");
		urlClic = bundleMere.getString("urlClic");
        urlClicArticle = bundleMere.getString("urlClicArticle");
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        
        setupTabHost();
        
        mTabHost.getTabWidget().setDividerDrawable(R.drawable.sep_android);
        
        Fixes.initialize();
        
        constructTabBar();
       	//Permet d'avoir setCurrentTab initialisé à 0 dans tous les cas.
        mTabHost.setCurrentTab(0);
        //Listener utilisé pour l'envoi des stats
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tagName) {
				nbPageViews++;
			}
		});
		
		//Permettant de reset le widget des articles aux clics sur les indicateurs des onglets
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			mTabHost.getTabWidget().getChildAt(i).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP && mTabHost.getCurrentTabTag().equalsIgnoreCase((String)v.getTag())) {
						if (onSpecifiedCategory) {
							onSpecifiedCategory = false;
							
							nbPageViews++;
							
							if (ListTabCategoryActivity.mFlashFlowViewHolder.get(ListTabCategoryActivity.currentAct) != null)
								ListTabCategoryActivity.mFlashFlowViewHolder.get(ListTabCategoryActivity.currentAct).setVisibility(View.GONE);
						}
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * The view's tag must hold a ListTabSectionCategoriesActivity; any other object makes the cast
	 * throw.
	 */
	public void Back(View v) {
		((ListTabSectionCategoriesActivity)v.getTag()).executeBack();
	}
	
	/**
	 * The tag and the indicator text are the same title, which is what the touch listener
	 * compares. Two entries with the same name therefore share a tag.
	 */
	private void setupTab(final View view,final String tag,final Intent intent, final String nameIc) {
		View tabview = createTabView(mTabHost.getContext(), tag, nameIc);
		TabSpec spec = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
		mTabHost.addTab(spec);
	}
	
	private static View createTabView(final Context context, final String text, final String nameIc) {
		final View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		
		//Définir un tag sur l'image pour tests sur les indicateurs
		RelativeLayout testTabsTag = (RelativeLayout) view.findViewById(R.id.tabsLayout);
		testTabsTag.setTag(text);
		
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		
		int resId = context.getResources().getIdentifier(nameIc, "drawable", context.getPackageName());
	
		ImageView iv = (ImageView) view.findViewById(R.id.tabsicon);
		iv.setImageResource(resId);
		return view;
	}

	/**
	 * Returns the handler's Flux. Any Throwable, from parser creation or malformed XML, is printed
	 * and yields null, so callers must check the result.
	 */
	public static Flux parse(InputSource in) {
		Flux result = null;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			SaxFluxHandler myHandler = new SaxFluxHandler();
			xr.setContentHandler(myHandler);
			xr.parse(in);
			result = myHandler.getFlux();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private void constructTabBar() {
		// Tabs are added only in the final loop, so an exception before it leaves the bar empty
		// rather than half-built.
		try {
			Resources res = getResources();
			InputStream in = res.openRawResource(R.raw.config_flux);
			SaxSectionsHandler objects = parseXmlSections(new InputSource(in));
			in.close();
			List<Object> list = objects.getListOfSections();
			
			// Categories are inserted at their configured index in the order returned, so each
			// insertion shifts later entries: sections [A,B,C] with a category at 1 become
			// [A,cat,B,C]. An index above the current size throws, which ends the build.
			if (objects.getListOfCategories() != null && objects.getListOfCategories().size() > 0) {
				for (Category c : objects.getListOfCategories() ) {
					list.add(c.getCategoryPosition(), c);
				}
			}
			
			// With 7 entries, indices 0 to 3 get tabs and 4 to 6 go to moreList; moreNumFlux is
			// sized 3 and holds {4,5,6} when all three are sections. Exactly five entries all get
			// their own tab.
			if (list.size() > 5) {
				// 4 premiers onglets et le plus
				more = true;
				moreNumFlux = new int[list.size() - 4];
				moreList = new ArrayList<Section>();
			}
			
			// i is the entry's position in the merged list and becomes numFlux ("position" for
			// type 5). j is the next free cell in moreNumFlux.
			int i = 0;
			int j = 0;
			
			for (Object o : list) {
				// Categories past the fourth slot are skipped entirely, while types 2 and 7 still
				// switch on their saved flags even without a tab of their own.
				if (i >= 4 && more) {
					if (o instanceof Section) {
						Section s = (Section) o;
						if (s.getSectionType() == 2) {
							modSaved = true;
							Fixes.CONFIG_SAVED_ENABLED = true;
						} else if (s.getSectionType() == 7) {
							videoSaved = true;
						}
						moreList.add(s);
						moreNumFlux[j] = i;
						j++;
					}
				} else {
					if (o instanceof Section) {
						Section s = (Section) o;
						// A type that matches no branch produces no tab, yet i still advances, so
						// later entries keep their list position as numFlux.
						if (s.getSectionType() == 1) {
							modArticle = true;
							Intent intent = new Intent(this, ListTabActivity.class);
							intent.putExtra("valeur", s.getSectionName());
							intent.putExtra("address", s.getSectionUrl());
							intent.putExtra("type", s.getSectionType());
							intent.putExtra("numFlux", i);
							intent.putExtra("enabledComments", s.isSectionCommentsEnabled());
							ConfigComments cc = new ConfigComments(s.getSectionUrlComments(), s.getSectionUrlApi(), s.getSectionPrivateApiKey(), s.getSectionPublicApiKey(), i);
							cc.createParametersComments();
							intent.putExtra("configComments", cc);
							listTabs.add(new HelperCreateTab(intent, s.getSectionName(), s.getSectionImage()));
						} else if (s.getSectionType() == 2) {
							modSaved = true;
							Fixes.CONFIG_SAVED_ENABLED = true;
							Intent intent = new Intent(this, ListTabSavedActivity.class);
							intent.putExtra("valeur", s.getSectionName());
							intent.putExtra("type", s.getSectionType());
							intent.putExtra("numFlux", i);
							listTabs.add(new HelperCreateTab(intent, s.getSectionName(), s.getSectionImage()));
						} else if (s.getSectionType() == 3) {
							Intent intent = new Intent(this, PersoActivity.class);
							intent.putExtra("url", s.getSectionUrl());
							intent.putExtra("numFlux", i);
							listTabs.add(new HelperCreateTab(intent, s.getSectionName(), s.getSectionImage()));
						} else if (s.getSectionType() == 4) {
							modVideo = true;
							Intent intent = new Intent(this, YoutubeActivity.class);
							intent.putExtra("address", s.getSectionUrl());
							intent.putExtra("type", s.getSectionType());
							intent.putExtra("numFlux", i);
							listTabs.add(new HelperCreateTab(intent, s.getSectionName(), s.getSectionImage()));
						} else if (s.getSectionType() == 8) {
							modVideo = true;
							Intent intent = new Intent(this, GBDailymotionActivity.class);
							intent.putExtra("address", s.getSectionUrl());
							intent.putExtra("type", s.getSectionType());
							intent.putExtra("numFlux", i);
							listTabs.add(new HelperCreateTab(intent, s.getSectionName(), s.getSectionImage()));
						} else if (s.getSectionType() == 5) {
							// The Flickr tab reads "urlFlickr" and "position", not the
							// "address"/"numFlux" keys the other branches send.
							Intent intent = new Intent(this, FlickrActivity.class);
							intent.putExtra("urlFlickr", s.getSectionUrl());
							intent.putExtra("position", i);
							listTabs.add(new HelperCreateTab(intent, s.getSectionName(), s.getSectionImage()));
						} else if (s.getSectionType() == 6) {
							modVideo = true;
							Intent intent = new Intent(this, WebTVActivity.class);
							intent.putExtra("address", s.getSectionUrl());
							intent.putExtra("type", s.getSectionType());
							intent.putExtra("numFlux", i);
							intent.putExtra("enabledComments", s.isSectionCommentsEnabled());
							ConfigComments cc = new ConfigComments(s.getSectionUrlComments(), s.getSectionUrlApi(), s.getSectionPrivateApiKey(), s.getSectionPublicApiKey(), i);
							cc.createParametersComments();
							intent.putExtra("configComments", cc);
							listTabs.add(new HelperCreateTab(intent, s.getSectionName(), s.getSectionImage()));
						} else if (s.getSectionType() == 7) {
							videoSaved = true;
							Intent intent = new Intent(this, YoutubeSavedActivity.class);
							intent.putExtra("valeur", s.getSectionName());
							// Sends 2 as "type", the same value the type 2 branch sends, rather
							// than the section's own 7.
							intent.putExtra("type", 2);
							intent.putExtra("numFlux", i);
							listTabs.add(new HelperCreateTab(intent, s.getSectionName(), s.getSectionImage()));
						} else if (s.getSectionType() == 9) {
							Intent intent = new Intent(this, GBTwitterActivity.class);
							intent.putExtra("address", s.getSectionUrl());
							intent.putExtra("type", s.getSectionType());
							intent.putExtra("numFlux", i);
							listTabs.add(new HelperCreateTab(intent, s.getSectionName(), s.getSectionImage()));
						}
					} else {
						Category c = (Category) o;
						Intent intent = new Intent(this, ListTabSectionCategoriesActivity.class);
						intent.putExtra("posOfCategory", i);
						intent.putParcelableArrayListExtra("listOfSections", c.getCategoryListOfSections());
						listTabs.add(new HelperCreateTab(intent, c.getCategoryName(), c.getCategoryIcon()));
					}
				}
				i++;
			}
			
			// Appended after the loop so it always comes last, carrying the positions and sections
			// set aside above.
			if (more) {
				Intent intent = new Intent(this, ListTabCategoryActivity.class);
				intent.putExtra("tabNumFlux", moreNumFlux);
				intent.putParcelableArrayListExtra("moreList", moreList);
				listTabs.add(new HelperCreateTab(intent, "plus", "more_dots"));
			}
			
			for (HelperCreateTab hct : listTabs) {
				setupTab(new TextView(this), hct.getTitle(), hct.getIntent(), hct.getNameOfIcon());
			}
					
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The handler exists before parsing starts, so an XML error part way through still returns it
	 * with what it had collected. Null comes back only if no parser can be made.
	 */
	private SaxSectionsHandler parseXmlSections(InputSource in) {
		SaxSectionsHandler result = null;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			result = new SaxSectionsHandler();
			xr.setContentHandler(result);
			xr.parse(in);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!nextActivity) {
			long endTimeSession = System.currentTimeMillis();
			
			Utils.saveStats(this, endTimeSession, nbPageViews);
		}
	}
    
	@Override
    protected void onRestart() {
    	super.onRestart();
    	// An unflagged restart sends the stored stats. A flagged one only resets nextActivity and
    	// counts the return as a page view.
    	if (!nextActivity) {
	    	Utils.sendStats(this, 0);
    	} else {
    		nextActivity = false;
    		nbPageViews++;
    	}
    }
}
