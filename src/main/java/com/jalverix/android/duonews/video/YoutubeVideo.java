/*
 * Holds one video entry's fields as strings plus an optional thumbnail bitmap; the parser fills
 * them through setters and the row wrapper reads them. As a Parcelable, writeToParcel and CREATOR
 * handle the same thirteen values in the same order, and the bitmap is not among them, so a copy
 * rebuilt from a parcel has no thumbnail. Equality compares only title, id, views, votes, note
 * and, when this video has one, the RTSP URL.
 */
package com.jalverix.android.duonews.video;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.StringTokenizer;

public class YoutubeVideo implements Parcelable{
	private String mId;
	/**
	 * Not written to a parcel; when present, the wrapper shows it instead of the placeholder
	 * image.
	 */
	private Bitmap mThumbnail;
	private String mTitle;
	private String mPublished;
	private String mContent;
	private String mLink;
	private String mURLThumbnail;
	private String mURLVideo;
	private String mDuration;
	private String mNote;
	private String mTotalVotes;
	private String mTotalViews;
	/**
	 * Defaults to false, and is carried through a parcel as a string.
	 */
	private boolean mComments = false;
	private String mRtspUrl;
	
	public String getId() {
		return mId;
	}
	// Keeps only the last "/"-separated segment of the feed id
	public void setId(String fullIdWithTag) {
		// For example "a/b/xyz" yields "xyz"; input with no characters other than '/', such as ""
		// or "//", leaves the id empty.
		StringTokenizer st = new StringTokenizer(fullIdWithTag,"/");
		String tmpId="";
		while(st.hasMoreTokens())
			tmpId = st.nextToken();
		mId = tmpId;
	}
	public Bitmap getThumbnail() {
		return mThumbnail;
	}
	public void setThumbnail(Bitmap mThumbnail) {
		this.mThumbnail = mThumbnail;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}
	public String getPublished() {
		return mPublished;
	}
	public void setPublished(String mPublished) {
		this.mPublished = mPublished;
	}
	public String getContent() {
		return mContent;
	}
	public void setContent(String mContent) {
		this.mContent = mContent;
	}
	public String getLink() {
		return mLink;
	}
	public void setLink(String mLink) {
		this.mLink = mLink;
	}
	public String getURLThumbnail() {
		return mURLThumbnail;
	}
	public void setURLThumbnail(String mURLThumbnail) {
		this.mURLThumbnail = mURLThumbnail;
	}
	public String getURLVideo() {
		return mURLVideo;
	}
	public void setURLVideo(String mURLVideo) {
		this.mURLVideo = mURLVideo;
	}
	public String getDuration() {
		return mDuration;
	}
	public void setDuration(String mDuration) {
		this.mDuration = mDuration;
	}
	public String getTotalVotes() {
		return mTotalVotes;
	}
	public void setTotalVotes(String mTotalVotes) {
		this.mTotalVotes = mTotalVotes;
	}
	public String getNote() {
		return mNote;
	}
	public void setNote(String mNote) {
		this.mNote = mNote;
	}
	public String getTotalViews() {
		return mTotalViews;
	}
	public void setTotalViews(String mTotalViews) {
		this.mTotalViews = mTotalViews;
	}
	public boolean isComments() {
		return mComments;
	}
	public void setComments(boolean mComments) {
		this.mComments = mComments;
	}
	public String getRtspUrl() {
		return mRtspUrl;
	}
	public void setRtspUrl(String mRtspUrl) {
		this.mRtspUrl = mRtspUrl;
	}
	
	@Override
	public boolean equals(Object o){
		// Title, id, views, votes and note must match, ignoring case; a field that both lack
		// matches. The RTSP URL is compared only when this video has one.
		if(!(o instanceof YoutubeVideo))
			return false;
		YoutubeVideo yv = (YoutubeVideo)o;
		if(!same(this.getTitle(), yv.getTitle()))
			return false;
		else if(!same(this.getId(), yv.getId()))
			return false;
		else if(!same(this.getTotalViews(), yv.getTotalViews()))
			return false;
		else if(!same(this.getTotalVotes(), yv.getTotalVotes()))
			return false;
		else if(!same(this.getNote(), yv.getNote()))
			return false;
		else if(this.getRtspUrl() != null){
			if(!this.getRtspUrl().equalsIgnoreCase(yv.getRtspUrl()))
				return false;
		}
		return true;
	}
	
	/**
	 * Null matches only null; otherwise letters compare without regard to case, and a non-null
	 * value never equals null.
	 */
	private static boolean same(String a, String b){
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of these writes is the parcel format, and createFromParcel must read in
		// exactly this order or values land in the wrong fields.
		dest.writeString(mId);
		dest.writeString(mTitle);
	    // Written as "true" or "false" and restored with Boolean.parseBoolean.
	    dest.writeString(String.valueOf(mComments));	
	    dest.writeString(mPublished);
		dest.writeString(mContent);
		dest.writeString(mLink);
		dest.writeString(mURLThumbnail);
		dest.writeString(mURLVideo);
		dest.writeString(mDuration);
		dest.writeString(mTotalVotes);
		dest.writeString(mNote);
		dest.writeString(mTotalViews);
		dest.writeString(mRtspUrl);
	}
	
	/**
	 * Parcelable requires a static field with this name, which the framework finds by reflection.
	 */
	public static final Parcelable.Creator<YoutubeVideo> CREATOR = new Parcelable.Creator<YoutubeVideo>() {
        @Override
        public YoutubeVideo createFromParcel(Parcel in) {
        	YoutubeVideo video = new YoutubeVideo();
        	// An id already trimmed by setId contains no '/', so passing it through setId again
        	// leaves it unchanged.
        	video.setId(in.readString());
        	video.setTitle(in.readString());
        	video.setComments(Boolean.parseBoolean(in.readString()));
			video.setPublished(in.readString());
			video.setContent(in.readString());
			video.setLink(in.readString());
			video.setURLThumbnail(in.readString());
			video.setURLVideo(in.readString());
			video.setDuration(in.readString());
			video.setTotalVotes(in.readString());
			video.setNote(in.readString());
			video.setTotalViews(in.readString());
			video.setRtspUrl(in.readString());
            return video;
        }
        
        @Override
        public YoutubeVideo[] newArray(int size) {
            // The framework calls this to build typed arrays when unparcelling lists.
            return new YoutubeVideo[size];
        }
	};
}
