/*
 * Shows articles as swipeable pages: the article list is deserialized from the private file
 * liste.ser, and the intent supplies the starting position, section number and settings. A page
 * listener keeps currentPosition and the favourite flag in step with the visible page. The options
 * menu acts on that article: comments, favourite toggle, share, and text size. otherActivity ties
 * the lifecycle together: it is set when leaving for comments or pressing back, so onPause skips
 * saving stats and onRestart counts a page view instead of sending stats. An optional banner image
 * is downloaded by AddAbImg and opens its click URL when tapped.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalverix.android.duonews.initial.ConfigComments;
import com.jalverix.android.duonews.pageradapter.GBArticleViewPagerAdapter;
import com.jalverix.android.asmartphones.R;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class GBDetailsArticleActivity extends Activity {

	private Context ctx;

	private int initialPosition = 0;
	private int currentPosition = 0;
	/**
	 * Static so other classes can read it; set while the share chooser or comments are open, and
	 * cleared in onResume and onRestart.
	 */
	public static boolean sharing = false;
	private int numList = 0;
	private boolean favoris = false;
	private boolean enabledCommentsOnSection = true;
	/**
	 * True while leaving through comments or Back; it decides whether onPause saves stats and what
	 * onRestart does.
	 */
	private boolean otherActivity = false;
	/**
	 * Sizes are kept as strings, as stored in preferences, and parsed when the menu is prepared or
	 * changed.
	 */
	private String titleSize = "20";
	private String articleSize = "16";

	private ConfigComments cc = null;

	private ArrayList<TimeLineEntry> list = null;
	
	private String urlBandeau = null;
	private String urlClick = null;


	private GBArticleViewPagerAdapter pagerAdapter;
	private ViewPager pager;
	private ImageView bandeau;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pager_article);

		ctx = this;

		Bundle b = getIntent().getExtras();

		try {
			// The list is not in the intent; it comes from this file, and the intent only gives
			// the position within it.
			InputStream file = ctx.openFileInput("liste.ser");
			InputStream buffer = new BufferedInputStream(file);
			ObjectInput input = new ObjectInputStream (buffer);
			try{
				list = (ArrayList<TimeLineEntry>)input.readObject();
			}
			finally{
				input.close();
			}
		} catch(ClassNotFoundException ex){

			ex.printStackTrace();
		}
		catch(IOException ex){
			ex.printStackTrace();
		}

		numList = getIntent().getIntExtra("numList", 0);
		initialPosition = getIntent().getIntExtra("position", 0);
		cc = b.getParcelable("configComments");
		enabledCommentsOnSection = b.getBoolean("enabledComments");

		currentPosition = initialPosition;

		// The favourite state is read per article only when saving is enabled, and again on each
		// page change.
		if(Fixes.CONFIG_SAVED_ENABLED)
			favoris = Utils.isFavoris(this, list.get(initialPosition).getIdArticle());
		else
			favoris = false;

		urlBandeau = b.getString("bandeauArticle");
		urlClick = b.getString("urlClick");
		
		List<String> names = new ArrayList<String>();
		names.add("title");
		names.add("article");
		// Values from preferences replace the defaults above; names are matched without regard to
		// case.
		List<NameValuePair> sizes = Utils.loadPreferences(this, names);
		for(NameValuePair nvp : sizes) {
			if(nvp.getName().equalsIgnoreCase("title"))
				titleSize = nvp.getValue();
			else if(nvp.getName().equalsIgnoreCase("article"))
				articleSize = nvp.getValue();
		}

		bandeau = (ImageView) findViewById(R.id.img_ad);
		// The banner stays hidden until AddAbImg has an image to show.
		bandeau.setVisibility(View.GONE);

		pagerAdapter = new GBArticleViewPagerAdapter(ctx,list,numList);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		// The listener is attached after the first page is set, so opening the screen is not
		// counted as a page view.
		pager.setCurrentItem(initialPosition);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {

				currentPosition = position;
				MainActivity.nbPageViews += 1;
				if(Fixes.CONFIG_SAVED_ENABLED)
					favoris = Utils.isFavoris(GBDetailsArticleActivity.this, list.get(position).getIdArticle());
				else
					favoris = false;
				
				// Any custom view opened on the previous page is closed when another page becomes
				// current.
				pagerAdapter.hideCustomView();
			}

		});
		
		// With admod at 1, only the banner branch runs, and it runs only when the intent gave a
		// bandeauArticle URL.
		int admod = 1;
		final FrameLayout layout = (FrameLayout) findViewById(R.id.linear_admob);
		AdRequest request = null;
		switch(admod) {
			
			case 1://Banderole

				if(urlBandeau != null) {
					layout.setVisibility(View.VISIBLE);
					new AddAbImg().execute(urlBandeau, urlClick);
				}
				break;
			case 2:
		    	// Create an ad.
		    	AdView adView = new AdView(this, AdSize.BANNER, "");
		    	// Add the ad view to your activity layout
		    	layout.setVisibility(View.VISIBLE);
		    	layout.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		    	// Initiate a generic request to load it with an ad
		    	request = new AdRequest();
		    	// Marks the request as a test request.
		    	request.setTesting(true);
		    	adView.setAdListener(new AdListener() {
	
					@Override
					public void onDismissScreen(Ad arg0) {}
	
					@Override
					public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
						// The container is hidden when no ad arrives, so no empty strip is left.
						layout.setVisibility(View.GONE);
					}
	
					@Override
					public void onLeaveApplication(Ad arg0) {}
	
					@Override
					public void onPresentScreen(Ad arg0) {}
	
					@Override
					public void onReceiveAd(Ad arg0) {}
	
					});
		    	adView.loadAd(request);
				break;
			case 3:
				layout.setVisibility(View.VISIBLE);
				String pub = "YOUR_POOL_ID";

				String urlBanner = String.format("http://r.mobpartner.mobi/?pool=%1$s", pub);
				String urlredirect = String.format("http://c.mobpartner.mobi/?pool=%1$s", pub);
				
				new AddAbImg().execute(urlBanner, urlredirect);
				break;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		sharing = false;

		if(!otherActivity)
			Utils.sendStats(this, 0);
		else {
			otherActivity = false;
			MainActivity.nbPageViews += 1;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		FrameLayout layout = (FrameLayout) findViewById(R.id.linear_admob);
		FrameLayout layout2 = (FrameLayout) findViewById(R.id.title_article);
		// Landscape hides the title area, and the ad area too when a banner URL was given;
		// portrait shows them again.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if(urlBandeau != null)
				layout.setVisibility(View.GONE);
			layout2.setVisibility(View.GONE);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if(urlBandeau != null)
				layout.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.VISIBLE);
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Back first closes a custom view and consumes the key; otherwise it sets otherActivity so the
	 * following onPause does not save stats.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On Back, close a custom view shown by the pager first
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {

			if(pagerAdapter.hideCustomView())
				return true;

			otherActivity = true;
		}
		// Otherwise fall back to the default system behavior
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {

		super.onResume();
		sharing = false;

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Stats are saved with the current time and page count only when the pause is not caused
		// by the comments screen or by Back.
		if(!otherActivity)
			Utils.saveStats(this, System.currentTimeMillis(), MainActivity.nbPageViews);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu_article, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Hide or show the "Comments" menu item depending of the current
		// article's comments availability
		if(enabledCommentsOnSection && numList != 11 && list.get(currentPosition).commentsArticle)
			menu.getItem(0).setVisible(true);
		else
			menu.getItem(0).setVisible(false);

		if(Fixes.CONFIG_SAVED_ENABLED) {
			if(favoris) {
				menu.getItem(1).setTitle((String) getText(R.string.share));
			} else {
				menu.getItem(1).setTitle((String) getText(R.string.del_fav));
			}
		}
		else
			menu.getItem(1).setVisible(false);
		
		// Sizes move in steps of 2, so limits are hit exactly: from 16, three enlargements give
		// 18, 20 and 22, which disables the fifth item (index 4). Reducing to 10 disables the
		// fourth (index 3).
		if(Integer.parseInt(articleSize) == 22)
			menu.getItem(4).setEnabled(false);
		else
			menu.getItem(4).setEnabled(true);
		
		if(Integer.parseInt(articleSize) == 10)
			menu.getItem(3).setEnabled(false);
		else
			menu.getItem(3).setEnabled(true);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);

		ArrayList<ConfigComments> configsList = new ArrayList<ConfigComments>();

		// First item
		switch(item.getOrder()) {

			// Setting otherActivity means returning from comments counts a page view in onRestart
			// instead of sending stats.
			case 1:
				sharing = true;
				otherActivity = true;
				MainActivity.nbPageViews += 1;
				Intent defineIntent = new Intent(GBDetailsArticleActivity.this, CommentaireActivity.class);
				Bundle bd = new Bundle();

				bd.putInt("idArticle", list.get(currentPosition).getIdArticle());
				bd.putParcelable("configComments", cc);
				defineIntent.putExtras(bd);
				startActivity(defineIntent);

				return true;

				// Second item
			case 2:
				// The flag is flipped before the task runs, so onPrepareOptionsMenu shows the new
				// state at once.
				if(Fixes.CONFIG_SAVED_ENABLED) {
					if(favoris) {
						favoris = false;
					} else {
						favoris = true;
					}

					new AddFavorisTask().execute();
				}
				else
					favoris = false;

				return true;
				// Third item
			case 3:
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);  
				intent.setType("text/plain"); 
				intent.putExtra(Intent.EXTRA_SUBJECT, list.get(currentPosition).getTitreArticle());
				
				// A missing article URL is looked up through Utils and stored on the entry, so a
				// later share reuses it.
				if(TextUtils.isEmpty(list.get(currentPosition).getUrlArticle())) {
					list.get(currentPosition).setUrlArticle(Utils.getBackUrlArticle(ctx, numList, list.get(currentPosition).idArticle));
				}
				if(list.get(currentPosition).getUrlArticle() != null)
					intent.putExtra(Intent.EXTRA_TEXT, list.get(currentPosition).getUrlArticle());
				startActivity(Intent.createChooser(intent,(String) getText(R.string.menu_com)));
				sharing = true;
				return true;
				// Fourth item
			case 4:
				// The adapter and the tracked sizes change together, so the menu limits follow the
				// text shown.
				pagerAdapter.reduceText();
				articleSize = String.valueOf((Integer.parseInt(articleSize) - 2));// => minus
				titleSize = String.valueOf((Integer.parseInt(titleSize) - 2));// => minus
				return true;
				// Fifth item
			case 5:
				pagerAdapter.enlargeText();
				articleSize = String.valueOf((Integer.parseInt(articleSize) + 2));// => plus
				titleSize = String.valueOf((Integer.parseInt(titleSize) + 2));// => plus
				return true;
			default:
				return true;
		}
	}

	/**
	 * params[0] is the image URL and params[1] the page opened when the banner is tapped.
	 */
	class AddAbImg extends AsyncTask<String, Void, Drawable> {
		
		private String urlRedirection = null;
		
		@Override
		protected Drawable doInBackground(String... params) {

			urlRedirection = params[1];
			InputStream stream;
			Drawable band = null;
			try {
				URL urlScreen = new URL(params[0]);
				// getContent is cast to InputStream, so the URL must serve raw image bytes; on
				// failure band stays null.
				stream = (InputStream) urlScreen.getContent();
				band = Drawable.createFromStream(stream, "src");
				stream.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return band;
		}


		@Override
		protected void onPostExecute(Drawable image) {

				// The banner is shown with whatever drawable came back, and the click listener
				// uses the redirection URL kept in doInBackground.
				bandeau.setImageDrawable(image);
				bandeau.setVisibility(View.VISIBLE);
				bandeau.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

				        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlRedirection));
				        startActivity(intent);
					}

				});
		}
	}


	private class AddFavorisTask extends AsyncTask <Object, Void, Void> {

		// The article on screen when the item was tapped, not the page swiped to since.
		private final int idArticle = list.get(currentPosition).getIdArticle();

		@Override
		protected Void doInBackground(Object... param) {

			// Utils decides whether to add or remove the favourite; this runs off the UI thread.
			Utils.addOrDeleteFavoris(GBDetailsArticleActivity.this, numList, idArticle);

			return null;
		}

	}
}
