/*
 * newInstance parses the season and image extras into static fields and keeps the extras as
 * arguments. onCreateView adds a banner ad, reparses the seasons from those arguments, then runs
 * populateEpisodeList before setupListeners, which wires the list. An episode tap opens a picker
 * of its sources, and the chosen position passes, through an optional getPUB04 interstitial, to
 * startPlayback, which may add a getPUB05 interstitial before starting a player. The tapped
 * episode's source text sits in videourlactual, and interstitialAd and progressDialog are single
 * fields that each of these steps overwrites and later callbacks read.
 */
package app.series.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import app.series.adapter.EpisodeExpandableAdapter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.drarobex.app.R;
import com.drarobex.app.actividades.ActividadDetalleSerie;
import com.drarobex.app.actividades.ActividadReproductor;
import com.drarobex.app.actividades.VideoWebPlayerActivity;
import com.drarobex.app.modelos.Constantes;
import com.drarobex.app.utilidades.Crypto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists a show's seasons and episodes from the TEMPORADA array given to newInstance; picking an
 * episode and then one of its sources leads to startPlayback. Season data, list view and adapter
 * live in static fields, so every instance shares them and the last view built wins.
 */
public class SerieSeasonsFragment extends Fragment {
    /**
     * Null until an ad path creates it. releaseInterstitial is only reached from ad listeners,
     * after one has been set.
     */
    InterstitialAd interstitialAd;
    /**
     * Only the first startPlayback call from this fragment goes through the interstitial; after
     * that it is false and playback opens directly.
     */
    private boolean showAdOnLoad = true;

    /**
     * imagenesJson keeps the IMAGENES extra as text, and imagenfondo holds the image picked from
     * it, which is sent to the web player as IMAGEN_FONDO.
     */
    static String imagenesJson = "", imagenfondo = "";
    /**
     * Tipo of the source last parsed in startPlayback. A value of 0 selects ActividadReproductor.
     */
    int videotipo = 0;
    /**
     * Indexed by group position in onChildClick, so its order must match the season groups shown
     * in the list.
     */
    private static JSONArray temporadaArray;
    private static ExpandableListView simpleExpandableListView;
    private static EpisodeExpandableAdapter simpleExpandableListAdapter;

    //video_actual
    private static String videourlactual = "";

    /**
     * Made in the source picker's click handler. startPlayback and its ad callbacks dismiss it, so
     * it must exist before startPlayback runs.
     */
    private ProgressDialog progressDialog;
    private AdView mAdView;
    /**
     * Decrypts each source's url and onPageFinished in startPlayback.
     */
    Crypto cripto = new Crypto();

    /**
     * Parses the extras into static fields at once and hands the same extras bundle to the
     * fragment as its arguments, so TEMPORADA and IMAGENES stay with it. onCreateView parses
     * TEMPORADA again from there.
     */
    public static SerieSeasonsFragment newInstance(Intent intent, ActividadDetalleSerie actividadSerie) {

        SerieSeasonsFragment fragment = new SerieSeasonsFragment();
        Bundle argumentos = intent.getExtras();

        //step1 get all data about episodes for tvshow
        try {
            // If TEMPORADA is not valid JSON, the image step is skipped too and both static fields
            // keep the values from an earlier call.
            temporadaArray = new JSONArray(argumentos.getString("TEMPORADA"));
            imagenesJson = argumentos.getString("IMAGENES");
            try {
                // IMAGENES must be a JSON array of strings. A parse failure here is logged and
                // leaves imagenfondo as it was.
                JSONArray imgs = new JSONArray(imagenesJson);
                // Keeps the bound of nextInt above zero. With 4 images the index is 0 to 3; with
                // an empty array it is 0, getString(0) throws, and imagenfondo keeps its previous
                // value.
                int imgrnd = new Random().nextInt(imgs.length() == 0 ? 1 : imgs.length());
                imagenfondo = imgs.getString(imgrnd);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        fragment.setArguments(argumentos);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_sample, container, false);


        //admob add
        mAdView = new AdView(getContext());
        // SMART_BANNER sizes the banner to the screen width. The unit id comes from getPUB02.
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId(Constantes.getPUB02());
        AdRequest adRequest = new AdRequest.Builder().build();
        if (mAdView.getAdSize() != null || mAdView.getAdUnitId() != null) {
            mAdView.loadAd(adRequest);
        }

        // The layout must contain a LinearLayout with id adView; the banner is added to it in
        // code.
        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.adView);
        ll.addView(mAdView);
        //listen banner state
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("admob b", "1");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                Log.d("admob b", "2");
                Log.d("errorCode", "" + errorCode);
            }

            @Override
            public void onAdOpened() {
                Log.d("admob b", "3");
            }

            @Override
            public void onAdClicked() {
                Log.d("admob b", "4");
            }

            @Override
            public void onAdLeftApplication() {
                Log.d("admob b", "5");
            }

            @Override
            public void onAdClosed() {
                Log.d("admob b", "6");
            }
        });

        // Stored in the static field, so a later instance's view replaces it for every listener
        // and method that reads it.
        simpleExpandableListView = (ExpandableListView) rootView.findViewById(R.id.simple_expandable_listview);

        // Removes the default expand/collapse indicator from the season rows.
        simpleExpandableListView.setGroupIndicator(null);

        // Read from this fragment's own arguments, which the system keeps with it: the static array
        // is empty in a new process and may hold another series' seasons.
        try {
            temporadaArray = new JSONArray(getArguments().getString("TEMPORADA"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both calls use the static list view, so it must be assigned first.
        populateEpisodeList();
        setupListeners();

        return rootView;
    }

    /**
     * Plays source number index of an episode. jsonUrls is the episode's url value: a JSON array
     * whose entries carry url, tipo and onPageFinished, with url and onPageFinished decoded
     * through Crypto. tipo 0 opens ActividadReproductor, any other tipo opens
     * VideoWebPlayerActivity with the extras below. A bad index, bad JSON or a non-numeric tipo is
     * logged and closes the progress dialog, and nothing is opened.
     */
    public void startPlayback(String jsonUrls, String nombre, String user, int index) {
        String finalVideoUrl = "", finalOnPageFinished = "";
        try {
            JSONArray jsonArray = new JSONArray(jsonUrls);
            String urlsTemp = jsonArray.getJSONObject(index).get("url").toString();

            // Obtener parámetros ocultos
            videotipo = Integer.parseInt(jsonArray.getJSONObject(index).get("tipo").toString());
            // url and onPageFinished must both be present, and both go through cripto.decrypt. The
            // bytes become a String in the platform's default charset.
            finalVideoUrl = new String(cripto.decrypt((jsonArray.getJSONObject(index).get("url").toString())));
            finalOnPageFinished = new String(cripto.decrypt((jsonArray.getJSONObject(index).get("onPageFinished").toString())));

            // Built first so that tipo 0 keeps it; any other tipo replaces it.
            Intent intent = ActividadReproductor.createIntent(getContext(), finalVideoUrl, nombre, user, "serie", videotipo);
            if (videotipo != 0) {
                intent = new Intent(getContext(), VideoWebPlayerActivity.class);
                // The web player receives the decrypted url and onPageFinished, the title, the
                // user value, the tipo and the background image picked in newInstance.
                Bundle argumentos = new Bundle();

                argumentos.putString("VIDEO_URL", finalVideoUrl);
                argumentos.putString("VIDEO_NOMBRE", nombre);
                argumentos.putString("VIDEO_UA", user);
                argumentos.putInt("VIDEO_TIPO", videotipo);
                argumentos.putString("VIDEO_OFP", finalOnPageFinished);
                argumentos.putString("VIDEO_CAT", "serie");
                argumentos.putString("IMAGEN_FONDO", imagenfondo);
                intent.putExtras(argumentos);
            }

            // GET_PUB is compared as the string "true"; any other value skips the ad and plays at
            // once.
            if (showAdOnLoad && Constantes.GET_PUB.equals("true")) {
                // Uses the getPUB05 unit, unlike the getPUB04 ad that the source picker may
                // already have requested.
                interstitialAd = new InterstitialAd(getContext());
                interstitialAd.setAdUnitId(Constantes.getPUB05());
                Thread.sleep(50);
                AdRequest adRequest = new AdRequest.Builder().build();

                // loadAd only starts the request. The outcome reaches the listener set just after.
                interstitialAd.loadAd(adRequest);
                // Copied to a final local so the listener can start the same intent later.
                final Intent playIntent = intent;
                // Both onAdClosed and a failed load start playback and close the progress
                // dialog; onAdLoaded only releases the ad and closes the dialog.
                interstitialAd.setAdListener(new AdListener() {

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        SerieSeasonsFragment.this.startActivity(playIntent);
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        SerieSeasonsFragment.this.startActivity(playIntent);
                        releaseInterstitial();
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        releaseInterstitial();
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
                // Cleared as soon as the request is queued, not when the ad shows, so a second
                // call made before the ad returns already skips it.
                showAdOnLoad = false;
            } else {
                // Without an ad, the dialog is closed first and the player starts at once.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON failure closes the dialog, so the screen is not left blocked.
            progressDialog.dismiss();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInState) {
        super.onActivityCreated(savedInState);
    }

    /**
     * Acts on whichever interstitial was created last, because both ad paths overwrite the same
     * field.
     */
    public void releaseInterstitial() {
        // Shows the ad only once it has loaded. After a failed load isLoaded is false, so the call
        // from onAdFailedToLoad does nothing.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Adds one group per season that has a non-null episodio array, holding nombre, imagen and
     * ncap (the episode count as a string), and maps the season's nombre to its episode names. A
     * season missing nombre or imagen is skipped whole. Seasons sharing a nombre share one map
     * entry, and the later one replaces the earlier.
     */
    void populateEpisodeList() {

        // Raw list of season maps for EpisodeExpandableAdapter, which reads nombre, imagen and
        // ncap from each.
        ArrayList seasons = new ArrayList<>();
        // The seasons given a group, in group order, so that onChildClick finds them by position.
        JSONArray shownSeasons = new JSONArray();
        HashMap<String, List<String>> episodesHashMap = new HashMap<String, List<String>>();

        // Each season has its own try, so a malformed season is logged and skipped while the ones
        // after it still load.
        for (int i = 0; i < temporadaArray.length(); i++) {
            try {
                // A fresh list per season, filled below and stored under the season's nombre.
                List<String> episodesList = new ArrayList<String>();

                JSONObject temporadaObj = temporadaArray.getJSONObject(i);

                //Creating temporary Map for holding a group view data
                SimpleArrayMap curSeasonMap = new ArrayMap<>();
                // getString throws when nombre or imagen is missing, before the map reaches either
                // list. That is how such a season drops out whole.
                curSeasonMap.put("nombre", temporadaObj.getString("nombre"));
                curSeasonMap.put("imagen", temporadaObj.getString("imagen"));

                //if episode is not null
                if (temporadaObj.has("episodio") && !temporadaObj.isNull("episodio")) {
                    // number of episodes in current season
                    curSeasonMap.put("ncap", Integer.toString(temporadaObj.getJSONArray("episodio").length()));
                    // Added to both lists in the same step, so group i in the adapter and index i
                    // of shownSeasons are always the same season.
                    seasons.add(curSeasonMap);
                    shownSeasons.put(temporadaObj);
                }

                // Same test as above, so episodes are read only for seasons that got a group.
                if (temporadaObj.has("episodio") && !temporadaObj.isNull("episodio")) {
                    //step2 get current episode (i)
                    try {
                        JSONArray episodes = temporadaObj.getJSONArray("episodio");
                        // The same list object is put on every pass, so the map ends up holding
                        // the full list. A season with zero episodes still gets a group with ncap
                        // "0" but no map entry.
                        for (int j = 0; j < episodes.length(); j++) {
                            // An episode without nombre throws here. The catch below ends this
                            // season's loop, and any names read before it stay in the map.
                            episodesList.add(episodes.getJSONObject(j).getString("nombre"));

                            //This will add episodeOption child in the current season (season_name)
                            episodesHashMap.put(curSeasonMap.get("nombre").toString(), episodesList);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // From here on, temporadaArray holds only the seasons that got a group, in order, so
        // onChildClick's group position finds the right season.
        temporadaArray = shownSeasons;
        // A new adapter is made on each call, and the previous one is dropped along with its maps.
        simpleExpandableListAdapter = new EpisodeExpandableAdapter(
                getContext(),
                seasons,
                episodesHashMap
        );


        simpleExpandableListView.setAdapter(simpleExpandableListAdapter);

        // Stacks rows from the bottom, so a short season list sits against the bottom edge of the
        // view.
        simpleExpandableListView.setStackFromBottom(true);

    }

    /**
     * Attaches group-click, expand and child-click listeners to the static list view. The child
     * listener indexes temporadaArray, so populateEpisodeList must have trimmed it first, as
     * onCreateView ensures.
     */
    void setupListeners() {
        simpleExpandableListView.setOnGroupClickListener(
                new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        // Returning false keeps the default expand and collapse on tap.
                        return false;
                    }
                });

        simpleExpandableListView.setOnGroupExpandListener(
                new ExpandableListView.OnGroupExpandListener() {

                    // Keeps at most one season open: expanding another group collapses the one
                    // opened before; -1 means none yet.
                    int lastExpandedGroupPosition = -1;

                    @Override
                    public void onGroupExpand(int groupPosition) {
                        //Collapse the expanded group, if not same as selected group.
                        if (groupPosition != lastExpandedGroupPosition) {
                            simpleExpandableListView.collapseGroup(lastExpandedGroupPosition);
                        }
                        // For example, opening season 2 then season 5 collapses group 2 and
                        // remembers 5. Collapsing 5 and reopening it collapses nothing, since 5 is
                        // still the last.
                        lastExpandedGroupPosition = groupPosition;
                    }
                }
        );

        simpleExpandableListView.setOnChildClickListener(
                new ExpandableListView.OnChildClickListener() {

                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int chdPosition, long id) {

                        try {
                            //get episode from specified child position (chdPosition) in season array
                            JSONObject episodeObj = temporadaArray.getJSONObject(groupPosition).getJSONArray("episodio").getJSONObject(chdPosition);

                            // Kept in a static field because the dialog and ad callbacks read it
                            // later. The value is itself a JSON array of sources.
                            videourlactual = episodeObj.getString("url");

                            // Used both as the picker's title and as the player's title.
                            final String nombre = episodeObj.getString("nombre");

                            //validar excepcion
                            try {
                                JSONArray jsonArray = new JSONArray(videourlactual);
                                // One label per source, in the same order as the sources.
                                String[] urlsarraynom = new String[jsonArray.length()];

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Options read as "1. " + lenguaje + "  |  " + servidor, so
                                    // the tapped position, which is 0 for the first option, is the
                                    // same index startPlayback uses in this array.
                                    JSONObject oneObject = jsonArray.getJSONObject(i);
                                    // Pulling items from the array
                                    urlsarraynom[i] = (i + 1) + ". " + oneObject.get("lenguaje") + "  |  " + oneObject.get("servidor");
                                }
                                // Show Video Options to watch
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        new ContextThemeWrapper(getContext(), R.style.AppTheme)
                                );

                                // The dialog uses a ContextThemeWrapper over AppTheme, and its
                                // title is the episode's nombre.
                                builder.setTitle(nombre);
                                // Each choice shows the loading dialog and then plays, after the
                                // getPUB04 ad when ads are on. The user argument is always empty
                                // from here.
                                builder.setItems(urlsarraynom, new DialogInterface.OnClickListener() {

                                    public void onClick(final DialogInterface dialog, final int which) {
                                        //Dialog on Click
                                        progressDialog = new ProgressDialog(getContext());
                                        // A new dialog per choice replaces the field.
                                        // setCancelable(false) keeps it up until startPlayback or
                                        // an ad callback closes it.
                                        progressDialog.setMessage("Cargando contenido...");
                                        progressDialog.setCancelable(false);
                                        progressDialog.show();

                                        // With ads on, this PUB04 interstitial comes first, and
                                        // the first startPlayback may then request PUB05 as well.
                                        if (Constantes.GET_PUB.equals("true")) {
                                            // Replaces interstitialAd with a getPUB04 ad on every
                                            // choice while ads are on. Unlike startPlayback's ad,
                                            // this one has no first-time-only flag.
                                            interstitialAd = new InterstitialAd(getContext());
                                            interstitialAd.setAdUnitId(Constantes.getPUB04());
                                            AdRequest adRequest = new AdRequest.Builder().build();

                                            interstitialAd.loadAd(adRequest);
                                            // Playback starts from onAdLoaded or on a failed load; onAdClosed
                                            // only calls super.
                                            interstitialAd.setAdListener(new AdListener() {
                                                @Override
                                                public void onAdLoaded() {
                                                    // Playback starts as soon as the ad has loaded,
                                                    // before releaseInterstitial shows it.
                                                    startPlayback(videourlactual, nombre, "", which);
                                                    releaseInterstitial();
                                                }

                                                @Override
                                                public void onAdFailedToLoad(int i) {
                                                    super.onAdFailedToLoad(i);
                                                    // On a failed load playback still starts, so a
                                                    // missing ad never blocks the episode.
                                                    startPlayback(videourlactual, nombre, "", which);
                                                }

                                                @Override
                                                public void onAdClosed() {
                                                    super.onAdClosed();
                                                }
                                            });

                                        } else {
                                            startPlayback(videourlactual, nombre, "", which);
                                        }
                                    }
                                });
                                // Cerrar only dismisses the picker, and nothing is played.
                                builder.setNegativeButton(
                                        "Cerrar",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                dialog.dismiss();
                                            }
                                        }
                                );
                                builder.create().show();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        // Returning false keeps the default child-click handling.
                        return false;
                    }
                });
    }
}
