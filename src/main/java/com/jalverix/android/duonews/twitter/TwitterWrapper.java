package com.jalverix.android.duonews.twitter;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalverix.android.asmartphones.R;

public class TwitterWrapper {
	/*
	 * Patron de diseno que permite guardar ya un par de vistas para poder
	 * hacer un acceso rapido con cada una a la hora de popular el listview. Patron
	 * Wrapper
	 */	
	private TextView tweetText = null;
	private TextView tweetDate = null;
	private ImageView tweetButton = null;
	private View row = null;
	
	/**
	 * Holds one row's view. Child views are looked up on first use and cached, so findViewById
	 * runs only once per row.
	 */
	TwitterWrapper(View row){
		this.row = row;
	}
	
	void populateFrom(Tweet tweet) {
		// Without this movement method, links in the HTML tweet text would not respond to taps.
		this.getTweetText().setMovementMethod(LinkMovementMethod.getInstance());
		this.getTweetText().setText(Html.fromHtml(tweet.getText()));
		this.getTweetDate().setText(tweet.getDate());
		// The tweet is stored in the button's tag so a click handler can tell which tweet this row
		// shows.
		this.getTweetButton().setTag(tweet);
	}
	
	TextView getTweetText(){
		if(tweetText == null){
			tweetText = (TextView) row.findViewById(R.id.tweet_title);
		}
		return tweetText;
	}
	
	TextView getTweetDate(){
		if(tweetDate == null){
			tweetDate = (TextView) row.findViewById(R.id.tweet_date);
		}
		return tweetDate;
	}
	
	ImageView getTweetButton() {
		if(tweetButton == null) {
			tweetButton = (ImageView) row.findViewById(R.id.tweet);
		}
		return tweetButton;
	}
}
