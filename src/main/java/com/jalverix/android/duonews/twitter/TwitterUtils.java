/*
 * Static helpers for signed Twitter API calls. isAuthenticated checks that both the token and the
 * secret are stored. sendTweet and reTweet each build a path and hand it to post(). post() signs a
 * POST with the consumer credentials and the stored token, and fails on any status other than 200.
 */
package com.jalverix.android.duonews.twitter;

import android.content.SharedPreferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

/**
 * Appels signés (OAuth) à l'API Twitter avec le jeton d'accès gardé dans les préférences par
 * PrepareRequestTokenActivity.
 */
public class TwitterUtils {
	public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	public static final String API = "http://api.twitter.example";
	public static final String REQUEST_URL = API + "/oauth/request_token";
	public static final String ACCESS_URL = API + "/oauth/access_token";
	public static final String AUTHORIZE_URL = API + "/oauth/authorize";

	public static final String OAUTH_CALLBACK_SCHEME = "x-oauthflow-twitter";
	public static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://callback";

	public static boolean isAuthenticated(SharedPreferences prefs) {
		// Both values must be present; a token without its secret counts as not authenticated.
		return prefs.getString(OAuth.OAUTH_TOKEN, null) != null
				&& prefs.getString(OAuth.OAUTH_TOKEN_SECRET, null) != null;
	}

	/**
	 * msg is percent-encoded, so spaces, & and = in the text cannot break the query string.
	 */
	public static void sendTweet(SharedPreferences prefs, String msg, long inReplyToId) throws Exception {
		// Les paramètres vont dans l'adresse : signpost ne signe pas le corps d'un HttpURLConnection
		post(prefs, "/statuses/update.xml?status=" + OAuth.percentEncode(msg) + "&in_reply_to_status_id=" + inReplyToId);
	}

	public static void reTweet(SharedPreferences prefs, long id) throws Exception {
		post(prefs, "/statuses/retweet/" + id + ".xml");
	}

	private static void post(SharedPreferences prefs, String path) throws Exception {
		OAuthConsumer consumer = new DefaultOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		consumer.setTokenWithSecret(prefs.getString(OAuth.OAUTH_TOKEN, ""), prefs.getString(OAuth.OAUTH_TOKEN_SECRET, ""));
		HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
		try {
			connection.setRequestMethod("POST");
			// Signing adds the OAuth header, so it must come after the method is set and before
			// getResponseCode opens the connection.
			consumer.sign(connection);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// Any code other than 200, including other 2xx codes, is turned into an
				// IOException for the caller.
				throw new IOException("Twitter a répondu " + code);
			}
		} finally {
			// The connection is released whether the call succeeded or threw.
			connection.disconnect();
		}
	}
}
