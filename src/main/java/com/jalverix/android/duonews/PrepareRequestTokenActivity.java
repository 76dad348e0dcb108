/*
 * Twitter sign-in in two async steps. RequestTokenTask gets a request token and opens the returned
 * authorization address in the browser. When the callback address comes back to this activity,
 * onNewIntent starts AccessTokenTask. That task exchanges the verifier for the access token,
 * stores the token and secret in the default preferences, then sends the pending tweet or retweet.
 * The same consumer and provider must live across both steps, since the request token is kept in
 * them between the calls.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.jalverix.android.duonews.twitter.TwitterUtils;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

/**
 * Connexion à Twitter : jeton de requête, page d'autorisation dans le navigateur, retour par
 * l'adresse de callback (onNewIntent), jeton d'accès gardé dans les préférences. Envoie ensuite
 * la réponse en attente (extra "tweet_msg") ou, sans message, le retweet de "id", puis se ferme.
 */
public class PrepareRequestTokenActivity extends Activity {
	private OAuthConsumer consumer;
	private OAuthProvider provider;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		consumer = new DefaultOAuthConsumer(TwitterUtils.CONSUMER_KEY, TwitterUtils.CONSUMER_SECRET);
		provider = new DefaultOAuthProvider(TwitterUtils.REQUEST_URL, TwitterUtils.ACCESS_URL, TwitterUtils.AUTHORIZE_URL);
		new RequestTokenTask().execute();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		// Other intents are ignored, and the activity keeps waiting for the callback.
		if (uri != null && TwitterUtils.OAUTH_CALLBACK_SCHEME.equals(uri.getScheme())) {
			new AccessTokenTask().execute(uri);
		}
	}

	class RequestTokenTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				// Returns the authorization address to open, or throws on a network or signing
				// failure.
				return provider.retrieveRequestToken(consumer, TwitterUtils.OAUTH_CALLBACK_URL);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String authUrl) {
			// Without an authorization address there is nothing to wait for, so the activity
			// closes.
			if (authUrl == null) {
				finish();
				return;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
			// NO_HISTORY keeps the browser page out of the back stack once the callback returns.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_FROM_BACKGROUND);
			startActivity(intent);
		}
	}

	class AccessTokenTask extends AsyncTask<Uri, Void, Void> {
		/**
		 * Set on the background thread and read in onPostExecute, which runs after it.
		 */
		private boolean failed = false;

		@Override
		protected Void doInBackground(Uri... uri) {
			try {
				// The verifier comes from the callback's query string.
				provider.retrieveAccessToken(consumer, uri[0].getQueryParameter(OAuth.OAUTH_VERIFIER));
				// The tokens are stored before sending, so they stay saved even if the tweet then
				// fails. commit writes synchronously, which runs here on the background thread.
				prefs.edit().putString(OAuth.OAUTH_TOKEN, consumer.getToken())
						.putString(OAuth.OAUTH_TOKEN_SECRET, consumer.getTokenSecret()).commit();
				// getIntent() reste l'intent de départ, qui porte le message et l'id
				String msg = getIntent().getStringExtra("tweet_msg");
				// 0 when the extra is absent.
				long id = getIntent().getLongExtra("id", 0);
				if (msg != null) {
					TwitterUtils.sendTweet(prefs, msg, id);
				} else {
					TwitterUtils.reTweet(prefs, id);
				}
			} catch (Exception e) {
				e.printStackTrace();
				failed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// comme dans GBTwitterActivity, un envoi en échec est signalé
			if (failed) {
				Toast.makeText(getApplicationContext(), "Tweet not sent !", Toast.LENGTH_LONG).show();
			}
			finish();
		}
	}
}
