/*
 * Shows one movie's details from the launching intent's extras and starts playback of a chosen
 * server. onCreate fills in the texts, the rating, the poster and a random header image, and loads
 * a banner ad. The floating button opens a list built from the URLVIDEO JSON array. Picking an
 * entry either plays at once or, when ads are on, first loads an interstitial whose listener calls
 * playSource. playSource decrypts the entry's url and onPageFinished values and builds an intent
 * for the native or the web player according to tipo; on the first play with ads on it waits for a
 * second interstitial before launching. The inner listeners reach the activity through the movie
 * reference and share adLoadingDialog, interstitialAd and adPending with it.
 */
package com.drarobex.app.actividades;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.drarobex.app.R;
import com.drarobex.app.modelos.Constantes;
import com.drarobex.app.utilidades.Crypto;

import com.squareup.picasso.Picasso;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActividadDetallePelicula extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    CollapsingToolbarLayout collapsingToolbar;
    AppBarLayout appBarLayout;
    private ProgressDialog loadingDialog;
    /**
     * True until the first playSource call that goes through an interstitial; after that,
     * playSource launches with no ad.
     */
    private boolean adPending = true;
    /**
     * Replaced on every server pick by SourceSelectListener and dismissed by whichever path starts
     * playback.
     */
    ProgressDialog adLoadingDialog;
    /**
     * Parsed from the chosen entry's tipo: 0 keeps ActividadReproductor, and any other value
     * selects the web player.
     */
    int videoType = 0;
    /**
     * Header image picked in onCreate and forwarded to the web player as IMAGEN_FONDO.
     */
    String backgroundImage = "";
    static boolean sourcesReady = false;
    /**
     * Shared by the pick-time ad and the play-time ad. Each new load replaces it, and
     * showInterstitial acts on the latest one.
     */
    InterstitialAd interstitialAd;
    private AdView adView;
    /**
     * Decrypts the url and onPageFinished values of a source entry.
     */
    Crypto encoder = new Crypto();

    /**
     * Listener for the ad shown when a server is picked. It keeps the picked index so that entry
     * can start playing once the ad closes or fails to load.
     */
    private class SourceAdListener extends AdListener {
        final SourceSelectListener selectListener;
        final int index;

        SourceAdListener(SourceSelectListener selectListener, int index) {
            this.selectListener = selectListener;
            this.index = index;
        }

        @Override
        public void onAdClosed() {
            if (selectListener.clickListener.movie.adLoadingDialog.isShowing())
                selectListener.clickListener.movie.adLoadingDialog.dismiss();

            // This path always passes an empty user agent.
            selectListener.clickListener.movie.playSource(selectListener.clickListener.urlVideo,
                    selectListener.clickListener.title, "", index);
            super.onAdClosed();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Code to be executed when an ad request fails.
            super.onAdFailedToLoad(errorCode);
            if (selectListener.clickListener.movie.adLoadingDialog.isShowing())
                selectListener.clickListener.movie.adLoadingDialog.dismiss();

            // A failed ad does not block playback; the same entry starts as if the ad had been
            // closed.
            selectListener.clickListener.movie.playSource(selectListener.clickListener.urlVideo,
                    selectListener.clickListener.title, "", index);
        }

        /**
         * Only shows the interstitial. Playback starts from onAdClosed instead.
         */
        @Override
        public void onAdLoaded() {
            // Code to be executed when an ad finishes loading.
            if (selectListener.clickListener.movie.adLoadingDialog.isShowing())
                selectListener.clickListener.movie.adLoadingDialog.dismiss();

            selectListener.clickListener.movie.showInterstitial();
        }
    }

    /**
     * Click handler for the floating button. urlVideo holds the JSON array of server entries, not
     * a single address.
     */
    private class SourcesClickListener implements android.view.View.OnClickListener {
        final ActividadDetallePelicula movie;
        final String urlVideo;
        final String title;

        SourcesClickListener(ActividadDetallePelicula movie, String urlVideo, String title) {
            this.movie = movie;
            this.urlVideo = urlVideo;
            this.title = title;
        }

        @Override
        public void onClick(android.view.View view) {
            sourcesReady = false;

            try {
                // Each entry needs lenguaje and servidor. An entry at index 0 with lenguaje Latino
                // and servidor S1 shows as the row "1. Latino  |  S1", and the row's position is
                // the array index later passed to playSource.
                JSONArray servers = new JSONArray(urlVideo);
                String[] sources = new String[servers.length()];

                for (int i = 0; i < servers.length(); i++) {
                    JSONObject server = servers.getJSONObject(i);
                    sources[i] = (i + 1) + ". " + server.get("lenguaje").toString() +
                            ("  |  ") + server.get("servidor");
                }

                // Wraps the activity in AppTheme so the dialog follows the app's styling.
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(
                                new androidx.appcompat.view.ContextThemeWrapper(movie, R.style.AppTheme));

                builder.setTitle(title);
                builder.setItems(sources, new SourceSelectListener(this));

                builder.setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } catch (JSONException e) {
                // If the array is malformed, the button only prints the trace and shows nothing.
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles a row choice from the server list. A blocking progress dialog covers the wait for
     * the optional ad.
     */
    private class SourceSelectListener implements DialogInterface.OnClickListener {
        final SourcesClickListener clickListener;

        SourceSelectListener(SourcesClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(DialogInterface dialog, int index) {
            clickListener.movie.adLoadingDialog = new ProgressDialog(clickListener.movie);
            clickListener.movie.adLoadingDialog.setMessage("Cargando contenido...");
            clickListener.movie.adLoadingDialog.setCancelable(false);
            clickListener.movie.adLoadingDialog.show();

            // Ads are on only when the flag holds exactly the text true.
            if (Constantes.GET_PUB.equals("true")) {
                clickListener.movie.interstitialAd = new InterstitialAd(clickListener.movie);
                clickListener.movie.interstitialAd.setAdUnitId(Constantes.getPUB04());

                AdRequest adRequest = new AdRequest.Builder().build();
                clickListener.movie.interstitialAd.loadAd(adRequest);

                // The listener is attached after loadAd and carries the picked index into
                // SourceAdListener.
                clickListener.movie.interstitialAd.setAdListener(new SourceAdListener(this, index));
            } else {

                // With ads off, the progress dialog is closed and playback starts right away.
                if (clickListener.movie.adLoadingDialog.isShowing())
                    clickListener.movie.adLoadingDialog.dismiss();

                // Obtener datos de cada servidor
                clickListener.movie.playSource(clickListener.urlVideo,
                        clickListener.title, "", index);
            }
        }
    }

    // Lanza el reproductor con el servidor seleccionado
    public void playSource(String urlVideo, String title, String userAgent, int index) {
        // index must be a valid position in the urlVideo array. A bad index, a non-numeric tipo or
        // a decrypt failure ends in the catch blocks, and nothing is launched.
        try {
            JSONArray sources = new JSONArray(urlVideo);
            sources.getJSONObject(index).get("url").toString();
            this.videoType = Integer.parseInt(sources.getJSONObject(index).get("tipo").toString());
            // Both values are stored encrypted in the entry and are turned into strings with the
            // platform's default charset.
            String fileMF = new String(encoder.decrypt(sources.getJSONObject(index).get("url").toString()));
            String fileOFP = new String(encoder.decrypt(sources.getJSONObject(index).get("onPageFinished").toString()));

            // The native-player intent is built first and is kept only when videoType is 0.
            Intent intent = ActividadReproductor.createIntent(this, fileMF, title, userAgent, "pelicula", videoType);

            if (videoType != 0) {
                // Any non-zero tipo replaces it with the web player, which also receives the
                // onPageFinished value, the category pelicula and the header image.
                intent = new Intent(this, VideoWebPlayerActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("VIDEO_URL", fileMF);
                bundle.putString("VIDEO_NOMBRE", title);
                bundle.putString("VIDEO_UA", userAgent);
                bundle.putInt("VIDEO_TIPO", videoType);
                bundle.putString("VIDEO_OFP", fileOFP);
                bundle.putString("VIDEO_CAT", "pelicula");
                bundle.putString("IMAGEN_FONDO", backgroundImage);
                intent.putExtras(bundle);
            }

            // Only the first ad-gated play in this activity loads this interstitial. adPending is
            // cleared right after, so later plays take the else branch.
            if (adPending && Constantes.GET_PUB.equals("true")) {
                // Copied into a final local so the anonymous listener can capture it.
                final Intent launchIntent = intent;
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(Constantes.getPUB05());
                // Sleeps briefly on the calling thread. An interruption lands in the
                // InterruptedException catch, with nothing launched and adPending still true.
                Thread.sleep(50);
                AdRequest interstitialRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(interstitialRequest);

                // The player starts from onAdClosed or on load failure. onAdLoaded shows the
                // interstitial and closes loadingDialog.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        startActivity(launchIntent);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // A failed load still launches the player; showInterstitial then shows
                        // nothing unless some ad has loaded.
                        startActivity(launchIntent);
                        showInterstitial();
                        if (loadingDialog.isShowing()) loadingDialog.dismiss();
                    }

                    @Override
                    public void onAdLoaded() {
                        showInterstitial();
                        if (loadingDialog.isShowing()) loadingDialog.dismiss();
                    }
                });

                adPending = false;
            } else {
                // Direct launch path, also taken whenever ads are off.
                startActivity(intent);
                if (loadingDialog.isShowing()) loadingDialog.dismiss();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        } catch (Exception exx) {
            exx.printStackTrace();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return false;
    }

    /**
     * interstitialAd must already exist when this is called; only an ad that has finished loading
     * is shown.
     */
    public void showInterstitial() {
        if (interstitialAd.isLoaded()) interstitialAd.show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // Banner ad built in code and placed inside the LinearLayout with id adView.
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(Constantes.getPUB02());

        AdRequest request = new AdRequest.Builder().build();

        // Loads when either the size or the unit id is set; both are set just above.
        if ((adView.getAdSize() != null) || (adView.getAdUnitId() != null)) {
            adView.loadAd(request);
        }

        LinearLayout view = findViewById(R.id.adView);
        view.addView(adView);

        // This listener only logs; each callback writes its own numeric tag under admob b.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Log.d("admob b", "6");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("admob b", "2");
                Log.d("errorCode", "" + errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                Log.d("admob b", "5");
            }

            @Override
            public void onAdLoaded() {
                Log.d("admob b", "1");
            }

            @Override
            public void onAdOpened() {
                Log.d("admob b", "3");
            }

            @Override
            public void onAdClicked() {
                Log.d("admob b", "4");
            }
        });

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setCollapsedTitleTextAppearance(R.style.TextAppearance_MyApp_Title_Collapsed);
        collapsingToolbar.setExpandedTitleTextAppearance(R.style.TextAppearance_MyApp_Title_Expanded);

        // Recoge los valores enviados a través del Intent
        Bundle extras = getIntent().getExtras();

        // Every key is read without a default, and the intent must carry extras. DURACION and
        // PUNTUACION must be numeric text because they are parsed below.
        final String nombre = extras.getString("NOMBRE");
        final String biografia = extras.getString("BIO");
        final String imagen = extras.getString("IMAGEN");
        final String imagenes = extras.getString("IMAGENES");
        final String urlVideo = extras.getString("URLVIDEO");
        final String director = extras.getString("DIRECTOR");
        final String elenco = extras.getString("ELENCO");
        final String generos = extras.getString("GENEROS");
        final String anio = extras.getString("ANIO");
        final String puntuacion = extras.getString("PUNTUACION");
        final String duracion = extras.getString("DURACION");
        final String ofp = extras.getString("OFP");

        collapsingToolbar.setTitle(nombre);

        appBarLayout = findViewById(R.id.app_bar_layout);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The scroll range is read on the first callback and cached after that.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // When fully collapsed, the offset equals minus the range: with a range of 300, an
                // offset of -300 sets isShow, and the next other offset clears it. Both branches
                // set the same title.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbar.setTitle(nombre);
                    isShow = true;
                } else if (isShow) {
                    collapsingToolbar.setTitle(nombre);
                    isShow = false;
                }
            }
        });

        FloatingActionButton fabl = findViewById(R.id.fab);

        // Cuadro de diálogo de carga
        loadingDialog = new ProgressDialog(this);
        // The button receives the raw URLVIDEO text, and the movie name becomes the list title.
        // Below, DURACION is read as seconds and shown as whole minutes: 5400 shows 90 min, and
        // 5430 also shows 90 min because toMinutes truncates.
        fabl.setOnClickListener(new SourcesClickListener(this, urlVideo, nombre));
        ((TextView) findViewById(R.id.descripcion)).setText(Html.fromHtml(biografia));
        ((TextView) findViewById(R.id.movieGenres)).setText(Html.fromHtml("<b>Género:</b> " + generos));
        ((TextView) findViewById(R.id.movieDirector)).setText(Html.fromHtml("<b>Director:</b> " + director));
        ((TextView) findViewById(R.id.movieElenco)).setText(Html.fromHtml("<b>Elenco:</b> " + elenco));
        ((TextView) findViewById(R.id.movieAnio)).setText(Html.fromHtml("<b>" + anio + "</b>"));
        ((TextView) findViewById(R.id.movieDuracion)).setText(Html.fromHtml("<b>" + TimeUnit.SECONDS.toMinutes(
                Integer.parseInt(duracion.toString())) + " min</b>"));

        ((RatingBar) findViewById(R.id.movieRating)).setRating(Float.parseFloat(puntuacion));
        try {
            JSONArray imgArray = new JSONArray(imagenes);
            // A random index picks one image; with 3 images it is 0, 1 or 2. For an empty array
            // nextInt(1) gives 0, getString(0) throws, and the catch skips loading both the header
            // and the poster.
            String imgUrl = backgroundImage = imgArray.getString(
                    new Random().nextInt(imgArray.length() != 0 ? imgArray.length() : 1));
            android.widget.ImageView header = findViewById(R.id.image);
            android.widget.ImageView preview = findViewById(R.id.moviePoster);

            Picasso.with(getBaseContext())
                    .load(imgUrl)
                    .into(header);

            // The poster comes straight from IMAGEN, not from the array.
            Picasso.with(getBaseContext())
                    .load(imagen)
                    .into(preview);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate acts as back.
        if (item.getItemId() == android.R.id.home)

        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
