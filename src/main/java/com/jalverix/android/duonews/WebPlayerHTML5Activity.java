/*
 * YouTube embed player with full-screen support. onCreate builds a WebView inside main_content and
 * gives it FullScreenChromeClient. That client moves the page's full-screen view into
 * fullscreen_custom_content and hides the WebView, then reverses this on hide. customView is the
 * shared state: non-null means full screen is showing, and onKeyDown and both client callbacks
 * check it. onDestroy destroys the WebView.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.jalverix.android.asmartphones.R;

/**
 * Joue une vidéo YouTube : l'extra "urlVideo" est l'identifiant de la vidéo, dont la page
 * d'intégration s'ouvre dans une WebView (layout webview_custom_screen). Quand la page passe la
 * vidéo en plein écran, sa vue remplace la WebView jusqu'à la sortie du plein écran ou la touche
 * retour.
 */
public class WebPlayerHTML5Activity extends Activity {
	/** Page d'intégration du lecteur, suivie de l'identifiant de la vidéo. */
	static final String URL_EMBED = "http://youtube.example/embed/";

	private WebView webView = null;
	private FrameLayout customViewContainer = null;
	/**
	 * Non-null exactly while a full-screen view is shown.
	 */
	private View customView = null;
	/**
	 * Set together with customView and used to tell the page when full screen ends.
	 */
	private WebChromeClient.CustomViewCallback customViewCallback = null;
	private View videoProgressView = null;
	/**
	 * Created with the activity, so onKeyDown can call the same client the WebView uses.
	 */
	private FullScreenChromeClient chromeClient = new FullScreenChromeClient();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview_custom_screen);

		customViewContainer = (FrameLayout) findViewById(R.id.fullscreen_custom_content);
		// Built in code rather than from the layout, then added to fill main_content.
		webView = new WebView(this);
		((FrameLayout) findViewById(R.id.main_content)).addView(webView,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(chromeClient);
		webView.loadUrl(URL_EMBED + getIntent().getStringExtra("urlVideo"));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Retour en plein écran : on revient à la page, sans quitter le lecteur.
		if (keyCode == KeyEvent.KEYCODE_BACK && customView != null) {
			chromeClient.onHideCustomView();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}

	private class FullScreenChromeClient extends WebChromeClient {

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Une seule vue plein écran à la fois.
			if (customView != null) {
				// Reporting the new view as hidden at once lets the page go on without it.
				callback.onCustomViewHidden();
				return;
			}
			customViewContainer.addView(view);
			customView = view;
			customViewCallback = callback;
			webView.setVisibility(View.GONE);
			customViewContainer.setVisibility(View.VISIBLE);
		}

		@Override
		public void onHideCustomView() {
			// Also called from onKeyDown, so a second call after the view is gone does nothing.
			if (customView == null)
				return;
			customViewContainer.removeView(customView);
			customViewContainer.setVisibility(View.GONE);
			customView = null;
			// The page is told that full screen ended only after the view is detached and
			// customView is cleared.
			customViewCallback.onCustomViewHidden();
			webView.setVisibility(View.VISIBLE);
		}

		@Override
		public View getVideoLoadingProgressView() {
			// Inflated once and reused for later videos.
			if (videoProgressView == null)
				videoProgressView = getLayoutInflater().inflate(R.layout.webview_video_loading_progress, null);
			return videoProgressView;
		}
	}
}
