/*
 * Shows the video list of one feed and keeps it in step with a local database. onCreate reads the
 * feed address, a player type and a feed number from the intent, then makes sure the video table
 * exists before displayList decides what to run. With a network and an empty database,
 * AddStringTask downloads and parses the feed. With stored rows, LoadDataBaseTask shows them first
 * and then starts AddStringTask when the network is up. AddStringTask compares the downloaded
 * titles with the shared field liste and writes to the database and swaps the adapter only when
 * they differ. launchVideo chooses a player from the type.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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

public class YoutubeActivity extends ListActivity {
	/**
	 * View ids handed to every ThumbnailAdapter built in this activity.
	 */
	static final int[] IMAGE_IDS = { R.id.icon};
	
	/**
	 * Feed URL from the intent; when null, displayList starts no download.
	 */
	private String address = null;
	/**
	 * Chooses the player in launchVideo: 4 uses the video id, 6 and 7 an in-app web player, 8 the
	 * browser.
	 */
	private int type = 0;
	/**
	 * Feed number: it selects the database rows and goes to each task and adapter.
	 */
	private int numFlux = 0;
		
	private TextView tv = null;
	private ProgressBar pb = null;
	private ImageView refresh = null;
	
	/**
	 * Last list put on screen, written by LoadDataBaseTask and by AddStringTask when content
	 * changed; AddStringTask compares its download with it.
	 */
	ArrayList<YoutubeVideo> liste = null;
	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);

	   	// Missing int extras default to 0.
	   	address = getIntent().getStringExtra("address");
	   	type = getIntent().getIntExtra("type", 0);
	   	numFlux = getIntent().getIntExtra("numFlux", 0);
	   	
	   	Utils.rtspExists(this, numFlux);
	
	   	tv = (TextView)findViewById(R.id.mas);
		tv.setText(R.string.noconnection);
		
		pb = (ProgressBar)findViewById(R.id.progressbar_home);
		refresh = (ImageView)findViewById(R.id.refresh_home);

		// The table must exist before displayList asks whether it is empty.
		Utils.createTableVideo(this, numFlux);
		displayList(this);
	}
	
	/**
	 * Online and empty: download. Online with rows: load rows, which then downloads. Offline:
	 * offline message, and stored rows if there are any.
	 */
	private void displayList(Activity activity) {
		boolean connect = Utils.checkNetwork(activity);
		boolean empty = Utils.databaseVideosEmpty(activity, numFlux);
		
		if (connect) {
			if (empty) {
				if (address != null) {
					new AddStringTask().execute();
				}
			}
			else { // sinon charge la base de données
				if (address != null) {
					new LoadDataBaseTask().execute(numFlux);
				}
			}
		} 
		else {
			pb.setVisibility(View.INVISIBLE);
   			tv.setText(getText(R.string.msg_no_username));
			
			if (empty) {
				setListAdapter(null);
			}
			else { // sinon charge la base de données
				new LoadDataBaseTask().execute(numFlux);
			}
		}
	}
	
    @Override
    public void onListItemClick(ListView parent, View v, int pos,
            long id) {
    	
    	MainActivity.nextActivity = true;
    	
        YoutubeVideo tle = (YoutubeVideo)parent.getItemAtPosition(pos);

        Intent defineIntent = new Intent(this, DetailsVideoActivity.class);
        Bundle bundle = new Bundle();
        // "activite" carries the feed number; "type" lets the details screen pick the same player.
        bundle.putInt("activite", numFlux);
		bundle.putParcelable("video", tle);
		bundle.putInt("type", type);
        defineIntent.putExtras(bundle); 
    	startActivity(defineIntent);
    }
    

    /**
     * The clicked view's tag must hold a YoutubeVideo. A type other than 4, 6, 7 or 8 with a
     * non-empty URL starts nothing.
     */
    public void launchVideo(View v) {
    	if (Utils.checkNetwork(this)) {
	    	YoutubeVideo y = (YoutubeVideo)v.getTag();    	
	    	if (type == 4) {
	        	String id = y.getId();
		
		       	if (!TextUtils.isEmpty(id)) {
		        	
		       		// Below ECLAIR_MR1 the id goes out as a vnd.youtube URI; from that level on it
		       		// goes to WebPlayerHTML5Activity.
		       		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1) {
		       			String url = "vnd.youtube://" + id;
		                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		
		                Log.i("Video", "Video Playing....");
		       		}
		       		else {
		       			Intent myIntent = new Intent(this, WebPlayerHTML5Activity.class);
		       			myIntent.putExtra("urlVideo", id);
		    			startActivity(myIntent);
		       		}
		       	}
		    	else {
		        	// Shown when the video has no id.
		        	Toast toast = Toast.makeText(this, getString(R.string.video_noconnection), 2000);
		    		toast.show();
		    	}
	    	}
	    	else {
	    		String url = y.getURLVideo();
	
		       	if (!TextUtils.isEmpty(url)) {
		       		if (type == 6 || type == 7) {
		    		    Intent i = new Intent(this, WebPlayerActivity.class);
		    		    Bundle bundle = new Bundle();
		    			bundle.putString("urlVideo", url);
		    			i.putExtras(bundle);
		    		    startActivity(i);
		       		}
		       		else if (type == 8) {
		       		    Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
		       		    startActivity(browserIntent);
		       		}
		       	}
		    	else {
		        	Toast toast = Toast.makeText(this, getString(R.string.video_noconnection), 2000);
		    		toast.show();
		    	}
	    	}
        }
        else {
        	Toast toast = Toast.makeText(this, getString(R.string.time_h), 2000);
    		toast.show();
        }
}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.options_menu, menu);
		return true;
	}
	
	      @Override
	      public boolean onOptionsItemSelected(MenuItem item) {
	    	  super.onOptionsItemSelected(item);
	    	    // Dispatches on the item's order in the menu resource, not its id: order 1
	    	    // refreshes, order 2 closes the activity.
	    	    switch(item.getOrder())
	    	    {
	    	    case 1:
	    	        //Debut de rafraichissement de la Listview : on rend la barre visible et le bouton disparaît
	    	        refresh.setVisibility(View.GONE);
	    	        pb.setVisibility(View.VISIBLE);
	    			new AddStringTask().execute();
	    	    	break;
	    	    case 2:
	    	        finish();
	    	    	break;
	    	    default:
	    	    	break;

	      }
		return true;
	}

		/**
		 * Same refresh steps as menu order 1.
		 */
		public void refreshView(View view) {
			
		    //Debut de rafraichissement de la Listview : on rend la barre visible et le bouton disparaît
		    pb.setVisibility(View.VISIBLE);
		    refresh.setVisibility(View.GONE);
		
		    new AddStringTask().execute();
			
		}
		
		class LoadDataBaseTask extends AsyncTask<Integer, Void, Void>{
			
			ArrayList<YoutubeVideo> tmpModel = null;
			int act = 0;
			
			@Override
			protected Void doInBackground(Integer... activity) {
				act = activity[0];
				
				// If loading throws, tmpModel stays null and onPostExecute sets no adapter.
				try {
					tmpModel = Utils.loadVideosDatabase(YoutubeActivity.this, act);
				} catch (Exception e) {
					
				}
				return null;
			}

		   @Override
		   protected void onPostExecute(Void inutilise) {
			   // Must run before AddStringTask.execute: that task's onPreExecute runs inside
			   // execute on this thread and snapshots liste as its comparison base.
			   liste = tmpModel;
			   if (Utils.checkNetwork(YoutubeActivity.this)) {
	               new AddStringTask().execute();
				}
				else {
					pb.setVisibility(View.INVISIBLE);
		   			tv.setText(getText(R.string.msg_no_username));
				}
			  
			   // The stored rows are shown at once; the download started above replaces this
			   // adapter only if the titles changed.
			   if (tmpModel != null) {
					ThumbnailAdapter thumbs = new ThumbnailAdapter(YoutubeActivity.this, 
							new YoutubeAdapter(YoutubeActivity.this, 	tmpModel), 
							new SimpleWebImageCache<ThumbnailBus, ThumbnailMessage>(null,	null, 101, new ThumbnailBus()),	IMAGE_IDS, act);
					setListAdapter(thumbs);
			   }
		   }
		}

		/**
		 * Downloads and parses the feed in the background, then updates the status text and, on a
		 * change, the list and the database.
		 */
		public class AddStringTask extends AsyncTask<Void, Void, Void> {

			ArrayList<YoutubeVideo> oldList, tmpModel = null;
			boolean nouveau = false;
			int act = 0 ;
			String bonneUrl = "";
			ThumbnailAdapter thumbs = null;
			
			@Override
			protected void onPreExecute() {
				// Read on the UI thread so that the background work uses the feed number and list
				// in force at launch.
				act = numFlux;
				oldList = liste;
			}
			
			@Override
			protected Void doInBackground(Void... activity) {
		    	bonneUrl = address; 
		    	
		    	
				if (Utils.checkNetwork(YoutubeActivity.this)) {
			    	
					URL url;

					try {
						url = new URL(bonneUrl);
						
						Log.i("YoutubeActivity", "start of xml parsing : " + act);
						
						InputStream in = url.openStream();
						ArrayList<YoutubeVideo> la =  (ArrayList<YoutubeVideo>) Utils.parse(new InputSource(in), YoutubeActivity.this);
						in.close();
				
						//Conversion du Vecteur (parse du XML) en ArrayList pour les originaux
						int position = 0;
						// Copy that the new adapter holds and that becomes liste on a change.
						tmpModel = new ArrayList<YoutubeVideo>();
						
						for (YoutubeVideo f : la) {
			            			tmpModel.add(f);
			            			position++;
					    }
						
						// Built only after the download and parsing succeed; any exception above
						// leaves thumbs null.
						thumbs = new ThumbnailAdapter(YoutubeActivity.this, 
		            			new YoutubeAdapter(YoutubeActivity.this, 	tmpModel), 
		            			new SimpleWebImageCache<ThumbnailBus, ThumbnailMessage>(null,	null, 101, new ThumbnailBus()),	IMAGE_IDS, act);

			            // No earlier list, or one of another length, counts as changed. Otherwise
			            // titles are compared case-insensitively, position by position.
			            if (oldList == null || oldList.size() == 0 || la.size() != oldList.size()) {
			            	nouveau = true;
			            }
			            else {
			            	    // comparaison entre les deux tableaux

			                	for(int i = 0; i < oldList.size(); i++) {
			                		// Example: old titles "Alpha", "Beta" against new "ALPHA",
			                		// "Gamma": index 0 matches ignoring case, index 1 differs, so
			                		// nouveau turns true and the loop stops.
			                		if (i >= la.size() || !la.get(i).getTitle().equalsIgnoreCase(oldList.get(i).getTitle())) {
			                			nouveau = true;
			                			break;
			                		}
			                	}		            	
			            	}
			            
			            if (nouveau) {
			            	// Stored under the feed number captured in onPreExecute.
			            	Utils.registerVideosInDatabase(YoutubeActivity.this, la, act);
			            }
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}	    	
				}
				else
					tmpModel = (ArrayList<YoutubeVideo>)getLastNonConfigurationInstance();
				
				return null;
			}

			@Override
			protected void onPostExecute(Void inutilise) {

					Log.i("MainActivity", "end of xml parsing : " + act);
	                
	                Date maDate = new Date();
	                // The date pattern comes from a string resource; the status line ends with the
	                // current time in that pattern.
	                DateFormat format = new SimpleDateFormat(getString(R.string.date_format));

	                //Fin de rafraichissement de la Listview : on rend la barre invisible et le bouton apparaît
    		        pb.setVisibility(View.INVISIBLE);
    		        // Always run, success or not, so the refresh button comes back.
    		        refresh.setVisibility(View.VISIBLE);

	    	    	// No adapter was built when the download or the parsing failed: no update to show.
	    	    	if (thumbs != null)
	    	    		tv.setText((String)getText(R.string.pas_de_favori_video) + " " + format.format(maDate));
	    	    	else
	    	    		tv.setText(getText(R.string.msg_no_username));
				
	            	// The adapter is only swapped when the content changed; otherwise the adapter
	            	// built from the database stays in place. The list shown is the one the next
	            	// refresh compares with.
	            	if (nouveau) {
	            		// Updating liste here makes the next refresh compare against what is now
	            		// on screen.
	            		liste = tmpModel;
		    			setListAdapter(thumbs);
	            	}
			}
		}
}
