/*
 * Shows a list of YoutubeVideo objects as rows built from the row_video layout, keeping a
 * YoutubeWrapper in each row's tag so that reused rows skip repeated view lookups.
 */
package com.jalverix.android.duonews.video;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.jalverix.android.asmartphones.R;

import java.util.ArrayList;

public class YoutubeAdapter extends ArrayAdapter<YoutubeVideo>{
	ArrayList<YoutubeVideo> model = new ArrayList<YoutubeVideo>();
	boolean test = false;
	Activity context;
	
	public YoutubeAdapter(Activity context, ArrayList<YoutubeVideo> model) {
		super(context, R.layout.row_video, model);
		this.context = context;
		this.model = model;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		YoutubeWrapper wrapper = null;
		// A new row is inflated only when the list offers none to reuse, and its wrapper then goes
		// into its tag.
		if (row == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(R.layout.row_video, null);
			
			wrapper = new YoutubeWrapper(row);
			row.setTag(wrapper);
			wrapper.populateFrom(this.getItem(position),context.getString(R.string.time_m),context.getString(R.string.time_s),context.getString(R.string.time_year));
		} else {
			// A reused row was built by this method, so its tag already holds a wrapper, which is
			// refilled with this position's video.
			wrapper = (YoutubeWrapper) row.getTag();
			wrapper.populateFrom(this.getItem(position),context.getString(R.string.time_m),context.getString(R.string.time_s),context.getString(R.string.time_year));
		}
		
		return (row);
	}
}
