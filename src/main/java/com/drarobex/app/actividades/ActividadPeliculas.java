/*
 * Shows the movie catalogue as a tab of all movies plus one tab per genre, on a screen with a
 * navigation drawer, a share button and a banner ad. onCreate starts MoviesLoaderTask. The task
 * either reuses the movie and genre arrays that static fields kept from an earlier load, or posts
 * a request and parses the JSON reply into those fields. buildTabs then fills a TabsPagerAdapter.
 * When interstitials are on, it hands off to InterstitialLoaderTask, and the pager gets its
 * adapter only after the interstitial loads or fails. One shared progress dialog stays up from the
 * start of the task until the adapter is set or an error dialog replaces it.
 */
package com.drarobex.app.actividades;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.drarobex.app.R;
import com.drarobex.app.modelos.Constantes;
import com.drarobex.app.modelos.Genero;
import com.drarobex.app.modelos.Pelicula;
import com.drarobex.app.utilidades.Crypto;
import com.drarobex.app.utilidades.SessionManager;

import app.series.ui.adapters.TabsPagerAdapter;
import app.series.ui.PeliculaFragment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drawer item clicks come back to onNavigationItemSelected, which onCreate registers on the
 * NavigationView.
 */
public class ActividadPeliculas extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Rebuilt by each buildTabs call. It is set on viewPager either straight away in buildTabs or
     * later from the interstitial's listener.
     */
    TabsPagerAdapter pagerAdapter;
    /**
     * Assigned only in InterstitialLoaderTask.doInBackground, so it stays null until that task has
     * run.
     */
    InterstitialAd interstitialAd;
    /**
     * Created in MoviesLoaderTask.onPreExecute. It is dismissed by whichever path ends the load:
     * buildTabs, the interstitial listener, showErrorDialog or the empty-credential branch of
     * fetchMovies.
     */
    private ProgressDialog progressDialog;
    private SessionManager accessManager;
    private ViewPager viewPager;
    private Gson gson = new Gson();
    /**
     * Static, so these outlive the activity. After one successful parse, later instances in the
     * same process build their tabs from them without a request. The cached path needs both to be
     * non-null.
     */
    private static Pelicula[] cachedPeliculas = null;
    private static Genero[] cachedGeneros = null;
    /**
     * buildTabs reads this together with Constantes.GET_PUB, and both must hold for the
     * interstitial path.
     */
    private static boolean showInterstitial = true;
    /**
     * Set to 1 when parsing starts and back to 0 if the reply cannot be read as the expected JSON.
     */
    private int loadState = 0;

    /**
     * Built in code in onCreate rather than taken from the layout.
     */
    private AdView adView;

    /**
     * Section items (canales, adultos, series) replace this screen. They start the section, or
     * ActividadInicio when checkSession() is true, and then finish this activity. Info items
     * (contacto, privacidad, preguntas) open on top, so Back returns here. Every branch closes the
     * drawer, and returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        switch (id){
            // Search has no action in the drawer beyond closing it.
            case R.id.accion_buscar:{
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                break;
            }
            case R.id.nav_canales:{
                intent = new Intent(getApplicationContext(), ActividadCanales.class);
                if(accessManager.checkSession())
                    intent = new Intent(getApplicationContext(), ActividadInicio.class);
                startActivity(intent);
                finish();
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                break;
            }
            case R.id.nav_adultos:{
                Log.d("canalllll", "adu" );
                intent = new Intent(getApplicationContext(), ActividadCanalesAdulto.class);
                if(accessManager.checkSession())
                    intent = new Intent(getApplicationContext(), ActividadInicio.class);
                startActivity(intent);
                finish();
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                break;
            }
            case R.id.nav_series:{
                Log.d("canalllll", "ser" );
                intent = new Intent(getApplicationContext(), ActividadSeries.class);
                if(accessManager.checkSession())
                    intent = new Intent(getApplicationContext(), ActividadInicio.class);
                startActivity(intent);
                finish();
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                break;
            }
            // Hands the fixed link to whatever app handles ACTION_VIEW for it, usually a browser.
            case R.id.nav_fb:{
                Intent i = new Intent(Intent.ACTION_VIEW);
                String url = "http://www.mirador.example/fb";
                i.setData(Uri.parse(url));
                startActivity(i);
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                break;
            }
            case R.id.nav_tg:{
                Intent i = new Intent(Intent.ACTION_VIEW);
                String url = "http://www.mirador.example/tg";
                i.setData(Uri.parse(url));
                startActivity(i);
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                break;
            }
            case R.id.nav_contacto:{
                Intent intent2 = new Intent(this, ActividadContacto.class);
                startActivity(intent2);
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                break;
            }
            case R.id.nav_privacidad:{
                Intent intent2 = new Intent(this, ActividadPrivacidad.class);
                startActivity(intent2);
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                break;
            }
            case R.id.nav_preguntas:{
                Intent intent2 = new Intent(this, ActividadPreguntas.class);
                startActivity(intent2);
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                break;
            }
            default:
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
        }

        return true;
    }
    /**
     * Posts to the UI thread and shows the interstitial only if it has finished loading; otherwise
     * nothing happens.
     */
    public void showInterstitialAd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        });

    }


    /**
     * Does not call super: a new ActividadPrincipal is started and this activity finishes.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), ActividadPrincipal.class);
        startActivity(intent);
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accessManager = new SessionManager(this);
        // The ads SDK is initialised with the publisher id from Constantes before any ad view is
        // created.
        MobileAds.initialize(this, Constantes.getPUBID());
        setContentView(R.layout.actividad_peliculas);
        final FloatingActionButton fab_eventos = (FloatingActionButton) findViewById(R.id.fab_eventos);
        // The events button is hidden on this screen.
        fab_eventos.hide();

        // A SMART_BANNER sizes itself to the screen width. It is loaded and then placed into the
        // LinearLayout with id adView.
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(Constantes.getPUB02());

        AdRequest adRequest = new AdRequest.Builder().build();

        if(adView.getAdSize() != null || adView.getAdUnitId() != null) adView.loadAd(adRequest);

        ((LinearLayout) findViewById(R.id.adView)).addView(adView);

        // Logging only: the values 1 to 6 tell loaded, failed (followed by its error code),
        // opened, clicked, left application and closed apart in the log.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("admob b", "1");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("admob b", "2");
                Log.d("errorCode", errorCode + "");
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

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The task starts before viewPager is assigned further down. Its results reach viewPager
        // only through callbacks posted to the UI thread, and those run after onCreate returns.
        new MoviesLoaderTask(this, this).execute();
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);


        // Shares a fixed Spanish invitation text through the system chooser titled "Compartir".
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, "Hola, te comparto esta aplicación que esta genial, puede ver: Televisión, Películas y Series totalmente gratis, encuéntrala en: http://mirador.example/");
                startActivity(Intent.createChooser(intent,"Compartir"));
            }
        });
        viewPager = (ViewPager) findViewById(R.id.viewpager);


        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the toolbar's drawer icon to the drawer. syncState makes the icon match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The tabs take their titles from the pager adapter, so they appear only once buildTabs'
        // adapter is set on viewPager.
        tabLayout.setupWithViewPager(viewPager);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflar menu; esto coloca ítems en la barra de acción si está presente.
        getMenuInflater().inflate(R.menu.principal, menu);
        // The configuration view is looked up in the activity's view tree after inflating and
        // given a click handler that opens ActividadConfiguracion.
        android.view.View configuracion = findViewById(R.id.configuracion);
        configuracion.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                Intent intent = new Intent(getApplicationContext(), ActividadConfiguracion.class);
                startActivity(intent);
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Search is consumed here with no action, so the default handling does not run for it.
        if (id == R.id.accion_buscar) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Its background step is short: it either posts buildTabs from the caches or queues a Volley
     * request. The real results arrive through main-thread callbacks, not through onPostExecute.
     */
    private class MoviesLoaderTask extends AsyncTask<Void, Void, Void> {

        Crypto cryptoHelper = new Crypto();
        /**
         * Used only to create the progress dialog. onCreate passes the activity itself.
         */
        private Context context;

        public MoviesLoaderTask(Context c, Activity activity) {
            super();
            this.context = c;
        }

        /**
         * Replaces the progress dialog with a choice the user cannot cancel. Salir finishes the
         * activity. Reintentar finishes it and starts it again from the same intent, which reruns
         * onCreate and the loader, and it goes back to the network while the caches are still
         * null.
         */
        private void showErrorDialog(){
            progressDialog.dismiss();
            final AlertDialog.Builder builder = new AlertDialog.Builder(ActividadPeliculas.this);
            builder.setTitle("¡ERROR INESPERADO!");
            builder.setMessage("Por favor intente nuevamente o contacte al administrador");
            builder.setCancelable(false);
            builder.setNegativeButton("Salir", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                    startActivity(getIntent());
                }
            });
            builder.show();
        }

        /**
         * Shows a long toast of a label for the error's class followed by its toString.
         * NoConnectionError is tested before NetworkError because Volley makes it a subclass of
         * NetworkError, and it shares the TimeoutError label. For example, a NoConnectionError
         * shows "TimeoutError: " and then the error text.
         */
        private void showVolleyError(VolleyError error, ActividadPeliculas context) {
            String message = "";
            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                message = "TimeoutError: ";
            } else if (error instanceof AuthFailureError) {
                message = "AuthFailureError: ";
            } else if (error instanceof ServerError) {
                message = "ServerError: ";
            } else if (error instanceof NetworkError) {
                message = "NetworkError: ";
            } else {
                message = "Error: ";
            }

            Toast.makeText(context, message + error.toString(), Toast.LENGTH_LONG).show();
        }

        private void fetchMovies() {
            // Opens ActividadBienvenida when either credential is empty, closes the progress
            // dialog and sends no request.
            if (TextUtils.isEmpty(Constantes.getTk()) || TextUtils.isEmpty(Constantes.getUid())) {
                Intent intent;
                intent = new Intent(getApplicationContext(), ActividadBienvenida.class);
                startActivity(intent);
                progressDialog.dismiss();
                return;
            }
            // Sent as POST, with the credentials carried as form parameters built in getParams.
            String url = "https://mirador.example/v/1.8/vod/peliculas/";
            // Volley delivers both listeners on the main thread, so parseMoviesJson and buildTabs
            // run where fragments and views may be touched.
            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        parseMoviesJson(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showErrorDialog();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showErrorDialog();
                    showVolleyError(error, ActividadPeliculas.this);
                }
            }) {
                // Volley calls this when it builds the request body. tk joins a fixed prefix, the
                // stored token and the current time (as Date.toString) with '?', then encrypts and
                // encodes the result. uid encrypts and encodes the stored user id. Because the
                // time is included, tk differs on every request. Any exception is printed and null
                // is returned.
                protected Map<String, String> getParams() {
                    try {
                        Date now = Calendar.getInstance().getTime();
                        HashMap<String, String> params = new HashMap<>();
                        String token = Constantes.getTk();
                        String nowText = String.valueOf(now);
                        params.put("tk", Crypto.encode(MoviesLoaderTask.this.cryptoHelper.encrypt("application/mirador?" + token + "?" + nowText)));
                        params.put("uid", Crypto.encode(MoviesLoaderTask.this.cryptoHelper.encrypt(Constantes.getUid())));
                        return params;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            };
            // A new request queue is created on every call.
            // It is stopped, its threads ended, once its one request has finished.
            RequestQueue requestQueue = Volley.newRequestQueue(ActividadPeliculas.this);
            requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
            requestQueue.add(request);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The cached path builds the tabs on the UI thread, while the network path builds
            // them in the response callback.
            if (cachedPeliculas != null && cachedGeneros != null) {
                // runOnUiThread is needed because doInBackground runs off the UI thread, while
                // buildTabs creates fragments and sets the pager adapter.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        buildTabs(Arrays.asList(cachedPeliculas), Arrays.asList(cachedGeneros));
                    }
                });
            } else {
                fetchMovies();
            }

            return null;
        }

        public void parseMoviesJson(String jsonString) throws JSONException {
            try {
                loadState = 1;
                JSONObject jsonObject = new JSONObject(jsonString);
                JSONArray peliculas = jsonObject.getJSONArray("peliculas");
                JSONArray generos = jsonObject.getJSONArray("generos");

                cachedPeliculas = gson.fromJson(peliculas.toString(), Pelicula[].class);
                cachedGeneros = gson.fromJson(generos.toString(), Genero[].class);

                if (loadState == 1 && cachedPeliculas != null && cachedGeneros != null) {
                    List<Genero> generosList = Arrays.asList(cachedGeneros);
                    List<Pelicula> peliculasList = Arrays.asList(cachedPeliculas);

                    buildTabs(peliculasList, generosList);
                }

            } catch (JSONException e) {
                // Back to 0 so the state records no completed parse; the error dialog then offers
                // exit or retry.
                loadState = 0;
                showErrorDialog();
                return;
            }
        }


        @Override

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }

        public void buildTabs(List<Pelicula> peliculas, List<Genero> generos) {
            pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());

            int totalMovies = peliculas.size();
            pagerAdapter.addFragment(PeliculaFragment.newInstance(peliculas), "Todos" + " (" + totalMovies + ")", 0);


            for (Genero genero : generos) {
                pagerAdapter.addFragment(PeliculaFragment.newInstance(peliculas), genero.getNombre(), genero.getId());
            }
            // On the interstitial path the adapter stays unattached and the progress dialog stays
            // open until the ad listener handles both. Otherwise both are handled here at once.
            if (showInterstitial && Constantes.GET_PUB.equals("true")) {
                new InterstitialLoaderTask().execute();
            } else {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                viewPager.setAdapter(pagerAdapter);
            }
        }

        /**
         * Runs on the UI thread before doInBackground, so the dialog, which cannot be cancelled,
         * is showing before any loading begins.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Cargando contenido...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Creates the interstitial and its listener in doInBackground, then loads it from
     * onPostExecute on the UI thread. The listener, not the task result, finishes setting up the
     * screen.
     */
    private class InterstitialLoaderTask extends AsyncTask<Void, Integer, String> {


        @Override
        protected String doInBackground(Void... arg0) {

            try {
                interstitialAd = new InterstitialAd(getApplicationContext());
                interstitialAd.setAdUnitId(Constantes.getPUB04());
                Thread.sleep(50);
                interstitialAd.setAdListener(new AdListener() {
                    // Reveals the catalogue first, then shows the ad over it.
                    @Override
                    public void onAdLoaded() {
                        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                        viewPager.setAdapter(pagerAdapter);
                        showInterstitialAd();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        Log.d("admob mirador", "" + i);
                        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                        viewPager.setAdapter(pagerAdapter);
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }
                });

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return "All Done!";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d("onPostExecute", " onPostExecute...");
            AdRequest adRequest = new AdRequest.Builder().build();

            // Loading starts here on the UI thread, and the listener set in doInBackground reacts
            // to the outcome.
            interstitialAd.loadAd(adRequest);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... count) {
            super.onProgressUpdate(count);
            // Shows the ad when the reported progress value equals 100.
            if (count[0] == 100) {
                interstitialAd.show();
            }
        }
    }
}
