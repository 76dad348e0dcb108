/*
 * Adapts a list of TimeLineEntry items to rows, using layout row for entries whose idArticle is 0
 * and row2 for all others. One special row view, rowPub, is cached with its wrapper and the
 * position it was built for; every row's tag is a TimeLineEntryWrapper that fills the row through
 * populateFrom.
 */
package com.jalverix.android.duonews;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.jalverix.android.asmartphones.R;

import java.util.ArrayList;

class TimeLineAdapter extends ArrayAdapter<TimeLineEntry> {
	  ArrayList<TimeLineEntry> model = new ArrayList<TimeLineEntry>();
	  boolean test = false;
	  View rowPub = null;
	  TimeLineEntryWrapper wrapperPub = null;
	  int positionPub = 0;
	  Activity context;

	  TimeLineAdapter(Activity context, ArrayList<TimeLineEntry> model) {
	    super(context, R.layout.row2, model);
	    this.context = context;
	    this.model = model;
	  }
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent)
	  {
		  View row = convertView;
		  // A recycled view that is the special row is dropped for an ordinary entry, so it is
		  // never refilled with row2 data.
		  if ((row != null) && (row.getTag() == wrapperPub) && (getItem(position).idArticle != 0))	    	
			  row = null;
		  // A special row is inflated when none exists yet, even if a recycled view was offered.
		  if ((row==null) || ((getItem(position).idArticle == 0) && (rowPub == null)))  {
			  LayoutInflater inflater = context.getLayoutInflater();
			  if (getItem(position).idArticle == 0){
				  rowPub=inflater.inflate(R.layout.row, null);				  
				  wrapperPub=new TimeLineEntryWrapper(rowPub);
				  rowPub.setTag(wrapperPub);
				  wrapperPub.populateFrom(getItem(position));
				  positionPub = position;
				  row = rowPub;
			  }
			  else{
				  row=inflater.inflate(R.layout.row2, null);
				  TimeLineEntryWrapper wrapper=new TimeLineEntryWrapper(row);
				  row.setTag(wrapper);			  
				  wrapper.populateFrom(getItem(position));
			  }
		  }
		  else
		  {
			  // The cached special row is reused only at the position it was built for; otherwise
			  // the recycled view's own wrapper is refilled.
			  if (((getItem(position)).idArticle == 0) && (position == positionPub)){
				  wrapperPub=(TimeLineEntryWrapper)rowPub.getTag();
				  wrapperPub.populateFrom(getItem(position));
				  row = rowPub;
			  }
			  else{
				  TimeLineEntryWrapper wrapper=(TimeLineEntryWrapper)row.getTag();
				  wrapper.populateFrom(getItem(position));
			  }
		  }
		  return(row);
	  }
}
