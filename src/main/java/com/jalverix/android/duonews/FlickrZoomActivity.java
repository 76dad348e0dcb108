/*
 * Shows one FlickrPicture, from the picture extra, full screen and without a title bar; any touch
 * on the image closes the screen with a fade-out.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalverix.android.duonews.flickr.FlickrPicture;
import com.jalverix.android.duonews.flickr.PicturesDownloader;
import com.jalverix.android.asmartphones.R;

public class FlickrZoomActivity extends Activity
{
	private FlickrPicture mPicture = null;
	
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The window feature and fullscreen flag are set before setContentView, since features
        // cannot be requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.flickr_zoom);
        
        mPicture = getIntent().getParcelableExtra("picture");
        
        // Récupération de l'image sur le serveur
        ImageView v = (ImageView) findViewById(R.id.flickr_picture_zoom);
        v.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// finish runs on the first touch event the view reports, and the event is
				// consumed.
				finish();
				overridePendingTransition(R.anim.hold, R.anim.fade_out);
				return true;
			} 
		});
    	// Loads the full-size image; when it finishes, the listener hands the URL back to
    	// PicturesDownloader for the same view with a null listener and drops its reference.
    	PicturesDownloader.add(mPicture.getPictureUrl(), v, new DownloadListener(v, null));
    }
    
    class DownloadListener implements PicturesDownloader.OnDownloadFinishedListener
    {
		private ImageView mThumb;
		private ProgressBar mLoading;
		
		public DownloadListener(ImageView thumb, ProgressBar pb)
		{
			mThumb = thumb;
			mLoading = pb;
		}

		@Override
		public void onDownloadFinished(String url)
		{
				PicturesDownloader.add(url, mThumb, null);
				mThumb = null;
		}
    }
}
