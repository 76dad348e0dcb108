/*
 * Shows news articles one at a time in three WebViews held by a ViewFlipper, starting from the
 * article passed in the launching intent's extras. displayArticle turns an Article into a full
 * HTML page: cached images are linked from disk, missing ones show a loading image while
 * DownloadImg fetches them and fades them in through injected JavaScript. Horizontal swipes,
 * detected by MyGestureDetector, rotate the three views so the previous, current and next articles
 * are always loaded. The activity also loads a banner image in the background, offers comments,
 * favourites, sharing and text size in its options menu, and records page-view statistics in
 * onPause and onRestart, steered by the otherActivity flag.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.jalverix.android.duonews.initial.ConfigComments;
import com.jalverix.android.asmartphones.R;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map.Entry;
import java.util.StringTokenizer;

public class DetailsArticleActivity extends Activity {

    /**
     * The three views take turns as previous, current and next page. After the first load, browser
     * holds the current article, browser2 the next and browser3 the previous.
     */
    private WebView browser;
    private WebView browser2;
    private WebView browser3;
    /**
     * The view now on screen; the text-size menu entries act only on it.
     */
    private WebView currentBrowser;
    /**
     * The view displayArticle wrote to last. DownloadImg copies it in onPreExecute so the fade-in
     * script runs in the page that owns the image.
     */
    private WebView tmpBrowser;
    /**
     * Name of the current WebSettings.TextSize constant, compared by name in the menu code.
     */
    private String txtSize;
    private int nbArticles = 0;
    /**
     * Index of the shown view: 1 is browser, 2 is browser2, 3 is browser3. A forward swipe goes
     * 1→2→3→1 and a backward swipe goes the other way.
     */
    private int ecran = 1;
    private ViewFlipper viewFlipper;
    private Animation slideLeftIn;
    private Animation slideLeftOut;
    private Animation slideRightIn;
    private Animation slideRightOut;
    private GestureDetector gestureDetector;
    private Article articlePrev = new Article();
    private Article articleCurrent = new Article();
    private Article articleNext = new Article();
    private View.OnTouchListener gestureListener;
    private ArrayList<String> tabFichiers = new ArrayList<String>();
    private String urlBandeau = null;
    private String urlClick = null;
    private ImageView bandeau;
    /**
     * Identifies the calling screen and is passed to every Utils lookup; the value 11 hides the
     * comments menu entry.
     */
    private int activiteMere = 0;
    private ArrayList<Article> listePrevNext;
    /**
     * Id of the article received at launch. displayArticle preloads the neighbours only when asked
     * to show this id.
     */
    private int firstArticle;
    private String nameOfImage = "";
    private AsyncTaskPool pool;
    /**
     * Set before leaving for another screen of the app, such as comments, video or the back key,
     * so onPause skips saving stats and onRestart counts a page view instead of sending stats.
     */
    private boolean otherActivity = false;
    private ConfigComments cc = null;
    /**
     * Whether the shown article is a favourite. It is recomputed on every swipe and flipped by the
     * favourites menu entry.
     */
    boolean favoris = false;
    
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// A custom title must be requested before setContentView; Android rejects the request once
	// content is set.
	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	setContentView(R.layout.article_fling);
	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
		R.layout.custom_title_article);

	browser = (WebView) findViewById(R.id.webkit);
	// Enable javascript
	browser.getSettings().setJavaScriptEnabled(true);
	browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	browser.getSettings().setDefaultFontSize(Fixes.FONT_SIZE_WEBVIEW);
	browser.setHorizontalScrollBarEnabled(false);
	// The name "Android" matches the onplay handler that displayArticle adds to every video tag.
	browser.addJavascriptInterface(new JavascriptInterface(this), "Android");
	// Read once from the first view; from here on the menu code keeps it in step with
	// currentBrowser.
	txtSize = browser.getSettings().getTextSize().toString();

	browser2 = (WebView) findViewById(R.id.webkit_2);
	// Enable javascript
	browser2.getSettings().setJavaScriptEnabled(true);
	browser2.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	browser2.getSettings().setDefaultFontSize(Fixes.FONT_SIZE_WEBVIEW);
	browser2.addJavascriptInterface(new JavascriptInterface(this), "Android");
	browser2.setHorizontalScrollBarEnabled(false);

	browser3 = (WebView) findViewById(R.id.webkit_3);
	// Enable javascript
	browser3.getSettings().setJavaScriptEnabled(true);
	browser3.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	browser3.getSettings().setDefaultFontSize(Fixes.FONT_SIZE_WEBVIEW);
	browser3.addJavascriptInterface(new JavascriptInterface(this), "Android");
	browser3.setHorizontalScrollBarEnabled(false);

	viewFlipper = (ViewFlipper) this.findViewById(R.id.flipper);
	slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
	slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
	slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
	slideRightOut = AnimationUtils
		.loadAnimation(this, R.anim.slide_right_out);
	// Gesture detection
	gestureDetector = new GestureDetector(new MyGestureDetector());
	gestureListener = new View.OnTouchListener() {
	    public boolean onTouch(View v, MotionEvent event) {
		return browser.onInterceptTouchEvent(event)
			|| gestureDetector.onTouchEvent(event);
	    }
	};
	bandeau = (ImageView) findViewById(R.id.img_ad);
	// On catch les arguments que l'on a rentrée lors de l'appel à cette
	// activité
	Bundle extrasActiviteMere = getIntent().getExtras();

	// The launching intent must carry extras, or getExtras returns null and this line throws. The
	// keys read below are the contract with the caller.
	activiteMere = extrasActiviteMere.getInt("activite");
	cc = extrasActiviteMere.getParcelable("configComments");
	
	articleCurrent.setContenu(extrasActiviteMere.getString("contenu"));
	articleCurrent.setId(extrasActiviteMere.getInt("idArticle"));
	articleCurrent.setTitre(extrasActiviteMere.getString("titre"));
	articleCurrent.setComments(extrasActiviteMere.getBoolean("comments"));
	articleCurrent.setChapeau(extrasActiviteMere.getString("chapeau"));
	articleCurrent.setTypeChapeau(extrasActiviteMere.getString("typeChapeau"));
	articleCurrent.setAuteur(extrasActiviteMere.getString("auteur"));
	articleCurrent.setDate(extrasActiviteMere.getString("date"));
	nbArticles = extrasActiviteMere.getInt("nbArticle");
	firstArticle = articleCurrent.getId();
	urlBandeau = extrasActiviteMere.getString("bandeauArticle");
	urlClick = extrasActiviteMere.getString("urlClick");
	// The first article goes into browser, which is the view that ecran = 1 stands for.
	currentBrowser = browser;
	tmpBrowser = browser;
	final FrameLayout layout = (FrameLayout) findViewById(R.id.linear_admob);
	// si la publicité est hébérgée sur un serveur tiers
	switch (1) {
	case 1:
	    if (urlBandeau != null) {
		layout.setVisibility(View.VISIBLE);
		// AddAbImg takes the image URL first and the click-through URL second.
		new AddAbImg().execute(urlBandeau, urlClick);
	    }
	    break;

	case 2:
	    AdView adView = new AdView(this, AdSize.BANNER, "");

	    layout.setVisibility(View.VISIBLE);
	    layout.addView(adView);
	    AdRequest request = new AdRequest();
	    request.setTesting(true);
	    adView.setAdListener(new AdListener() {

		public void onDismissScreen(Ad arg0) {
		}

		public void onFailedToReceiveAd(Ad arg0, ErrorCode arg1) {
		    layout.setVisibility(View.GONE);
		}

		public void onLeaveApplication(Ad arg0) {
		}

		public void onPresentScreen(Ad arg0) {
		}

		public void onReceiveAd(Ad arg0) {
		}

	    });

	    adView.loadAd(request);

	    break;

	case 3:
	    // Appel au web service
	    layout.setVisibility(View.VISIBLE);
	    String poolId = "YOUR_POOL_ID";
	    String param = String.format("http://r.mobpartner.mobi/?pool=%1$s",
		    poolId);
	    String url = String.format("http://c.mobpartner.mobi/?pool=%1$s",
		    poolId);
	    new AddAbImg().execute(param, url);
	    break;
	}
	// Passing "next" with the id equal to firstArticle makes displayArticle also load the next
	// article into browser2 and the previous one into browser3.
	displayArticle(browser, articleCurrent, "next");
	if(Fixes.CONFIG_SAVED_ENABLED)
	{
        	// Favourite status is looked up only when saving is enabled; otherwise no article
        	// counts as a favourite.
        	if (Utils.isFavoris(DetailsArticleActivity.this, this.articleCurrent.getId()))
        	    favoris = true;
        	else
        	    favoris = false;
	}
	else
	{
	    favoris = false;
	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater mi = getMenuInflater();
	mi.inflate(R.menu.options_menu_article, menu);
	return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	// Items are addressed by position: 0 comments, 1 favourites, 3 smaller text, 4 larger text.
	if (activiteMere == 11 || !articleCurrent.getComments())
	    menu.getItem(0).setVisible(false);
	
	if(Fixes.CONFIG_SAVED_ENABLED)
	{
	    if(favoris)
		menu.getItem(1).setTitle((String) getText(R.string.share));
	    else
		menu.getItem(1).setTitle((String) getText(R.string.del_fav));
	}
	else
	{
	    menu.getItem(1).setVisible(false);
	}
	
	// The larger and smaller entries are disabled at the two ends of the TextSize scale, so
	// neither step can run past them.
	if (txtSize.equalsIgnoreCase(TextSize.LARGEST.toString()))
	    menu.getItem(4).setEnabled(false);
	else
	    menu.getItem(4).setEnabled(true);
	if (txtSize.equalsIgnoreCase(TextSize.SMALLEST.toString()))
	    menu.getItem(3).setEnabled(false);
	else
	    menu.getItem(3).setEnabled(true);
	return super.onPrepareOptionsMenu(menu);
    }

    /** Handle "select" menu item click from options menu */
    public boolean onOptionsItemSelected(MenuItem item) {
	super.onOptionsItemSelected(item);

	// Entries are chosen by their order value from the menu resource: 1 comments, 2 favourites, 3
	// share, 4 smaller text, 5 larger text.
	switch (item.getOrder()) {
	case 1:
	    // Leaving for the comments screen must not count as leaving the app, so the stats code in
	    // onPause is skipped.
	    otherActivity = true;
	    MainActivity.nbPageViews++;
	    Intent defineIntent = new Intent(DetailsArticleActivity.this,
		    CommentaireActivity.class);
	    Bundle bd = new Bundle();
	    bd.putInt("idArticle", this.articleCurrent.getId());
	    bd.putParcelable("configComments", this.cc);
	    defineIntent.putExtras(bd);
	    startActivity(defineIntent);
	    break;
	case 2:
	    if(Fixes.CONFIG_SAVED_ENABLED)
	    {
        	    if(favoris)
        	    {
        		favoris = false;
        	    }
        	    else
        	    {
        		favoris = true;
        	    }
        	// The flag is flipped at once for the menu title. The stored add-or-delete runs in the
        	// background for the id captured when the task is built.
        	new AddFavorisTask().execute();
	    }
	    else
	    {
		favoris = false;
	    }
	    break;
	case 3:
	    Intent sendDetailsIntent = new Intent(Intent.ACTION_SEND);
	    sendDetailsIntent.setType("text/plain");
	    sendDetailsIntent.putExtra(Intent.EXTRA_SUBJECT,
		    this.articleCurrent.getTitre());
	    sendDetailsIntent.putExtra(Intent.EXTRA_TEXT,
		    this.articleCurrent.getUrlArticle());
	    startActivity(Intent
		    .createChooser(sendDetailsIntent, (String) getText(R.string.menu_com)));
	    break;
	case 4:
	    // Moves down one step. For example, NORMAL becomes SMALLER and txtSize is then re-read as
	    // "SMALLER". At SMALLEST no branch matches and the size stays.
	    if (txtSize.equalsIgnoreCase(TextSize.NORMAL.toString()))
		currentBrowser.getSettings().setTextSize(TextSize.SMALLER);
	    else if (txtSize.equalsIgnoreCase(TextSize.LARGER.toString()))
		currentBrowser.getSettings().setTextSize(TextSize.NORMAL);
	    else if (txtSize.equalsIgnoreCase(TextSize.SMALLER.toString()))
		currentBrowser.getSettings().setTextSize(TextSize.SMALLEST);
	    else if (txtSize.equalsIgnoreCase(TextSize.LARGEST.toString()))
		currentBrowser.getSettings().setTextSize(TextSize.LARGER);
	    txtSize = currentBrowser.getSettings().getTextSize().toString();
	    break;
	case 5:
	    // Mirror of the step above: one step up, with LARGEST left unchanged.
	    if (txtSize.equalsIgnoreCase(TextSize.NORMAL.toString()))
		currentBrowser.getSettings().setTextSize(TextSize.LARGER);
	    else if (txtSize.equalsIgnoreCase(TextSize.LARGER.toString()))
		currentBrowser.getSettings().setTextSize(TextSize.LARGEST);
	    else if (txtSize.equalsIgnoreCase(TextSize.SMALLER.toString()))
		currentBrowser.getSettings().setTextSize(TextSize.NORMAL);
	    else if (txtSize.equalsIgnoreCase(TextSize.SMALLEST.toString()))
		currentBrowser.getSettings().setTextSize(TextSize.SMALLER);
	    txtSize = currentBrowser.getSettings().getTextSize().toString();
	    break;
	}
	return true;
    }

    public void displayArticle(WebView webViewCourante,
	    Article chargeArticle, String sens) {
	
	// Fills in the article's web address and its attachment map (link to label) from storage,
	// keyed by the calling screen.
	chargeArticle.setUrlArticle(Utils.getBackUrlArticle(this,activiteMere, chargeArticle.getId()));
	chargeArticle.setHm(Utils.getBackPJ(this, activiteMere, chargeArticle.getId()));
	ArrayList<String> dateListe;
	// Recorded before any DownloadImg is started below, because each task reads it in
	// onPreExecute.
	tmpBrowser = webViewCourante;
	dateListe = new ArrayList<String>();
	// Date et heure de l'article, lu au format date_format ; une date illisible reste telle quelle
	try {
	    String format = getString(R.string.date_format);
	    dateListe.add(Utils.stringToDate(chargeArticle.getDate(), format, "dd/MM/yyyy"));
	    dateListe.add(Utils.stringToDate(chargeArticle.getDate(), format, getString(R.string.date_format_h)));
	} catch (ParseException e) {
	    dateListe.add(chargeArticle.getDate());
	    dateListe.add("");
	}
	
	ArrayList<ImagesArticle> liste = Utils.getBackImg(this, activiteMere, chargeArticle.getId());
	// A new pool of up to 15 downloads per call, replacing the field each time.
	pool = new AsyncTaskPool(15);
	if (liste != null) {
	    for (ImagesArticle ia : liste) {
		// Stored names look like "<id>_<name>", and the second token is the name the HTML uses as
		// src. For example, "12_photo.jpg" gives "photo.jpg", while "12_my_photo.jpg" gives only
		// "my". A name without "_" makes nextToken throw.
		StringTokenizer st = new StringTokenizer(ia.getNomImage(), "_");
		st.nextToken(); // Remove the url id
		nameOfImage = st.nextToken(); // Keep the url image
		
		// A missing file is shown as loading.gif, resolved against the asset base URL used below,
		// and is downloaded only when the network is available. A cached file is linked by its
		// full path instead.
		if (!new File(Fixes.PATH_FILES + ia.getNomImage()).exists()) {
	    
		    chargeArticle.setContenu(chargeArticle.getContenu().replace(
			    "src=\"" + nameOfImage, "src=\"loading.gif"));
		    
		    if (Utils.checkNetwork(this)) {
			pool.execute(new DownloadImg(), ia);
		    }
		} else {
		    chargeArticle.setContenu(chargeArticle.getContenu().replace(
			    "src=\"" + nameOfImage,
			    "src=\"" + Fixes.PATH_FILES + ia.getNomImage()));
		}
	    }
	} else
	    Log.e("DetailArticle",
		    (String) getText(R.string.no_comments) + chargeArticle.getId());

	String colTitle, colText, colBackground, colTextInfo, colLinks, fontTitle, fontText;

	colTitle = "#D90000";
	colText = "#343434";
	colBackground = "#E2E2E3";
	colTextInfo = "#910D0D";
	colLinks = "#D90000";
	fontTitle = "";
	fontText = "";

	// Header line: the article_a label, the day, the article_par label and the time. The heure
	// label and the author follow only when an author is set.
	String author = (String) getText(R.string.article_a) + " " + dateListe.get(0) + " "
		+ (String) getText(R.string.article_par) + " "
		+ dateListe.get(1) + " ";

	if (!chargeArticle.getAuteur().equalsIgnoreCase(""))
	    author += (String) getText(R.string.heure) + " " + chargeArticle.getAuteur();

	// Page head: fadeIn sets the image src, drops opacity to 0, then raises it in 10 steps of 0.1
	// through setTimeout. With time 2000, each step waits parseInt(2000/10) = 200 ms. Images are
	// found by element id, which DownloadImg passes as the short image name.
	String js = "<html><head>"
		+ "<meta name='viewport' content='device-width, user-scalable=no'/>"
		+ "<script language='javascript'>"
		+ "function fadeIn (id, src, time)"
		+ "{"
		+ "setImgSrc(id, src);"
		+ "document.getElementById(id).style.opacity = '0';"
		+ "var iterationNum = 10;"
		+ "var iterationOpacity = 1/iterationNum;"
		+ "var iterationTime = parseInt(parseInt(time)/iterationNum);"
		+ "fadeInAux(id, iterationTime, iterationNum, 0, iterationOpacity);"
		+ "}"
		+ "function fadeInAux(id, iterationTime, iterationLeft, currentOpacity, iterationOpacity)"
		+ "{"
		+ "if (iterationLeft > 0)"
		+ "{"
		+ "var newOpacity = parseFloat(currentOpacity)+parseFloat(iterationOpacity);"
		+ "setOpacity(id, newOpacity);"
		+ "iterationLeft = parseInt(iterationLeft)-1;"
		+ "setTimeout(\"fadeInAux('\"+id+\"', '\"+iterationTime+\"', '\"+iterationLeft+\"', '\"+newOpacity+\"', '\"+iterationOpacity+\"');\", iterationTime);"
		+ "}" + "}" + "function setOpacity (id, value)" + "{"
		+ "document.getElementById(id).style.opacity = value;" + "}"
		+ "function setImgSrc (id, src)" + "{"
		+ "document.getElementById(id).src = src;" + "}"
		+ "</script>"
		+ "<style type=\"text/css\">"
		+ "a{color:"
		+ colLinks
		+ ";}"
		+ "video{width:device-width;height:auto}"
		+ "iframe{width:device-width;height:auto}"
		+ "div.global { width:device-width; word-wrap: break-word; overflow:hidden; padding:0px; margin:2px; font-family:"
		+ fontText
		+ ";}div.header { background-color:#FFFFFF; padding:0px;}"
		+ "div.titre { color:" + colTitle + "; font-size:2.0em; padding:10px; font-family:" + fontTitle + ";}"
		+ "div.auteurDate { color:" + colTextInfo + "; font-size:1em; background-color:" + colBackground
		+ "; padding:10px; width:100%;}"
		+ "div.chapeau { font-size:1.1em; color:#2c2c2c; font-weight:bold; text-align:left; padding-bottom:20px;}"
		+ "div.texte { color:#000000; font-size:1.1em; text-align:left; padding-bottom:45px;}"
		+ "div.contenu { padding:10px; }</style>"
		+ "</head><body style=\"margin:2px;\">"
		+ "<div class=\"global\">"
		+ "<div class=\"header\">"
		+ "<meta content='True' name='HandheldFriendly' />"
		+ "<meta content='width=device-width; initial-scale=1.0; maximum-scale=1.0; user-scalable=0;' name='viewport' />"
		+ "<meta name=\"viewport\" content=\"width=device-width\" />"
		+ "<div class=\"titre\">"
		+ chargeArticle.getTitre()
		+ "</div>"
		+ "<div class=\"auteurDate\">"
		+ author
		+ "</div>"
		+ "</div>"
		+ "<style type=\"text/css\"></style></head><body style=\"margin-left:0px;margin-right:0px;margin-top:0px;color:"
		+ colText + "\">" + "<br>";

	String html = chargeArticle.getContenu()
		+ "<br>";
	// Every video tag reports its source to JavascriptInterface.interceptPlay when it starts
	// playing.
	html = html.replace("<video", "<video onplay=\"Android.interceptPlay(this.currentSrc);\"");

	String pj = "";
	// Each attachment becomes a link whose href is the map key and whose text is the value. The
	// closing tags are added on both branches.
	if(chargeArticle.getHm() != null && chargeArticle.getHm().size() > 0)
	{
	    for (Entry<String, String> entry : chargeArticle.getHm().entrySet()) {
    		pj += "<br>"+"<a href=\"" + entry.getKey()+"\">"+entry.getValue()+"</a><br>";
    	    }
	    html = html + pj + "<br><br></div></body></html>";
	}
	else
	{
	    html = html + "<br><br></div></body></html>";
	}

	String article;
	
	// The chapeau is shown in bold when typeChapeau is null or equals "chapeau"; any other type
	// omits it.
	if(chargeArticle.getTypeChapeau() != null)
	{
	    if(chargeArticle.getTypeChapeau().equalsIgnoreCase("chapeau"))
	    {
		article = js + "<br>" + "<b>" + chargeArticle.getChapeau() + "<br></b>" + html;
	    }
	    else
	    {
		article = js + "<br>" + html;
	    }
	}
	else
	{
	    article = js + "<br>" + "<b>" + chargeArticle.getChapeau()
		+ "<br></b>" + html;
	}

	// The asset base URL lets the relative "loading.gif" resolve inside the app's assets.
	webViewCourante.loadDataWithBaseURL("file:///android_asset/", article,
		"text/html", "UTF-8", "about:blank");

	// Preloading happens only for the launch article in the "next" direction. The nested calls
	// pass "null", so they load one page each and do not recurse further.
	if (sens.equalsIgnoreCase("next")
		&& chargeArticle.getId() == firstArticle) {
	    // The returned list holds the previous article at index 0 and the next at index 1; either
	    // may be null.
	    listePrevNext = Utils.loadArticleNextAndPrev(this, activiteMere, chargeArticle.getId());
	    articlePrev = listePrevNext.get(0);
	    articleNext = listePrevNext.get(1);

	    if (articleNext != null)
		displayArticle(browser2, articleNext, "null");

	    if (articlePrev != null)
		displayArticle(browser3, articlePrev, "null");

	}
    }

    /**
     * Feeds the detector and consumes the event whichever way it answers.
     */
    public boolean onTouchEvent(MotionEvent event) {
	if (gestureDetector.onTouchEvent(event)) {
	    return true;
	}
	return true;
    }

    /**
     * Child views, including the WebViews' own scrolling, get the event first; the detector then
     * sees every event, and its answer becomes the result.
     */
    public boolean dispatchTouchEvent(MotionEvent e) {
	super.dispatchTouchEvent(e);
	return this.gestureDetector.onTouchEvent(e);
    }

    /**
     * Inner class : MyGestureDetector
     * 
     */
    private class MyGestureDetector extends SimpleOnGestureListener {

	/**
	 * Guards against flipping twice, since onScroll fires many times during one drag; onDown
	 * clears it for each new gesture.
	 */
	private boolean swipe = false;

	/** {@inheritDoc} */
	@Override
	public boolean onDown(MotionEvent e) {
	    swipe = false;
	    return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
		float distanceX, float distanceY) {

	    try {
		// Positive when the finger has moved left since the gesture began.
		float currentScrollDelta = e1.getX() - e2.getX();

		Article tmp;

		// Forward only on a clearly horizontal, quick leftward drag when a next article exists.
		// For example, e1.x 300 and e2.x 280 give a delta of 20 > 10; with distanceX 25 > 20 and
		// distanceY 2 within ±5, it advances.
		if (!swipe && currentScrollDelta > 10 && distanceX > 20
			&& distanceY > -5 && distanceY < 5 && articleNext != null) {
		    MainActivity.nbPageViews++;
		    // Fetches the neighbours of the article coming on screen, so index 1 becomes the
		    // article after it.
		    listePrevNext = Utils.loadArticleNextAndPrev(DetailsArticleActivity.this, activiteMere, articleNext.getId());
		    tmp = articleNext;
		    articleNext = listePrevNext.get(1);

		    // The view that showed the old previous article is free, so it receives the new next
		    // article. For example, from ecran 1, browser2 becomes current and browser3 is
		    // reloaded.
		    if (ecran == 1) {
			ecran = 2;
			currentBrowser = browser2;
			
			if (listePrevNext.get(1) != null)
			    displayArticle(browser3, articleNext, "next");
		    } else if (ecran == 2) {
			ecran = 3;
			currentBrowser = browser3;
			if (listePrevNext.get(1) != null)
			    displayArticle(browser, articleNext, "next");
		    } else if (ecran == 3) {
			ecran = 1;
			currentBrowser = browser;
			if (listePrevNext.get(1) != null)
			    displayArticle(browser2, articleNext, "next");
		    }

		    swipe = true;
		    // The old current article becomes previous and the saved next becomes current, so the
		    // three fields stay in line with the rotated views.
		    articlePrev = articleCurrent;
		    articleCurrent = tmp;
		    if (Utils.isFavoris(DetailsArticleActivity.this, articleCurrent.getId()))
			    favoris = true;
		        else
			    favoris = false;

		    // The ecran mapping works only if the flipper's children are in the order browser,
		    // browser2, browser3.
		    viewFlipper.setInAnimation(slideLeftIn);
		    viewFlipper.setOutAnimation(slideLeftOut);
		    viewFlipper.showNext();
		    
		} else if (!swipe && currentScrollDelta < -10 && distanceX < -20
			&& distanceY > -5 && distanceY < 5
			&& articlePrev != null) {
		    // Backward mirror: index 0 of the new list is the article before the one coming on
		    // screen. Note that this direction does not count a page view.
		    listePrevNext = Utils.loadArticleNextAndPrev(DetailsArticleActivity.this, activiteMere, articlePrev.getId());
		    tmp = articlePrev;
		    articlePrev = listePrevNext.get(0);
		    // The view that showed the old next article receives the new previous one. For
		    // example, from ecran 1, browser3 becomes current and browser2 is reloaded.
		    if (ecran == 1) {
			ecran = 3;
			currentBrowser = browser3;
			if (listePrevNext.get(0) != null)
			    displayArticle(browser2, articlePrev, "prev");
		    } else if (ecran == 2) {
			ecran = 1;
			currentBrowser = browser;
			if (listePrevNext.get(0) != null)
			    displayArticle(browser3, articlePrev, "prev");
		    } else if (ecran == 3) {
			ecran = 2;
			currentBrowser = browser2;
			if (listePrevNext.get(0) != null)
			    displayArticle(browser, articlePrev, "prev");
		    }
		    swipe = true;
		    articleNext = articleCurrent;
		    articleCurrent = tmp;
		    if (Utils.isFavoris(DetailsArticleActivity.this, articleCurrent.getId()))
			    favoris = true;
		        else
			    favoris = false;
		    viewFlipper.setInAnimation(slideRightIn);
		    viewFlipper.setOutAnimation(slideRightOut);
		    viewFlipper.showPrevious();
		}
	    } catch (Exception e) {
		// nothing
	    }
	    // Always false, so the detector never reports the scroll as consumed.
	    return false;
	}
    }

    class AddAbImg extends AsyncTask<String, Void, Drawable> {

    private String urlRedirection = null;
	@Override
	protected Drawable doInBackground(String... params) {
	    // Kept in a field because the click listener set in onPostExecute reads it later on the UI
	    // thread.
	    urlRedirection = params[1];
	    URL urlScreen;
	    Drawable band = null;
	    try {

		urlScreen = new URL(params[0]);
		// Reads the response body as an image. On any I/O or URL error, band stays null and
		// onPostExecute clears the banner image.
		InputStream input = (InputStream) urlScreen.getContent();
		band = Drawable.createFromStream(input, "src");
		input.close();

	    } catch (MalformedURLException e) {
		e.printStackTrace();
	    } catch (IOException e) {
		e.printStackTrace();
	    }

	    return band;
	}

	@Override
	protected void onPostExecute(Drawable image) {
	    bandeau.setImageDrawable(image);
	    // A tap opens the click-through URL in whatever app handles ACTION_VIEW.
	    bandeau.setOnClickListener(new View.OnClickListener() {

		public void onClick(View v) {

		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
			    .parse(urlRedirection));

		    startActivity(intent);

		}
	    });
	}

    }

    class JavascriptInterface {
	Context mContext;

	/** Instantiate the interface and set the context */
	JavascriptInterface(Context c) {
	    mContext = c;
	}

	// Seule méthode offerte aux pages. La source vient du contenu distant : seule une vidéo web est ouverte
	@android.webkit.JavascriptInterface
	public void interceptPlay(String source) {
	    // Sources without an http or https scheme are ignored; this includes local files and
	    // JavaScript URLs.
	    String scheme = Uri.parse(source).getScheme();
	    if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
		return;
	    // Marks the jump to the video player as an in-app departure before starting it.
	    otherActivity = true;
	    Intent intent = new Intent();
	    intent.setAction(android.content.Intent.ACTION_VIEW);
	    intent.setDataAndType(Uri.parse(source), "video/*");
	    startActivity(intent);
	}
    }

    private class AddFavorisTask extends AsyncTask<Void, Void, Void> {

	// L'article à l'écran au choix du menu, pas celui où un geste a mené depuis
	private final int idArticle = articleCurrent.getId();

	@Override
	protected Void doInBackground(Void... params) {
	    // Adds the article to storage if it is absent and deletes it if present; this matches the
	    // favoris flag already flipped on the UI thread.
	    Utils.addOrDeleteFavoris(DetailsArticleActivity.this, DetailsArticleActivity.this.activiteMere, idArticle);
	    return null;
	}

    }

    private class DownloadImg extends AsyncTask<ImagesArticle, Void, Void> {

	String nomImage = "";
	String urlImage = "";
	String path = "";
	private WebView tmpView;

	@Override
	protected void onPreExecute() {
	    // Runs when the task starts, so it captures the view of the displayArticle call that
	    // queued this image.
	    tmpView = tmpBrowser;
	}

	@Override
	protected Void doInBackground(ImagesArticle... params) {
	    urlImage = params[0].getUrlImage();
	    nomImage = params[0].getNomImage();

	    try {
		Bitmap bitmap = Utils.downloadImage(urlImage);

		try {
		    path = nomImage;
		    // Writes the image as PNG into the app's files directory under the full "<id>_<name>"
		    // name, the same name displayArticle checks before downloading again.
		    FileOutputStream fos = openFileOutput(path,Context.MODE_WORLD_READABLE);
		    bitmap.compress(CompressFormat.PNG, 100, fos);
		    // After the write, path is the full file path and nomImage is the short name used as
		    // the element id in the page. When an earlier step throws, both keep the values
		    // reached so far.
		    path = Fixes.PATH_FILES + path;
		    StringTokenizer st = new StringTokenizer(nomImage, "_");
		    st.nextToken(); // Remove the url id
		    nomImage = st.nextToken(); // Keep the url image

		    try {
			fos.flush();
			fos.close();
		    } catch (IOException e) {
			e.printStackTrace();
		    }
		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		}

	    } catch (Exception e) {
		e.printStackTrace();
		Log.i("Article",
			"Erreur lors du telechargement de l'image : "
				+ nomImage);
	    }

	    return null;
	}

	@Override
	protected void onPostExecute(Void inutilise) {
	    // Records every path handled, whether or not the download worked.
	    tabFichiers.add(path);
	    
		// Swaps the loading image for the saved file with a 2000 ms fade in the page that asked
		// for it.
		tmpView.loadUrl("javascript:fadeIn('" + nomImage + "', '" + path
			+ "', 2000);");
	}
    }

    protected void onPause() {
	super.onPause();
	// Stats are saved with the current time and page count only when the user is not moving to
	// another screen of the app.
	if (!otherActivity) {
	    Utils.saveStats(this, System.currentTimeMillis(), MainActivity.nbPageViews);
	}
    }

    protected void onRestart() {
	super.onRestart();
	// A normal return sends stats, passing 0. Coming back from an in-app screen instead clears the
	// flag and counts one more page view.
	if (!otherActivity) {
		Utils.sendStats(this, 0);
	    }
	else
	{
	    otherActivity = false;
	    MainActivity.nbPageViews++;
	}
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back is treated as an in-app departure, so the following onPause does not save stats.
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    otherActivity = true;
	}
	return super.onKeyDown(keyCode, event);
    }
}
