/*
 * Shows a Flickr feed as a grid: one large first picture followed by rows of up to four
 * thumbnails, each opening FlickrDetailsActivity when tapped. onCreate reads the position and feed
 * URL from the intent and starts LoadDatabaseTask, which reads the stored pictures for that
 * position, starts loadPicturesTask to fetch the feed over the network, and shows the stored
 * pictures meanwhile. The fetched list is compared with the stored one in pictures; only when it
 * differs is it saved to the database, drawn in place of the old grid, and are image files not in
 * it purged. The menu item of order 1 and refreshView both rerun the fetch.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalverix.android.duonews.flickr.FlickrPicture;
import com.jalverix.android.duonews.flickr.PicturesDownloader;
import com.jalverix.android.asmartphones.R;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.InputSource;

/**
 * Affiche les miniatures des images du Flux RSS de Flickr
 * 
 */
public class FlickrActivity extends Activity implements View.OnClickListener
{
    private GridView mGridView;

    /**
     * Container whose first child stays in place; displayThumbnails appends the thumbnail rows
     * after it.
     */
    private LinearLayout mTable;

    /**
     * Position from the intent; selects which picture table Utils creates, loads and writes.
     */
    private int pos = 0;

    private String urlFlickr = null;

    /**
     * Pictures last read from the database; loadPicturesTask compares the fetched feed with this
     * list item by item.
     */
    private ArrayList<FlickrPicture> pictures;

    private ImageView firstThumb = null;

    private ImageView refresh = null;

    /**
     * Status text: shows noconnection until a fetch returns.
     */
    private TextView tv = null;

    /**
     * pb and refresh are shown alternately: pb while a fetch runs, refresh once it has returned.
     */
    private ProgressBar pb = null;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.table_flickr);

        mTable = (LinearLayout) findViewById(R.id.flickr_table);

        tv = (TextView) findViewById(R.id.mas);
        tv.setText(R.string.noconnection);

        pb = (ProgressBar) findViewById(R.id.progressbar_home);
        firstThumb = (ImageView) findViewById(R.id.flickr_first);
        refresh = (ImageView) findViewById(R.id.refresh_home);

        pos = getIntent().getIntExtra("position", 0);
        urlFlickr = getIntent().getStringExtra("urlFlickr");
        // Turns escaped ampersands back into real query separators, so "a?x=1&amp;y=2" becomes
        // "a?x=1&y=2".
        urlFlickr = urlFlickr.replace("&amp;", "&");

        new LoadDatabaseTask().execute(pos);
    }

    /**
     * Rebuilds the grid from list, which must hold at least one picture and is changed: its first
     * entry goes to firstThumb with the full-size URL and is removed, and the rest become 95 by 95
     * thumbnails, four to a row. With 10 pictures, 9 remain and rows of 4, 4 and 1 are added: a
     * row is added when index reaches 4, and at the last picture when j reaches 9.
     */
    private void displayThumbnails(ArrayList<FlickrPicture> list)
    {
        // Keeps the first child and removes the rows of a previous call, so a refresh does not
        // stack a second grid below the first.
        if (mTable.getChildCount() > 1)
        {
            mTable.removeViewsInLayout(1, mTable.getChildCount() - 1);
        }

        int index = 0;
        int j = 0;
        firstThumb.setTag(list.get(0));
        firstThumb.setOnClickListener(this);
        PicturesDownloader.add(list.get(0).getPictureUrl(), firstThumb, new DownloadListener(firstThumb, null));
        list.remove(0);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = 15;
        ll.setLayoutParams(lp);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        for (FlickrPicture fp : list)
        {
            j++;

            if (index < 4 && j <= list.size())
            {
                index++;
                ImageView v = new ImageView(this);
                v.setOnClickListener(this);
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(95, 95);
                // Only the first three images of a row get a right margin, so the fourth ends
                // flush.
                if (index < 4)
                {
                    lp1.rightMargin = 20;
                }
                v.setLayoutParams(lp1);
                v.setImageResource(R.drawable.imagette);
                v.setTag(fp);
                PicturesDownloader.add(fp.getPictureUrlThumbnail(), v, new DownloadListener(v, null));
                ll.addView(v);
            }

            // Ligne pleine ou dernière image : on ajoute la ligne et on en commence une nouvelle
            if (index >= 4 || j == list.size())
            {
                mTable.addView(ll);
                // Each new row gets fresh layout params, and index restarts at 0 for it.
                ll = new LinearLayout(this);
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                lp1.bottomMargin = 15;
                ll.setLayoutParams(lp1);
                ll.setGravity(Gravity.CENTER_HORIZONTAL);
                index = 0;
            }

        }
    }

    /**
     * Deletes each file in PicturesDownloader.PATH_FLICKR whose name is not the last path segment
     * of a thumbnail or full-size URL in l, so only the images of the current list stay on disk; a
     * URL ending in /photo_1.jpg keeps the file photo_1.jpg.
     */
    private void purgePictures(ArrayList<FlickrPicture> l)
    {
        List<String> nameOfFiles = new ArrayList<String>();
        for (FlickrPicture img : l)
        {
            nameOfFiles.add(Uri.parse(img.getPictureUrlThumbnail()).getLastPathSegment());
            nameOfFiles.add(Uri.parse(img.getPictureUrl()).getLastPathSegment());
        }

        File file = new File(PicturesDownloader.PATH_FLICKR);
        if (file.exists())
        {
            for (File child : file.listFiles())
            {
                if (!nameOfFiles.contains(child.getName()))
                {
                    child.delete();
                }
            }
        }
    }

    /**
     * Reads the stored pictures for pos off the main thread; its result feeds both the first
     * display and the comparison made by loadPicturesTask.
     */
    private class LoadDatabaseTask extends AsyncTask<Integer, Void, ArrayList<FlickrPicture>>
    {

        @Override
        protected void onPostExecute(ArrayList<FlickrPicture> result)
        {
            // The network fetch starts whether or not anything was stored, so a first run with
            // nothing stored still gets the feed.
            new loadPicturesTask().execute(urlFlickr);
            pictures = result;
            if (result != null && result.size() > 0)
            {
                // A copy, since displayThumbnails removes the first picture from its list and the
                // feed is compared with the whole of pictures.
                displayThumbnails(new ArrayList<FlickrPicture>(result));
            }

        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<FlickrPicture> doInBackground(Integer... params)
        {
            // Creates the picture table for pos if needed, then loads the rows stored for the
            // position passed in.
            ArrayList<FlickrPicture> list = null;
            int act = params[0];
            // On créé la bdd si elle n'existe pas déjà
            Utils.createTablePictures(FlickrActivity.this, pos);

            // On récupère les données et on les renvoi dans onPostExecute
            if (params[0] != null)
                list = Utils.loadPicturesDatabase(FlickrActivity.this, act);

            return list;
        }

    }

    @Override
    public void onClick(View v)
    {
        // Every thumbnail and firstThumb carry their FlickrPicture as tag, which is passed
        // parcelled under picture to the details screen.
        FlickrPicture p = (FlickrPicture) v.getTag();

        Intent i = new Intent(this, FlickrDetailsActivity.class);
        i.putExtra("picture", p);
        startActivity(i);
    }

    /**
     * Fetches and parses the feed at the given URL; newPicture records whether the result differs
     * from pictures and decides both the database write and the redraw.
     */
    protected class loadPicturesTask extends AsyncTask<String, Void, ArrayList<FlickrPicture>>
    {
        private boolean newPicture = false;

        @Override
        protected void onPostExecute(ArrayList<FlickrPicture> result)
        {
            Date maDate = new Date();
            DateFormat format = new SimpleDateFormat(getString(R.string.date_format));
            pb.setVisibility(View.INVISIBLE);
            refresh.setVisibility(View.VISIBLE);
            // Shows the time of the last fetch that was read, formatted with date_format; a failed
            // one (no list) is not shown as an update.
            if (result != null)
            {
                tv.setText(getText(R.string.pas_de_favori_video) + " " + format.format(maDate));
            }
            else
            {
                tv.setText(R.string.msg_no_username);
            }
            if (newPicture)
            {
                // The purge runs on its own thread with a copy, since displayThumbnails below
                // removes the first entry from result.
                final ArrayList<FlickrPicture> tmp = new ArrayList<FlickrPicture>(result);
                new Thread(){
                    @Override
                    public void run() {
                        purgePictures(tmp);
                    }
                }.start();
 
                displayThumbnails(result);
            }
        }

        /**
         * Deletes depth first: children go before their directory, since File.delete removes a
         * directory only when it is empty.
         */
        void DeleteRecursive(File fileOrDirectory) 
        {
            if (fileOrDirectory.isDirectory())
            {
                for (File child : fileOrDirectory.listFiles())
                {
                    DeleteRecursive(child);
                }
            }
            fileOrDirectory.delete();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<FlickrPicture> doInBackground(String... params)
        {
            ArrayList<FlickrPicture> list = null;

            if (params[0] != null)
            {

                URL urlFlickrRSS;
                try
                {
                    urlFlickrRSS = new URL(params[0]);

                    InputStream in = urlFlickrRSS.openStream();
                    list = (ArrayList<FlickrPicture>) Utils.parse(new InputSource(in), FlickrActivity.this);
                    in.close();
                    // newPicture is set when nothing is stored yet, or when some index holds a
                    // different picture or lies past the stored list. Stored [a, b, c] against
                    // fetched [a, b] finds no change; against [a, b, c, d], i = 3 is past the
                    // stored size and counts as new.
                    if (list != null && list.size() > 0)
                    {
                        if (pictures == null || pictures.size() == 0)
                        {
                            newPicture = true;
                        }
                        else
                        {
                            for (int i = 0; i < list.size(); i++)
                            {
                                if (i >= pictures.size() || !list.get(i).equals(pictures.get(i)))
                                {
                                    newPicture = true;
                                    break;
                                }
                            }
                        }
                        if (newPicture)
                        {
                            Utils.registerPicturesInDatabase(FlickrActivity.this, list, pos);
                        }
                    }

                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    // Any failure is only logged; list keeps what was assigned before the throw,
                    // null if opening or parsing failed.
                    e.printStackTrace();
                }
            }
            // A null list leaves newPicture false, so onPostExecute shows msg_no_username and
            // redraws nothing.
            return list;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);

        // Items are told apart by their order value: 1 fetches the feed again, 2 closes the
        // screen.
        switch (item.getOrder())
        {
            case 1:
                pb.setVisibility(View.VISIBLE);
                refresh.setVisibility(View.GONE);
                new loadPicturesTask().execute(urlFlickr);
                break;

            case 2:
                this.finish();
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * When a download ends, hands the URL back to PicturesDownloader for the same view with a null
     * listener, then drops its reference to the view.
     */
    class DownloadListener implements PicturesDownloader.OnDownloadFinishedListener
    {

        private ImageView mThumb;

        private ProgressBar mLoading;

        public DownloadListener(ImageView thumb, ProgressBar pb)
        {
            mThumb = thumb;
            mLoading = pb;
        }

        @Override
        public void onDownloadFinished(String url)
        {
            PicturesDownloader.add(url, mThumb, null);
            mThumb = null;
        }

    }

    /**
     * Same steps as menu order 1: shows pb, hides the refresh icon and fetches the feed again.
     */
    public void refreshView(View view)
    {
        pb.setVisibility(View.VISIBLE);
        refresh.setVisibility(View.GONE);
        new loadPicturesTask().execute(urlFlickr);
    }
}
