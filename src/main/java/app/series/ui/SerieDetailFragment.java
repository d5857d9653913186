/*
 * Shows one series' details (synopsis, genres, director, cast, star rating and poster) above a
 * banner ad. fromIntent copies the launching intent's extras into the fragment's arguments.
 * onCreateView reads the same six string keys back from those arguments to fill the views. The
 * banner is built in code, its load is started, and it is then placed into a layout container; its
 * listener only logs events.
 */
package app.series.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.drarobex.app.R;
import com.drarobex.app.modelos.Constantes;

/**
 * Detalle de una serie con banner publicitario.
 */
public class SerieDetailFragment extends Fragment {
    /**
     * These fields are static, and fromIntent overwrites them for every instance. The view reads
     * them back from the bundle passed to setArguments(), which the system keeps with the
     * fragment, so another series or a new process never changes what it shows.
     */
    private static String bio = "", imageUrl = "", director = "", cast ="", genres = "", rating = "";
    private AdView adView;

    public SerieDetailFragment() {
    }

    /**
     * The intent must carry extras, because getExtras() returns null when it has none and the
     * first getString would then throw. The whole extras bundle, not just these six keys, becomes
     * the arguments.
     */
    public static SerieDetailFragment fromIntent(Intent intent) {
        SerieDetailFragment fragment = new SerieDetailFragment();

        Bundle b = intent.getExtras();

        bio = b.getString("BIO");
        imageUrl = b.getString("IMAGEN");
        director = b.getString("DIRECTOR");
        cast = b.getString("ELENCO");
        genres = b.getString("GENEROS");
        rating = b.getString("PUNTUACION");

        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false, since the fragment adds the returned view to container
        // itself.
        final View rootView = inflater.inflate(R.layout.fragmento_detail_serie, container, false);
        // Arguments must have been set, as fromIntent does, and a missing key gives a null string.
        // PUNTUACION is later passed to Float.parseFloat, so it must be numeric text: "3.5" fills
        // three and a half stars.
        Bundle b = getArguments();
        bio = b.getString("BIO");
        imageUrl = b.getString("IMAGEN");
        director = b.getString("DIRECTOR");
        cast = b.getString("ELENCO");
        genres = b.getString("GENEROS");
        rating = b.getString("PUNTUACION");

        adView = new AdView(getContext());
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(Constantes.getPUB02());
        AdRequest adRequest = new AdRequest.Builder().build();

        if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
            adView.loadAd(adRequest);
        }

        // The view with id adView is a LinearLayout container, not an AdView; the banner made
        // above is added into it as a child.
        LinearLayout layoutAdsBanner = rootView.findViewById(R.id.adView);
        layoutAdsBanner.addView(adView);

        // Each callback logs its own code under the tag "admob b", and a failed load also logs the
        // error code; none of them changes what is shown.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Log.d("admob b", "6");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("admob b", "2");
                Log.d("errorCode", errorCode + "");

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

        ((TextView) rootView.findViewById(R.id.descripcion)).setText(Html.fromHtml(bio));
        ((TextView) rootView.findViewById(R.id.movieGenres)).setText(Html.fromHtml("<b>Género:</b> " + genres));
        ((TextView) rootView.findViewById(R.id.movieDirector)).setText(Html.fromHtml("<b>Director:</b> " + director));
        ((TextView) rootView.findViewById(R.id.movieElenco)).setText(Html.fromHtml("<b>Elenco:</b> " + cast));
        ((RatingBar) rootView.findViewById(R.id.movieRating)).setRating(Float.parseFloat(rating));

        ImageView imageView = (ImageView) rootView.findViewById(R.id.moviePoster);

        // While the image loads, logo_gris is shown, and it stays if the URL fails; the call to
        // into() below starts the request.
        RequestBuilder<Drawable> wray = Glide.with(getContext()).load(imageUrl)
                .placeholder(R.drawable.logo_gris)
                .error(R.drawable.logo_gris);

        wray.into(imageView);

        return rootView;
    }

    /**
     * Only defers to the superclass; all setup happens in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
