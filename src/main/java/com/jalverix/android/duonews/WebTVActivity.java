/*
 * Shows the videos of one feed as a list, using locally stored copies first and refreshing them
 * from the network. onCreate reads the feed address, the feed number and the comment settings from
 * the Intent, prepares that feed's video table, then lets displayList choose between downloading,
 * loading the stored list, or clearing the list. LoadDataBaseTask shows the stored list and, when
 * online, chains to AddStringTask. AddStringTask downloads and parses the feed, stores it only
 * when it differs from liste, and swaps the adapter in that case. Tapping a row opens the video
 * details, while launchVideo opens the player for the video held in a view's tag.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.cache.SimpleWebImageCache;
import com.jalverix.android.duonews.initial.ConfigComments;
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

public class WebTVActivity extends ListActivity {
	/**
	 * A null address stops displayList from starting any download, though stored videos can still
	 * load.
	 */
	private String address=null;
	private int type=0;
	private int numFlux=0;
	private ConfigComments cc;
	private TextView tv=null;
	private ProgressBar pb=null;
	private ImageView refresh=null;
	/**
	 * The last list put on screen; AddStringTask compares the next download against it.
	 */
	ArrayList<YoutubeVideo> liste=null;
	/**
	 * View ids inside each row whose images ThumbnailAdapter fills from the web cache.
	 */
	static final int[] IMAGE_IDS={ R.id.icon };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);

		address=getIntent().getStringExtra("address");
		type=getIntent().getIntExtra("type", 0);
		numFlux=getIntent().getIntExtra("numFlux", 0);
		cc=getIntent().getParcelableExtra("configComments");

		this.tv=(TextView) this.findViewById(R.id.mas);
		this.tv.setText(R.string.noconnection);
		this.pb=(ProgressBar) this.findViewById(R.id.progressbar_home);
		this.refresh=(ImageView) this.findViewById(R.id.refresh_home);
		// Must run before displayList, which queries this feed's table.
		Utils.createTableVideo(this, this.numFlux);

		this.displayList(this);
	}
	private void displayList(Activity activity) {
		// Online and empty: download only. Online with data: load from storage, and
		// LoadDataBaseTask then downloads. Offline: show stored data, or set no adapter if there
		// is none.
		boolean connect=Utils.checkNetwork(activity);
		boolean empty=Utils.databaseVideosEmpty(activity, numFlux);
		if (connect) {
			if (empty) {
				if (address!=null)
					new AddStringTask().execute();
			}
			else {
				if (address!=null)
					new LoadDataBaseTask().execute(numFlux);
			}
		}
		else {
			this.pb.setVisibility(View.INVISIBLE);
			this.tv.setText(this.getText(R.string.msg_no_username));
			if (empty) {
				setListAdapter(null);
			}
			else {
				new LoadDataBaseTask().execute(numFlux);
			}
		}
	}
	/** Traite un clic sur une vidéo de la liste. **/
	@Override
	public void onListItemClick (ListView parent, View v, int pos, long id) {
		MainActivity.nextActivity=true;
		YoutubeVideo tle=(YoutubeVideo)parent.getItemAtPosition(pos);
		Intent defineIntent=new Intent(this,DetailsVideoActivity.class);
		Bundle bundle=new Bundle();
		bundle.putInt("activite", numFlux);
		bundle.putInt("type", 6);
		bundle.putParcelable("video", tle);
		bundle.putParcelable("configComments", cc);
		defineIntent.putExtras(bundle);
		startActivity(defineIntent);
	}
	public void launchVideo(View v) {
		if (Utils.checkNetwork(this)) {
			// The tapped view's tag must hold a YoutubeVideo, or the cast throws
			// ClassCastException.
			YoutubeVideo y=(YoutubeVideo)v.getTag();
			String url=y.getURLVideo();
			if (!TextUtils.isEmpty(url)) {
				Intent intent= new Intent(this, WebPlayerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("urlVideo", url);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else {
				Toast.makeText(this, this.getString(R.string.video_noconnection), 2000).show();
			}
		}
		else {
			Toast.makeText(this, this.getString(R.string.time_h), 2000).show();
		}
	}
	// Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Dispatches on the item's order rather than its id: order 1 refreshes and order 2 closes
		// the screen; any other order does nothing but still reports the event as handled.
		switch (item.getOrder()) {
		// Si on clique sur "Rafraîchir" :
		case 1:
			// AddStringTask.onPostExecute hides the progress bar and shows the refresh icon again.
			this.refresh.setVisibility(View.GONE);
			this.pb.setVisibility(View.VISIBLE);
			new AddStringTask().execute();
			break;
			// Si on clique sur Quitter
		case 2:
			this.finish();
			break;
		}
		return true;
	}
	/**
	 * Does the same as the menu's refresh entry.
	 */
	public void refreshView(View view) {
		this.pb.setVisibility(View.VISIBLE);
		this.refresh.setVisibility(View.GONE);
		new AddStringTask().execute();
	}
	class LoadDataBaseTask extends AsyncTask<Integer, Void, Void> {
		ArrayList<YoutubeVideo> tmpModel=null;
		int act=0;
		
		@Override
		protected Void doInBackground(Integer...activity){
			act=activity[0];
			try {
				tmpModel=Utils.loadVideosDatabase(WebTVActivity.this, act);
			} 
			catch (Exception e) {}
			return null;
		}
		@Override
		protected void onPostExecute(Void inutilise) {
			// Assigned before AddStringTask is started, because its onPreExecute runs on the UI
			// thread during execute() and copies liste as oldList. A null here makes the next
			// download count as new.
			liste=tmpModel;
			if (Utils.checkNetwork(WebTVActivity.this))
				new AddStringTask().execute();
			else {
				pb.setVisibility(View.INVISIBLE);
				tv.setText(getText(R.string.msg_no_username));
			}
			if (tmpModel!=null) {
				ThumbnailAdapter thumbs=
                        new ThumbnailAdapter(WebTVActivity.this, 
                                new YoutubeAdapter(WebTVActivity.this, 
                                		tmpModel),
                                new SimpleWebImageCache<ThumbnailBus, ThumbnailMessage>(
                                        null, null, 101, new ThumbnailBus()),
                                IMAGE_IDS, act);
				setListAdapter(thumbs);
			}
		}
	}
	public class AddStringTask extends AsyncTask<Void, Void, Void> {
		ArrayList<YoutubeVideo> tmpModel=null;
		ArrayList<YoutubeVideo> oldList;
		boolean nouveau=false;
		int act=0;
		String bonneUrl="";

		ThumbnailAdapter thumbs=null;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread, so the feed number and the previous list are taken before any
			// background work begins.
			act=numFlux;
			oldList=liste;
		}
		@Override
		protected Void doInBackground(Void... activity){
			bonneUrl=address;
			if (Utils.checkNetwork(WebTVActivity.this)) {
				try {
					URL url=new URL(bonneUrl);
					Log.i("WebTVActivity","start of xml parsing : "+act);
					InputStream in=url.openStream();
					ArrayList<YoutubeVideo> la=(ArrayList<YoutubeVideo>) Utils.parse(new InputSource(in), WebTVActivity.this);
					in.close();
					int position=0;
					// A separate list holding the parsed videos in the same order; it becomes
					// liste only if the feed is new.
					tmpModel=new ArrayList<YoutubeVideo>();
					for (YoutubeVideo f : la) {
						tmpModel.add(f);
						position++;
					}
					// Built on the background thread but attached to the list only in
					// onPostExecute.
					thumbs=
                        new ThumbnailAdapter(WebTVActivity.this, 
                                new YoutubeAdapter(WebTVActivity.this, 
                                		tmpModel),
                                new SimpleWebImageCache<ThumbnailBus, ThumbnailMessage>(
                                        null, null, 101, new ThumbnailBus()),
                                IMAGE_IDS, act);
					// Compare les titres avec l'ancienne liste pour détecter de nouvelles vidéos
					int i=0;
					// The feed counts as new when there was no earlier list, when its length
					// differs, or when a title at the same position differs ignoring case. Old
					// [A, B] against new [A, b] is not new; against [A] or [A, B, C] it is.
					if (oldList==null || oldList.size()==0 || la.size()!=oldList.size())
						nouveau=true;
					else {
						while (i<oldList.size()) {
							if (i>=la.size() || !la.get(i).getTitle().equalsIgnoreCase(oldList.get(i).getTitle())) {
								nouveau=true;
								break;
							}
							i++;
						}
					}
					// The feed is written to storage only when it differs, so an unchanged
					// download leaves stored rows as they are.
					if (nouveau)
						Utils.registerVideosInDatabase(WebTVActivity.this, la, act);
				} 
				catch (ClientProtocolException e) {
					e.printStackTrace();
				} 
				catch (IOException e) {
					e.printStackTrace();
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				// Offline, the list comes from the retained non-configuration instance; thumbs
				// stays null and nouveau false, so nothing on screen changes.
				tmpModel=(ArrayList<YoutubeVideo>)getLastNonConfigurationInstance();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void inutilise) {
			Log.i("MainActivity","end of xml parsing : "+act);
			Date maDate=new Date();
			// The timestamp pattern comes from a string resource.
			DateFormat format=new SimpleDateFormat(WebTVActivity.this.getString(R.string.date_format));
			pb.setVisibility(View.INVISIBLE);
			refresh.setVisibility(View.VISIBLE);
			// Progress updates even after a failed download; the timestamp only when the feed was
			// read (an adapter was built). The displayed adapter, and the list the next refresh
			// compares with, change only when nouveau was set.
			if (thumbs!=null)
				tv.setText((String)getText(R.string.pas_de_favori_video)+" "+format.format(maDate));
			else
				tv.setText(getText(R.string.msg_no_username));
			if (nouveau) {
				liste=tmpModel;
				setListAdapter(thumbs);
			}
		}
	}
}
