/*
 * Static helpers for a news app. It checks connectivity, picks a SAX handler from the calling
 * activity's class name to parse a feed, formats dates, and keeps settings and session statistics
 * in SharedPreferences. It also downloads bitmaps, stores a version number in an app-private file,
 * and wraps SQLite. MainBase holds one set of tables per section, named by suffixing the section
 * number (ARTICLE3, IMAGE3, VIDEO3, PICTURES3), plus the shared VIDEO_SAVED table, while
 * FavorisBase holds unsuffixed favorites tables. The create* methods must run before the register*
 * methods, which wipe and refill a section for the load* methods to read back. Every method opens
 * and closes its own database handle.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.jalverix.android.duonews.flickr.FlickrPicture;
import com.jalverix.android.duonews.flickr.SaxFlickrHandler;
import com.jalverix.android.duonews.initial.FlushedInputStream;
import com.jalverix.android.duonews.twitter.SaxTwitterHandler;
import com.jalverix.android.duonews.video.SaxDailymotionHandler;
import com.jalverix.android.duonews.video.SaxWebTVHandler;
import com.jalverix.android.duonews.video.SaxYoutubeHandler;
import com.jalverix.android.duonews.video.YoutubeVideo;
import com.jalverix.android.asmartphones.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Classe utilitaire globale à l'application
 * 
 *
 */
public abstract class Utils {
	
	/**
	 * Used as the name of the app-private file opened with openFileOutput and openFileInput by
	 * writeFile, getVersionFromSDCard and checkFlagExists, and through TAG as the log tag.
	 */
	public static final String DIRECTORY_NAME = "goodbarber";
	
	private static final String TAG = DIRECTORY_NAME;

	//////////////////////////////////////////////////////////////
	//////////////////////////	RESEAU /////////////////////////
	////////////////////////////////////////////////////////////
	
	public static boolean checkNetwork(Context ctx) {
		// getActiveNetworkInfo returns null only when there is no default network, so a network
		// that exists but is not connected still counts as true here.
		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);    
		NetworkInfo networkinfo = cm.getActiveNetworkInfo();
		return networkinfo != null;
	}
	
	//////////////////////////////////////////////////////////////
	///////////////////////////	PARSERS /////////////////////////
	////////////////////////////////////////////////////////////
	
	public static Object parse(InputSource in, Activity context)
	{
		// The runtime type of the result depends on the branch taken, so callers must cast it to
		// what their own activity's handler returns. It stays null when no class name matches, and
		// also when anything at all is thrown, because the catch takes Throwable.
		Object result = null;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			// The two list activities share the articles handler in the final else. Every other
			// activity is matched by name in the chain below, and a name that matches nothing
			// leaves the result null without parsing.
			if (!context.getLocalClassName().equalsIgnoreCase("com.jalverix.android.duonews.ListTabActivity")
					&& !context.getLocalClassName().equalsIgnoreCase("com.jalverix.android.duonews.ListTabCategoryActivity")) {
				if (context.getLocalClassName().equalsIgnoreCase("com.jalverix.android.duonews.CommentaireActivity")) {
					SaxCommentairesHandler myHandler = new SaxCommentairesHandler();
					xr.setContentHandler(myHandler);
					xr.parse (in);
					result = myHandler.getListeCom();
				} else if (context.getLocalClassName().equalsIgnoreCase("com.jalverix.android.duonews.YoutubeActivity")) {
					// These branches build a separate parser with namespace processing off and
					// namespace prefixes reported, so the handler receives prefixed element names
					// whole in qName. The shared reader xr from above is not used in these
					// branches.
					SAXParserFactory spfYoutube = SAXParserFactory.newInstance();
					spfYoutube.setFeature("http://xml.org/sax/features/namespaces", false);
					spfYoutube.setFeature("http://xml.org/sax/features/namespace-prefixes", true);

					SAXParser spYoutube = spfYoutube.newSAXParser();

					XMLReader xrYoutube = spYoutube.getXMLReader();
					SaxYoutubeHandler myHandler = new SaxYoutubeHandler();
					xrYoutube.setContentHandler(myHandler);


					// The InputSource is consumed by this single parse, so each branch parses it
					// exactly once.
					xrYoutube.parse(in);
					result = myHandler.getList();
				} else if (context.getLocalClassName().equalsIgnoreCase("com.jalverix.android.duonews.GBDailymotionActivity")) {
					SAXParserFactory spfDailymotion = SAXParserFactory.newInstance();
					spfDailymotion.setFeature("http://xml.org/sax/features/namespaces", false);
					spfDailymotion.setFeature("http://xml.org/sax/features/namespace-prefixes", true);

					SAXParser spDailymotion = spfDailymotion.newSAXParser();

					XMLReader xrDailymotion = spDailymotion.getXMLReader();
					SaxDailymotionHandler myHandler = new SaxDailymotionHandler();
					xrDailymotion.setContentHandler(myHandler);


					xrDailymotion.parse(in);
					result = myHandler.getList();
				} else if (context.getLocalClassName().equalsIgnoreCase("com.jalverix.android.duonews.WebTVActivity")) {
					SaxWebTVHandler myHandler = new SaxWebTVHandler();
					xr.setContentHandler(myHandler);
					xr.parse (in);
					result = myHandler.getList();
				} else if (context.getLocalClassName().equalsIgnoreCase("com.jalverix.android.duonews.FlickrActivity")) {
					SAXParserFactory spfFlickr = SAXParserFactory.newInstance();
					spfFlickr.setFeature("http://xml.org/sax/features/namespaces", false);
					spfFlickr.setFeature("http://xml.org/sax/features/namespace-prefixes", true);

					SAXParser spFlickr = spfFlickr.newSAXParser();
					
					XMLReader xrFlickr = spFlickr.getXMLReader();
					SaxFlickrHandler myHandler = new SaxFlickrHandler();
					xrFlickr.setContentHandler(myHandler);
										
					xrFlickr.parse(in);
					result = myHandler.getList();

				} else if (context.getLocalClassName().equalsIgnoreCase("com.jalverix.android.duonews.GBTwitterActivity")) {
					SaxTwitterHandler myHandler = new SaxTwitterHandler();
					xr.setContentHandler(myHandler);
					xr.parse (in);
					result = myHandler.getTweets();
				}
				
			} else {
				SaxArticlesHandler myHandler = new SaxArticlesHandler();
				xr.setContentHandler(myHandler);
				xr.parse (in);
				result = myHandler.getArticles();
			}
		} catch (Throwable e) { 
			// Catching Throwable also swallows handler errors and the feature-setting exceptions,
			// so every failure looks like an empty result to the caller.
			e.printStackTrace (); 
		} 

		return result;
	}
	
	/////////////////////////////////////////////////////////////
	//////////////////////////	DATE /////////////////////////
	////////////////////////////////////////////////////////////
	
	public static String formatDateTwitter(String date) {
		
		// Expects text shaped like "Www Mmm dd HH:mm:ss +0000 yyyy". Removing the literal "+0000 "
		// and then the first four characters (the weekday and its space) leaves "Mmm dd HH:mm:ss
		// yyyy", which matches the pattern below. Any other offset stays in the string, parsing
		// fails, and null is returned. A null input throws before the try block.
		String trimmed =  date.replace("+0000 ", "").substring(4);
		SimpleDateFormat curFormater = new SimpleDateFormat("MMM dd HH:mm:ss yyyy", Locale.ENGLISH);
		String newDateStr = null;
		Date dateObj;
		try {
			dateObj = curFormater.parse(trimmed);
			// Four or more M letters give the full month name, in the device's default locale.
			// Parsing, by contrast, uses English month abbreviations in the default time zone.
			SimpleDateFormat postFormater = new SimpleDateFormat("dd MMMMMMMMM yyyy");
			newDateStr = postFormater.format(dateObj);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return newDateStr;
	}
	
	//////////////////////////////////////////////////////////////
	/////////////////////	FICHIERS LOCAUX /////////////////////
	////////////////////////////////////////////////////////////
	
	// Les fichiers de l'article sont ceux que sa table d'images nomme (activite -1 : les favoris)
	public static void deleteImagesArticle(Context ctx, String path, int activite, int id) {
		// An activite of -1 is mapped to 11 so that getBackImg reads the favorites IMAGES_ART
		// table. When that table has no rows, getBackImg returns null, the name list stays empty,
		// and nothing is deleted.
		ArrayList<ImagesArticle> images = getBackImg(ctx, activite == -1 ? 11 : activite, id);
		ArrayList<String> noms = new ArrayList<String>();
		for (int i = 0; images != null && i < images.size(); i++)
			noms.add(images.get(i).getNomImage());
		File rep = new File(path);
		if (rep.exists() && rep.isDirectory()) {
			File[] files = rep.listFiles();
			// Only direct children of the directory are examined, by bare file name.
			// Subdirectories are not entered, and files whose names are not listed are left in
			// place.
			for(int i = 0; i<files.length; i++) {
				  String nameOfFile = files[i].getName();

				  if (activite == -1) {
					  if (noms.contains(nameOfFile)) {
						  files[i].delete();
					  }
				  } else {
					  if (noms.contains(nameOfFile)) {					  
						  	files[i].delete();
				  	}
				  }
			}
		}
	}
	
	//////////////////////////////////////////////////////////////
	//////////////////////////	DATE /////////////////////////
	////////////////////////////////////////////////////////////
	
	public static String stringToDate(String date, String formatIn, String formatOut) throws ParseException {

	      Date dateObj;
	      // The input is parsed with English month and day names and the output is formatted in
	      // the default locale. For example, formatIn "yyyy-MM-dd" and formatOut "dd/MM/yyyy"
	      // reorder the fields. A ParseException is passed to the caller instead of being
	      // swallowed.
	      dateObj = new SimpleDateFormat(formatIn, Locale.ENGLISH).parse(date);
	      
	      SimpleDateFormat postFormater = new SimpleDateFormat(formatOut);
	      return postFormater.format(dateObj);
	}
	
	//////////////////////////////////////////////////////////////
	/////////// 	PREFERENCES PARTAGEES /////////////////////
	////////////////////////////////////////////////////////////
	


	public static void registerPreferences(Context ctx, List<NameValuePair> parametres) {
		// loadPreferences and appIsActive use this same private file. All pairs go through one
		// editor and are written together by a synchronous commit.
		SharedPreferences preferences = ctx.getSharedPreferences("PreferencesGoodBarber", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		for (NameValuePair nvp : parametres) {
			editor.putString(nvp.getName(), nvp.getValue());
		}
		
		editor.commit();
	}
	
	public static List<NameValuePair> loadPreferences(Context ctx, List<String> name) {
		
		SharedPreferences preferences = ctx.getSharedPreferences("PreferencesGoodBarber", Context.MODE_PRIVATE);
		
		List<NameValuePair> parametres = new ArrayList<NameValuePair>();
		String param;
		for (String s : name) {
			// Missing keys and empty values are both skipped. The result can therefore be shorter
			// than the requested list, so callers must match entries by name and not by position.
			param = preferences.getString(s, null);
			if (param!=null && param.length()>0) {
					parametres.add(new BasicNameValuePair (s, param));				
			}
		}
			
		return parametres;
	}
	
	//////////////////////////////////////////////////////////////
	//////////////////////////	IMAGES /////////////////////////
	////////////////////////////////////////////////////////////
	
	public static Bitmap downloadImage(String url) {
		
		// The client is closed in the outer finally on every path, including the early returns
		// below.
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		HttpGet getRequest = new HttpGet(url);
		
		try {
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200, including redirects that were not followed, ends the
			// download with null.
			if (statusCode != HttpStatus.SC_OK) {
				Log.w("ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + url);
				return null;
			}

			final HttpEntity entity = response.getEntity();
			if (entity == null) {
				return null;
			}
			InputStream inputStream = null;
			try {
				// The inner finally closes the stream and consumes the entity before the outer
				// finally closes the client. decodeStream returns null for data it cannot decode,
				// and that null is passed straight back.
				inputStream = entity.getContent();
				return BitmapFactory.decodeStream(new FlushedInputStream(inputStream));
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
				entity.consumeContent();
			}
		} catch (Exception e) {
			// Could provide a more explicit error message for IOException or IllegalStateException
			getRequest.abort();
			Log.w("ImageDownloader", "Error while retrieving bitmap from " + url);
		} finally {
			if (client != null) {
				client.close();
			}
		}
		return null;
	}


/* Stats Applications */

	public static boolean appIsActive(Context ctx) {						
		// The default is true, so the app counts as active unless the server explicitly says
		// otherwise or a cached "false" is found.
		boolean isActive = true;
		List<NameValuePair> params =new ArrayList<NameValuePair>();
		if (checkNetwork(ctx)) {

			try {
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet httpMethod = new HttpGet("http://api.example/apps/version/inactive/android");

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler throws for error status codes. That exception, a network
				// error, or a body that parseInt rejects (for example one with a trailing newline)
				// all fall into the empty catch and leave isActive at true.
				String response = client.execute(httpMethod, responseHandler);

				if(Integer.parseInt(response) == 1) {
					isActive = false;
				}
			} catch (Exception ex) {}

			// Whatever value was reached, fetched or defaulted, is cached while online, so the
			// offline branch below reads back the last online outcome.
			params.add(new BasicNameValuePair("appIsActive", String.valueOf(isActive)));
			registerPreferences(ctx, params);
		} else {
			
			// When offline with no cached value, loadPreferences returns an empty list and the
			// default true is kept.
			List<String> param = new ArrayList<String> ();
			param.add("appIsActive");
			List<NameValuePair> recup = loadPreferences(ctx, param);
			if (recup!=null && recup.size()>0) {
				NameValuePair vp = recup.get(0);
				isActive = Boolean.parseBoolean(vp.getValue());				
			}
			
		}
		
		return isActive;
	}

	public static void sendStats(Context context, int typePing) {		
		
		// On récupèrele temps de la session et le nombre de pages vues de la derniere session		
		SharedPreferences preferences = context.getSharedPreferences("PreferencesJalveRix", Context.MODE_PRIVATE);
		// These values come from a separate preferences file written by saveStats. Time is in
		// whole seconds, and the defaults are 0 seconds and 1 page when no session has been saved
		// yet.
		Long time = preferences.getLong("timeSession", 0);		
		int nbPage = preferences.getInt("nbPageViews", 1);
		
		// On re-initialise pour la prochaine session
		MainActivity.startTimeSession = System.currentTimeMillis();
		// The counters are reset before anything is sent, so they restart even if the request
		// below fails or the package lookup throws.
		MainActivity.nbPageViews = 1;
		
		// On recupere l'UDID de l'appareil
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);		
		String idDevice = tm.getDeviceId();		

		// On recupere la version de notre application
		String versionApp;
		PackageManager pm = context.getPackageManager();
        try {
			versionApp =  pm.getPackageInfo(context.getPackageName(),0).versionName;

			// On recupere la version andriod et le nom du device
			String androidVersion = Build.VERSION.RELEASE;
			// Spaces are removed from the model name so it can be placed in the query string
			// without encoding. The version name has its dots stripped below, so for example 1.2.3
			// is sent as 123.
			String deviceName = Build.MODEL.replaceAll(" ", "");

			// The seven values fill the positional placeholders %1$s through %7$s in order, so
			// adding a parameter means adding the next index.
			String url = String.format("http://api.example?preaction=stat_appli_android&iphone_app=YOUR_APP_ID&unique_device=%1$s&version_app=%2$s&os=%3$s&terminal=%4$s&session_time=%5$s&page_views=%6$s&ping_type=%7$s", idDevice, versionApp.replace(".", ""), androidVersion, deviceName, time, nbPage, typePing);

			try {
				HttpClient httpclient = new DefaultHttpClient();
				// The request runs synchronously on the calling thread, the response is ignored,
				// and the connection manager is shut down afterwards. On failure only a log line
				// is written, using a string resource as its text.
				httpclient.execute(new HttpGet(url));
				httpclient.getConnectionManager().shutdown();
			} catch (Exception e) {
				Log.i("Stats", context.getString(R.string.msg_no_username));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
				
	}
	
	public static void saveStats(Activity context, long time, int nbPages){

		SharedPreferences preferences = context.getSharedPreferences("PreferencesJalveRix", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		// Stores elapsed whole seconds since MainActivity.startTimeSession. For example, a time
		// 95,500 ms after the start stores 95, because the long division truncates.
		editor.putLong("timeSession", (time - MainActivity.startTimeSession)/1000);
		editor.putInt("nbPageViews", nbPages);
		
		editor.commit();
	}
	
	//////////////////////////////////////////////////////////////
	//////////////////////	Fichier pour Evol////////////////////
	////////////////////////////////////////////////////////////
	
	public static boolean writeFile(Context ctx) {
		
		// Returns true whenever external storage is mounted read-write, even when the flag file
		// already existed or the write failed. It returns false for any other storage state,
		// without touching the file.
		boolean result = false;
		
		if (sdCardExists()) { 
			
			// The file is written only when it is absent, so it keeps the versionCode of the first
			// run that created it. Later runs, including after an upgrade, leave it unchanged.
			if (!checkFlagExists(ctx)) {
			   
		   		FileOutputStream out = null;
				try {
					// openFileOutput writes to app-private internal storage, not to the external
					// card checked above.
					out = ctx.openFileOutput(DIRECTORY_NAME, Context.MODE_PRIVATE);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			       
			    Log.i(TAG, ctx.getApplicationContext().getPackageName());
				PackageManager pm = ctx.getPackageManager();
				PackageInfo pi;
				try {
					pi = pm.getPackageInfo(ctx.getPackageName(), 0);
					int versionApp =  pi.versionCode;
	
					try {
						// Write the string to the file
						try {
							// The versionCode is written as plain decimal text with no newline,
							// which is the form getVersionFromSDCard parses back.
							out.write(String.valueOf(versionApp).getBytes());
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						Log.d(TAG, "New file creation failed.");
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
			        
				}

			}
			result = true;
	   } 

		return result;		
	}
	
	public static int getVersionFromSDCard(Context ctx) {
		
		// The file is read line by line and only the last line is kept, which is the single line
		// writeFile produces.
		String ref = "";
		
		if (sdCardExists()) {
			
	        try {
	        	FileInputStream fileIS = ctx.openFileInput(DIRECTORY_NAME);
	            BufferedReader buf = new BufferedReader(new InputStreamReader(fileIS));
	            
	            String readString = new String();
	            
	            try {
		            while(( readString = buf.readLine( )) != null ) {
		                ref = readString;
		            }
		
		            buf.close();
		            fileIS.close();
		            
	            } catch (IOException e) {
	            	Log.w(TAG,e.getMessage());
		         }
	        } catch (FileNotFoundException ex) {
			   	  Log.w(TAG,ex.getMessage());
			   	  
			}
		}
		
		int result = 0;
		
		// The result is 0 when storage is not mounted read-write, when the file is missing, or
		// when it is empty. Non-numeric content would make parseInt throw a NumberFormatException,
		// which nothing here catches.
		if (!TextUtils.isEmpty(ref)) {
			result = Integer.parseInt(ref);
		}

		return result;
	}
	
	public static boolean sdCardExists() {
		String state = Environment.getExternalStorageState();
		boolean result = true;

		// Only MEDIA_MOUNTED gives true. Read-only media and every other state give false, so the
		// initial value of result never reaches the return.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
			result = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    result = false;
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we don't have it.
			result = false;
		}
		
		return result;
	}

	
	public static boolean checkFlagExists(Context ctx) {
		
		boolean result = true;

		try {
			// The file is opened only to test that it exists and is closed at once. A missing file
			// or any other failure gives false.
			ctx.openFileInput(DIRECTORY_NAME).close();
			result = true;
			
			} catch (Exception ex) {
			  	  Log.w(TAG,ex.getMessage());
				  result = false;
			} 
		
		return result;
	}

	//////////////////////////////////////////////////////////////
	/////////////// 	BASE DE DONNEES //////////////////////////
	////////////////////////////////////////////////////////////

	///////////////// FAVORIS 
	
	public static ArrayList<TimeLineEntry> loadDatabaseFavoris(Activity context) {
	
		// Reads every favorite article from FavorisBase with no ORDER BY, so the list follows the
		// order in which the cursor returns rows.
		SQLiteOpenHelper dbHelper = new FavorisBase(context);
		 ArrayList<TimeLineEntry> model = new ArrayList<TimeLineEntry>();
		
		 SQLiteDatabase db = dbHelper.getReadableDatabase();
		 
		 Cursor c = db.rawQuery("SELECT id_article, titre_article, chapeau_article, type_chapeau_article, contenu_article, date_article, auteur_article, image_article " +
		 		" FROM ARTICLE", null);
		 // The loop walks the cursor by count after moveToFirst, so an empty table gives an empty
		 // list without touching any column.
		 c.moveToFirst();
		 
		 
		 URI adresse = null;
		 byte[] blob;
		 
		 for (int i = 0; i<c.getCount(); i++) {
			 
			 // A stored blob is decoded into the entry's bitmap, and a null blob uses a null
			 // bitmap. For favorites, the comments flag is always false and the URI always null.
			 blob = c.getBlob(c.getColumnIndex("image_article"));
			 if (blob == null) {
				 
				 model.add(new TimeLineEntry(c.getString(c.getColumnIndex("titre_article")), 
						 				false,
						 				c.getString(c.getColumnIndex("chapeau_article")),
						 				c.getString(c.getColumnIndex("type_chapeau_article")),
						 				c.getString(c.getColumnIndex("contenu_article")),
						 				c.getString(c.getColumnIndex("date_article")),
						 				c.getString(c.getColumnIndex("auteur_article")),
						 				c.getInt(c.getColumnIndex("id_article")),
						 				adresse,
						 				null));
			 } else {
				 model.add(new TimeLineEntry(c.getString(c.getColumnIndex("titre_article")), 
		 				 				false,
		 				 				c.getString(c.getColumnIndex("chapeau_article")),
		 				 				c.getString(c.getColumnIndex("type_chapeau_article")),
		 				 				c.getString(c.getColumnIndex("contenu_article")),
		 				 				c.getString(c.getColumnIndex("date_article")),
		 				 				c.getString(c.getColumnIndex("auteur_article")),
		 				 				c.getInt(c.getColumnIndex("id_article")),
		 				 				adresse,
		 				 				BitmapFactory.decodeByteArray(blob, 0, blob.length)));
			 }
			 c.moveToNext();
		 }
		 
		 c.close();
		 db.close();
		
		 return model;
	}
	
	
	
	//////////////// VIDEOS ////////////////
	
	public static ArrayList<YoutubeVideo> loadSavedVideos(Activity context) {		
		
		// VIDEO_SAVED has no comments column (see createTableVideo), so comments are not read.
		// url_rtsp is not loaded here either.
		SQLiteOpenHelper dbHelper = new MainBase(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		 String tableVideo = "VIDEO_SAVED";
		
		 try {
			 
			 
			 ArrayList<YoutubeVideo> list = new ArrayList<YoutubeVideo>();

			 // Any failure, such as the table not existing yet, is caught and returns null instead
			 // of an empty list. The finally always closes the database.
			 Cursor c = db.rawQuery("SELECT * FROM " + tableVideo, null);
			 c.moveToFirst();
		
			 for(int i = 0; i<c.getCount(); i++) {
				 
				YoutubeVideo video = new YoutubeVideo();
				video.setId(c.getString(c.getColumnIndex("id")));
				video.setTitle(c.getString(c.getColumnIndex("title")));
				video.setContent(c.getString(c.getColumnIndex("description")));
				video.setDuration(c.getString(c.getColumnIndex("duration")));
				video.setLink(c.getString(c.getColumnIndex("link")));
				video.setNote(c.getString(c.getColumnIndex("rating")));
				video.setPublished(c.getString(c.getColumnIndex("published")));
				video.setTotalViews(c.getString(c.getColumnIndex("views")));
				video.setTotalVotes(c.getString(c.getColumnIndex("votes")));
				video.setURLThumbnail(c.getString(c.getColumnIndex("url_thumb")));
				video.setURLVideo(c.getString(c.getColumnIndex("url_video")));
				
				list.add(video);
				c.moveToNext();
			 }

			 c.close();
			 return list;
			 
		 } catch (Exception ex) {
			 Log.e("SQLite", "Error loading database video");
			 return null;
		 } finally {
			 db.close();
		 }
		
		
	}
	
	public static boolean databaseEmpty(Activity context, int activity) {
		
		boolean result = true;
		
		SQLiteOpenHelper dbHelper = new MainBase(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		 
		 // Only the article table is queried. Emptiness means that ARTICLE<n> has zero rows. A
		 // missing table throws SQLiteException, which is not caught here.
		 String tableArticle = "ARTICLE" + activity;
		 String tableImage = "IMAGE" + activity;
		 String tableImageArt = "IMAGES_ART" + activity;
		 
		// On verifie si la table contient de choses
		 Cursor c = db.rawQuery("SELECT titre_article FROM " + tableArticle, null);
		 
		 if (c.getCount() != 0) {
			 result = false;
		 }
		 
		 c.close();
		 db.close();
		
		return result;
	}
	
	public static boolean databaseVideosEmpty(Activity context, int activity) {
		
		boolean result = true;
		
		SQLiteOpenHelper dbHelper = new MainBase(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		 
		 // Same test as databaseEmpty on VIDEO<n>: true when it has no rows, and an exception when
		 // the table does not exist.
		 String tableVideo = "VIDEO" + activity;
		 
		// On verifie si la table contient de choses
		 Cursor c = db.rawQuery("SELECT title FROM " + tableVideo, null);
		 
		 if (c.getCount() != 0) {
			 result = false;
		 }
		 
		 c.close();
		 db.close();
		
		return result;
	}
	
	////////////////// IMAGES ////////////////////////
	
	public static boolean databasePicturesEmpty(Activity context, int activity) {
		
		boolean result = true;
		
		SQLiteOpenHelper dbHelper = new MainBase(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		 
		 // Same test on PICTURES<n>, which createTablePictures creates.
		 String table = "PICTURES" + activity;
		 
		// On verifie si la table contient de choses
		 Cursor c = db.rawQuery("SELECT pic_url FROM " + table, null);
		 
		 if (c.getCount() != 0) {
			 result = false;
		 }
		 
		 c.close();
		 db.close();
		
		return result;
	}
	
	/**
	 * Section tables get the section number as a suffix. The favorites side uses the unsuffixed
	 * names in FavorisBase.
	 */
	public static ArrayList<ImagesArticle> getBackImg(Context ctx, int activiteMere, int id) {
		
		String tableArticle = "ARTICLE";
		String tableImage = "IMAGE";
		String tableImageArt = "IMAGES_ART";
		SQLiteOpenHelper dbHelper;
		
		// 11 : activite des favoris
		if (activiteMere == 11) {
			dbHelper = new FavorisBase(ctx);
		} else {
			dbHelper = new MainBase(ctx);
			tableArticle = tableArticle + activiteMere;
			tableImage = tableImage + activiteMere;
			tableImageArt = tableImageArt + activiteMere;
			
		}
		
		 // liste stays null, not empty, when the article has no image rows, so every caller must
		 // check for null before iterating.
		 ArrayList<ImagesArticle> liste = null;
		 
		 SQLiteDatabase db = dbHelper.getReadableDatabase();
	
		 Cursor c = db.rawQuery("SELECT nom_image, url_image, id_article FROM " + tableImageArt + 
				 " WHERE id_article="+id+";", null);
		 
		 if (c.getCount() != 0) {
			 
			 liste = new ArrayList<ImagesArticle>() ;
			 
			 c.moveToFirst();
			 
			 while (!c.isAfterLast()) {
					 
				ImagesArticle ia = new ImagesArticle ();
	    		// Only the name and URL are copied into each ImagesArticle. The selected
	    		// id_article column is not stored.
	    		ia.setNomImage(c.getString(c.getColumnIndex("nom_image")));
	    		ia.setUrlImage(c.getString(c.getColumnIndex("url_image")));
	    		liste.add(ia);
				c.moveToNext();
			 }
		 }
	
		 c.close();
		 db.close();
		 
		return liste;
	
	}
	
	/**
	 * Builds a map from attachment URL to attachment name. Several rows with the same URL collapse
	 * into one entry, and the last row read wins. It returns null when there are none.
	 */
	public static HashMap<String, String> getBackPJ(Context ctx, int activiteMere, int id) {
		
		String tablePJ = "PJ_ART";
		SQLiteOpenHelper dbHelper;
		
		if (activiteMere == 11) {
			dbHelper = new FavorisBase(ctx);
		} else {
			dbHelper = new MainBase(ctx);
			tablePJ = tablePJ + activiteMere;
		}
		
		 HashMap<String, String> liste = null;
		 
		 SQLiteDatabase db = dbHelper.getReadableDatabase();
	
		 Cursor c = db.rawQuery("SELECT * FROM " + tablePJ + 
				 " WHERE id_article="+id+";", null);
		 
		 if (c.getCount() != 0) {
			 
			 liste = new HashMap<String, String>() ;
			 
			 c.moveToFirst();
			 
			 while (!c.isAfterLast()) {
								 
	    		liste.put(c.getString(c.getColumnIndex("url_pj")), 
	    				c.getString(c.getColumnIndex("pj_name")));
				c.moveToNext();
			 }
		 }
	
		 c.close();
		 db.close();
		 dbHelper.close();
		 
		return liste;
	
	}
	
	/**
	 * Reports whether the attachments table for that side can be queried at all. A SQLiteException
	 * from the probe, typically a missing table, gives false.
	 */
	public static boolean tablePJ(Context ctx, int activiteMere) {
		
		boolean result = true;
		
		String tablePJ = "PJ_ART";
		SQLiteOpenHelper dbHelper;
		
		if (activiteMere == 11) {
			dbHelper = new FavorisBase(ctx);
		} else {
			dbHelper = new MainBase(ctx);
			tablePJ = tablePJ + activiteMere;
		}
		
		 SQLiteDatabase db = null;

		try {
			db = dbHelper.getReadableDatabase();
			 Cursor c = db.rawQuery("SELECT * FROM " + tablePJ + ";", null);
			 c.close();
		 } catch (SQLiteException ex) {
			 result = false;
		 } finally {
			 db.close();
			 dbHelper.close();
		 }
		 
		return result;
	
	}
	
	public static void flushDatabase(final Context ctx) {
		try {
			// The static version is set before the helper is constructed, so any use of it while
			// the helper is built or opened sees 2.
			FavorisBase.DATABASE_VERSION = 2;
			SQLiteOpenHelper dbHelper =  new FavorisBase(ctx);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			FavorisBase.createTablePJ(db);
			// The attachments table is created in favorites before the news database file named by
			// Fixes.nomBaseNews is deleted. All section caches are removed while favorites are
			// kept. An exception at any step silently skips the remaining steps.
			ctx.deleteDatabase(Fixes.nomBaseNews);
			dbHelper.close();
		} catch (Exception ex) {
			
		}
	}
	
	/**
	 * Looks up an article's short URL in the table chosen by the section number, in the same way
	 * as getBackImg.
	 */
	public static String getBackUrlArticle(Context ctx, int activiteMere, int id) {
		
		String result = null;
		String tableArticle = "ARTICLE";
		String tableImage = "IMAGE";
		String tableImageArt = "IMAGES_ART";
		SQLiteOpenHelper dbHelper;
		
		if (activiteMere == 11) {
			dbHelper = new FavorisBase(ctx);
		} else {
			dbHelper = new MainBase(ctx);
			tableArticle = tableArticle + activiteMere;
			tableImage = tableImage + activiteMere;
			tableImageArt = tableImageArt + activiteMere;			
		}
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		
		Cursor c = db.rawQuery("SELECT short_url_article FROM " + tableArticle + " WHERE id_article=" + id, null);
		
		// A result is returned only for exactly one matching row. Zero rows, or a repeated
		// id_article, give null.
		if (c.getCount() == 1) {
			c.moveToFirst();
			result = c.getString(c.getColumnIndex("short_url_article"));
		}
		c.close();
		db.close();
		
		return result;
	}
	
	/**
	 * Returns [previous, next] in cursor order, with null for a missing neighbour. It returns an
	 * empty list when the table is empty or the id is not found.
	 */
	public static ArrayList<Article> loadArticleNextAndPrev(Activity context, int activiteMere, int id) {
		 ArrayList<Article> liste = new ArrayList<Article>();
		 Article next = new Article();
		 Article prev = new Article();
		 
		String tableArticle = "ARTICLE";
		String tableImage = "IMAGE";
		String tableImageArt = "IMAGES_ART";
		 SQLiteOpenHelper dbHelper;
		 
			if (activiteMere == 11) {
				dbHelper = new FavorisBase(context);
			} else {
				dbHelper = new MainBase(context);
				tableArticle = tableArticle + activiteMere;
				tableImage = tableImage + activiteMere;
				tableImageArt = tableImageArt + activiteMere;			
			}
		 
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor c = db.rawQuery("SELECT * FROM " + tableArticle, null);
	
		if (c.getCount() > 0) {
			c.moveToFirst();
		
			for (int i =0; i<c.getCount();i++) {
				
				int idArticle = c.getInt(c.getColumnIndex("id_article"));
				
				// Example with ids [7, 4, 9] and id 4 found at i = 1: moveToPrevious reaches 7 as
				// the previous article, and moveToPosition(2) reaches 9 as the next. For id 9, the
				// next position is 3, so moveToPosition fails and null is added.
				if (idArticle == id) {					
					if (c.moveToPrevious()){
						prev.setId(c.getInt(c.getColumnIndex("id_article")));
						prev.setTitre(c.getString(c.getColumnIndex("titre_article")));
						prev.setComments(Boolean.parseBoolean(c.getString(c.getColumnIndex("comments_article"))));
						prev.setUrlArticle(c.getString(c.getColumnIndex("url_article")));
						prev.setShortUrlArticle(c.getString(c.getColumnIndex("short_url_article")));
						prev.setChapeau(c.getString(c.getColumnIndex("chapeau_article")));
						prev.setTypeChapeau(c.getString(c.getColumnIndex("type_chapeau_article")));
						prev.setContenu(c.getString(c.getColumnIndex("contenu_article")));
						prev.setDate(c.getString(c.getColumnIndex("date_article")));
						prev.setAuteur(c.getString(c.getColumnIndex("auteur_article")));
						liste.add(prev);
					} else {
						
						liste.add(null);
					}
					
					// An absolute position is used because moveToPrevious above has already moved
					// the cursor away from i.
					if (c.moveToPosition(i+1)) {
						next.setId(c.getInt(c.getColumnIndex("id_article")));
						next.setTitre(c.getString(c.getColumnIndex("titre_article")));
						next.setComments(Boolean.parseBoolean(c.getString(c.getColumnIndex("comments_article"))));
						next.setUrlArticle(c.getString(c.getColumnIndex("url_article")));
						next.setShortUrlArticle(c.getString(c.getColumnIndex("short_url_article")));
						next.setChapeau(c.getString(c.getColumnIndex("chapeau_article")));
						next.setTypeChapeau(c.getString(c.getColumnIndex("type_chapeau_article")));
						next.setContenu(c.getString(c.getColumnIndex("contenu_article")));
						next.setDate(c.getString(c.getColumnIndex("date_article")));
						next.setAuteur(c.getString(c.getColumnIndex("auteur_article")));
						liste.add(next);
						
					} else {
						liste.add(null);
					}
					break;
				} else {
					c.moveToNext();
				}
				
			}
		}
		c.close();
		db.close();
	
		 return liste;
	}
	
	/**
	 * Works like loadArticleNextAndPrev for videos. Section 11 reads VIDEO_SAVED in MainBase, not
	 * a favorites database.
	 */
	public static ArrayList<YoutubeVideo> loadVideoNextAndPrev(Activity context, int activiteMere, String id) {
		 ArrayList<YoutubeVideo> liste = new ArrayList<YoutubeVideo>();
		 YoutubeVideo next = new YoutubeVideo();
		 YoutubeVideo prev = new YoutubeVideo();
		 
		 SQLiteOpenHelper dbHelper = new MainBase(context);
		 String tableVideo = "VIDEO";

		 if (activiteMere == 11) {
				tableVideo = tableVideo + "_SAVED";
		} else {
				tableVideo = tableVideo + activiteMere;
		}
		 
		 
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor c = db.rawQuery("SELECT * FROM " + tableVideo, null);
	
		if (c.getCount() > 0) {
			c.moveToFirst();
		
			for (int i =0; i<c.getCount();i++) {
				
				String idVideo = c.getString(c.getColumnIndex("id"));
				
				// Ids are compared ignoring case. Rows with a null id are skipped.
				if (idVideo != null && idVideo.equalsIgnoreCase(id)) {	
									
					if (c.moveToPrevious()){
						prev.setId(c.getString(c.getColumnIndex("id")));
						prev.setTitle(c.getString(c.getColumnIndex("title")));
						// VIDEO_SAVED has no comments column, so the flag is read only for section
						// tables. url_rtsp is read on both sides; rtspExists and rtspSavedExists
						// add that column where it is missing.
						if (activiteMere != 11) {
							prev.setComments(Boolean.parseBoolean(c.getString(c.getColumnIndex("comments"))));
						}
						prev.setContent(c.getString(c.getColumnIndex("description")));							
						prev.setDuration(c.getString(c.getColumnIndex("duration")));
						prev.setLink(c.getString(c.getColumnIndex("link")));
						prev.setNote(c.getString(c.getColumnIndex("rating")));
						prev.setPublished(c.getString(c.getColumnIndex("published")));
						prev.setTotalViews(c.getString(c.getColumnIndex("views")));
						prev.setTotalVotes(c.getString(c.getColumnIndex("votes")));
						prev.setURLThumbnail(c.getString(c.getColumnIndex("url_thumb")));
						prev.setURLVideo(c.getString(c.getColumnIndex("url_video")));
						prev.setRtspUrl(c.getString(c.getColumnIndex("url_rtsp")));
						liste.add(prev);
					} else {
					
						liste.add(null);
					}
				
					if (c.moveToPosition(i+1)) {
					    				    	
						next.setId(c.getString(c.getColumnIndex("id")));
						next.setTitle(c.getString(c.getColumnIndex("title")));
						if (activiteMere != 11) {
							next.setComments(Boolean.parseBoolean(c.getString(c.getColumnIndex("comments"))));
						}
						next.setContent(c.getString(c.getColumnIndex("description")));							
						next.setDuration(c.getString(c.getColumnIndex("duration")));
						next.setLink(c.getString(c.getColumnIndex("link")));
						next.setNote(c.getString(c.getColumnIndex("rating")));
						next.setPublished(c.getString(c.getColumnIndex("published")));
						next.setTotalViews(c.getString(c.getColumnIndex("views")));
						next.setTotalVotes(c.getString(c.getColumnIndex("votes")));
						next.setURLThumbnail(c.getString(c.getColumnIndex("url_thumb")));
						next.setURLVideo(c.getString(c.getColumnIndex("url_video")));
						next.setRtspUrl(c.getString(c.getColumnIndex("url_rtsp")));
						liste.add(next);
						
					} else {
						liste.add(null);
					}
					break;
				} else {
					c.moveToNext();
				}
				
			}
		}
		c.close();
		db.close();
	
		 return liste;
	}
	
	public static boolean isFavoris(Activity context, int id) {
		boolean result = false;
		
		SQLiteOpenHelper dbHelper = new FavorisBase(context);
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		 
		 // True only when exactly one favorite row has this id.
		 Cursor c = db.rawQuery("SELECT id_article FROM ARTICLE WHERE id_article="+id+";", null);
		 
		 if (c.getCount() == 1) {
			 result = true;
		 }
		 c.close();
		 db.close();
		 
		 return result;
	}
	
	public static boolean isVideoSaved(Activity context, String url) {
		
		boolean result = false;
		
		SQLiteOpenHelper dbHelper = new MainBase(context);
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		 
		 // The URL is bound as a parameter rather than concatenated. String.valueOf turns a null
		 // url into the text "null", which is then matched literally.
		 Cursor c = db.rawQuery("SELECT url_video FROM VIDEO_SAVED WHERE url_video=?;", new String[] { String.valueOf(url) });
		 
		 if (c.getCount() == 1) {
			 result = true;
		 }
		 c.close();
		 db.close();
		 
		 return result;
	}
	
	public static void rtspExists(Context ctx, int type) {
		
		boolean result = true;
		
		SQLiteOpenHelper dbHelper = new MainBase(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		try {
		    // Probes for the column by selecting it. A SQLiteException means the column, or the
		    // whole table, is missing.
		    Cursor c = db.rawQuery("SELECT url_rtsp FROM VIDEO"+type+";", null);
		    c.close();
		} catch (SQLiteException e) {
		    result = false;
		}
		
		if (!result) {
			  try {
				  // Adds the column to an existing VIDEO<n>. If the table itself does not exist,
				  // the ALTER fails as well and is only logged.
				  db.execSQL("ALTER TABLE VIDEO" + type + " ADD COLUMN url_rtsp TEXT;");
				} catch (SQLiteException e) {
				    Log.i("SQL", "Table doesn't exit");
				}
		}
		
		db.close();
	}
	
	/**
	 * Same column probe and ALTER as rtspExists, applied to the shared VIDEO_SAVED table.
	 */
	public static void rtspSavedExists(Context ctx) {
		
		boolean result = true;
		
		SQLiteOpenHelper dbHelper = new MainBase(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		try {
		    Cursor c = db.rawQuery("SELECT url_rtsp FROM VIDEO_SAVED;", null);
		    c.close();
		} catch (SQLiteException e) {
		    result = false;
		}
		
		if (!result) {
			  try {
				  db.execSQL("ALTER TABLE VIDEO_SAVED ADD COLUMN url_rtsp TEXT;");
				} catch (SQLiteException e) {
				    Log.i("SQL", "Table doesn't exit");
				}
		}
		
		db.close();
	}
	
	
	/**
	 * Toggles a video in VIDEO_SAVED. If it is not saved, its row is copied from the source table;
	 * if it is already saved, it is deleted. Nothing happens when the source table has no row with
	 * this URL.
	 */
	public static void addOrDeleteVideoSaved(Activity context, int activiteMere, String url) {
		
		SQLiteOpenHelper dbHelper = new MainBase(context);
		
		String tableVideo;
		
		// With section 11 the source is VIDEO_SAVED itself, so a found row is already saved and
		// the call always takes the delete branch.
		if (activiteMere == 11) {
			tableVideo = "VIDEO_SAVED";
		} else {
			tableVideo = "VIDEO" + activiteMere;
		}
		
		 String tableImage = "IMAGE" + activiteMere;
		 
		 SQLiteDatabase db = dbHelper.getReadableDatabase();
		 
		// Ouverture de la base en ecriture
		 SQLiteOpenHelper dbFavoris = new MainBase(context);
		 SQLiteDatabase db2 =  dbFavoris.getWritableDatabase();

		 Cursor c = db.rawQuery("SELECT * FROM "+tableVideo+" WHERE url_video=?;", new String[] { String.valueOf(url) });
		 c.moveToFirst();
	
		 if(c.getCount() != 0) {
			 		 	
			 ContentValues cv = new ContentValues();
			 // isVideoSaved opens its own helper on the same database while db and db2 stay open.
			 if (!isVideoSaved(context, url)){
				 cv.put("id", c.getString(c.getColumnIndex("id")));
				 cv.put("title", c.getString(c.getColumnIndex("title")));
				 cv.put("link", c.getString(c.getColumnIndex("link")));
				 cv.put("url_thumb", c.getString(c.getColumnIndex("url_thumb")));
				 cv.put("duration", c.getString(c.getColumnIndex("duration")));
				 cv.put("published", c.getString(c.getColumnIndex("published")));
				 cv.put("url_video", c.getString(c.getColumnIndex("url_video")));
				 cv.put("url_rtsp", c.getString(c.getColumnIndex("url_rtsp")));
				 cv.put("description", c.getString(c.getColumnIndex("description")));
				 cv.put("rating", c.getString(c.getColumnIndex("rating")));
				 cv.put("votes", c.getString(c.getColumnIndex("votes")));
				 cv.put("views", c.getString(c.getColumnIndex("views")));
				 
				// On verifie si les images existent
				 Cursor c3 = db.rawQuery("SELECT id_image, url_image, image_article " +
				 		" FROM "+ tableImage + 
				 		" WHERE url_image=?;", new String[] { String.valueOf(c.getString(c.getColumnIndex("url_thumb"))) });
				 // The thumbnail blob is looked up in IMAGE<n> by the thumbnail URL. If it is
				 // absent, the saved row simply has no image. The comments column is not copied
				 // because VIDEO_SAVED lacks it.
				 c3.moveToFirst();
				 
				 if (c3.getCount() != 0) {
					 cv.put("image_article", c3.getBlob(c3.getColumnIndex("image_article")));
				 }
				 
				 // id is the primary key of VIDEO_SAVED, so SQLiteDatabase.insert returns -1
				 // rather than throwing if the same id is already there.
				 db2.insert("VIDEO_SAVED", "urlImage_article", cv);
				 c3.close();
				 
			 } else {				
				 // Deletion matches on url_video, the same key used to find the source row and to
				 // test whether the video is saved.
				 db2.execSQL("DELETE FROM VIDEO_SAVED WHERE url_video=?;", new Object[] { String.valueOf(url) });
			 }
			 c.close();
			 db.close();
		 }
		 
		 db2.close();
	}
	
	
	/**
	 * Toggles an article in FavorisBase. Adding copies the article row, its cached image blob, its
	 * IMAGES_ART rows and its PJ_ART rows. Removing deletes the image files and all three kinds of
	 * favorite row. Nothing happens when the source table has no row with this id.
	 */
	public static void addOrDeleteFavoris(Activity context, int activiteMere, int id) {
		
		String tableArticle = "ARTICLE";
		String tableImage = "IMAGE";
		String tableImageArt = "IMAGES_ART";
		String tablePJ = "PJ_ART";
		 SQLiteOpenHelper dbHelper;
		 
		if (activiteMere == 11) {
			dbHelper = new FavorisBase(context);
		} else {
			dbHelper = new MainBase(context);
			tableArticle = tableArticle + activiteMere;
			tableImage = tableImage + activiteMere;
			tableImageArt = tableImageArt + activiteMere;
			tablePJ = tablePJ + activiteMere;
		}
		 
		 SQLiteDatabase db = dbHelper.getReadableDatabase();
		 
		// Ouverture de la base favorite
		 SQLiteOpenHelper dbFavoris = new FavorisBase(context);
		 SQLiteDatabase db2 =  dbFavoris.getWritableDatabase();

		 Cursor c = db.rawQuery("SELECT * FROM "+ tableArticle +" WHERE " + "id_article" + "=" + id +";", null);
		 c.moveToFirst();
	
		 if(c.getCount() != 0) {
			 		 	
			 ContentValues cv = new ContentValues();
			 // Only the listed columns are copied. comments_article and urlImage_article are not
			 // stored in the favorite row.
			 if (!isFavoris(context, id)){
				 
				 cv.put("id_article", id);
				 cv.put("url_article", c.getString(c.getColumnIndex("url_article")));
				 cv.put("short_url_article", c.getString(c.getColumnIndex("short_url_article")));
				 cv.put("titre_article", c.getString(c.getColumnIndex("titre_article")));
				 cv.put("chapeau_article", c.getString(c.getColumnIndex("chapeau_article")));
				 cv.put("type_chapeau_article", c.getString(c.getColumnIndex("type_chapeau_article")));
				 cv.put("contenu_article", c.getString(c.getColumnIndex("contenu_article")));
				 cv.put("date_article", c.getString(c.getColumnIndex("date_article")));
				 cv.put("auteur_article", c.getString(c.getColumnIndex("auteur_article")));
				 
				// On verifie si les images existent
				 Cursor c3 = db.rawQuery("SELECT * " +
				 		" FROM "+ tableImage + 
				 		" WHERE " + "url_image" + "=?;", new String[] { String.valueOf(c.getString(c.getColumnIndex("urlImage_article"))) });
				 // The image cache in IMAGE<n> is matched on the article's urlImage_article, the
				 // key that loadDatabase also uses.
				 c3.moveToFirst();
				 
				 if (c3.getCount() != 0) {
					 cv.put("image_article", c3.getBlob(c3.getColumnIndex("image_article")));
				 }
				 
				 db2.insert("ARTICLE", "urlImage_article", cv);
				 c3.close();
				 
				 // On doit récuperer les images de l'article
	    		Cursor cImages = db.rawQuery("SELECT * " +
					 		" FROM "+ tableImageArt + " WHERE " + "id_article" +"=" + id +";", null);
			 
				 cImages.moveToFirst();
				 if (cImages.getCount() != 0) {
					 // A single ContentValues is reused across rows. Each pass overwrites the same
					 // three keys, so no value from a previous row is carried over.
					 ContentValues cv1 = new ContentValues();						 

					 for (int i = 0; i<cImages.getCount(); i++) {							 
						 cv1.put("nom_image", cImages.getString(cImages.getColumnIndex("nom_image")));
						 cv1.put("url_image", cImages.getString(cImages.getColumnIndex("url_image")));	
						 cv1.put("id_article", id);
						 db2.insert("IMAGES_ART", "", cv1);
						 cImages.moveToNext();
					 }
				 }
				 cImages.close();
				 
				// On récupères les PJ de l'article 
				 Cursor cPJ = db.rawQuery("SELECT * " +
					 		" FROM "+ tablePJ + " WHERE " + "id_article" +"=" + id +";", null);
				 	
				 // Attachments are copied into the unsuffixed PJ_ART table, which flushDatabase
				 // creates in FavorisBase.
				 cPJ.moveToFirst();
				 if (cPJ.getCount() != 0) {
					 ContentValues cv1 = new ContentValues();						 

					 for (int i = 0; i<cPJ.getCount(); i++) {							 
						 cv1.put("pj_name", cPJ.getString(cPJ.getColumnIndex("pj_name")));
						 cv1.put("url_pj", cPJ.getString(cPJ.getColumnIndex("url_pj")));	
						 cv1.put("id_article", id);
						 db2.insert("PJ_ART", "", cv1);
						 cPJ.moveToNext();
					 }
				 }
				 cPJ.close();
				 
			 } else {				
				 // deleteImagesArticle reads the favorites IMAGES_ART rows to learn which file
				 // names to delete. It must therefore run before those rows are deleted just
				 // below, or the files would remain.
				 deleteImagesArticle(context, Fixes.PATH_FILES, -1, id);
				 db2.execSQL("DELETE FROM ARTICLE WHERE " + "id_article" + "=" + id+";");
				 db2.execSQL("DELETE FROM IMAGES_ART WHERE " + "id_article" + "=" + id+";");
				 db2.execSQL("DELETE FROM PJ_ART WHERE " + "id_article" +"=" + id+";");
			 }
			 c.close();
			 db.close();
		 }
		 
		 db2.close();
		 dbHelper.close();
	}
	
	
	////////////////////
	
	// Creation des tables
	public static void createTables(Activity context, int type) {
	
		SQLiteOpenHelper dbHelper = new MainBase(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		 
		 try {
			 // CREATE TABLE has no IF NOT EXISTS. When ARTICLE<n> already exists, this first
			 // statement throws and the remaining three are skipped, and the catch logs it as the
			 // tables already existing.
			 db.execSQL("CREATE TABLE ARTICLE"+type+"(id INTEGER PRIMARY KEY AUTOINCREMENT, id_article INTEGER, " +
			 		"comments_article TEXT, titre_article TEXT, chapeau_article TEXT, " +
			 		"type_chapeau_article TEXT, contenu_article TEXT, date_article TEXT, " +
			 		"auteur_article TEXT, url_article TEXT, short_url_article TEXT, urlImage_article TEXT, image_article BLOB);");
			 db.execSQL("CREATE TABLE IMAGE" + type+"(id_image INTEGER PRIMARY KEY AUTOINCREMENT, url_image TEXT, image_article BLOB);");
			 // nom_image is the primary key, so a second image with the same name in a section is
			 // rejected by insert, which returns -1.
			 db.execSQL("CREATE TABLE IMAGES_ART"+type+"(nom_image TEXT PRIMARY KEY, url_image TEXT, id_article INTEGER);");
			 db.execSQL("CREATE TABLE PJ_ART"+type+"(pj_id INTEGER PRIMARY KEY AUTOINCREMENT, id_article INTEGER, pj_name TEXT, url_pj TEXT);");
			 db.close();
		 } catch (Exception e) {
			 db.close();
			 Log.i("SQL", "Les tables existent deja");
		 } finally {
			 db.close();			 
		 }
	}
	
	public static void createTableVideo(Activity context, int type) {
		
		SQLiteOpenHelper dbHelper = new MainBase(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		 
		 try {
			 // Creates the section's video and image tables and the shared VIDEO_SAVED table. For
			 // any later video section, the first two statements succeed and the VIDEO_SAVED
			 // statement throws, which is caught.
			 db.execSQL("CREATE TABLE VIDEO" + type + "(id TEXT PRIMARY KEY, description TEXT, " +
				 		"comments TEXT, duration TEXT, link TEXT, published TEXT, rating TEXT, " +
				 		"title TEXT, votes TEXT, url_thumb TEXT, url_video TEXT, views TEXT, url_rtsp TEXT, " +
				 		"image_article BLOB);");
			 db.execSQL("CREATE TABLE IMAGE"+type+"(id_image INTEGER PRIMARY KEY AUTOINCREMENT, url_image TEXT, image_article BLOB);");
			 // VIDEO_SAVED has no comments column. loadSavedVideos and loadVideoNextAndPrev rely
			 // on this and skip that field for saved videos.
			 db.execSQL("CREATE TABLE VIDEO_SAVED(id TEXT PRIMARY KEY, description TEXT, " +
			 		"duration TEXT, link TEXT, published TEXT, rating TEXT, " +
			 		"title TEXT, votes TEXT, url_thumb TEXT, url_video TEXT, views TEXT, url_rtsp TEXT, image_article BLOB);");
			 db.close();
		 } catch (Exception e) {
			 db.close();
			 Log.i("SQL", "Les tables existent deja");
		 } finally {
			 db.close();			 
		 }
	}
	
	public static void createTablePictures(Context ctx, int type) {
		
		SQLiteOpenHelper dbHelper = new MainBase(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		 
		 try {
			 // pic_url is the primary key, so pictures sharing a URL keep only the first one
			 // inserted.
			 db.execSQL("CREATE TABLE PICTURES" + type + "(pic_url TEXT PRIMARY KEY, pic_title TEXT, " +
			 		"pic_type TEXT, pic_url_thumb TEXT, pic_desc TEXT, pic_height INTEGER, " +
			 		"pic_width INTEGER);");

			 db.close();
		 } catch (Exception e) {
			 db.close();
			 Log.i("SQL", "Les tables existent deja");
		 } finally {
			 db.close();			 
		 }
	}
	
	//////////////// Enregistrement bases de donnees 
	
	public static void registerInDatabase(Activity context, Articles listeArticles, int activity) {
		
		SQLiteOpenHelper dbHelper = new MainBase(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.setLockingEnabled(false);
		
		try {
			 String tableArticle = "ARTICLE" + activity;
			 String tableImage = "IMAGE" + activity;
			 String tableImageArt = "IMAGES_ART" + activity;
			 String tablePJ = "PJ_ART" + activity;
			 
			 // Suppression du contenu des tables :
			 db.execSQL("DELETE FROM " + tableArticle);
			 // The section is wiped before refilling, with no transaction. An exception midway is
			 // printed and swallowed, leaving the tables partly filled. IMAGE<n> is cleared here,
			 // but this method inserts nothing into it.
			 db.execSQL("DELETE FROM " + tableImage);
			 db.execSQL("DELETE FROM " + tableImageArt);
			 db.execSQL("DELETE FROM " + tablePJ);
			
			 ContentValues values = new ContentValues();
			 ContentValues valuesImg = new ContentValues();
			 ContentValues valuesPJ = new ContentValues();
			 // Row ids start at 1 and follow the order of the feed list, one per article.
			 int cle = 1;
			 					 
			 // values and valuesImg are reused for every row. Every key is rewritten on each pass,
			 // so no value from the previous article survives.
			 for (Article f : listeArticles.getArticles() ) {
				 values.put("id", cle);
				 values.put("id_article", f.getId());
				 values.put("comments_article", String.valueOf(f.getComments()));
				 values.put("url_article", f.getUrlArticle());
				 values.put("short_url_article", f.getShortUrlArticle());
				 values.put("titre_article", f.getTitre());
				 values.put("chapeau_article", f.getChapeau());
				 values.put("type_chapeau_article", f.getTypeChapeau());
				 values.put("contenu_article", f.getContenu());
				 
				
				 values.put("urlImage_article", f.getUrlImage());
				 values.put("date_article", f.getDate());
				 values.put("auteur_article", f.getAuteur());					 
				 
				 db.insert(tableArticle, "chapeau_article", values);
				 cle ++;
				 
				 for (ImagesArticle ia : f.getListeImg()) {
					 
						 valuesImg.put("id_article", f.getId());
						
						// Stored image names get the section number as a prefix; for example,
						// section 3 and "a.jpg" give "3_a.jpg".
						valuesImg.put("nom_image", activity+"_"+ia.getNomImage());						 
						 
						valuesImg.put("url_image", ia.getUrlImage());
						db.insert(tableImageArt, "url_image", valuesImg);						
					
				}
				 	
				 	 // Each attachment entry maps its URL (the key) to its display name (the
				 	 // value), the same shape getBackPJ rebuilds.
				 	 if (f.getHm().size() > 0) {
						
					    	for ( Map.Entry<String, String> entry : f.getHm().entrySet()) {
					    		
					    		
					    		valuesPJ.put("url_pj", entry.getKey());
					    		valuesPJ.put("pj_name", entry.getValue());						    		
					    		valuesPJ.put("id_article", f.getId());							    								    		
					    		db.insert(tablePJ, "url_pj", valuesPJ);
					    	}			    	
					}
				 
				
			 }
			
		} catch (Exception e) {
			System.out.println(e.getMessage());
		} finally {
			db.close();		
			dbHelper.close();
		}
		 
	}
	
	public static void registerVideosInDatabase(Activity context, List<YoutubeVideo> list, int activity) {
		
		SQLiteOpenHelper dbHelper = new MainBase(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.setLockingEnabled(false);

		try {
			 String tableVideo = "VIDEO" + activity;
			 String tableImage = "IMAGE" + activity;
			
			 // Suppression du contenu des tables :
			 db.execSQL("DELETE FROM " + tableVideo);
			 // Wipes the video table and its image table, then inserts the list. The image_article
			 // column is left empty by this method.
			 db.execSQL("DELETE FROM " + tableImage);
			
			 ContentValues values = new ContentValues();
			 
			 for (YoutubeVideo f : list ) {
				 
				values.put("id", f.getId());
				values.put("title", f.getTitle());
				values.put("comments", String.valueOf(f.isComments()));
				values.put("link", f.getLink());
				values.put("url_thumb", f.getURLThumbnail());
				values.put("duration", f.getDuration());
				values.put("published", f.getPublished());
				values.put("url_video", f.getURLVideo());
				values.put("url_rtsp", f.getRtspUrl());
				values.put("description", f.getContent());
				values.put("rating", f.getNote());
				values.put("votes",f.getTotalVotes());
				values.put("views", f.getTotalViews());
				
				// id is the primary key, so a repeated video id makes insert return -1 and the
				// duplicate is silently dropped.
				db.insert(tableVideo,null,values);
				
			 }
				
		} catch (Exception e) {
			 Log.e("SQLite", e.getMessage().toString());
		} finally {
			db.close();
		}
		 
	}
	
	public static void registerPicturesInDatabase(Context context, List<FlickrPicture> list, int activity) {
		
		SQLiteOpenHelper dbHelper = new MainBase(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.setLockingEnabled(false);

		try {
			 String table = "PICTURES" + activity;

			 // Suppression du contenu de la table :
			 db.execSQL("DELETE FROM " + table);
			
			 ContentValues values = new ContentValues();
			 
			 for (FlickrPicture f : list ) {
				 
				values.put("pic_url", f.getPictureUrl());
				values.put("pic_title", f.getPictureTitle());
				values.put("pic_url_thumb", f.getPictureUrlThumbnail());
				values.put("pic_type", f.getPictureType());
				values.put("pic_desc", f.getPictureDescription());
				// Height and width arrive as strings. A non-numeric one throws
				// NumberFormatException into the catch, and the pictures inserted before it stay
				// stored.
				values.put("pic_height", Integer.valueOf(f.getPictureHeight()));
				values.put("pic_width", Integer.valueOf(f.getPictureWidth()));
								
				db.insert(table,null,values);
				
			 }
				
		} catch (Exception e) {
			 Log.e("SQLite", e.getMessage().toString());
		} finally {
			db.close();
		}
		 
	}
	
	public static ArrayList<YoutubeVideo> loadVideosDatabase(Activity context, int activity) {
		SQLiteOpenHelper dbHelper = new MainBase(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		 String tableVideo = "VIDEO" + activity;
		
		 try {
			 
			 ArrayList<YoutubeVideo> list = new ArrayList<YoutubeVideo>();

			 Cursor c = db.rawQuery("SELECT * FROM " + tableVideo, null);
			 c.moveToFirst();
		
			 for(int i = 0; i<c.getCount(); i++) {
				
				YoutubeVideo video = new YoutubeVideo();
				video.setId(c.getString(c.getColumnIndex("id")));
				video.setTitle(c.getString(c.getColumnIndex("title")));
				video.setComments(Boolean.parseBoolean(c.getString(c.getColumnIndex("comments"))));
				video.setContent(c.getString(c.getColumnIndex("description")));
				video.setDuration(c.getString(c.getColumnIndex("duration")));
				video.setLink(c.getString(c.getColumnIndex("link")));
				video.setNote(c.getString(c.getColumnIndex("rating")));
				video.setPublished(c.getString(c.getColumnIndex("published")));
				video.setTotalViews(c.getString(c.getColumnIndex("views")));
				video.setTotalVotes(c.getString(c.getColumnIndex("votes")));
				video.setURLThumbnail(c.getString(c.getColumnIndex("url_thumb")));
				video.setURLVideo(c.getString(c.getColumnIndex("url_video")));
				// url_rtsp is read unconditionally. rtspExists is the method in this class that
				// adds that column to video tables created without it.
				video.setRtspUrl(c.getString(c.getColumnIndex("url_rtsp"))); 
				list.add(video);
				c.moveToNext();
			 }

			 c.close();
			 return list;
			 
		 } catch (Exception ex) {
			 Log.e("SQLite", "Error loading database video");
			 return null;
		 } finally {
			 db.close();
		 }
	}

	//////////////// Chargement de base 

	public static ArrayList<TimeLineEntry> loadDatabase(Activity context, int activity) {
		 // Works in two passes. Article columns are first copied into parallel arrays indexed by
		 // cursor position, then each IMAGE<n> row is matched to an article by URL so its bitmap
		 // lands at the same index.
		 SQLiteDatabase db = new MainBase(context).getReadableDatabase();
 
		 try {
			 String tableArticle = "ARTICLE" + activity;
			 String tableImage = "IMAGE" + activity;
			 String tableImageArt = "IMAGES_ART" + activity;

			 ArrayList<TimeLineEntry> model = new ArrayList<TimeLineEntry>();

			 Cursor c = db.rawQuery("SELECT * FROM " + tableArticle, null);
			 c.moveToFirst();
			 // Every array has the cursor's row count, so index i refers to the same article in
			 // all of them.
			 int ids[] = new int[c.getCount()];
			 String items[] = new String[c.getCount()];
			 boolean comments[] = new boolean[c.getCount()];
			 String chapeaux[] = new String [c.getCount()];
			 String typeChapeaux[] = new String [c.getCount()];
			 String urlImage[] = new String [c.getCount()];
			 String contenu [] = new String [c.getCount()];
			 String dates[] = new String[c.getCount()];
			 String auteurs[] = new String [c.getCount()];

			 for(int i = 0; i<c.getCount(); i++) {
				 ids[i] = c.getInt(c.getColumnIndex("id_article"));
				 items[i] = c.getString(c.getColumnIndex("titre_article"));
				 comments[i] = Boolean.parseBoolean(c.getString(c.getColumnIndex("comments_article")));
				 chapeaux [i] = c.getString(c.getColumnIndex("chapeau_article"));
				 typeChapeaux [i] = c.getString(c.getColumnIndex("type_chapeau_article"));
				 urlImage[i] = c.getString(c.getColumnIndex("urlImage_article"));
				 contenu [i] = c.getString(c.getColumnIndex("contenu_article")); 
				 dates[i] = c.getString(c.getColumnIndex("date_article")); 
				 auteurs [i] = c.getString(c.getColumnIndex("auteur_article")); 
					 
				 c.moveToNext();
			 }

			 c.close();

			 // Chargement des images

			 c = db.rawQuery("SELECT url_image, image_article FROM " + tableImage, null);
			 c.moveToFirst();
			 int j = 0;
			 // Array slots start out null, so articles with no matching image row keep a null
			 // bitmap.
			 Bitmap tabImages[] = new Bitmap [items.length];
			 for (int i = 0; i < tabImages.length ; i++) {
				 tabImages [i] = null;
			 }
			 while (!c.isAfterLast()) {
				 // Finds the first article whose image URL equals this image row's url_image. For
				 // example, with urlImage [null, "u1", "u2"] and an image for "u2", j skips 0
				 // (null) and 1 (no match) and stops at 2. An unmatched image leaves j equal to
				 // the length and is ignored.
				 while (j < urlImage.length && ((urlImage[j] == null) || (!urlImage[j].equals(c.getString(c.getColumnIndex("url_image")))))
				  ) {
					 if (j > urlImage.length)
						 break;
					 else
						 j ++;
				 }
				 if (j < urlImage.length) {					
					 byte[] blob = c.getBlob(c.getColumnIndex("image_article"));
					 tabImages[j] = BitmapFactory.decodeByteArray(blob, 0, blob.length);					
				 }
				 // j restarts at 0 for each image row. If two articles share one URL, only the
				 // first of them receives that bitmap.
				 j = 0;
				 c.moveToNext();
			 }		

			 c.close();
			 db.close();

			 URI tmp;
			 for(int i = 0; i<items.length; i++) {
				 // Spaces are encoded as %20 before building the URI; for example, "a b.jpg"
				 // becomes "a%20b.jpg". URI.create throws for other illegal characters, and the
				 // outer catch then makes the whole method return null.
				 if (urlImage[i] == null) { 
					 tmp = null;
				 } else {
					 // l'URL du flux peut contenir des espaces (encodés comme dans la liste)
					 tmp = URI.create(urlImage[i].replace(" ", "%20"));
				 }
				 // The constructor without a bitmap is used when no cached image was matched for
				 // this article.
				 if (tabImages[i] == null) 
					 model.add(new TimeLineEntry (items[i], comments[i], chapeaux[i], typeChapeaux[i], contenu[i], dates[i], auteurs[i], ids[i], tmp));	
				 else 
					 model.add(new TimeLineEntry (items[i], comments[i], chapeaux[i], typeChapeaux[i], contenu[i], dates[i], auteurs[i], ids[i], tmp, tabImages[i]));						 	
			 }

			 return model;
		 } catch ( Exception e) {
			 // Any failure, such as a missing table, is reported only by this print and returns
			 // null instead of a partial list.
			 System.out.println("erreur");
			 return null;
		 } finally {
			 db.close();
		 }
 
	}
	
	/**
	 * Reads back what registerPicturesInDatabase stored. It returns null on any failure, such as
	 * the table not existing yet.
	 */
	public static ArrayList<FlickrPicture> loadPicturesDatabase(Context context, int activity) {
		SQLiteOpenHelper dbHelper = new MainBase(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		 String table = "PICTURES" + activity;
		
		 try {
			 
			 ArrayList<FlickrPicture> list = new ArrayList<FlickrPicture>();

			 Cursor c = db.rawQuery("SELECT * FROM " + table, null);
			 c.moveToFirst();
		
			 for(int i = 0; i<c.getCount(); i++) {
				
				FlickrPicture pic = new FlickrPicture();
				pic.setPictureUrl(c.getString(c.getColumnIndex("pic_url")));
				pic.setPictureTitle(c.getString(c.getColumnIndex("pic_title")));
				pic.setPictureUrlThumbnail(c.getString(c.getColumnIndex("pic_url_thumb")));
				pic.setPictureType(c.getString(c.getColumnIndex("pic_type")));
				pic.setPictureDescription(c.getString(c.getColumnIndex("pic_desc")));
				// Height and width are stored as INTEGER and turned back into the String form the
				// setters take.
				pic.setPictureHeight(String.valueOf(c.getInt(c.getColumnIndex("pic_height"))));
				pic.setPictureWidth(String.valueOf(c.getInt(c.getColumnIndex("pic_width"))));

				list.add(pic);
				c.moveToNext();
			 }

			 c.close();
			 return list;
			 
		 } catch (Exception ex) {
			 Log.e("SQLite", "Error loading database pictures");
			 return null;
		 } finally {
			 db.close();
		 }
	}

}
