/*
 * Shows a page fetched from the "url" extra inside a WebView created at runtime, wrapped in a
 * fixed HTML shell with inline styles. The body is downloaded once and cached in the private file
 * "perso" plus the numFlux position, then read from that file on later visits. After a page loads,
 * injected script hands the page's nom_image and url_image variables to the "accessor" bridge. The
 * bridge downloads that image to a private file and then points the element's src at it with more
 * script. Links tapped in the page open outside the app.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.jalverix.android.asmartphones.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

public class PersoActivity extends Activity {
	private int pos;
	private WebView pagePerso;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_perso);
		
		RelativeLayout racine = (RelativeLayout) findViewById(R.id.perso_layout);
		pagePerso = new WebView(this);
		
		String url = getIntent().getStringExtra("url");
		// Defaults to 0 and also names the cache file, so screens opened with the same numFlux
		// read the same cached page.
		pos = getIntent().getIntExtra("numFlux", 0);
		
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT
		);
		
		pagePerso.setLayoutParams(lp);
		racine.addView(pagePerso);
		
		pagePerso.getSettings().setJavaScriptEnabled(true);
		pagePerso.setWebViewClient(new WebViewClient() {									
			public void onPageFinished(WebView view, String url) {
				// Relies on the page defining nom_image and url_image. Without the bridge,
				// window.accessor is undefined, the script stops at its first statement and the
				// loading.gif placeholder is not set.
				pagePerso.loadUrl("javascript:window.accessor.getNameOfImage(nom_image, url_image);document.getElementById(nom_image).src = \"loading.gif\";");
			}
			
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation goes to an external ACTION_VIEW intent; returning true keeps
				// the WebView on its page.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
				
				return true;
			}
		});
		
		// Le pont n'est donné à la page distante qu'à partir d'Android 4.2 : avant, ses scripts
		// atteindraient tout Java par réflexion. Dès que l'application vise 4.2 ou plus, seules les
		// méthodes annotées @JavascriptInterface leur sont ouvertes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			IJavascriptHandler handler = new IJavascriptHandler();
			pagePerso.addJavascriptInterface(handler, "accessor");
		}
		
		new DownloadHTMLFileTask().execute(url);
	}
	
	private class DownloadHTMLFileTask extends AsyncTask<String, Void, String> {

		private boolean already = true;
		
		@Override
		protected String doInBackground(String... params) {
			String html = "";
			try {
				URL url = new URL(params[0]);
				try {
					String FILENAME = "perso" + pos;
					File f = new File(Fixes.PATH_FILES + FILENAME);
					// Checked under Fixes.PATH_FILES but written with openFileOutput, so the cache
					// takes effect only if that path is the app's files directory. Once the file
					// exists, the page is never fetched again.
					if (!f.exists()) {							
						InputStreamReader reader = new InputStreamReader(url.openStream(), Charset.forName("UTF-8"));
						html = readFile(reader);
						
						FileOutputStream fos = openFileOutput(FILENAME, Context.MODE_PRIVATE);
						fos.write(html.getBytes());
						fos.close();
					} else {
						InputStream instream = openFileInput(FILENAME);
						InputStreamReader reader = new InputStreamReader(instream);
						html = readFile(reader);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			return html;
		}
		
		/**
		 * readLine drops line terminators, so lines are joined with nothing between them: "a\nb"
		 * becomes "ab". A read error returns what was read so far, and both readers are closed
		 * either way.
		 */
		private String readFile(final InputStreamReader reader) {
			String html = "";
			BufferedReader br = new BufferedReader(reader);
			
			try {
				String str;
				while ((str = br.readLine()) != null) {
					html += str;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					reader.close();
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return html;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			String html = "<html><head>" +
				"<meta http-equiv=\"Content-Type\" content=\"text/html;\" />" +
				"<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" />" +
				"<style type=\"text/css\">" +
        		"body{font-family:Helvetica;font-size:14px;}" +
        		".titre{background-color: #eeeded;color:#D90000;padding: 9px;margin-bottom: 6px;font-size: 16px;line-height: 18px;font-weight: bold;margin-left:-8px;margin-right:-8px;margin-top:-10px;}" +
        		".link{text-decoration: none;color:#D90000;}" +
        		"</style></head><body>";
			// Une page qui n'a pu être téléchargée le dit, au lieu de rester blanche
			html += result.length() > 0 ? result : getString(R.string.msg_no_username);
			html += "</body></html>";
			// The asset base URL makes relative references such as loading.gif load from the app's
			// assets.
			pagePerso.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "about:blank");
		}		
	}
	
	private static String escapeJs(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '.' || c == '_' || c == '-' || c == '/' || c == ':') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	public class IJavascriptHandler {
		IJavascriptHandler() {}
		
		private Bitmap mBitmap;
		private String nameOfImage;
		private String urlOfImage;
		
		@JavascriptInterface
		public void getNameOfImage(String nameOfImage, String urlOfImage) {
			// On crée un objet ImagesArticle puis on lance le téléchargement de l'image
			ImagesArticle ia = new ImagesArticle();
			this.nameOfImage = nameOfImage;
			this.urlOfImage = urlOfImage;
			ia.setNomImage(nameOfImage);
			ia.setUrlImage(urlOfImage);
			DownloadImg downloadImg = new DownloadImg();
			downloadImg.execute(ia);
		}
		
		private class DownloadImg extends AsyncTask<ImagesArticle, Void, Void>
		{
			String nomImage = "";
			String urlImage = "";
			String path = "";

			@Override
			protected Void doInBackground(ImagesArticle...premier)
			{
				urlImage = premier[0].getUrlImage();
				nomImage = premier[0].getNomImage();

				try
				{
					File f = new File(Fixes.PATH_FILES + nomImage);
					// An existing file is reused without downloading again.
					if (!f.exists()) {
						Bitmap bitmap = Utils.downloadImage(urlImage);
	
						// Sans image (échec du téléchargement), aucun fichier n'est ouvert : compress
						// lèverait avant la fermeture, et le fichier vide ne serait jamais retéléchargé.
						if (bitmap != null) {
							try {
								path = nomImage;
								FileOutputStream fos = openFileOutput(path, MODE_PRIVATE);
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
								try {
									fos.flush();
									fos.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
						}
					}
					// Set whether or not a file was written above; an exception thrown earlier
					// skips it.
					path = Fixes.PATH_FILES + nomImage;
				}
				catch(Exception e)
				{
					Log.i("Article", e.getMessage());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void inutilise) {
				pagePerso.loadUrl("javascript:document.getElementById('"+escapeJs(nomImage)+"').src = '"+escapeJs(path)+"';");
			}
		}
	}
}
