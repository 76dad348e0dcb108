package com.jalverix.android.duonews;

import com.jalverix.android.asmartphones.Welcome;

import java.util.StringTokenizer;

public class Fixes
{
    /** Autorise la sauvegarde de la configuration */
    public static boolean CONFIG_SAVED_ENABLED = false;

    /** Adresse des Flux RSS pour la PUB */
    public static final String FLUX_PUB = "http://newsapp.example/apps/feed/pub/android.xml";

    /** Adresse des Flux RSS pour les Commentaires */
    public static final String FLUX_COM = "http://newsapp.example/apps/feed/comments/";

    /** Adressse de base du site ( pour les scripts d'API d'informations ) */
    public static final String URL_API = "http://newsapp.example/api/";

    /** Adresse des statistiques de lancement de l'application */
    public static final String URL_STATS = "http://newsapp.example?preaction=stat_appli_android&iphone_app=YOUR_APP_ID&unique_device=%1$s&version_app=%2$s&os=%3$s&terminal=%4$s&session_time=%5$s&page_views=%6$s&ping_type=%7$s";

    public static final String URL_ISACTIVE = "http://newsapp.example/apps/version/inactive/android";

    /** URL de recherche Twitter par hashtag */
    public static final String URL_TWITTER_SEARCH = "https://twitter.com/#!/search?q=%23";

    /** URL d'une page Twitter d'une personne */
    public static final String URL_TWITTER_PERSON = "https://twitter.com/#!/";

    protected static String nomBaseNews;

    protected static String nomBaseFavoris;

    /** Chemin d'accès au dossier file dans l'application */
    public static String PATH_FILES;

    /** Taille de la font dans la wevbiew contenu des articles */
    public static final int FONT_SIZE_WEBVIEW = 12;

    /** Extension d'un fichier XML */
    public static final String EXT_XML = ".xml";

    // IDENTIFIANTS DES ARGUMENTES DANS LE BUNDLE
    public static final String ID = "id";

    public static final String URL_ARTICLE = "url_article";

    public static final String URLIMAGE_ARTICLE = "urlImage_article";

    public static final String IMAGE_ARTICLE = "image_article";

    public static final String DATE_ARTICLE = "date_article";

    public static final String COMMENTS_ARTICLE = "comments_article";

    public static final String ID_ARTICLE = "id_article";

    public static final String TITRE_ARTICLE = "titre_article";

    public static final String AUTEUR_ARTICLE = "auteur_article";

    public static final String URL_IMAGE = "url_image";

    public static final String ID_IMAGE = "id_image";

    public static final String NOM_IMAGE = "nom_image";

    public static final String CONTENU_ARTICLE = "contenu_article";

    public static final String CHAPEAU_ARTICLE = "chapeau_article";

    public static final String TYPE_CHAPEAU_ARTICLE = "type_chapeau_article";

    public static final String SHORT_URL_ARTICLE = "short_url_article";

    public static final String URL_PJ = "url_pj";

    public static final String NAME_PJ = "pj_name";

    public static final String ID_PJ = "pj_id";

    public static final String VIDEO_TITLE = "title";

    public static final String VIDEO_PUBLISHED = "published";

    public static final String VIDEO_DESC = "description";

    public static final String VIDEO_RATING = "rating";

    public static final String VIDEO_TOTAL_VOTES = "votes";

    public static final String VIDEO_COMMENTS = "comments";

    public static final String VIDEO_VIEWS = "views";

    public static final String VIDEO_DURATION = "duration";

    public static final String VIDEO_URL_THUMB = "url_thumb";

    public static final String VIDEO_URL_VIDEO = "url_video";

    public static final String VIDEO_URL_RTSP = "url_rtsp";

    /**
     * This is the same key as ID, so a Bundle can hold only one of the two.
     */
    public static final String VIDEO_ID = "id";

    public static final String VIDEO_LINK = "link";

    public static final String PICTURE_TITLE = "pic_title";

    public static final String PICTURE_TYPE = "pic_type";

    public static final String PICTURE_URL_THUMB = "pic_url_thumb";

    public static final String PICTURE_URL = "pic_url";

    public static final String PICTURE_WIDTH = "pic_width";

    public static final String PICTURE_HEIGHT = "pic_height";

    public static final String PICTURE_DESC = "pic_desc";

    // CONSTANTES
    public static final String HEURE = "h";

    /**
     * Permet d'initialiser le chemin d'accès au dossier files dans l'appication
     */
    public static void initialize()
    {
        // Récupère le Package.path
        StringTokenizer st = new StringTokenizer(Welcome.class.getPackage().toString());
        st.nextToken();
        String pack = st.nextToken();

        PATH_FILES = "/data/data/" + pack + "/files/";

        // Récupère la fin du package
        st = new StringTokenizer(Welcome.class.getPackage().toString(), ".");
        while (st.hasMoreElements())
        {
            pack = st.nextToken();
        }

        nomBaseNews = pack;
        nomBaseFavoris = pack + "favoris";
    }
}
