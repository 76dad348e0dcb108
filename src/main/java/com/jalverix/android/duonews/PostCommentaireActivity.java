/*
 * Shows a form for posting a comment on an article or video, pre-fills name and email from shared
 * preferences, validates the fields when the send button is pressed, and posts them on a
 * background thread to the comment API described by the ConfigComments passed in the intent.
 * Requests are form-encoded and signed with an MD5 hex digest of the private key, public key and
 * method name. A 301 or 302 reply is handled by CustomRedirectHandler, which reposts the form to
 * the new location and reads that reply itself, so the main path only reads the body when no
 * redirect was seen. Either path sets CommentaireActivity.comPoster and posts a result runnable
 * back to the UI thread.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalverix.android.duonews.initial.ConfigComments;
import com.jalverix.android.asmartphones.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

public class PostCommentaireActivity extends Activity {

	private EditText userName;	
	private EditText email;	
	private EditText site;	
	private EditText commentaire;	
	private ScrollView sv;
	/**
	 * Article id from the intent; 0 means no article, in which case postForm falls back to
	 * idVideo.
	 */
	private int id;
	private String idVideo = null;
	private TextView tv;
	/**
	 * When true, onRestart and onPause skip the stats calls, and onRestart clears it again.
	 */
	private boolean otherActivity = false;
	// Configuration de la mini API
	private ConfigComments cc = null;
	// Résultats de l'envoi, qui se fait hors du fil de l'interface : ils y sont montrés
	private final Runnable mEchec = new Runnable() {
		// Used for a reply containing stat="fail" and for network errors; it leaves the form open
		// so the user can send again.
		public void run() {
			Toast.makeText(PostCommentaireActivity.this, R.string.msg_send, 2000).show();
		}
	};
	/**
	 * Used after a successful post; finish() closes the form once the toast is shown.
	 */
	private final Runnable mEnvoye = new Runnable() {
		public void run() {
			Toast.makeText(PostCommentaireActivity.this, R.string.msg_site_no_valid, 1500).show();
			finish();
		}
	};
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView, and setFeatureInt
        // can only apply the title layout after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.post_commentaire);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_title_postcoms);
        // Déclaration des différentes variables
		Bundle bd;
		bd = getIntent().getExtras();
		// getExtras() must not be null here, so the intent has to carry the extras; a missing
		// idArticle reads as 0 and a missing idVideo as null.
		id = bd.getInt("idArticle");
		idVideo = bd.getString("idVideo");		
		cc = bd.getParcelable("configComments");
		tv = (TextView)findViewById(R.id.titre);
		tv.setTextColor(Color.parseColor("#D90000")); 
		Button btn = (Button)findViewById(R.id.btn_send);
		// The listener runs only on a click after onCreate, so it can use the EditText fields that
		// are assigned further down.
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {					
				// The keyboard is hidden for each field's window before validation, whichever
				// field had focus.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(userName.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(site.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(commentaire.getWindowToken(), 0);
				verifInfos();
			}
		});
		sv = (ScrollView)findViewById(R.id.scroll);
		userName = (EditText)findViewById(R.id.pseudo);		
		email = (EditText)findViewById(R.id.email);		
		site = (EditText)findViewById(R.id.site);		
		commentaire = (EditText)findViewById(R.id.com);		
		// Must come after the findViewById calls, since it writes into and focuses the fields.
		loadPreferences();
		userName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				// The scroll is posted so it runs after the focus change has been handled; each
				// field scrolls to its own fixed offset (0, 80, 150, 130), on gaining and on
				// losing focus alike, since the flag is not checked.
				sv.post(new Runnable() {
    			    public void run() {
    			        sv.scrollTo(0, 0);
    			    }    
    			});	
			}
		});
		email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				sv.post(new Runnable() {
    			    public void run() {
    			        sv.scrollTo(0, 80);
    			    }    
    			});	
			}
		});
		site.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				sv.post(new Runnable() {
    			    public void run() {
    			        sv.scrollTo(0, 150);
    			    }    
    			});	
			}
		});
		commentaire.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				sv.post(new Runnable() {
    			    public void run() {
    			        sv.scrollTo(0, 130);
    			    }    
    			});	
			}
		});
	}
	
	public void verifInfos(){		
		// Fields are trimmed in place, so the trimmed text is both what is checked and what
		// postForm later sends.
		userName.setText(userName.getText().toString().trim());
		email.setText(email.getText().toString().trim());
		site.setText(site.getText().toString().trim());
		commentaire.setText(commentaire.getText().toString().trim());		
		boolean ok = true;
		// Checks stop at the first failure, which gets a toast and focus: name, email and comment
		// must be non-empty, then the email must match its pattern, then the site, only if filled
		// in, must match its own.
		if (userName.length() == 0){
			Toast.makeText(this, R.string.msg_no_email, 1500).show();
			userName.requestFocus();
			ok = false;
		}
		else if (email.getText().length() == 0){
			Toast.makeText(this, R.string.msg_no_comment, 1500).show();
			email.requestFocus();
			ok = false;
		}
		
		else if (commentaire.length() == 0){
			Toast.makeText(this, R.string.msg_email_not_valide, 1500).show();
			commentaire.requestFocus();
			ok = false;
		}
		else {
			// Local part and domain must each start with a letter and may hold single dots or
			// hyphens between alphanumeric runs, with at least one dot segment at the end; a local
			// part starting with a digit, or two dots in a row, fails.
			String expr = "^([a-zA-Z]+((\\.|\\-)?[a-zA-Z0-9]+)*)@([a-zA-Z]+((\\.|\\-)?[a-zA-Z0-9]+)*)(\\.[a-zA-Z0-9]+)+$";
			Pattern p = Pattern.compile(expr);
			Matcher m = p.matcher(email.getText());
			if (!m.matches()){
				Toast.makeText(this, R.string.msg_not_send, 1500).show();
				email.requestFocus();
				ok = false;
			}
			else if (site.getText().length() != 0){
				p = Pattern.compile("^(http://)([a-zA-Z0-9-]+\\.)+([a-zA-Z0-9-]{2,4})");
				m = p.matcher(site.getText());
				if (!m.matches()){
					Toast.makeText(this, R.string.exception, 1500).show();
					site.requestFocus();
					ok = false;
				}
			}
		}
		if (ok){
			// L'envoi attend le serveur : il ne bloque pas le fil de l'interface
			new Thread() {
				public void run() {
					postForm();
				}
			}.start();
		}
	}
	
	/**
	 * Builds the form fields, saves name and email, then executes the POST with a
	 * CustomRedirectHandler attached; the user sees the result only through mEchec or mEnvoye on
	 * the UI thread.
	 */
	public void postForm() {
	    HttpClient hc = new DefaultHttpClient();
	    HttpPost hp = new HttpPost(cc.getmUrlAPI());
	    List< NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("username", userName.getText().toString()));
		nvps.add(new BasicNameValuePair("email", email.getText().toString()));
		nvps.add(new BasicNameValuePair("url", site.getText().toString()));
		try {
			// The comment's bytes in the platform default charset are re-read as ISO-8859-1 before
			// being form-encoded.
			nvps.add(new BasicNameValuePair("comment", new String(commentaire.getText().toString().getBytes(),"ISO-8859-1")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
		nvps.add(new BasicNameValuePair("api_key", cc.getmPublicKey()));
		nvps.add(new BasicNameValuePair("format", "xml"));
		nvps.add(new BasicNameValuePair("method", "comment.add"));		
		nvps.add(new BasicNameValuePair("type", "article"));
		// A non-zero article id takes precedence; with id 0 and a null idVideo the request carries
		// no object_id.
		if (id != 0){
			nvps.add(new BasicNameValuePair("object_id", String.valueOf(id)));
		}
		else if(idVideo != null){
			nvps.add(new BasicNameValuePair("object_id", idVideo));
		}			
		// The signature is the MD5 hex of private key, public key and method name joined together,
		// so it does not depend on the other fields.
		nvps.add(new BasicNameValuePair("api_sig", getEncodedPassword(cc.getmPrivateKey() + cc.getmPublicKey() + "comment.add" )));
		nvps.add(new BasicNameValuePair("state", "published"));
		// Name and email are saved before sending, so they are kept even if the post then fails.
		registerPreferences();
		try {
	        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nvps);	        
	        hp.setEntity(formEntity);	
	        // Kept in a local so its isRedirect flag can be read after execute returns.
	        CustomRedirectHandler crh = new CustomRedirectHandler(hp);
	        ((AbstractHttpClient) hc).setRedirectHandler(crh);	        	        
			try {
		        HttpResponse hr = hc.execute(hp);
				// When a redirect was seen, the handler has already read the reply and reported
				// the result, so this body is left unread.
				if(crh.isRedirect == false)	{
					try {
						BufferedReader br = new BufferedReader(new InputStreamReader(hr.getEntity().getContent()));
						StringBuffer sb = new StringBuffer();
						String line = br.readLine();
						while(null != line)	{
							sb.append(line).append("\n");
							line = br.readLine();
						}
						br.close();
						// Success is decided only by the absence of stat="fail" in the body; any
						// other reply counts as posted.
						if(sb.toString().contains("stat=\"fail\"")){
							Log.w("POST", sb.toString());	
							CommentaireActivity.comPoster = false;
							runOnUiThread(mEchec);
						}
						else{
							Log.i("POST", sb.toString());	
							CommentaireActivity.comPoster = true;
							runOnUiThread(mEnvoye);
						}
					}
					catch (ClientProtocolException e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					} 
				}        			
	        }
			catch (ClientProtocolException e) {
				e.printStackTrace();
				// Network and protocol failures report failure but leave comPoster unchanged.
				runOnUiThread(mEchec);
			} 
			catch (IOException e) {
				e.printStackTrace();
				runOnUiThread(mEchec);
			}    
	    }
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same private preferences file as loadPreferences; commit() writes synchronously,
	 * here on the sending thread.
	 */
	public void registerPreferences(){
		SharedPreferences preferences = getSharedPreferences("PreferencesJalveRix", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("userName", userName.getText().toString());
		editor.putString("email", email.getText().toString());
		editor.commit();
	}
	/**
	 * Focus goes to the first field still missing: name if no name was saved, email if only the
	 * name was saved, otherwise the site field.
	 */
	public void loadPreferences(){
		SharedPreferences preferences = getSharedPreferences("PreferencesJalveRix", MODE_PRIVATE);
		boolean mettreFocus = false;
		String param = preferences.getString("userName", null);
		if (param != null){
			userName.setText(param);
			mettreFocus = true;
		}
		else{
			userName.requestFocus();
		}
		param = preferences.getString("email", null);
		if (param != null){
			email.setText(param);
		}
		else if (mettreFocus){			
			email.requestFocus();
			mettreFocus = false;
		}		
		if (mettreFocus){
			site.requestFocus();
		}
	}
	
	/**
	 * Turns 301 and 302 replies into a manual repost: isRedirectRequested records the redirect in
	 * isRedirect, and getLocationURI resends the POST to the location header with a fresh client.
	 */
	class CustomRedirectHandler implements RedirectHandler {

	    private HttpPost hp;
	    private HttpResponse hr;
	    private HttpClient hc;
	    boolean isRedirect = false;

	    public CustomRedirectHandler(HttpPost hp) {
	        super();
	        this.hp = hp;
	    }

	    @Override
	    public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {

	        URI uri;
	        Header locationHeader = response.getFirstHeader("location");	    
	        String location = locationHeader.getValue();	    
	        uri = URI.create(location);	    
	        // Reuses the original HttpPost, so the repost carries the same form fields and
	        // signature.
	        hp.setURI(uri);
	        try {
	            hc = new DefaultHttpClient();
	            hr = hc.execute(hp);
	            displayResult();
	            // The temporary client is shut down once displayResult has read its reply.
	            hc.getConnectionManager().shutdown();
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        return uri;
	    }

	    @Override
	    public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
	        boolean isRedirected = false;
	        int responseCode = response.getStatusLine().getStatusCode();
	        // Only 301 and 302 count as redirects, and once set, isRedirect is never reset in this
	        // code.
	        if((responseCode==301) || (responseCode==302)){
	            isRedirected = true;
	            isRedirect=true;
	        }
	        return isRedirected;
	    }

	    /**
	     * Applies the same stat="fail" test, comPoster update and UI runnables as the non-redirect
	     * path in postForm, to the reposted reply.
	     */
	    private void displayResult() {
	        try {
	            BufferedReader br = new BufferedReader(new InputStreamReader(hr.getEntity().getContent()));
	            StringBuffer sb = new StringBuffer();
	            String line = br.readLine();
	            while(null != line) {
	                sb.append(line).append("\n");
	                line = br.readLine();
	            }
	            if(sb.toString().contains("stat=\"fail\"")){
					Log.w("POST", sb.toString());	
					CommentaireActivity.comPoster = false;
					runOnUiThread(mEchec);
				}
				else{
					Log.i("POST", sb.toString());	
					CommentaireActivity.comPoster = true;
					runOnUiThread(mEnvoye);
				}
	            br.close();
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	} 
	/**
	 * Hashes the string's default-charset bytes with MD5 and returns 32 lowercase hex digits; a VM
	 * without MD5 raises an Error.
	 */
	public static String getEncodedPassword(String uniqueKey) {         
        byte[] uniqueKeyBytes = uniqueKey.getBytes();             
        byte[] key = null;
        try {
	        key = MessageDigest.getInstance("MD5").digest(uniqueKeyBytes);
        }
        catch (NoSuchAlgorithmException e) {
	        throw new Error("no MD5 support in this VM");
        }              
      
        StringBuffer hashString = new StringBuffer();
        for ( int i = 0; i < key.length; ++i ) {          
	        // toHexString works on the sign-extended int, so byte -128 gives ffffff80, whose last
	        // two characters 80 are kept, while byte 5 gives 5, padded to 05.
	        String hex = Integer.toHexString(key[i]);          
	        if ( hex.length() == 1 ){
	        	hashString.append('0');
	        	hashString.append(hex.charAt(hex.length()-1));
	        }
	        else
	        	hashString.append(hex.substring(hex.length()-2));
	    }
        return hashString.toString();
    }
	
	@Override
	public void onRestart(){
		super.onRestart();
		// Stats are sent on restart unless otherActivity is set, in which case the flag is only
		// cleared.
		if (!otherActivity){			
			Utils.sendStats(this, 0);
		}
		else{
			otherActivity = false;
		}
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // Saves the current time and MainActivity.nbPageViews for stats unless otherActivity is
	    // set.
	    if (!otherActivity){
	    	Utils.saveStats(this, System.currentTimeMillis(), MainActivity.nbPageViews);		    
	    }
	}
}
