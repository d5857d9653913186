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

import com.google.android.gms.ads.a_2;
import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.d_2;
import com.google.android.gms.ads.e_2;
import com.drarobex.app.R;
import com.drarobex.app.modelos.Constantes;

import e.b.a.j_2;

/**
 * Detalle de una serie con banner publicitario.
 */
public class SerieDetailFragment extends c.k.a.d_2 {
    /**
     * These fields are static, and fromIntent overwrites them for every instance. The view is
     * built from these fields, not from the bundle passed to m().
     */
    private static String bio = "", imageUrl = "", director = "", cast ="", genres = "", rating = "";
    private e_2 adView;

    public SerieDetailFragment() {
    }

    public static SerieDetailFragment fromIntent(Intent intent) {
        SerieDetailFragment fragment = new SerieDetailFragment();

        Bundle b = intent.getExtras();

        bio = b.getString("BIO");
        imageUrl = b.getString("IMAGEN");
        director = b.getString("DIRECTOR");
        cast = b.getString("ELENCO");
        // The genres, director and cast are interpreted as HTML after the bold labels.
        genres = b.getString("GENEROS");
        // The rating is later passed to Float.parseFloat, so PUNTUACION must be numeric text such
        // as "4.5", which shows four and a half stars.
        rating = b.getString("PUNTUACION");

        fragment.m(b);

        return fragment;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragmento_detail_serie, container, false);

        adView = new e_2(k());
        adView.setAdSize(d_2.j);
        adView.setAdUnitId(Constantes.getPUB02());
        c_2 adRequest = new c_2.a_2().a();

        // The load is requested only after the size and unit id have been set, so the setters
        // above must run first.
        if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
            adView.a(adRequest);
        }

        // The banner is added into the layout with id adView inside the inflated view.
        LinearLayout layoutAdsBanner = rootView.findViewById(R.id.adView);
        layoutAdsBanner.addView(adView);

        adView.setAdListener(new a_2() {
            @Override
            public void a() {
                Log.d("admob b", "6");
            }

            @Override
            public void a(int errorCode) {
                Log.d("admob b", "2");
                Log.d("errorCode", errorCode + "");

            }

            @Override
            public void c() {
                Log.d("admob b", "5");
            }

            @Override
            public void d() {
                Log.d("admob b", "1");
            }

            @Override
            public void e() {
                Log.d("admob b", "3");
            }

            @Override
            public void q() {
                Log.d("admob b", "4");
            }
        });

        ((TextView) rootView.findViewById(R.id.descripcion)).setText(Html.fromHtml(bio));
        ((TextView) rootView.findViewById(R.id.movieGenres)).setText(Html.fromHtml("<b>Género:</b> " + genres));
        ((TextView) rootView.findViewById(R.id.movieDirector)).setText(Html.fromHtml("<b>Director:</b> " + director));
        ((TextView) rootView.findViewById(R.id.movieElenco)).setText(Html.fromHtml("<b>Elenco:</b> " + cast));
        ((RatingBar) rootView.findViewById(R.id.movieRating)).setRating(Float.parseFloat(rating));

        ImageView imageView = (ImageView) rootView.findViewById(R.id.moviePoster);

        j_2<Drawable> wray = e.b.a.c_2.e(k()).a(imageUrl)
                .b(R.drawable.logo_gris)
                .a(R.drawable.logo_gris);

        wray.a(imageView);

        return rootView;
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
    }
}
