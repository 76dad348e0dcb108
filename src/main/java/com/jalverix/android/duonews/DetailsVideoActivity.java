/*
 * Shows the details of one video on three pages of a ViewFlipper and lets the user swipe to the
 * videos before and after it. onCreate reads the video, the parent-activity code, the type and the
 * comment configuration from the intent. displayDescription then fills the first page and, for the
 * starting video, loads its neighbours from Utils into the other two pages. MyGestureDetector
 * turns horizontal swipes into shifts of currentVideo, videoPrev and videoNext, refills the page
 * that will be shown next and flips the ViewFlipper, with ecran tracking the visible page. The
 * options menu opens comments, toggles the saved state, shares the link and resizes the
 * description text, which is kept in preferences.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jalverix.android.duonews.initial.ConfigComments;
import com.jalverix.android.duonews.video.YoutubeVideo;
import com.jalverix.android.asmartphones.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DetailsVideoActivity extends Activity {

	private GestureDetector gestureDetector;
    private View.OnTouchListener gestureListener;
    
    private RelativeLayout layout1 = null;
    private RelativeLayout layout2 = null;
    private RelativeLayout layout3 = null;
    
    private ViewFlipper viewFlipper;
    private Animation slideLeftIn;
    private Animation slideLeftOut;
    private Animation slideRightIn;
    private Animation slideRightOut;
    
    /**
     * Number of the visible page, cycling 1, 2, 3. With ecran n, layout n shows currentVideo,
     * layout n+1 (wrapping from 3 to 1) holds videoNext and layout n-1 (wrapping from 1 to 3)
     * holds videoPrev.
     */
    private int ecran = 1;
    
    boolean favoris = false;
    boolean otherActivity = false;

    /**
     * Result of Utils.loadVideoNextAndPrev: index 0 is the previous video and index 1 is the next,
     * and either may be null.
     */
    private ArrayList<YoutubeVideo> listePrevNext;
    /**
     * Thumbnail view of the layout most recently filled by displayDescription; each
     * DownloadImgTask copies it when the task starts.
     */
    private ImageView thumb;
    
    YoutubeVideo videoNext = null;
    YoutubeVideo videoPrev = null;
    YoutubeVideo currentVideo = null;

    /**
     * Code of the calling activity from the intent, passed back to Utils so neighbours and saved
     * videos are looked up in the same list.
     */
    private int activiteMere = 0;
    private String firstVideo = null;
    private int typeVideo=0;
    private ConfigComments cc= null;
    /**
     * Description text size, kept between minSize and maxSize by the menu items that are disabled
     * at each bound, and saved under the "textSize" preference.
     */
    private int currentSize=17;
    private int minSize=13;
    private int maxSize=22;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.article_video);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_article);
		
		layout1 = (RelativeLayout) findViewById(R.id.ecran_un);
		layout2 = (RelativeLayout) findViewById(R.id.ecran_deux);
		layout3 = (RelativeLayout) findViewById(R.id.ecran_trois);
		viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
		
		slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
		
		// Swipes are read from every touch through dispatchTouchEvent, so they work over child
		// views as well.
		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
		  public boolean onTouch(View v, MotionEvent event) {
		    return gestureDetector.onTouchEvent(event);
		  }
		};


		// The intent must carry a "video" parcelable; "type" defaults to 0 when it is absent.
		Bundle bundle = getIntent().getExtras();
		currentVideo = bundle.getParcelable("video");
		activiteMere = bundle.getInt("activite");
		typeVideo = bundle.getInt("type",0);
		cc = bundle.getParcelable("configComments");
		

		List<String> listeParam=new ArrayList<String>();
		listeParam.add("textSize");
		// A stored size replaces the default of 17 only when exactly one value comes back; a value
		// that is not numeric makes parseInt throw here.
		List<NameValuePair> textSize=Utils.loadPreferences(DetailsVideoActivity.this, listeParam);
        if(textSize.size()==1)
      	  currentSize=	Integer.parseInt(textSize.get(0).getValue());

        
		// Remembering the first id lets displayDescription load both neighbours only for the
		// starting video. When the id is null, nothing is displayed.
		firstVideo = currentVideo.getId();
		if (firstVideo != null)
			displayDescription(layout1,currentVideo,"next");
	}
	
	/**
	 * Fills every field of one page from a video. Passing sens "next" with the starting video also
	 * loads its neighbours and fills layout2 (next) and layout3 (previous); those inner calls pass
	 * "null", so they stop without recursing further.
	 */
	private void displayDescription(RelativeLayout layout,YoutubeVideo video,String sens) {
		
		((TextView) layout.findViewById(R.id.video_title)).setText(video.getTitle());
		
		((TextView) layout.findViewById(R.id.video_published)).setText(howMuchTime(video.getPublished()));
		// The note must parse as a float, or NumberFormatException escapes to the caller; when it
		// is missing, the bar is set to 0.
		if(video.getNote()!=null)
			((RatingBar) layout.findViewById(R.id.video_rating)).setRating(Float.parseFloat(video.getNote()));
		else
			((RatingBar) layout.findViewById(R.id.video_rating)).setRating(0);
		if(video.getTotalVotes()!=null)
			((TextView) layout.findViewById(R.id.video_votes)).setText("(" + video.getTotalVotes() + " "+ getString(R.string.video_views)+ ")");
		else
			((TextView) layout.findViewById(R.id.video_votes)).setText("(" + 0+ " "+ getString(R.string.video_votes)+ ")");
		((TextView) layout.findViewById(R.id.video_duration)).setText(formatTime(video.getDuration()));
		((TextView) layout.findViewById(R.id.video_views)).setText(video.getTotalViews()+" "+ getString(R.string.video_error));
		// Type 8 content is rendered as HTML, and every other type is shown as plain text.
		if(typeVideo==8)
			((TextView) layout.findViewById(R.id.video_description)).setText(Html.fromHtml(video.getContent()));
		else
			((TextView) layout.findViewById(R.id.video_description)).setText(video.getContent());
		
		((TextView) layout.findViewById(R.id.video_description)).setTextSize(currentSize);
		
		thumb = (ImageView) layout.findViewById(R.id.thumb);
		
		// The play button's tag holds what onClickPlayVideo needs: the whole video for type 4 and
		// the video URL for the other types.
		if(typeVideo==4){
			((ImageView) layout.findViewById(R.id.video_play)).setTag(video);
		}else{
			((ImageView) layout.findViewById(R.id.video_play)).setTag(video.getURLVideo());
		}
		
		// execute runs onPreExecute on this thread at once, so the task captures the thumb of this
		// layout before the recursive calls below reassign thumb.
		new DownloadImgTask().execute(video.getURLThumbnail());
		
		if(sens.equalsIgnoreCase("next")&&video.getId().equalsIgnoreCase(firstVideo)){
			listePrevNext = Utils.loadVideoNextAndPrev(DetailsVideoActivity.this, activiteMere, video.getId());
			videoPrev= listePrevNext.get(0);
			videoNext= listePrevNext.get(1);
			if(videoNext!=null)
				displayDescription(layout2, videoNext,"null");
			if(videoPrev!=null)
				displayDescription(layout3, videoPrev,"null");
			}
	}

	/**
	 * Converts a count of seconds into up to three parts, each followed by a string resource. For
	 * "3725": h=1, m=125/60=2, s=125%60=5, giving three parts. For "45": h=0 and m=0, so only the
	 * seconds part is shown. A non-numeric string throws NumberFormatException.
	 */
	public String formatTime (String sec){
		String formattedTime = "";
		int time = Integer.parseInt(sec);
		int h = time / 3600;
		int m = ((time % 3600) / 60);
		int s = ((time % 3600) % 60);
		if (h == 0){
			if (m == 0)
				m = time / 60;
			else
				s = time % 60;
		}
		if (h != 0)
			formattedTime = h+getString(R.string.time_m)+" ";
		if (m != 0)
			formattedTime +=  m+getString(R.string.time_s)+" ";
		formattedTime += s + getString(R.string.time_year);
		return formattedTime;
	}
	

	/**
	 * Builds a relative age label from the publish date, using the largest unit that is at least 1
	 * and a plural resource when the count exceeds 1.
	 */
	public String howMuchTime(String published) {
		String val = null;
		try {
			StringTokenizer st;
			String pDate;
			String format;
			SimpleDateFormat sdf;
			
			if(typeVideo==8){
				// For type 8 the first five characters are dropped before parsing with an
				// English-month pattern and an explicit zone.
				pDate=published.substring(5);
				format = "dd MMM yyyy HH:mm:ss Z";
				sdf = new SimpleDateFormat(format, Locale.US);
				
			}else{
				// Splits on 'T' and '.', keeping date and time and dropping fractional seconds.
				// A date ending in Z is in UTC; one without a zone is read in the device's
				// default time zone.
				st = new StringTokenizer(published, "T.");
				// This needs at least two tokens, or nextToken throws and the outer catch returns
				// the fallback label.
				pDate = st.nextToken() + " " + st.nextToken();
				format = "yyyy-MM-dd HH:mm:ss";
				sdf = new SimpleDateFormat(format, Locale.US);
				if (published.endsWith("Z"))
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			
			Calendar videoDate = Calendar.getInstance();
			try {
			    // If parsing fails, videoDate keeps the current time, so diff is about 0 and the
			    // fallback label is chosen.
			    Date d = sdf.parse(pDate);
			    videoDate.setTime(d);
			}
			catch (ParseException e) {
			    System.err.println("There's an error in the Date!");
			}
			long diff = System.currentTimeMillis() - videoDate.getTimeInMillis();
			
			// The divisors in milliseconds are an average year (about 365.24 days), a twelfth of
			// that, 7 days, 24 hours and 1 hour.
			long year = diff / 31556926000l;
			long month = diff / 2629743833l;
			long week = diff / 604800000l;
			long day = diff / 86400000;
			long hour = diff / 3600000;
			
		
			
			// Example: a diff of 259200000 ms gives year, month and week of 0 and day of 3, so the
			// day branch with its plural resource is taken. A future date gives negative counts
			// and reaches the final else.
			if (0 < year) {
				if(1 < year )
					val = String.format(getString(R.string.time_recent), year + " " +getString(R.string.time_months));
				else
					val = String.format(getString(R.string.time_recent), year + " " +getString(R.string.time_month));
			} else if (0 < month) {
				if (1 < month)
					val = String.format(getString(R.string.time_recent), month + " " +getString(R.string.time_weeks));
				else
					val = String.format(getString(R.string.time_recent), month + " " +getString(R.string.time_week));
			} else if (0 < week) {
				if (1 < week)
					val = String.format(getString(R.string.time_recent), week + " " +getString(R.string.time_days));
				else
					val = String.format(getString(R.string.time_recent), week + " " +getString(R.string.time_day));
			} else if (0 < day) {
				if (1 < day)
					val = String.format(getString(R.string.time_recent), day + " " +getString(R.string.time_hours));
				else
					val = String.format(getString(R.string.time_recent), day + " " +getString(R.string.time_hour));
			} else if (0 < hour ) {
				if (1 < hour )
					val = String.format(getString(R.string.time_recent), hour + " " +getString(R.string.time_loaclized_format));
				else
					val = String.format(getString(R.string.time_recent), hour + " " +getString(R.string.time_years));
			}
			else
				val = getString(R.string.time_there);
		} catch (Exception e) {
			Log.w("Parser Youtube", e);
			val = getString(R.string.time_there);
		}
		return val;
	}
	

	/**
	 * The tag read here was set in displayDescription, so its runtime type depends on typeVideo.
	 * Without a network, only a toast is shown.
	 */
	public void onClickPlayVideo(View view){
		
		if (Utils.checkNetwork(DetailsVideoActivity.this)) {
			
				if(typeVideo==4){
					YoutubeVideo videoTag = (YoutubeVideo) view.getTag();
					if (!TextUtils.isEmpty(videoTag.getId())) {
						// On SDK levels below ECLAIR_MR1 a vnd.youtube URI is opened; otherwise
						// WebPlayerHTML5Activity gets the video id under "urlVideo".
						if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ECLAIR_MR1) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + videoTag.getId())));
								Log.i("Video", "Video Playing....");
						}else{
							Intent i = new Intent(DetailsVideoActivity.this, WebPlayerHTML5Activity.class);
							i.putExtra("urlVideo", videoTag.getId());
							startActivity(i);
						}
					} else {
						Toast.makeText(DetailsVideoActivity.this, getString(R.string.video_noconnection), 2000).show();
					}
				}else{
					String videoTag = (String) view.getTag();
					if (!TextUtils.isEmpty(videoTag)) {

						// Types 6 and 7 open WebPlayerActivity, and type 8 hands the URL to any
						// ACTION_VIEW handler. Other types with a non-empty tag do nothing.
						if((typeVideo==6) || (typeVideo==7)){
								
								Intent i = new Intent(DetailsVideoActivity.this, WebPlayerActivity.class);
								Bundle b = new Bundle();
								b.putString("urlVideo", videoTag);
								i.putExtras(b);
								startActivity(i);
							
						}else if(typeVideo==8){
							Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(videoTag));
				        	startActivity(browserIntent);
						}
						
					} else {
						Toast.makeText(DetailsVideoActivity.this, getString(R.string.video_noconnection), 2000).show();
					}
				}		
			
		} else {
			Toast.makeText(DetailsVideoActivity.this, getString(R.string.time_h),
					2000).show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.options_menu_article, menu);
	    return true;
	} 

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The first item is shown only for type 6 with a non-empty comments URL on a video that
		// allows comments.
		if((typeVideo==6 )&&(!TextUtils.isEmpty(cc.getmUrlComments())) && (currentVideo.isComments())){
			menu.getItem(0).setVisible(true);	
		}else{
			menu.getItem(0).setVisible(false);	
		}
		
		
		if((MainActivity.videoSaved)&&((typeVideo==6)||(typeVideo==7))){
			menu.getItem(1).setVisible(true);
			// The saved state is rechecked each time the menu opens, so the item title follows the
			// current video after swipes.
			favoris = Utils.isVideoSaved(DetailsVideoActivity.this,currentVideo.getURLVideo());
			if(favoris)
				menu.getItem(1).setTitle((String) getText(R.string.share));
			else
				menu.getItem(1).setTitle((String) getText(R.string.del_fav));
		}else{
			menu.getItem(1).setVisible(false);
		}
		
		// Disabling the resize item at each bound keeps currentSize inside minSize..maxSize
		// through the menu.
		if (currentSize == maxSize) {
			menu.getItem(4).setEnabled(false);
		} else {
			menu.getItem(4).setEnabled(true);
		}
		
		if (currentSize == minSize) {
			menu.getItem(3).setEnabled(false);
		} else {
			menu.getItem(3).setEnabled(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		List<NameValuePair> param=new ArrayList<NameValuePair>();
		
		// Items are chosen by the order value from the menu resource, not by their index.
		switch (item.getOrder()) {
		case 1:
			otherActivity = true;
			MainActivity.nbPageViews++;
			Intent defineIntent = new Intent(
					DetailsVideoActivity.this,
					CommentaireActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("idVideo", currentVideo.getId());
			bundle.putParcelable("configComments", cc);
			defineIntent.putExtras(bundle);
			startActivity(defineIntent);
			break;

		case 2:
			
			// favoris is flipped before the task runs; the task then adds or removes the current
			// video URL through Utils.
			if(MainActivity.videoSaved){
				if(favoris)
					favoris = false;
				else
					favoris = true;
				new AddFavorisTask().execute();
			}else
				favoris = false;
			break;

		case 3:
			
			otherActivity = true;
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(android.content.Intent.EXTRA_SUBJECT, currentVideo.getTitle());
			share.putExtra(android.content.Intent.EXTRA_TEXT, currentVideo.getLink());
			startActivity(Intent.createChooser(share, (String) getText(R.string.menu_com)));
			break;
			
		// All three pages are resized so a swipe shows the same size. The new value is then saved
		// and read back in onCreate.
		case 4:
			((TextView) layout1.findViewById(R.id.video_description)).setTextSize(currentSize-1);
			((TextView) layout2.findViewById(R.id.video_description)).setTextSize(currentSize-1);
			((TextView) layout3.findViewById(R.id.video_description)).setTextSize(currentSize-1);
			currentSize--;
			param.add(new BasicNameValuePair("textSize",String.valueOf(currentSize)));
			Utils.registerPreferences(DetailsVideoActivity.this, param);
			break;
			
		case 5:
			((TextView) layout1.findViewById(R.id.video_description)).setTextSize(currentSize+1);
			((TextView) layout2.findViewById(R.id.video_description)).setTextSize(currentSize+1);
			((TextView) layout3.findViewById(R.id.video_description)).setTextSize(currentSize+1);
			currentSize++;
			param.add(new BasicNameValuePair("textSize", String.valueOf(currentSize)));
			Utils.registerPreferences(DetailsVideoActivity.this, param);
			break;
			
		default:
			break;
		}
		return true;
	}

	
	@Override
    public boolean onTouchEvent(MotionEvent event) { 
    // Always reports the event as handled, whatever the detector returns.
    if (gestureDetector.onTouchEvent(event)) {}
    return true; 
    }

	
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) { 
		// Calling super first lets child views such as the play button still receive the event
		// before the detector sees it.
		super.dispatchTouchEvent(e);
		return gestureDetector.onTouchEvent(e); 
	}  

	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Ensures that one gesture flips at most once: it is cleared on each down event and set
		 * after a flip.
		 */
		private boolean swipe = false ;	
		
		@Override
		public boolean onDown(MotionEvent e) {
			this.swipe=false;
			return false;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			try{	
				float valX = e1.getX() - e2.getX() ;
				YoutubeVideo newCurrentVideo;
				
			// Counts as a left swipe once the finger has moved more than 20 px left in total, more
			// than 5 px in this step and less than 10 px vertically.
			if ((!swipe)&& ((valX > 20) && (distanceX > 5)&&(distanceY > -10 )&& (distanceY < 10 ))) {
				if(videoNext!=null){
					MainActivity.nbPageViews++;
					// The new current video's own neighbours are loaded so the page after it can
					// be filled before it is shown.
					listePrevNext = Utils.loadVideoNextAndPrev(DetailsVideoActivity.this, activiteMere, videoNext.getId());
					newCurrentVideo=videoNext;
					videoNext= listePrevNext.get(1);
					
					// Example: at ecran 1, layout2 already holds the next video and becomes
					// visible, so layout3 is refilled with the video after it.
					if (ecran == 1) {
						ecran = 2;
						if(listePrevNext.get(1)!=null){
							displayDescription(layout3,videoNext,"next");
						}
					} else if (ecran == 2) {
						ecran = 3;
						if(listePrevNext.get(1)!=null){
							displayDescription(layout1,videoNext,"next");
						}
					} else if (ecran == 3) {
						ecran = 1;
						if(listePrevNext.get(1)!=null){
							displayDescription(layout2,videoNext,"next");
						}
					}
					this.swipe=true;
					// The old current video becomes the previous one, which the page about to
					// leave view already shows.
					videoPrev=currentVideo;
					currentVideo=newCurrentVideo;
					favoris = Utils.isVideoSaved(DetailsVideoActivity.this,currentVideo.getURLVideo());

					viewFlipper.setInAnimation(slideLeftIn);
					viewFlipper.setOutAnimation(slideLeftOut);
					viewFlipper.showNext();
				}
			} else if ((!swipe)&& ((valX < -20)&& (distanceX < -5 )&&(distanceY > -10 )&& (distanceY < 10 )) ) {
				if(videoPrev!=null){
					// Mirrors the left swipe: the video before the new current one is written into
					// the page that showPrevious will reach next time.
					listePrevNext = Utils.loadVideoNextAndPrev(DetailsVideoActivity.this, activiteMere, videoPrev.getId());
					newCurrentVideo=videoPrev;
					videoPrev=listePrevNext.get(0);
					
					if (ecran == 1) {
						ecran = 3;
						if(listePrevNext.get(0)!=null)
							displayDescription(layout2,videoPrev,"prev");
					} else if (ecran == 2) {
						ecran = 1;
						if(listePrevNext.get(0)!=null){
							displayDescription(layout3,videoPrev,"prev");}
					} else if (ecran == 3) {
						ecran = 2;
						if(listePrevNext.get(0)!=null)
							displayDescription(layout1,videoPrev,"prev");
					}
					this.swipe=true;
					videoNext=currentVideo;
					currentVideo=newCurrentVideo;
					favoris = Utils.isVideoSaved(DetailsVideoActivity.this,currentVideo.getURLVideo());
					
					viewFlipper.setInAnimation(slideRightIn);
					viewFlipper.setOutAnimation(slideRightOut);
					viewFlipper.showPrevious();
				}
			}
			}catch(Exception e){
			}
			// Returning false leaves the gesture unconsumed; any exception during a flip is
			// swallowed, so a failed lookup leaves the pages as they were.
			return false;
			}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	

	private class AddFavorisTask extends AsyncTask<Void, Void, Void> {

		// The video shown when the task was created, even if a swipe comes before the task runs.
		private final String urlVideo = currentVideo.getURLVideo();

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread and uses the same parent-activity code as the lookups when
			// toggling the saved entry.
			Utils.addOrDeleteVideoSaved(DetailsVideoActivity.this,activiteMere, urlVideo);
			return null;
		}

	}
	
	private class DownloadImgTask extends AsyncTask<String, Void, Bitmap> {
		
		String urlImage = "";
		
		ImageView thumbView = null;
		
		@Override
		protected void onPreExecute() {
			// Runs on the thread that called execute, so it captures the thumb of the layout being
			// filled at that moment.
			this.thumbView = thumb;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			
			Bitmap img = null;

			this.urlImage = params[0];
			
			try {
				// A failed download is logged and yields null, which leaves the thumbnail
				// unchanged.
				img = Utils.downloadImage(urlImage);
			} catch (Exception e) {
				Log.i("Video", "Error downloading thumbnail");
			}

			return img;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			
			// Only a downloaded bitmap replaces the image shown by the layout.
			if (result != null)
				this.thumbView.setImageBitmap(result);
		}

	}


}
