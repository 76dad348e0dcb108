/*
 * Shows one news feed as a list, reading stored entries from the local database and refreshing
 * them from the feed URL passed in the intent when the network is up. onCreate reads the intent
 * extras, checks that the feed's table exists, may load a banner, then calls displayList, which
 * picks AddStringTask (download and parse) or LoadDataBaseTask (read stored entries, then start a
 * download when online). Both tasks share the field liste, which AddStringTask compares with the
 * fresh download to decide whether to rewrite the database and replace the adapter. A list click
 * serializes the list to liste.ser so the details screen can index into it by position.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.commonsware.cwac.cache.SimpleWebImageCache;
import com.jalverix.android.duonews.initial.ConfigComments;
import com.jalverix.android.asmartphones.R;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.InputSource;

public class ListTabActivity extends ListActivity  {

	/**
	 * View ids handed to every ThumbnailAdapter built in this class.
	 */
	static final int[] IMAGE_IDS={R.id.icon};
	
	private ImageView refresh = null;
	ProgressBar pb;
	TextView tv;
	/**
	 * Feed URL from the intent; when null, displayList starts neither task while online.
	 */
	String address = null;
	int type=0;
	String valeur=null;
	/**
	 * Feed number that selects the database table; the value 11 skips the table check in onCreate
	 * and makes a click write the favourites list instead of liste.
	 */
	int numFlux = 0;
	/**
	 * Entries currently shown, set by LoadDataBaseTask and by AddStringTask when the download
	 * differs; serialized on each item click.
	 */
	ArrayList<TimeLineEntry> liste=null;
	ArrayList<TimeLineEntry> listeFav=null;
	ImageView bandeau;
	private boolean otherActivity=false;
	private boolean enabledCommentsOnSection=true;
	private ConfigComments cc;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	    
		setContentView(R.layout.list_layout);
		address = getIntent().getStringExtra("address");
	    type = getIntent().getIntExtra("type", 0);
	    numFlux = getIntent().getIntExtra("numFlux", 0);
	    enabledCommentsOnSection=getIntent().getBooleanExtra("enabledComments", true);
	    
	    //verification que la table existe au cas ou les onglets peuvent changer
	    boolean exist=true;
	    try{
	    	// Exceptions here are swallowed so the screen still opens; a missing table flushes the
	    	// whole database before recreating the tables for this feed.
	    	if(numFlux!=11)
	    		exist = Utils.tablePJ(this, numFlux);
	        if (exist==false){
	        	Utils.flushDatabase(this);
	        	Utils.createTables(this, numFlux);
	        }
	    } catch (Exception ex) {
		} 
		cc = getIntent().getParcelableExtra("configComments");
	    FrameLayout layout = (FrameLayout)findViewById(R.id.linear_admob);
	    // The switch value is the constant 1, so only case 1 runs, and the banner is loaded only
	    // when MainActivity.urlBandeauListe is set.
	    switch (1) {
	        case 1:
	            if (MainActivity.urlBandeauListe!=null){
		            bandeau = (ImageView) findViewById(R.id.img_pub);
		            layout.setVisibility(View.VISIBLE);
		            new AddAbImg().execute(MainActivity.urlBandeauListe, MainActivity.urlClic);
	            }
	            break;
	        case 2:
		        AdView adView = new AdView(this, AdSize.BANNER, "");
		        
		        layout.setVisibility(View.VISIBLE);
		        
		        layout.addView(adView, new LinearLayout.LayoutParams
		                           (LinearLayout.LayoutParams.FILL_PARENT,
		                            LinearLayout.LayoutParams.WRAP_CONTENT));
		        AdRequest request = new AdRequest();
		        request.setTesting(true);

		        adView.setAdListener(new AdListener() {
		         public void onReceiveAd(Ad ad) { }

		         public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		           // Code to be executed when an ad request fails.
		        	layout.setVisibility(View.GONE);
		         }

		         public void onPresentScreen(Ad ad) { }

		         public void onDismissScreen(Ad ad) { }

		         public void onLeaveApplication(Ad ad) { }
		       });
		      	adView.loadAd(request);
				break;
			case 3:
	            bandeau = (ImageView) findViewById(R.id.img_pub);
	            layout.setVisibility(View.VISIBLE);
	      
	        	String urlBanner = String.format("http://r.mobpartner.mobi/?pool=%1$s", "MOBPARTNER_POOL_ID");
	        	
	        	String urlredirect = String.format("http://c.mobpartner.mobi/?pool=%1$s", "MOBPARTNER_POOL_ID");

	        	new AddAbImg().execute(urlBanner, urlredirect);
				break;
			default:
				break;
	    }

		// The no-connection text is the initial state; displayList and the tasks replace it.
		tv= (TextView)findViewById(R.id.mas);
		tv.setText(R.string.noconnection);
        pb = (ProgressBar) findViewById(R.id.progressbar_home);
        refresh = (ImageView) findViewById(R.id.refresh_home);
        
        // Must run after tv, pb and refresh are assigned, because displayList and the tasks it
        // starts use them.
        displayList(this);
				
	}

	/**
	 * Takes a View so it can serve as a click handler; the spinner replaces the refresh icon until
	 * AddStringTask.onPostExecute swaps them back.
	 */
	public void refreshView(View view){
    	pb.setVisibility(View.VISIBLE);
    	refresh.setVisibility(View.GONE);
    	new AddStringTask().execute();
	}
	
	//MENU
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.options_menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		super.onOptionsItemSelected(item);
		
		// Items are told apart by their order in the menu resource, not by id: 1 refreshes, 2
		// closes the screen, and any other order is ignored but still reported as handled.
		switch (item.getOrder()) {
		case 1:
		    	pb.setVisibility(View.VISIBLE);
		    	refresh.setVisibility(View.GONE);
		    	new AddStringTask().execute();
		    	break;
			
		case 2:
		    	finish();
		    	break;
			
		
		}
		
		return true;
	}
	
	//Affichage liste
	
	private void displayList(Activity activity) {
		
		// Online and empty starts a download; online with stored data loads the database, which
		// then chains a download; offline shows the message and either loads stored data or clears
		// the adapter.
		boolean connect = Utils.checkNetwork(activity);
		boolean empty = Utils.databaseEmpty(activity,numFlux);
		
		if(connect){
			if(empty) {
				if(address != null)new AddStringTask().execute();
			} else {
				if(address != null)new LoadDataBaseTask().execute(numFlux);
			}
		} else {
			pb.setVisibility(View.INVISIBLE);
			tv.setText(getText(R.string.msg_no_username));
			if(empty) {
				this.setListAdapter(null);
			} else {
				new LoadDataBaseTask().execute(numFlux);
			}
		}
		
	}
	
	
	
/**
 * Downloads and parses the feed in the background, builds a new adapter and, when the entry ids
 * changed, rewrites the database and replaces the shown list.
 */
public class AddStringTask extends AsyncTask<Void, Void, Void> {
		
		ArrayList<TimeLineEntry> tmpModel=null;
		/**
		 * Stays false unless the comparison below finds a change, so any earlier failure leaves
		 * the shown list untouched.
		 */
		boolean nouveau=false;
		int act = 0;
		ArrayList<TimeLineEntry> oldList;
		String bonneUrl="";
		ThumbnailAdapter thumbs=null;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work, so act and oldList are fixed
			// before liste can be reassigned by another task.
			act = numFlux;
			oldList = liste;
			
		}
		
		@Override
		protected Void doInBackground(Void... activity) {

			bonneUrl=address;
			
			// The network is checked again because it may have dropped since displayList ran.
			if (Utils.checkNetwork(ListTabActivity.this)) {
			
				try {
	
					URL url = new URL(bonneUrl);
					
					Log.i("MainActivity", "start of xml parsing : " + act);
	
		            Articles la = (Articles) Utils.parse(new InputSource(url.openStream()),ListTabActivity.this);
		            
		            int position = 0;

					tmpModel = new ArrayList<TimeLineEntry>();
												
					for ( Article f : la.getArticles()) {
						
						// A null image URL gives a null URI; an unparsable one is retried with
						// only its last path segment percent-encoded and '+' turned into %20, so
						// "a/b c.jpg" becomes "a/b%20c.jpg"; if that also fails the URI stays
						// null.
						URI tmp=null;
				    	if(f.getUrlImage()==null) tmp = null;
				    	else{
				    	try {
				    		tmp=URI.create(f.getUrlImage());
				    	} catch(IllegalArgumentException e) {
				    		// encode the last path segment of the image URL
				    		String[] chunks = f.getUrlImage().split("/");
				    		String thumbID = chunks[chunks.length-1];
				    		tmp=null;
				    		try {
				    			tmp = URI.create(f.getUrlImage().replace(thumbID, URLEncoder.encode(thumbID, "UTF-8")).replace("+", "%20"));
				    		} catch(Exception ee) {
				    			
				    		}
				    	}
				    	}
				    
						tmpModel.add(new TimeLineEntry(
							f.getTitre(), f.getComments(), f.getChapeau(), f.getTypeChapeau(), f.getContenu(), 
							f.getDate(), f.getAuteur(),f.getId(), tmp));
						
						
						position++;
					}
					// The adapter is built here but set only in onPostExecute, on the UI thread.
					thumbs=new ThumbnailAdapter(ListTabActivity.this,
		    				new TimeLineAdapter(ListTabActivity.this, tmpModel),
		    				new SimpleWebImageCache<ThumbnailBus, ThumbnailMessage>(null, null, 101, new ThumbnailBus()),
		    	    		IMAGE_IDS, act);
					//verification nouveau contenu
					//si on a pas encore de liste ou si le contenu de la liste en base est different de la liste
					//ou qu'il y a un nouvelle article dans la liste (nouvel id) alors on met a jour la liste en base
					if(oldList==null || oldList.size()==0)
						nouveau=true;
					else{
						// Walks the old list by index: a differing id or a shorter new list marks
						// the content as new, for example old ids [5,4] against new [6,5,4] differ
						// at index 0.
						for(int i=0;i<oldList.size();i++){
							if(i>=tmpModel.size() || tmpModel.get(i).idArticle!=oldList.get(i).idArticle){
								nouveau=true;
								break;
							}
						}
					}	
					
					// The database is rewritten only for changed content, under the feed number
					// captured in onPreExecute.
					if(nouveau){
					
						// liste (set with the adapter in onPostExecute) and the database are
						// replaced only when the content changed.

					Utils.registerInDatabase(ListTabActivity.this,la,act);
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
			{
				// Offline, tmpModel comes from the retained non-configuration object, while thumbs
				// stays null and nouveau false, so onPostExecute only updates the status text.
				tmpModel = (ArrayList<TimeLineEntry>) getLastNonConfigurationInstance();
			}
			return(null);
		}
		
		//mise a jour de l'ui
		@Override
		protected void onPostExecute(Void inutilise) {
			Log.i("MainActivity", "end of xml parsing : " + act);

			Date maDate = new Date();
	        // The timestamp pattern comes from a string resource and is shown after a download
	        // that produced an adapter.
	        DateFormat format = new SimpleDateFormat(ListTabActivity.this.getString(R.string.date_format));
	        
	        pb.setVisibility(View.INVISIBLE);
	        refresh.setVisibility(View.VISIBLE);
	        // Sans adaptateur (téléchargement ou lecture du flux en échec), pas de mise à jour à montrer
	        if (thumbs!=null)
	        	tv.setText((String)getText(R.string.pas_de_favori_video)+" "+format.format(maDate));
	        else
	        	tv.setText(getText(R.string.msg_no_username));
	        //si la liste est differente de l'existant alors on le met a jour
	        if(nouveau){
				// lancement d'une tache de suppression dans des threads
	  			new Thread(){
					// Runs on a separate thread and deletes the stored images of this feed for
					// each new entry that is not in the favourites.
					public void run(){
						for(int i=0;i<tmpModel.size();i++){
		  					if (!Utils.isFavoris(ListTabActivity.this, tmpModel.get(i).idArticle))
		  						Utils.deleteImagesArticle(ListTabActivity.this, Fixes.PATH_FILES, act, tmpModel.get(i).idArticle);
		  				}
					}
				}.start();
				// liste changes only here and in LoadDataBaseTask, so the next download is
				// compared with what is on screen.
				liste=tmpModel;
				setListAdapter(thumbs);
	        }
		}
		
		
	
	}

	class LoadDataBaseTask extends AsyncTask<Integer, Void, Void> {
		ArrayList<TimeLineEntry> tmpModel=null;
		int act=0;
		
		@Override
		protected Void doInBackground(Integer... activity) {
			// The feed number arrives as the task's first parameter.
			act = activity[0];
			
			try {
				// A failure leaves tmpModel null, so no adapter is set below and liste becomes
				// null.
				tmpModel = Utils.loadDatabase(ListTabActivity.this,act);
			} catch (Exception e){
				
			}
			return(null);
		}
		
		@Override
		protected void onPostExecute(Void inutilise){
			// Set before AddStringTask starts, because its onPreExecute snapshots liste as the
			// list to compare against.
			liste = tmpModel;
			// When online, the stored list is shown at once while the download runs.
			if(Utils.checkNetwork(ListTabActivity.this))
				new AddStringTask().execute();
			else{
				pb.setVisibility(View.INVISIBLE);
				tv.setText(getText(R.string.msg_no_username));
			}
				
			if (tmpModel!=null){
				ThumbnailAdapter thumbs=new ThumbnailAdapter(ListTabActivity.this,
					new TimeLineAdapter(ListTabActivity.this, tmpModel),
					new SimpleWebImageCache<ThumbnailBus, ThumbnailMessage>(null, null, 101, new ThumbnailBus()),
		    		IMAGE_IDS, act);
				setListAdapter(thumbs);	
			}			
		}
	}			
	
	//Clic sur items
	@Override
	public void onListItemClick(ListView parent, View v, int pos, long id)
	{
		// Flag on MainActivity set before the details screen starts.
		MainActivity.nextActivity=true;
		Intent defineIntent = new Intent(ListTabActivity.this, GBDetailsArticleActivity.class);
		Bundle b = new Bundle();
		
		// The details screen gets the list through liste.ser and the clicked position indexes into
		// it. For numFlux 11 the favourites list, read from the favourites base as
		// ListTabSavedActivity does, is written instead, and a write failure is ignored.
		if (numFlux!=11){
			try {
			    // Closing the ObjectOutputStream in finally also closes the buffered and file
			    // streams beneath it; an IOException is only logged.
			    OutputStream file = openFileOutput("liste.ser",MODE_PRIVATE);
				OutputStream buffer = new BufferedOutputStream( file );
			    ObjectOutput output = new ObjectOutputStream( buffer );
			    try{
			      output.writeObject(liste);
			    }
			    finally{
			      output.close();
			    }
			}catch(IOException ex){
			     Log.e("DEBUG", "Cannot perform output.", ex);
			}
			 
		}
		else{
			listeFav = Utils.loadDatabaseFavoris(this);
			try {
			    OutputStream file = openFileOutput("liste.ser", MODE_PRIVATE);
				OutputStream buffer = new BufferedOutputStream( file );
			    ObjectOutput output = new ObjectOutputStream( buffer );
			    try{
			      output.writeObject(listeFav);
			    }
			    finally{
			      output.close();
			    }
			}catch(IOException ex){
			    
			}
		}
		// Banner extras are added only when an article banner URL is set.
		if(MainActivity.urlBandeauArticle!=null){
			b.putString("bandeauArticle", MainActivity.urlBandeauArticle);
        	b.putString("urlClick", MainActivity.urlClicArticle);
		}
		b.putBoolean("enabledComments", enabledCommentsOnSection);
		b.putParcelable("configComments", cc);
		defineIntent.putExtras(b);
		// The clicked position indexes into the list just written to liste.ser.
		defineIntent.putExtra("position", pos);
		defineIntent.putExtra("numList",numFlux);
			
		startActivity(defineIntent);
	}
	
	/**
	 * Downloads the banner image from params[0] and makes it open params[1] when tapped.
	 */
	class AddAbImg extends AsyncTask<String, Void, Drawable>{
		private String urlRedirection = null;
		
		
		@Override
		protected Drawable doInBackground(String... params) {
			urlRedirection=params[1];
			Drawable band = null;
			URL urlScreen;
			try {
				urlScreen = new URL(params[0]);
	       
	            // On a malformed URL or I/O error band stays null and the image view is cleared in
	            // onPostExecute.
	            InputStream input = (InputStream) urlScreen.getContent();
	            band = Drawable.createFromStream(input, "src");
	            input.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
	        
			return band;
		}
		
		@Override
		protected void onPostExecute(Drawable image) {
			bandeau.setImageDrawable(image);
			// The click opens the redirect URL with ACTION_VIEW, so the system picks an app to
			// show it.
			bandeau.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(urlRedirection));
					startActivity(intent);
				}
			});
			
		}
		
	}
	
	//Lifecycle
	
	@Override
	protected void onPause() {
	    super.onPause();
	}


	@Override
	protected void onResume() {
	    super.onResume();
	}
	
}
