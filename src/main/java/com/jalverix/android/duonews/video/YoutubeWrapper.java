/*
 * Caches the views of one video row, looked up on first use, and fills them from a YoutubeVideo.
 * The play image's tag carries the video itself, and the thumbnail's tag carries either a URL
 * still to be loaded or null. populateFrom stores the three unit suffixes before anything else,
 * because formatTime reads them to render the duration.
 */
package com.jalverix.android.duonews.video;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalverix.android.asmartphones.R;

public class YoutubeWrapper {
	private TextView videoTitle = null;
	private RatingBar videoNote = null;
	private TextView videoTotalViews = null;
	private TextView videoDuration = null;
	private ImageView videoThumbnail = null;
	private ImageView videoTagPlay = null;
	private View row = null;
	
	/**
	 * Unit suffixes that formatTime appends; only populateFrom sets them.
	 */
	private String hoursV,minutesV,secondsV = null;
	
	YoutubeWrapper(View row){
		this.row = row;
	}
	
	void populateFrom(YoutubeVideo video,String hours,String minutes,String seconds) {
		this.hoursV = hours;
		this.minutesV = minutes;
		this.secondsV = seconds;
		this.getVideoTitle().setText(video.getTitle());
		this.getVideoTotalViews().setText(video.getTotalViews());
		this.getVideoDuration().setText(formatTime(video.getDuration()));
		this.getVideoTag().setTag(video);
		// A missing note shows zero stars; otherwise the note string is parsed as the star rating.
		if(video.getNote() != null){
			this.getVideoNote().setRating(Float.parseFloat(video.getNote()));
		}else
			this.getVideoNote().setRating(0);
		
		// The thumbnail tag holds the URL only when there is a URL but no bitmap; clearing it in
		// the other two cases keeps a reused row from holding the previous video's URL.
		if(video.getThumbnail() == null){
			if(video.getURLThumbnail() != null){
				try{
					this.getVideoThumbnail().setImageResource(R.drawable.video_thumbnail);
					this.getVideoThumbnail().setTag(video.getURLThumbnail());
				}catch(Throwable t){
					t.printStackTrace();
				}
			}else{
				this.getVideoThumbnail().setImageResource(R.drawable.video_thumbnail);
				this.getVideoThumbnail().setTag(null);
			}
		}else{
			this.getVideoThumbnail().setImageBitmap(video.getThumbnail());
			this.getVideoThumbnail().setTag(null);
		}
		this.getVideoTag().setImageResource(R.drawable.btn_play);
	}

	TextView getVideoTitle(){
		if(videoTitle == null){
			videoTitle = (TextView) row.findViewById(R.id.name);
			// Colour and bold face are applied once, at first lookup, and stay on the view when
			// the row is reused.
			videoTitle.setTextColor(Color.parseColor("#D90000"));
			videoTitle.setTypeface(Typeface.create("", Typeface.BOLD));
		}
		return videoTitle;
	}
	
	TextView getVideoTotalViews(){
		if(videoTotalViews == null){
			videoTotalViews = (TextView) row.findViewById(R.id.totalViews);
		}
		return videoTotalViews;
	}
	
	TextView getVideoDuration(){
		if(videoDuration == null){
			videoDuration = (TextView) row.findViewById(R.id.duration);
		}
		return videoDuration;
	}
	
	RatingBar getVideoNote(){
		if(videoNote == null){
			videoNote = (RatingBar) row.findViewById(R.id.ratingBar);
		}
		return videoNote;
	}
	
	ImageView getVideoThumbnail(){
		if(videoThumbnail == null){
			videoThumbnail = (ImageView) row.findViewById(R.id.icon);
		}
		return videoThumbnail;
	}
	
	ImageView getVideoTag(){
		if(videoTagPlay == null){
			videoTagPlay = (ImageView) row.findViewById(R.id.play);
		}
		return videoTagPlay;
	}
	
	/**
	 * Example: 3725 gives 1 hour, (3725 % 3600) / 60 = 2 minutes and 125 % 60 = 5 seconds, while
	 * 45 gives seconds only. Zero hours or minutes are left out, so 3605 prints hours and seconds,
	 * but seconds always appear.
	 */
	public String formatTime(String sec){
		int time = Integer.parseInt(sec);
		int seconds = time;
		
		int hours = time/3600;
		int mins = 0;
		
		if(hours == 0){
			if(time/60 == 0)
				mins = 0;
			else{
				mins = time/60;
				seconds = time % 60;
			}
		}else{
			mins = (time%3600)/60;
			seconds = (time%3600)%60;
		}
		
		String timeV = "";
		if(hours != 0)
			timeV += hours + this.hoursV + " ";
		if(mins != 0)
			timeV += mins + this.minutesV + " ";
		timeV += seconds + this.secondsV;
		return timeV;
	}
}
