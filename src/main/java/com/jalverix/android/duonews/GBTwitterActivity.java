/*
 * Shows one Twitter feed as a list of tweets. The feed URL comes from the launching intent, is
 * fetched and parsed in the background, and is cached to a private file named by feed number for
 * use when offline. onCreate reads the intent extras, pulls a screen name out of the URL, may load
 * a banner image, then calls displayList. displayList runs either AddStringTask (network) or
 * LoadFileTask (cached file), and both leave the shown tweets in liste. Retweets and replies run
 * through TwitterUtils on worker threads, and their result toasts are posted back to the UI thread
 * through mTwitterHandler.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalverix.android.duonews.twitter.Tweet;
import com.jalverix.android.duonews.twitter.TwitterAdapter;
import com.jalverix.android.duonews.twitter.TwitterUtils;
import com.jalverix.android.asmartphones.R;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.InputSource;

public class GBTwitterActivity extends ListActivity 
{
	/**
	 * Tweets currently shown. Both tasks set it, and AddStringTask copies it in onPreExecute as
	 * the baseline for detecting a changed feed.
	 */
	private ArrayList<Tweet> liste = null;
	private ImageView bandeau;
	private SharedPreferences prefs;
	private TextView loginStatus;
	private ProgressBar pb;
	private TextView tv;
	private final String TAG = "TwitterList";
	/**
	 * Feed URL from the intent. It is searched for the screen name here and fetched by
	 * AddStringTask.
	 */
	String address = null;
	int type = 0;
	String valeur = null;
	/**
	 * Prefix of the cache file name: 3 gives "3twitter.xml", so each feed number has its own file.
	 */
	int numFlux = 0;
	String twitterUser = "";
	private ImageView refresh=null;
	/**
	 * Created during construction on the main thread, so Runnables posted from worker threads run
	 * on the UI thread, where toasts and dialogs must be shown.
	 */
	private final Handler mTwitterHandler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); 
		setContentView( R.layout.list_layout);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		address = getIntent().getStringExtra("address");
		// Defaults to 9 when the intent has no "type" extra; numFlux defaults to 0.
		type = getIntent().getIntExtra("type", 9);
		numFlux=getIntent().getIntExtra("numFlux", 0);
		// The intent must carry "address", since a null address fails here. The group takes
		// what follows "screen_name=" up to the next '&', so "...?screen_name=abc&count=20" gives
		// "abc". If nothing matches, twitterUser stays "".
		Pattern p = Pattern.compile("screen_name=([^&]*)");
		Matcher m = p.matcher(address);
		// The loop keeps the last match, so if "screen_name=" appears twice, the second value
		// wins.
		while (m.find())
		twitterUser = m.group(1);
		FrameLayout layout = (FrameLayout) findViewById(R.id.linear_admob);
		switch (1)
		{
		case 1 :
			// The banner is loaded only when MainActivity provides a banner URL; its click target
			// is MainActivity.urlClic.
			if (MainActivity.urlBandeauListe!=null)
			{
				bandeau = (ImageView) findViewById(R.id.img_pub);
				layout.setVisibility(View.VISIBLE);
				new AddAbImg().execute(MainActivity.urlBandeauListe, MainActivity.urlClic);
			}
			break;

		case 2 :
			AdView adView = new AdView(this, AdSize.BANNER, "");
			layout.setVisibility(View.VISIBLE);
			layout.addView(adView);
			AdRequest request = new AdRequest();
			// Test mode requests test ads, and a failed load hides the ad frame through
			// onFailedToReceiveAd.
			request.setTesting(true);
			adView.setAdListener(new AdListener() 
			{

				@Override
				public void onDismissScreen(Ad arg0) 
				{
				}

				@Override
				public void onFailedToReceiveAd(Ad arg0, ErrorCode arg1) 
				{
					layout.setVisibility(View.GONE);
				}

				@Override
				public void onLeaveApplication(Ad arg0) 
				{

				}

				@Override
				public void onPresentScreen(Ad arg0) 
				{
				}

				@Override
				public void onReceiveAd(Ad arg0) 
				{
				}
			});
			adView.loadAd(request);
			break;
		case 3 :

			bandeau = (ImageView) findViewById(R.id.img_pub);
			layout.setVisibility(View.VISIBLE);
			// Both URLs carry the same pool parameter: the first returns the banner image, the
			// second is the click target.
			String urlBanner = String.format("http://r.mobpartner.mobi/?pool=%1$s", "YOUR_POOL_ID");
			String urlredirect = String.format("http://c.mobpartner.mobi/?pool=%1$s", "YOUR_POOL_ID");
			new AddAbImg().execute(urlBanner, urlredirect);
			break;
		default:
			break;
		}

		tv=(TextView)findViewById(R.id.mas);
		// Placeholder header text until a task replaces it with the refresh time.
		tv.setText(R.string.noconnection);
		pb = (ProgressBar) findViewById(R.id.progressbar_home);
		// Hidden by refreshView while loading and shown again in AddStringTask.onPostExecute.
		refresh = (ImageView) findViewById(R.id.refresh_home);
		displayList(this);
	}

	/**
	 * Expects the clicked view's tag to be a Tweet. Choice 0 retweets and choice 1 opens the reply
	 * dialog, both getting the same view.
	 */
	public void sendTweet(View v) 
	{  
		final CharSequence[] items = {"Retweet", "Reply"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Twitter");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				switch(item) {
				case 0:
					sendRetweet(v);
					break;
				case 1:
					sendReply(v);
					break;
				default:;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void sendRetweet(View v) {
		final Tweet t = ((Tweet) v.getTag());
		// When not signed in, PrepareRequestTokenActivity gets a null "tweet_msg" and the tweet id
		// instead of sending now.
		if (TwitterUtils.isAuthenticated(prefs)) {
			sendReTweetThread(t.getId());
		} else {
			Intent i = new Intent(getApplicationContext(), PrepareRequestTokenActivity.class);
			String msg = null;
			i.putExtra("tweet_msg", msg);
			i.putExtra("id", t.getId());
			startActivity(i);
		}
	}

	public void sendReply(View v) {
		final Tweet t = ((Tweet) v.getTag());
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		replyDialog = dialog;
		Window window = dialog.getWindow();
		window.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
		window.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dialog.setTitle("Tweeter");
		dialog.setContentView(R.layout.twitter_msg_dialog);
		// Keeps the soft keyboard open while the reply dialog is up.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		final EditText et = (EditText) dialog.findViewById(R.id.edit_msg);
		et.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				if (s != null) {
					((TextView) dialog.findViewById(R.id.nb_caracters)).setText(String.valueOf(140 - s.toString().length()));
				}
			}
		});
		// The reply is prefilled with the feed's screen name from the address, not with the tweet
		// author's; set after the watcher, so the counter shows from the start.
		et.setText("@" + twitterUser);

		((Button) dialog.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {


			public void onClick(View v) { dialog.cancel(); }
		});


		((Button) dialog.findViewById(R.id.btn_send)).setOnClickListener(new View.OnClickListener() {


			public void onClick(View v) {
				// The dialog is cancelled on both paths. If sending fails, sendTweetThread shows
				// it again with the text intact.
				if (TwitterUtils.isAuthenticated(prefs)) {
					sendTweetThread(((EditText) dialog.findViewById(R.id.edit_msg)).getText().toString(), t.getId());
				} else {
					Intent i = new Intent(getApplicationContext(), PrepareRequestTokenActivity.class);     
					i.putExtra("tweet_msg", ((EditText) dialog.findViewById(R.id.edit_msg)).getText().toString());
					i.putExtra("id", t.getId());
					startActivity(i);
				}
				dialog.cancel();
			}
		});
		dialog.show();
		((EditText) dialog.findViewById(R.id.edit_msg)).requestFocus();
	}

	/**
	 * Needs a prior sendReply call, because replyDialog starts as null.
	 */
	public void cancel(View v)
	{
		replyDialog.cancel();
	}

	/**
	 * Starts a fetch without checking the network itself; AddStringTask.doInBackground does that
	 * check.
	 */
	public void refreshView(View view) 
	{
		pb.setVisibility(View.VISIBLE);
		refresh.setVisibility(View.GONE);
		new AddStringTask().execute();
	}



	// The reply dialog opened last, which cancel(View) closes.
	private Dialog replyDialog=null;

	//Fonction qui affiche la liste des tweets lors du lancement ainsi que de son rafraichissement
	private void displayList(final Activity activity) 
	{
		// Offline, the previous cached copy of this feed is shown instead of fetched data.
		boolean connect = Utils.checkNetwork(activity);
		if (connect) 
		{
			new AddStringTask().execute();
		}
		else
		{
			pb.setVisibility(View.INVISIBLE);
			
			tv.setText(getText(R.string.msg_no_username));
			new LoadFileTask().execute();
		}

	}

	/**
	 * Reads numFlux+"twitter.xml" from app-private storage and parses it with Utils.parse. A
	 * missing file is logged and leaves thumbs null, so no adapter is set.
	 */
	class LoadFileTask extends AsyncTask<Void,Void,Void>
	{
		ArrayList<Tweet> cachedList;
		TwitterAdapter thumbs = null;
		int act=0;

		@Override
		protected Void doInBackground(Void...activity)
		{
			String FILENAME =numFlux+"twitter.xml";
			FileInputStream fis = null;
			try
			{
				fis = openFileInput(FILENAME);
				cachedList=(ArrayList<Tweet>)Utils.parse(new InputSource(fis), GBTwitterActivity.this);
				thumbs = new TwitterAdapter( GBTwitterActivity.this, cachedList);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void inutilise)
		{
			// liste takes the cached result even when none was read, and the adapter changes only
			// for a non-empty parsed list.
			liste = cachedList;
			if (thumbs != null)
			{
				if (liste.size() > 0)
				{
					setListAdapter(thumbs);
				}
			}
		}

	}

	public class AddStringTask extends AsyncTask<Void, Void, Void> 
	{
		ArrayList<Tweet> oldList;
		boolean nouveau = false;
		int act = 1;
		String bonneUrl = "";
		TwitterAdapter thumbs = null;

		/** {@inheritDoc} */
		@Override
		protected void onPreExecute() 
		{
			// Runs on the UI thread before the background work, so the comparison uses the list
			// shown when the refresh started.
			oldList = liste;
			bonneUrl = address;
		}


		/** {@inheritDoc} */
		@Override
		protected Void doInBackground(final Void... activity) 
		{
			boolean connect = Utils.checkNetwork(GBTwitterActivity.this);
			if (connect) 
			{
				try 
				{
					URL url = new URL(bonneUrl);
					Log.i(TAG, "start of xml parsing");
					// url.openStream() makes a network request that is parsed directly, with no
					// cache involved.
					ArrayList<Tweet> la=(ArrayList<Tweet>)Utils.parse(new InputSource(url.openStream()), GBTwitterActivity.this);
					thumbs = new TwitterAdapter( GBTwitterActivity.this, la);
					// The list counts as new when there was no previous one, when it is shorter,
					// or when any tweet text differs, ignoring case, at the same position within
					// the previous list's length.
					if (oldList == null || oldList.size() == 0) 
					{
						nouveau = true;
					} 
					else 
					{
						// Only positions within the old list are checked. Old ["a","b"] against
						// new ["A","b","c"] is not new, since case is ignored and the extra tweet
						// is never checked. Old ["a","b","c"] against new ["a","b"] is new,
						// because at i=2 the new list has run out.
						for (int i = 0; i < oldList.size(); i++) 
						{
							if (i >= la.size() || !la.get(i).getText().equalsIgnoreCase(oldList.get(i).getText())) 
							{
								nouveau = true;
								break;
							}
						}
					}
					// When unchanged, liste and the adapter stay as they were.
					if (nouveau) 
					{
						liste = la;
						//Enregistre la nouvelle liste dans le cache
						new Thread() 
						{
							public void run() 
							{
								HttpURLConnection urlConnection=null;
								FileOutputStream fos = null;
								try
								{
									// Opens a second connection to the same URL, so the file holds
									// the server's reply at this moment rather than the bytes
									// parsed above.
									urlConnection = (HttpURLConnection) url.openConnection();
									InputStream in = new BufferedInputStream(urlConnection.getInputStream());
									String FILENAME =numFlux+"twitter.xml";
									try
									{
										// MODE_PRIVATE replaces any earlier cache for this feed.
										fos = openFileOutput(FILENAME, MODE_PRIVATE);
										try 
										{
											OutputStream os = new BufferedOutputStream(fos);
											byte data[] = new byte[1024];
											int byteRead;
											// Copies in 1024-byte chunks until read returns -1 at
											// end of stream.
											while ((byteRead = in.read(data)) != -1) 
											{
												os.write(data, 0, byteRead);
											}
											os.close();
										} 
										catch (IOException e) 
										{
											e.printStackTrace();
										}
									} 
									catch (FileNotFoundException e)
									{
										e.printStackTrace();
									}
								}
								catch (Exception e) 
								{
									e.printStackTrace();
								}
								finally 
								{

									if (urlConnection != null) 
									{
										urlConnection.disconnect();
									}
									if (fos != null) 
									{
										try 
										{
											fos.close();
										} 
										catch (IOException e) 
										{
											e.printStackTrace();
										}
									}
								}
							}
						}.start();
					}
				}
				catch (ClientProtocolException e) 
					{
						e.printStackTrace();
					} 
				catch (IOException e) 
					{
						e.printStackTrace();
					} 
				catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			else 
				{
					// With no network, liste is taken from the retained non-configuration
					// instance. nouveau stays false, so the adapter is left unchanged.
					liste = (ArrayList<Tweet>) getLastNonConfigurationInstance();
				}
			
			
			return null;
		}		

		/** {@inheritDoc} */
		@Override
		protected void onPostExecute(final Void inutilise) 
		{
			Log.i(TAG, "end of xml parsing");			
			Log.i("MainActivity", "end of xml parsing : " + act);
			Date maDate = new Date();
			// The date pattern comes from a string resource, and the header shows a fixed label
			// followed by the current time.
			java.text.DateFormat format = new java.text.SimpleDateFormat(GBTwitterActivity.this.getString(R.string.date_format));
			pb.setVisibility(View.INVISIBLE);
			refresh.setVisibility(View.VISIBLE);
			tv.setText((String) getText(R.string.pas_de_favori_video)+" "+format.format(maDate));
			// The adapter is replaced only for a changed feed with a parsed, non-empty list.
			if (nouveau) {
				if (thumbs != null) {
					if (liste.size() > 0) {
						setListAdapter(thumbs);
					}
				}
			}

		}
	}

	/**
	 * params[0] is the image URL and params[1] is the URL opened on click.
	 */
	class AddAbImg extends AsyncTask<String, Void, Drawable> 
	{

		private String urlRedirection = null;


		/** {@inheritDoc} */
		@Override
		protected Drawable doInBackground(String... params) 
		{
			urlRedirection =params[1];
			Drawable band = null;
			URL urlScreen;
			try 
			{
				urlScreen = new URL(params[0]);
				InputStream input = (InputStream) urlScreen.getContent();
				// Any failure leaves band null, so the ImageView gets no drawable but still gets
				// the click handler.
				band = Drawable.createFromStream(input, "src");
				input.close();
			} 
			catch (MalformedURLException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			return band;
		}


		/** {@inheritDoc} */
		@Override
		protected void onPostExecute(final Drawable image) 
		{
			bandeau.setImageDrawable(image);
			bandeau.setOnClickListener(new View.OnClickListener() 
				{
		
					public void onClick(View v) 
					{
						// ACTION_VIEW hands the URL to whichever installed app handles it.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlRedirection));
						startActivity(intent);
					}
				});
		}
	}

	private Tweet clickOnTweet=null;
	
	/**
	 * Sends off the UI thread, with id as the tweet being replied to. The dialog is captured now,
	 * so a later reply does not change which one is shown again.
	 */
	public void sendTweetThread(final String tweet, final long id) {
		// The reply dialog this text comes from, closed by the send button.
		final Dialog reply = replyDialog;
		Thread t = new Thread() 
		{
			public void run() 
			{
				try 
				{
					TwitterUtils.sendTweet(prefs, tweet, id);
					mTwitterHandler.post(mUpdateTwitterNotification);
				} catch (Exception ex) 
				{
					ex.printStackTrace();
					// The user is told, and gets the dialog back with the typed reply.
					mTwitterHandler.post(mFailedTwitterNotification);
					mTwitterHandler.post(new Runnable() 
					{
						public void run() 
						{
							if (!isFinishing()) 
							{
								reply.show();
							}
						}
					});
				}
			}
		};

		t.start();
	}

	/**
	 * Same thread-and-toast flow as sendTweetThread, without a dialog to show again on failure.
	 */
	public void sendReTweetThread(final long id) {
		Thread t = new Thread() 
		{
			public void run() 
			{
				try 
				{
					TwitterUtils.reTweet(prefs, id);
					mTwitterHandler.post(mUpdateTwitterNotification);
				} 
				catch (Exception ex) 
				{
					ex.printStackTrace();
					mTwitterHandler.post(mFailedTwitterNotification);
				}
			}
		};
		t.start();
	}

	/**
	 * Posted through mTwitterHandler from the worker threads, so the centered toast is created on
	 * the UI thread.
	 */
	final Runnable mUpdateTwitterNotification = new Runnable() 
	{
		public void run() 
		{
			Toast t = Toast.makeText(getBaseContext(),"Tweet sent !", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER,0,0);
			t.show();
		}
	};

	final Runnable mFailedTwitterNotification = new Runnable() 
	{
		public void run() 
		{
			Toast t = Toast.makeText(getBaseContext(),"Tweet not sent !", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER,0,0);
			t.show();
		}
	};
}
