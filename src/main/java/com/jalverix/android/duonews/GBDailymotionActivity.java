/*
 * Shows the videos of one feed, numFlux, parsed from the XML at the intent's address and cached in
 * a local table. onCreate creates that table, then displayList picks a path. If the device is
 * online and nothing is cached, AddStringTask downloads the feed. If the device is online and
 * videos are cached, LoadDataBaseTask shows the cache first and then starts AddStringTask. If it
 * is offline, only the cache is shown. The field liste is the list last shown: AddStringTask
 * compares the download with it, writes to the database and swaps the adapter only when they
 * differ.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.cache.SimpleWebImageCache;
import com.jalverix.android.duonews.video.YoutubeAdapter;
import com.jalverix.android.duonews.video.YoutubeVideo;
import com.jalverix.android.asmartphones.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.InputSource;

public class GBDailymotionActivity extends ListActivity {
	
	
	/**
	 * View ids inside each row that ThumbnailAdapter fills with downloaded thumbnails.
	 */
	static final int[] IMAGE_IDS= new int[] { R.id.icon };

	private String address = null;
	private int type = 0;
	/**
	 * Selects the video table to read and write, and is passed on to the adapters and to the
	 * details screen.
	 */
	private int numFlux = 0;
	
	private TextView tv = null;
	private ProgressBar pb = null;
	private ImageView refresh = null;
	
	/**
	 * Baseline for change detection: AddStringTask copies it in onPreExecute and replaces it only
	 * when the fetched feed differs.
	 */
	ArrayList<YoutubeVideo> liste = null;
	

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	
		super.onCreate(savedInstanceState);

    	setContentView(R.layout.list_layout);
    	
    	address = getIntent().getStringExtra("address");
		type = getIntent().getIntExtra("type", 0);
		numFlux = getIntent().getIntExtra("numFlux", 0);
    	
    	tv = (TextView) findViewById(R.id.mas);
    	tv.setText(R.string.noconnection);
    	pb = (ProgressBar) findViewById(R.id.progressbar_home);
    	refresh = (ImageView) findViewById(R.id.refresh_home);

    	// The table must exist before displayList, because displayList asks whether it is empty.
    	Utils.createTableVideo(this, numFlux);
    	
    	displayList(this);
    }
	
    private void displayList(Activity activity) {
		
		boolean connect = Utils.checkNetwork(activity);
		boolean empty = Utils.databaseVideosEmpty(activity, numFlux);
		
		// When online with a null address, no task runs and the status keeps the noconnection text
		// set in onCreate.
		if(connect) {
			if(empty) {
				if(address != null) {
					
					new AddStringTask().execute();
				}
			}
			else {
				if(address != null)
					new LoadDataBaseTask().execute(numFlux);
			}
		}
		else {
			// Offline: the progress bar is hidden for good, since no fetch will end to hide it.
			pb.setVisibility(View.INVISIBLE);
			tv.setText(getText(R.string.msg_no_username));
			if(empty) {
				setListAdapter(null);
			}
			else
				new LoadDataBaseTask().execute(numFlux);
		}
	}
	
    @Override
	public void onListItemClick(ListView parent, View v, int pos, long id) {
		
		MainActivity.nextActivity = true;
		
		YoutubeVideo tle = (YoutubeVideo) parent.getItemAtPosition(pos);
		
		Intent defineIntent = new Intent(GBDailymotionActivity.this, DetailsVideoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("activite", numFlux);
		bundle.putInt("type", 8);
		bundle.putParcelable("video", tle);
		defineIntent.putExtras(bundle);

		startActivity(defineIntent);
    }
	
	public void launchVideo(View v) {
		
		if(Utils.checkNetwork(this)) {
			// Rows must carry their YoutubeVideo as the view tag; the video URL is handed to
			// whatever app handles ACTION_VIEW.
			YoutubeVideo y = (YoutubeVideo) v.getTag();
			String url = y.getURLVideo();
	        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
	        startActivity(intent);
		}
		else {
			Toast.makeText(this,getString(R.string.time_h), 2000).show();
		}
    }
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.options_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    super.onOptionsItemSelected(item);

	    // Items are told apart by their order in the menu, not by id: order 1 refreshes like
	    // refreshView, and order 2 closes the screen.
	    switch(item.getOrder()) {
	    	case 1:
	    		refresh.setVisibility(View.GONE);
	    		pb.setVisibility(View.VISIBLE);
		    	new AddStringTask().execute();
	    		
	        break;
	    	case 2:
	    		finish();
	        break;
	    }
	    return true;
	}
	
	public void refreshView(View view) {

		pb.setVisibility(View.VISIBLE);
		refresh.setVisibility(View.GONE);
    	new AddStringTask().execute();
	}
	
	/**
	 * Reads the cached videos off the UI thread; any exception is swallowed, so tmpModel stays
	 * null.
	 */
	class LoadDataBaseTask extends AsyncTask<Integer, Void, Void> {

		ArrayList<YoutubeVideo> tmpModel = null;
		int act = 0;

		@Override
		protected Void doInBackground(Integer... activity) {

			act = activity[0];
			
			try {
				tmpModel = Utils.loadVideosDatabase(GBDailymotionActivity.this, act);
				
			} catch(Exception e) {
				
			}
			return null;
		}

		protected void onPostExecute(Void inutilise) {

			// Set before AddStringTask starts, so its onPreExecute takes the cached list as the
			// baseline. For example, with 10 cached videos and a feed returning the same 10,
			// nouveau stays false and the cached adapter stays in place.
			liste = tmpModel;
			
			if(Utils.checkNetwork(GBDailymotionActivity.this))
				new AddStringTask().execute();
			else {
				
				pb.setVisibility(View.INVISIBLE);
				tv.setText(getText(R.string.msg_no_username));
				
			}
			
			// A failed or empty read leaves the list without an adapter while the network refresh,
			// if any, runs.
			if(tmpModel == null)
				return;
			
			ThumbnailAdapter thumbs= new ThumbnailAdapter(GBDailymotionActivity.this,new YoutubeAdapter(GBDailymotionActivity.this, tmpModel),
					new SimpleWebImageCache<ThumbnailBus, ThumbnailMessage>(null, null, 101,
							new ThumbnailBus()), IMAGE_IDS, act);
			
			setListAdapter(thumbs);

		}
	}
	
	
	public class AddStringTask extends AsyncTask<Void, Void, Void> {
		
		ArrayList<YoutubeVideo> tmpModel = null;
		ArrayList<YoutubeVideo> oldList;
		boolean nouveau = false;
		int act = 0;
		String bonneUrl = "";
		ThumbnailAdapter thumbs = null;
		
		@Override
    	protected void onPreExecute() {
			// Runs on the UI thread, so numFlux and liste are read before the background work
			// begins.
			act = numFlux;
			oldList = liste;

    	}
		
    	@Override
    	protected Void doInBackground(Void...  activity ) {

    		bonneUrl = address;
    		
    		// Offline, tmpModel comes from the object retained across a configuration change;
    		// thumbs stays null and nouveau stays false, so the shown list is kept and the offline
    		// message appears.
    		if(Utils.checkNetwork(GBDailymotionActivity.this)) {
        		try {

        			URL url = new URL(bonneUrl);
        			ArrayList<YoutubeVideo> la;

        			Log.i("YoutubeActivity", "start of xml parsing : " + act);
        			InputStream in = url.openStream();
        			la = (ArrayList<YoutubeVideo>) Utils.parse(new InputSource(in), GBDailymotionActivity.this);
        			in.close();

        			int position = 0;
        			tmpModel = new ArrayList<YoutubeVideo>();
        			
    				for(YoutubeVideo f : la) {
    					tmpModel.add(f);
    					position += 1;
    				}	
    				// The adapter is built in the background from the copied list, so
    				// onPostExecute only has to install it.
    				thumbs= new ThumbnailAdapter(GBDailymotionActivity.this,new YoutubeAdapter(GBDailymotionActivity.this, tmpModel),
    						new SimpleWebImageCache<ThumbnailBus, ThumbnailMessage>(null, null, 101,
    								new ThumbnailBus()), IMAGE_IDS, act);

    				// The feed is new when it differs from the previously loaded list
    				if((oldList == null || oldList.size() == 0)|| (la.size() != oldList.size())) {
    					nouveau = true;
    				}
    				else {
    					// With equal sizes, the lists are compared element by element: old [a,b,c]
    					// against new [a,x,c] sets nouveau at index 1.
    					if(la.size() > 0) {
							for(int i=0; i<oldList.size(); i++) {
								if(!oldList.get(i).equals(la.get(i))) {
									nouveau = true;
									break;
								}
							}
						}
    				}
    				// The database is rewritten only when the feed changed, so an unchanged
    				// refresh costs no writes.
    				if(nouveau)
    					Utils.registerVideosInDatabase(GBDailymotionActivity.this, la, act);

    				
    			} catch (ClientProtocolException e) {
    	    		// A download or parse failure before the adapter is built leaves thumbs null
    	    		// and nouveau false, so the current list stays on screen.
    	    		e.printStackTrace();
    			} catch (IOException e) {
    	    		e.printStackTrace();
    			} catch (Exception e) {
    	    		e.printStackTrace();
    			}
    		} else {
    			tmpModel = (ArrayList<YoutubeVideo>) getLastNonConfigurationInstance();
    		}
    		return null;

    	}
    	
    	@Override
    	protected void onPostExecute(Void inutilise) {
    		Log.i("MainActivity", "end of xml parsing : " + act);
    		
    		Date maDate = new Date();
    		DateFormat format = new SimpleDateFormat(getString(R.string.date_format));
    		
    		pb.setVisibility(View.INVISIBLE);
    		refresh.setVisibility(View.VISIBLE);

    		// The time is stamped on every fetch that was read, changed or not; a failed one (no
    		// adapter built) is not shown as an update. The list shown is the one the next refresh
    		// compares with.
    		if(thumbs != null)
    			tv.setText((String) getText(R.string.pas_de_favori_video) + " " + format.format(maDate));
    		else
    			tv.setText(getText(R.string.msg_no_username));
    		// When nothing changed, the current adapter stays installed and liste keeps the
    		// earlier list.
    		if(nouveau) {
    			liste = tmpModel;
    			setListAdapter(thumbs);
    		}

    	}

    }
	
}
