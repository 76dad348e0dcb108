/*
 * Immutable description of one section from the configuration: its type, name, icon, address,
 * whether comments are on, and its comment settings. It travels between components as a
 * Parcelable. The layout is an int, three strings, the comments flag as an int, then four strings,
 * in constructor order. writeToParcel and the private Parcel constructor must keep that same
 * sequence.
 */
package com.jalverix.android.duonews.initial;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Une rubrique de config_flux.xml (élément section) : son type (1 articles, 2 favoris, 3 page perso,
 * 4 YouTube, 5 Flickr, 6 web TV, 7 vidéos enregistrées, 8 Dailymotion, 9 Twitter), son nom, son
 * icône, son adresse et sa configuration des commentaires.
 */
public class Section implements Parcelable {

	private int sectionType;
	private String sectionName;
	private String sectionImage;
	private String sectionUrl;
	private boolean sectionCommentsEnabled;
	private String sectionUrlComments;
	private String sectionUrlApi;
	private String sectionPrivateApiKey;
	private String sectionPublicApiKey;

	public Section(int type, String name, String image, String url, boolean commentsEnabled,
			String urlComments, String urlApi, String privateApiKey, String publicApiKey) {
		sectionType = type;
		sectionName = name;
		sectionImage = image;
		sectionUrl = url;
		sectionCommentsEnabled = commentsEnabled;
		sectionUrlComments = urlComments;
		sectionUrlApi = urlApi;
		sectionPrivateApiKey = privateApiKey;
		sectionPublicApiKey = publicApiKey;
	}

	private Section(Parcel in) {
		// Arguments are evaluated left to right, so each read matches the write at the same place;
		// the flag comes back true only when 1 was written.
		this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readInt() == 1,
				in.readString(), in.readString(), in.readString(), in.readString());
	}

	public int getSectionType() {
		return sectionType;
	}

	public String getSectionName() {
		return sectionName;
	}

	public String getSectionImage() {
		return sectionImage;
	}

	public String getSectionUrl() {
		return sectionUrl;
	}

	public boolean isSectionCommentsEnabled() {
		return sectionCommentsEnabled;
	}

	public String getSectionUrlComments() {
		return sectionUrlComments;
	}

	public String getSectionUrlApi() {
		return sectionUrlApi;
	}

	public String getSectionPrivateApiKey() {
		return sectionPrivateApiKey;
	}

	public String getSectionPublicApiKey() {
		return sectionPublicApiKey;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(sectionType);
		dest.writeString(sectionName);
		dest.writeString(sectionImage);
		dest.writeString(sectionUrl);
		// The flag is written as 1 or 0 and decoded by comparing the int with 1.
		dest.writeInt(sectionCommentsEnabled ? 1 : 0);
		dest.writeString(sectionUrlComments);
		dest.writeString(sectionUrlApi);
		dest.writeString(sectionPrivateApiKey);
		dest.writeString(sectionPublicApiKey);
	}

	public static final Parcelable.Creator<Section> CREATOR = new Parcelable.Creator<Section>() {
		public Section createFromParcel(Parcel in) {
			return new Section(in);
		}

		public Section[] newArray(int size) {
			return new Section[size];
		}
	};
}
