/*
 * Shows the saved videos. onCreate makes sure the video tables exist. onStart rebuilds the list,
 * its count text and a new adapter on every start. A click opens the details screen with fixed
 * values, and launchVideo sends the video URL to the in-app web player.
 */
package com.jalverix.android.duonews;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.cache.SimpleWebImageCache;
import com.jalverix.android.duonews.video.YoutubeAdapter;
import com.jalverix.android.duonews.video.YoutubeVideo;
import com.jalverix.android.asmartphones.R;

import java.util.ArrayList;

public class YoutubeSavedActivity extends ListActivity {
	static final int[] IMAGE_IDS = { R.id.icon};
	
	ArrayList<YoutubeVideo> listeFav;	
	ProgressBar pb;
    ThumbnailAdapter thumbsFav;
    TextView tv;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);
	
		tv = (TextView)findViewById(R.id.mas);
		
		pb = (ProgressBar)findViewById(R.id.progressbar_home);
		pb.setVisibility(View.INVISIBLE);
		
		// VIDEO_SAVED is created with the video tables: this tab may open before any video tab.
		Utils.createTableVideo(this, getIntent().getIntExtra("numFlux", 0));
	}

	@Override
	protected void onStart() {
		super.onStart();

        // Reloaded on every onStart, so the list and count are rebuilt whenever the activity comes
        // back to the front.
        listeFav = Utils.loadSavedVideos(this);

        // Sizes 0, 1 and more each use their own string; from 1 up the count leads, so 3 videos
        // give "3 " followed by the article_le text.
        if (listeFav.size() == 0) {
        	tv.setText((String)getText(R.string.un_favoris_video));
        }
        else if (listeFav.size() == 1) {
        	tv.setText(listeFav.size() + " " + (String)getText(R.string.nb_favoris_video));
        }
        else {
        	tv.setText(listeFav.size() + " " + (String)getText(R.string.article_le));
        }
        
        // Uses 11, the same fixed value that onListItemClick passes as "activite".
        thumbsFav = new ThumbnailAdapter(YoutubeSavedActivity.this, 
        		new YoutubeAdapter(this, 	listeFav), 
				new SimpleWebImageCache<ThumbnailBus, ThumbnailMessage>(null,	null, 101, new ThumbnailBus()),	IMAGE_IDS, 11);
		setListAdapter(thumbsFav);
	}
	
    @Override
    public void onListItemClick(ListView parent, View v, int pos,
            long id) {
    	
    	MainActivity.nextActivity = true;
    	
        // Raised once for each item opened.
        MainActivity.nbPageViews++;	// compteur de pages view
    	
        YoutubeVideo tle = (YoutubeVideo)parent.getItemAtPosition(pos);

        Intent defineIntent = new Intent(this, DetailsVideoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("activite", 11);
		bundle.putParcelable("video", tle);
		// Type 7 is one of the values that YoutubeActivity.launchVideo sends to WebPlayerActivity.
		bundle.putInt("type", 7);
		
        defineIntent.putExtras(bundle); 
    	startActivity(defineIntent);
    }	
    
    public void launchVideo(View v) {
    	// Offline, only a toast is shown and nothing is launched.
    	if (Utils.checkNetwork(this)) {	      

    		YoutubeVideo y = (YoutubeVideo)v.getTag();
    	
    		String url = y.getURLVideo();
	    		Intent i = new Intent(this, WebPlayerActivity.class);
	    		Bundle bundle = new Bundle();
				bundle.putString("urlVideo", url);
				i.putExtras(bundle);
	    		startActivity(i);
        }
        else {
        	Toast toast = Toast.makeText(this, getString(R.string.time_h), 2000);
    		toast.show();
        }
    } 

	@Override
	protected void onPause() {
		super.onPause();				
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
}
