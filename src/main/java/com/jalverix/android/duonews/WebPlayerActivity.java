/*
 * Video screen: onCreate enables JavaScript, installs plain WebView and WebChrome clients and
 * loads the urlVideo extra. onDestroy destroys the WebView.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalverix.android.asmartphones.R;

/**
 * Joue une vidéo de la web TV ou une vidéo enregistrée : l'extra "urlVideo" est l'adresse de la
 * vidéo, ouverte dans la WebView du layout web_tv_player.
 */
public class WebPlayerActivity extends Activity {
	private WebView wv = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No title bar, so the player uses the whole window. The call must come before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_tv_player);

		wv = (WebView) findViewById(R.id.wv);
		wv.getSettings().setJavaScriptEnabled(true);
		// Le client garde la navigation dans la WebView, le chrome client laisse jouer la vidéo.
		wv.setWebViewClient(new WebViewClient());
		wv.setWebChromeClient(new WebChromeClient());
		wv.loadUrl(getIntent().getStringExtra("urlVideo"));
	}

	@Override
	protected void onDestroy() {
		// Arrête la lecture en quittant.
		wv.destroy();
		super.onDestroy();
	}
}
