/*
 * List adapter that shows tweets in list_item_twitter rows, handing each Tweet to the populateFrom
 * method of a TwitterWrapper stored in the row's tag.
 */
package com.jalverix.android.duonews.twitter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.jalverix.android.asmartphones.R;

import java.util.ArrayList;

public class TwitterAdapter extends ArrayAdapter<Tweet> {
	Activity context;

	public TwitterAdapter(Activity context, ArrayList<Tweet> model) {
		super(context, R.layout.list_item_twitter, model);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		TwitterWrapper wrapper;
		// Une ligne recyclée garde son wrapper dans son tag
		if (row == null) {
			// Only new rows are inflated and given a wrapper; reused rows take theirs back from
			// the tag, which therefore must always hold a TwitterWrapper.
			row = context.getLayoutInflater().inflate(R.layout.list_item_twitter, null);
			wrapper = new TwitterWrapper(row);
			row.setTag(wrapper);
		} else {
			wrapper = (TwitterWrapper) row.getTag();
		}
		wrapper.populateFrom(getItem(position));
		return row;
	}
}
