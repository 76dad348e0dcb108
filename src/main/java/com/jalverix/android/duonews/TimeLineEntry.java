/*
 * Holds one news article for a list row and carries it between screens, either as a Parcelable for
 * Intents or through Java serialization. The constructors fill every field except the article URL,
 * which is set afterwards through its setter. writeToParcel and CREATOR must move the same fields
 * in the same order. The in-memory thumbnail travels by neither route.
 */
package com.jalverix.android.duonews;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.net.URI;

public class TimeLineEntry implements Parcelable, Serializable {
	// Utilisé pour remplir la liste view entrée
	private static final long serialVersionUID = 1L;
	public String titreArticle="";
	public boolean commentsArticle=true;
	public String chapeauArticle="";
	/**
	 * Not a constructor parameter, so it stays "" until setUrlArticle is called; the parcel
	 * carries it as the last value.
	 */
	private String urlArticle="";
	public String typeChapeauArticle="";
	public String contenuArticle="";
	public String dateArticle="";
	public String auteurArticle="";
	public int idArticle=0;
	/**
	 * May be null, but a parcel round trip turns null into an empty URI, because writeToParcel
	 * writes "" and CREATOR passes it to URI.create.
	 */
	public URI profileImageUrl=null;
	/**
	 * Transient and never written to the parcel, so it is null after either round trip and must be
	 * rebuilt from profileImageUrl.
	 */
	public transient Bitmap image=null;
	
	//Constructeurs
	public TimeLineEntry (String tA, boolean c, String cA, String tCA, 
			               String concA, String dA, String aA, int idA, URI piU) {
		// The parameters come in the same order that CREATOR reads them, which differs from the
		// order of the field declarations.
		this.titreArticle=tA;
		this.chapeauArticle=cA;
		this.commentsArticle=c;
		this.typeChapeauArticle=tCA;
		this.dateArticle=dA;
		this.auteurArticle=aA;
		this.profileImageUrl=piU;
		this.contenuArticle=concA;
		this.idArticle=idA;
		image=null;
	}
	public TimeLineEntry (String tA, boolean c, String cA, String tCA, 
            String concA, String dA, String aA, int idA, URI piU, Bitmap image) {
		this.titreArticle=tA;
		this.chapeauArticle=cA;
		this.commentsArticle=c;
		this.typeChapeauArticle=tCA;
		this.dateArticle=dA;
		this.auteurArticle=aA;
		this.profileImageUrl=piU;
		this.contenuArticle=concA;
		this.idArticle=idA;
		this.image=image;
	}
	
	//GETTERS et SETTERS
	public String getTitreArticle() {
		return titreArticle;
	}
	public void setTitreArticle(String titreArticle) {
		this.titreArticle = titreArticle;
	}
	public String getChapeauArticle() {
		return chapeauArticle;
	}
	public void setChapeauArticle(String chapeauArticle) {
		this.chapeauArticle = chapeauArticle;
	}
	public String getTypeChapeauArticle() {
		return typeChapeauArticle;
	}
	public void setTypeChapeauArticle(String typeChapeauArticle) {
		this.typeChapeauArticle = typeChapeauArticle;
	}
	public String getContenuArticle() {
		return contenuArticle;
	}
	public void setContenuArticle(String contenuArticle) {
		this.contenuArticle = contenuArticle;
	}
	public String getDateArticle() {
		return dateArticle;
	}
	public void setDateArticle(String dateArticle) {
		this.dateArticle = dateArticle;
	}
	public String getAuteurArticle() {
		return auteurArticle;
	}
	public void setAuteurArticle(String auteurArticle) {
		this.auteurArticle = auteurArticle;
	}
	public int getIdArticle() {
		return idArticle;
	}
	public void setIdArticle(int idArticle) {
		this.idArticle = idArticle;
	}
	public URI getProfileImageUrl() {
		return profileImageUrl;
	}
	public void setProfileImageUrl(URI profileImageUrl) {
		this.profileImageUrl = profileImageUrl;
	}

	public String getUrlArticle() {
		return urlArticle;
	}
	public void setUrlArticle(String urlArticle) {
		this.urlArticle = urlArticle;
	}
	/**
	 * No file descriptors are written, so there are no special contents to flag.
	 */
	public int describeContents() {
		return 0;
	}
	//Méthodes pour passer les articles dans les Intents :
	public static final Parcelable.Creator<TimeLineEntry> CREATOR
        = new Parcelable.Creator<TimeLineEntry>() {
		  public TimeLineEntry[] newArray(int size) {
		    return new TimeLineEntry[size];
		  }
		  public TimeLineEntry createFromParcel(Parcel source) {
			// The comments flag arrives as text, and Boolean.parseBoolean returns true only for
			// "true" ignoring case, so "false", null or any other text becomes false. URI.create
			// throws IllegalArgumentException if the URI text is malformed.
			TimeLineEntry article = new TimeLineEntry(
					source.readString(),
					Boolean.parseBoolean(source.readString()),
					source.readString(),
					source.readString(),
					source.readString(),
					source.readString(),
					source.readString(),
					source.readInt(),
					URI.create(source.readString()));
			// Read last and set afterwards because it is written last and is not a constructor
			// argument; the image stays null from the first constructor.
			article.setUrlArticle(source.readString());
			return article;
		  }
		};
	/**
	 * Write order must match the read order in createFromParcel: seven strings with the flag
	 * second as text, then the int id, then the URI text, then the article URL. Changing one side
	 * alone shifts every later field.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(titreArticle);
		dest.writeString(String.valueOf(commentsArticle));
		dest.writeString(chapeauArticle);
		dest.writeString(typeChapeauArticle);
		dest.writeString(contenuArticle);
		dest.writeString(dateArticle);
		dest.writeString(auteurArticle);
		dest.writeInt(idArticle);
		// A null URI has no text form, so an empty string is written to keep the read position of
		// urlArticle aligned.
		if (profileImageUrl != null)
			dest.writeString(profileImageUrl.toString());
		else
			dest.writeString("");
		dest.writeString(urlArticle);
	}
}
