/*
 * Launch flow: onCreate shows the layout and starts StartTask. Its background step checks that the
 * app is active, sends the launch stats and parses the ad feed. onPostExecute then either shows a
 * blocking dialog or opens MainActivity with the four banner extras and closes itself. The active
 * flag is written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
 * the UI thread.
 */
package com.jalverix.android.asmartphones;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.jalverix.android.duonews.Fixes;
import com.jalverix.android.duonews.MainActivity;
import com.jalverix.android.duonews.Utils;
import com.jalverix.android.duonews.initial.Flux;

import org.xml.sax.InputSource;

/**
 * Écran d'accueil (lanceur) : vérifie que cette version est active, envoie le ping de lancement,
 * lit le flux de pub puis ouvre MainActivity avec les bandeaux et se ferme. Une version inactive
 * affiche app_disabled et ne va pas plus loin.
 */
public class Welcome extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bienvenue);
		new StartTask().execute();
	}

	private class StartTask extends AsyncTask<Void, Void, Flux> {

		/**
		 * Starts as true; only the background check can turn it off. When it is false,
		 * onPostExecute ignores the null result.
		 */
		private boolean active = true;

		@Override
		protected Flux doInBackground(Void... params) {
			active = Utils.appIsActive(Welcome.this);
			if (!active) {
				return null;
			}
			// Ping de lancement : envoie les stats de la session précédente et ouvre la nouvelle
			Utils.sendStats(Welcome.this, 1);
			return MainActivity.parse(new InputSource(Fixes.FLUX_PUB));
		}

		@Override
		protected void onPostExecute(Flux flux) {
			if (!active) {
				findViewById(R.id.progress).setVisibility(View.GONE);
				// Not cancelable, so back cannot dismiss it. OK is the only way out, and it closes
				// the activity without reaching MainActivity.
				new AlertDialog.Builder(Welcome.this).setMessage(R.string.app_disabled).setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show();
				return;
			}
			// MainActivity lit toujours ces quatre extras (null sans flux de pub)
			Intent intent = new Intent(Welcome.this, MainActivity.class);
			intent.putExtra("bandeau", flux == null ? null : flux.getBandeau());
			intent.putExtra("bandeauArticle", flux == null ? null : flux.getBandeauArticle());
			intent.putExtra("urlClic", flux == null ? null : flux.getUrlClic());
			intent.putExtra("urlClicArticle", flux == null ? null : flux.getUrlClicArticle());
			startActivity(intent);
			// Closing after startActivity takes the launch screen off the back stack, so back from
			// MainActivity leaves the app.
			finish();
		}
	}
}
