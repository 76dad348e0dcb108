/*
 * Shows one FlickrPicture received as the picture extra: its full-size image with a progress bar,
 * its title, and its description rendered from HTML. Tapping the image, through zoomOnImage, opens
 * FlickrZoomActivity with the same picture.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalverix.android.duonews.flickr.FlickrPicture;
import com.jalverix.android.duonews.flickr.PicturesDownloader;
import com.jalverix.android.asmartphones.R;

/**
 * Affiche les détails de l'images Flickr
 * 
 * 
 */
public class FlickrDetailsActivity extends Activity
{
	private FlickrPicture mPicture = null;
	
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The custom title must be requested before setContentView and its layout set after it.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.details_flickr);    
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_article);

        mPicture = getIntent().getParcelableExtra("picture");
        
        // Image Thumb
    	ImageView v = (ImageView) findViewById(R.id.flickr_first);
        ProgressBar pb = (ProgressBar)findViewById(R.id.pb_flickr);
    	// Loads the full-size image. This listener hides pb when the download finishes, so pb must
    	// not be null here. An image already stored is shown at once, with no download to wait for.
    	PicturesDownloader.add(mPicture.getPictureUrl(), v, new DownloadListener(v, pb));
    	if (v.getDrawable() != null)
    		pb.setVisibility(View.GONE);
    	
    	// Titre
    	TextView mTitle = (TextView) findViewById(R.id.flickr_title);
        mTitle.setTextColor(Color.parseColor("#D90000"));
        mTitle.setText(mPicture.getPictureTitle());
        
        // Description
    	TextView mDescription = (TextView) findViewById(R.id.flickr_description);
    	mDescription.setTextColor(Color.parseColor("#343434"));  
        // The description is set only when non-empty; Html.fromHtml turns its markup into styled
        // text.
        if (mPicture.getPictureDescription() != null && mPicture.getPictureDescription().length() > 0  )
        {
        	mDescription.setText(Html.fromHtml(mPicture.getPictureDescription()));
        }
    }
    
    /**
     * Unlike the grid's listener, this one also hides the progress bar it was given, once the
     * image has been handed back to the view.
     */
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
				mLoading.setVisibility(View.GONE);
				mThumb = null;
		}
    }
	
	/**
	 * Lorsque l'on clique sur l'image
	 * @param view
	 */
	public void zoomOnImage(View view)
	{
		// Calling overridePendingTransition right after startActivity replaces the default opening
		// animation with a fade.
		Intent intent = new Intent(this, FlickrZoomActivity.class);
        intent.putExtra("picture", mPicture);
        startActivity(intent);
        overridePendingTransition(R.anim.fade, R.anim.hold);
	}
}
