/*
 * Holds the comment settings of one section and carries them between components as a Parcelable.
 * The constructor stores its values as given. createParametersComments() then replaces an empty
 * comments or API address with the Fixes defaults, so the getters return those defaults only after
 * it has been called. The parcel holds four strings and then an int, in constructor order.
 */
package com.jalverix.android.duonews.initial;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalverix.android.duonews.Fixes;

/**
 * Configuration des commentaires d'une rubrique : adresse des flux de commentaires, adresse de
 * l'API (comment.add), clés privée et publique de l'API, et le numéro du flux.
 */
public class ConfigComments implements Parcelable {

	private String mUrlComments;
	private String mUrlAPI;
	private String mPrivateKey;
	private String mPublicKey;
	private int mNumFlux;

	public ConfigComments(String urlComments, String urlAPI, String privateKey, String publicKey, int numFlux) {
		mUrlComments = urlComments;
		mUrlAPI = urlAPI;
		mPrivateKey = privateKey;
		mPublicKey = publicKey;
		mNumFlux = numFlux;
	}

	private ConfigComments(Parcel in) {
		// Java evaluates arguments left to right, so the four strings and the int are read in the
		// order writeToParcel writes them.
		this(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt());
	}

	/**
	 * Sans adresse dans la configuration, les commentaires et l'API sont ceux du site de l'éditeur.
	 */
	public void createParametersComments() {
		// TextUtils.isEmpty treats both null and an empty string as missing, so urlComments="" in
		// the config also gets the default.
		if (TextUtils.isEmpty(mUrlComments)) {
			mUrlComments = Fixes.FLUX_COM;
		}
		if (TextUtils.isEmpty(mUrlAPI)) {
			mUrlAPI = Fixes.URL_API;
		}
	}

	public String getmUrlComments() {
		return mUrlComments;
	}

	public String getmUrlAPI() {
		return mUrlAPI;
	}

	public String getmPrivateKey() {
		return mPrivateKey;
	}

	public String getmPublicKey() {
		return mPublicKey;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUrlComments);
		dest.writeString(mUrlAPI);
		dest.writeString(mPrivateKey);
		dest.writeString(mPublicKey);
		dest.writeInt(mNumFlux);
	}

	public static final Parcelable.Creator<ConfigComments> CREATOR = new Parcelable.Creator<ConfigComments>() {
		public ConfigComments createFromParcel(Parcel in) {
			return new ConfigComments(in);
		}

		public ConfigComments[] newArray(int size) {
			return new ConfigComments[size];
		}
	};
}
