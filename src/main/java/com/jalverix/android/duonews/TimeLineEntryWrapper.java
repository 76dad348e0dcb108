package com.jalverix.android.duonews;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalverix.android.asmartphones.R;

/**
 * Row holder that looks up each child view only on first use, and styles the two text views at
 * that point only.
 */
public class TimeLineEntryWrapper {
    // Cette classe permet de remplir les vues d'une ligne de la liste avec un article
	private TextView titreArticle=null;
    private TextView chapeauArticle=null;
    private ImageView miniatureArticle=null;
    private View row=null;

    TimeLineEntryWrapper(View row) {
      this.row=row;  }

    // Méthode permettant de remplir les différentes parties du ViewHolder avec l'article que l'on veut voire afficher
    void populateFrom(TimeLineEntry o) {
	  getTitreArticle().setText(o.titreArticle);
	  getChapeauArticle().setText(o.chapeauArticle);
	  // Cas où l'image n'est pas en mémoire (Bitmap) :
	  if (o.image==null) {
		  // Pas d'URL d'image : on affiche l'image par défaut
		  if ((o.profileImageUrl==null)||(TextUtils.isEmpty(o.profileImageUrl.toString()))) {
			  getMiniatureArticle().setImageResource(R.drawable.imagette);
			  // Rows are reused, so every branch rewrites the tag. Clearing it keeps a URL left
			  // from an earlier article from being loaded into this row.
			  getMiniatureArticle().setTag(null);
		  }
		  else {
			  try {
				  // Image par défaut en attendant l'image indiquée par le tag
				  if (o.idArticle!=0) {
					  getMiniatureArticle().setImageResource(R.drawable.imagette);
					  // The placeholder stays until the image at the tagged URL replaces it.
					  getMiniatureArticle().setTag(o.profileImageUrl.toString());
				  }
				// Seule l'URL de l'image est placée dans le tag
				  else {
					  // With an id of 0 the current drawable is left as it is and only the tag
					  // changes.
					  getMiniatureArticle().setTag(o.profileImageUrl.toString());
				  }
			  }
			  catch (Throwable t) {
				  t.printStackTrace();
			  }
		  }
	  }
	  else {
		  getMiniatureArticle().setImageBitmap(o.image);
		  getMiniatureArticle().setTag(null);
		  
	  }
	}
    // Permet de récupérer (ou de créer si il n'existe pas) le titre de l'article et de le styliser
    TextView getTitreArticle() {
      if (titreArticle==null) {
        titreArticle=(TextView)row.findViewById(R.id.name);
        titreArticle.setTextColor(Color.parseColor("#D90000"));
        titreArticle.setTypeface(Typeface.create("", Typeface.BOLD));
      }
      return(titreArticle);
    }
    // Permet de récupérer (ou de créer si il n'existe pas) le chapeau de l'article et de le styliser
    TextView getChapeauArticle() {
      if (chapeauArticle==null) {
        chapeauArticle=(TextView)row.findViewById(R.id.desc);
        chapeauArticle.setTextColor(Color.parseColor("#343434"));
        chapeauArticle.setTypeface(Typeface.create("normal", Typeface.NORMAL));
      }
      return(chapeauArticle);
    }
    // Permet de récupérer (ou de créer si il n'existe pas) la miniature de l'article
    ImageView getMiniatureArticle() {
      if (miniatureArticle==null) {
        miniatureArticle=(ImageView)row.findViewById(R.id.icon);
      }
      return(miniatureArticle);
    }
}
