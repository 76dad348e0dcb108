/*
 * Holds one Flickr feed picture as seven strings, filled by SaxFlickrHandler through the setters
 * and passed between components as a Parcelable. Equality compares all seven fields, while the
 * hash uses only the picture URL. Two pictures with the same URL but different text therefore
 * share a hash bucket and still compare unequal. The parcel layout is the seven strings in one
 * fixed order, which writeToParcel and CREATOR must both follow.
 */
package com.jalverix.android.duonews.flickr;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Une image du flux Flickr. La hauteur et la largeur restent des chaînes, comme Utils les stocke.
 */
public class FlickrPicture implements Parcelable {
	/**
	 * Address of the full-size picture, taken from the url attribute of media:content; it is also
	 * the only field that feeds hashCode.
	 */
	private String mUrl;
	private String mTitle;
	private String mUrlThumbnail;
	private String mType;
	private String mDescription;
	private String mHeight;
	private String mWidth;

	public String getPictureUrl() {
		return mUrl;
	}
	public void setPictureUrl(String url) {
		mUrl = url;
	}
	public String getPictureTitle() {
		return mTitle;
	}
	public void setPictureTitle(String title) {
		mTitle = title;
	}
	public String getPictureUrlThumbnail() {
		return mUrlThumbnail;
	}
	public void setPictureUrlThumbnail(String urlThumbnail) {
		mUrlThumbnail = urlThumbnail;
	}
	public String getPictureType() {
		return mType;
	}
	public void setPictureType(String type) {
		mType = type;
	}
	public String getPictureDescription() {
		return mDescription;
	}
	public void setPictureDescription(String description) {
		mDescription = description;
	}
	public String getPictureHeight() {
		return mHeight;
	}
	public void setPictureHeight(String height) {
		mHeight = height;
	}
	public String getPictureWidth() {
		return mWidth;
	}
	public void setPictureWidth(String width) {
		mWidth = width;
	}

	/**
	 * Deux images sont égales quand tout ce que la base garde d'elles est égal : une image dont le
	 * titre ou la description change dans le flux est donc réenregistrée.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FlickrPicture))
			return false;
		FlickrPicture p = (FlickrPicture) o;
		// TextUtils.equals treats two nulls as equal, so pictures that lack the same attributes
		// still match; a null against an empty string does not.
		return TextUtils.equals(mUrl, p.mUrl) && TextUtils.equals(mTitle, p.mTitle)
				&& TextUtils.equals(mUrlThumbnail, p.mUrlThumbnail) && TextUtils.equals(mType, p.mType)
				&& TextUtils.equals(mDescription, p.mDescription) && TextUtils.equals(mHeight, p.mHeight)
				&& TextUtils.equals(mWidth, p.mWidth);
	}

	/**
	 * Consistent with equals, because equal pictures always have equal URLs; a picture without a
	 * URL hashes to 0.
	 */
	@Override
	public int hashCode() {
		return mUrl == null ? 0 : mUrl.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Même ordre que dans createFromParcel
		dest.writeString(mUrl);
		dest.writeString(mTitle);
		dest.writeString(mUrlThumbnail);
		dest.writeString(mType);
		dest.writeString(mDescription);
		dest.writeString(mHeight);
		dest.writeString(mWidth);
	}

	public static final Parcelable.Creator<FlickrPicture> CREATOR = new Parcelable.Creator<FlickrPicture>() {
		@Override
		public FlickrPicture createFromParcel(Parcel in) {
			// Fields are read back in exactly the order writeToParcel wrote them; swapping two
			// reads would silently put one string in the other's field.
			FlickrPicture p = new FlickrPicture();
			p.mUrl = in.readString();
			p.mTitle = in.readString();
			p.mUrlThumbnail = in.readString();
			p.mType = in.readString();
			p.mDescription = in.readString();
			p.mHeight = in.readString();
			p.mWidth = in.readString();
			return p;
		}

		@Override
		public FlickrPicture[] newArray(int size) {
			return new FlickrPicture[size];
		}
	};
}
