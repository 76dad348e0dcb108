/*
 * Plays the video whose URL arrives in the "urlVideo" extra, full screen with a media controller,
 * and shows a progress bar until the stream is prepared.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.jalverix.android.asmartphones.R;

public class MediaPlayerActivity extends Activity{
	VideoView player;
	Thread deMerde;
	ProgressBar pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Both window settings must be in place before setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.video_player);
		
		player = (VideoView)findViewById(R.id.surface);
		pb = (ProgressBar)findViewById(R.id.wait);
		
		player.setKeepScreenOn(true);
		
		// A missing "urlVideo" extra makes Uri.parse throw before anything plays.
		player.setVideoURI(Uri.parse(getIntent().getStringExtra("urlVideo")));
		player.setMediaController(new MediaController(this, true));
		
		// start() runs before preparation ends. VideoView keeps start() as its target and plays
		// once the stream is ready. The prepared listener below still fires because preparation
		// completes asynchronously.
		try {
			player.start();
		} catch(Exception ex) {
			Log.e("VIDEO", "error: " + ex.getMessage(), ex);
			Toast.makeText(this, getString(R.string.video_noconnection), 2000).show();
			finish();
		}
		
		player.setOnPreparedListener(new OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				pb.setVisibility(View.GONE);
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		releaseMediaPlayer();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	private void releaseMediaPlayer() {
		if (player != null) {
			player = null;
		}
	}
}
