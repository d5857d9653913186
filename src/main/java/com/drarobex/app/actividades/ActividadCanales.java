package com.drarobex.app.actividades;

import android.annotation.SuppressLint;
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
import com.drarobex.app.modelos.Canal;
import com.drarobex.app.modelos.Constantes;
import com.drarobex.app.modelos.Genero;
import com.drarobex.app.utilidades.Crypto;
import com.drarobex.app.utilidades.FavoritesStore;
import com.drarobex.app.utilidades.SessionManager;

import app.series.ui.adapters.TabsPagerAdapter;
import app.series.ui.ChannelListFragment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActividadCanales extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Static, so the arrays outlive this activity being finished and recreated in the same
     * process. Once both are non-null, later launches skip the network request. Only parseChannels
     * assigns them.
     */
    private static Canal[] channels;
    private static Genero[] genres;
    FloatingActionButton eventsFab;
    TabsPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private Gson gson = new Gson();
    private ProgressDialog progressDialog;
    private AdView adView;
    /**
     * Static, so the interstitial-gated path in setupTabs runs at most once per process. setupTabs
     * clears it right after starting AdLoaderTask.
     */
    private static boolean firstLoad=true;
    private SessionManager session;
    /**
     * parseChannels sets this to 1 just before parsing and back to 0 when the JSON cannot be read.
     * Because its check comes right after the assignment, that check always sees 1.
     */
    private int loadState = 0;
    /**
     * Written by the unselect callback, so it holds the position of the tab being left, not the
     * tab now showing.
     */
    int selectedTab;
    /**
     * Created by AdLoaderTask.doInBackground; showInterstitial and AdLoaderTask.onPostExecute
     * dereference it, so both rely on that task having run first.
     */
    InterstitialAd interstitialAd;

    /**
     * Returns the shared static array itself, which is null until a reply has been parsed.
     */
    public static Canal[] getChannels() {
        return channels;

    }

    /**
     * Every branch closes the drawer and returns true, so no selection falls through to default
     * handling. The movie, adult and series entries open their section, or ActividadInicio when
     * session.checkSession() is true, and finish this activity; the info entries open on top of
     * it.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case R.id.nav_canales:
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                return true;

            case R.id.nav_fb:
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.streamhub.example/fb"));
                startActivity(i);
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                return true;
            case R.id.nav_tg:
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.streamhub.example/tg"));
                startActivity(i);
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                return true;
            case R.id.accion_buscar:
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                return true;



           // The intent is built for the section first, then replaced by ActividadInicio when
           // checkSession() is true, so exactly one activity starts.
           case R.id.nav_peliculas:
               Log.d("canalllll","pel");
               i = new Intent(getApplicationContext(), ActividadPeliculas.class);
               if(session.checkSession()){
                   i = new Intent(getApplicationContext(), ActividadInicio.class);
               }
               startActivity(i);
               finish();
               ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
               return true;

            case R.id.nav_adultos:
                Log.d("canalllll","adu");
                i = new Intent(getApplicationContext(), ActividadCanalesAdulto.class);
                if(session.checkSession()){
                    i = new Intent(getApplicationContext(), ActividadInicio.class);
                }
                startActivity(i);
                finish();
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                return true;

            case R.id.nav_series:
                Log.d("canalllll","ser");
                i = new Intent(getApplicationContext(), ActividadSeries.class);
                if(session.checkSession()){
                    i = new Intent(getApplicationContext(),ActividadInicio.class);
                }
                startActivity(i);
                finish();
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                return true;
            case R.id.nav_preguntas:
                i = new Intent(this, ActividadPreguntas.class);
                startActivity(i);
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                return true;
            case R.id.nav_contacto:
                i = new Intent(this, ActividadContacto.class);
                startActivity(i);
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                return true;
            case R.id.nav_privacidad:
                i = new Intent(this, ActividadPrivacidad.class);
                startActivity(i);
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                return true;
            default:
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                return true;
        }

    }

    /**
     * Posts to the UI thread and shows the ad only if it finished loading, so a call before
     * loading completes does nothing.
     */
    public void showInterstitial(){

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
     * Replaces the default back behaviour: it starts ActividadPrincipal and finishes this
     * activity, so pressing back never returns here.
     */
    @Override
    public void onBackPressed() {
        Intent myIntent = new Intent(getApplicationContext(), ActividadPrincipal.class);
        startActivity(myIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(this);
        MobileAds.initialize(this, Constantes.getPUBID());

        setContentView(R.layout.actividad_canales);
        eventsFab = (FloatingActionButton) findViewById(R.id.fab_eventos);
        // Hidden until channel data is ready; parseChannels, or the cached path in
        // ChannelsTask.doInBackground, shows it again.
        eventsFab.hide();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The task's onPreExecute shows a non-cancelable progress dialog. Here it is started
        // before the view pager field is assigned below; the tabs are set up on the UI thread.
        new ChannelsTask(this, this).execute();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "👋👋 Hola, te comparto esta aplicación que esta genial, puede ver: Televisión, Películas y Series totalmente gratis, 🎥📺 *StreamHub* 😝disfruta y comparte 🤳🤝🏻 Disponible solo para 📱 Android ➡➡ Click aquí 👇🏻👇🏻👇🏻 http://streamhub.example/apk" ;
                String shareSub = "";
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Compartir"));
            }    });

            // setupTabs' direct branch and the interstitial callbacks call setAdapter on this
            // field. The cached path posts that work to the UI thread queue, where it runs after
            // onCreate has returned and the field is set.
            viewPager = (ViewPager) findViewById(R.id.viewpager);
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
            // Linked before any adapter exists; the tabs fill in later, when setAdapter is called
            // on the view pager.
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab pesta) {

                }

                @Override
                public void onTabSelected(TabLayout.Tab pesta) {

                }

                @Override
                public void onTabUnselected(TabLayout.Tab pesta) {
                    // Records the position of the tab losing selection; the other two callbacks do
                    // nothing.
                    selectedTab = pesta.getPosition();
                }
            });
        eventsFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ActividadListaEvento.class);
                startActivity(intent);
            }    });

           // The banner is built in code, not in the layout, and added to the LinearLayout with id
           // adView; its size and unit id are set before the load is requested.
           adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(Constantes.getPUB02());

              AdRequest adRequest = new AdRequest.Builder()
                .build();
       if (adView.getAdSize()!=null || adView.getAdUnitId()!=null) {
            adView.loadAd(adRequest);
        }
        ((LinearLayout) findViewById(R.id.adView)).addView(adView);

        // Only logs; each event logs a fixed code under one tag: 1 loaded, 2 failed (followed by
        // the error code), 3 opened, 4 clicked, 5 left application, 6 closed.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Log.d("admob b", "6");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("admob b", "2");
                Log.d("errorCode", "" +errorCode);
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



    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.principal, menu);

        // The settings control is looked up in the activity's view tree after the menu is
        // inflated; a click opens ActividadConfiguracion on top of this activity.
        findViewById(R.id.configuracion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), ActividadConfiguracion.class);
                startActivity(i);

            }
        });


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The search item is consumed with no action, so it never reaches the superclass.
        if (id == R.id.accion_buscar) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads channel data and builds the tabs. onPreExecute shows the progress dialog, and
     * doInBackground chooses between cached arrays and a network request. The network reply
     * arrives through Volley callbacks rather than onPostExecute, so every outcome that ends
     * loading must dismiss the dialog itself.
     */
    private class ChannelsTask extends AsyncTask<Void, Void, Void> {

        Crypto crypto = new Crypto();
        private Context context;

        /**
         * The activity argument is not stored; only the context is kept, and it is used for the
         * progress dialog.
         */
        public ChannelsTask(Context context, Activity activity) {

            this.context = context;
        }

        /**
         * Dismisses the progress dialog first so the two dialogs don't stack. The alert cannot be
         * cancelled, so the user must pick one button. "Salir" finishes the activity; "Reintentar"
         * finishes it and starts the same intent, which runs a fresh ChannelsTask.
         */
        private void showErrorDialog() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(ActividadCanales.this);
            builder.setTitle("¡ERROR INESPERADO!");
            builder.setMessage("Por favor intente nuevamente o contacte al administrador");
            builder.setCancelable(false);
            builder.setNegativeButton("Salir", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Restart the activity to retry loading
                    finish();
                    startActivity(getIntent());
                }
            });
            builder.show();

        }

        /**
         * Chooses a toast prefix by error type. NoConnectionError is a NetworkError subclass in
         * Volley, so it must be tested before the NetworkError branch; it is reported with the
         * "TimeoutError" prefix.
         */
        private void showVolleyError(VolleyError error, ActividadCanales canales) {
            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                Toast.makeText(canales, "TimeoutError: " + error.toString(), Toast.LENGTH_LONG).show();
            }
            else if (error instanceof AuthFailureError) {
                Toast.makeText(canales, "AuthFailureError: " + error.toString(), Toast.LENGTH_LONG).show();
            }
            else if (error instanceof ServerError) {
                Toast.makeText(canales, "ServerError: " + error.toString(), Toast.LENGTH_LONG).show();
            }
            else if (error instanceof NetworkError) {
                Toast.makeText(canales, "NetworkError: " + error.toString(), Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(canales, "Error: " + error.toString(), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Nothing is requested when ActividadBienvenida is started for a missing token or uid.
         */
        private void requestChannels() {
            // Without a token or user id, no request is sent: the welcome screen opens and the
            // dialog is dismissed. This activity stays open.
            if(TextUtils.isEmpty(Constantes.getTk()) || TextUtils.isEmpty(Constantes.getUid())){
                Intent i = new Intent(getApplicationContext(), ActividadBienvenida.class);
                startActivity(i);
                progressDialog.dismiss();
                return;
            }
            // POST request whose success body goes to parseChannels. On failure, the error dialog
            // and then a toast naming the error type are shown.
            StringRequest channelsRequest = new StringRequest(com.android.volley.Request.Method.POST,
                    "https://streamhub.example/v/1.8/iptv/canales/",
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            parseChannels(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showErrorDialog();
                            showVolleyError(error, ActividadCanales.this);
                        }
                    })
            {
                // Encrypted session token and user id sent with the request
                @Override
                protected Map<String, String> getParams() {
                    try {
                        // The current time goes into the token string through Date.toString(), so
                        // each request carries a different plaintext.
                        Date nowTime=Calendar.getInstance().getTime();

                        HashMap<String,String> params = new HashMap<String, String>();

                        String tk = Constantes.getTk();
                        String date = String.valueOf(nowTime);

                        // The plaintext joins a fixed prefix, the token and the time string with
                        // '?' characters; it is encrypted, then encoded with Crypto.encode for the
                        // form field.
                        params.put("tk", Crypto.encode(crypto.encrypt("application/streamhub?"+tk+"?"+date)));
                        Log.d("Constantes.getUid()", Constantes.getUid());
                        // The user id is encrypted and encoded the same way, but with no time
                        // component.
                        params.put("uid", Crypto.encode(crypto.encrypt(Constantes.getUid())));

                        return params;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // Reached only when encryption throws; returning null sends the POST with no
                    // form parameters.
                    return null;

                }
            };

            // The queue is stopped, its threads ended, once its one request has finished.
            RequestQueue requestQueue = Volley.newRequestQueue(ActividadCanales.this);
            // Stops the queue once its single request finishes. Each call builds a new queue, so
            // no queue threads are left running between loads.
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
            requestQueue.add(channelsRequest);
        }



        @SuppressLint({"StaticFieldLeak", "WrongThread"})
        @Override
        protected Void doInBackground(Void... params) {
            // Both arrays must be present to reuse them. Favorites are not re-read on this path,
            // so each channel keeps the flag set at the last parse.
            if (channels != null && genres != null) {
                // The views are touched on the UI thread, once onCreate has assigned them.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                setupTabs(Arrays.asList(channels), Arrays.asList(genres));
                eventsFab.show();
                    }
                });
            }
            else {
                requestChannels();
            }

            return null;

        }

        /**
         * Expects an object holding "canales" and "generos" arrays. Gson maps each element to
         * Canal or Genero, every channel's favorite flag is read from FavoritesStore by id, and
         * the tabs are then built. A missing key or malformed JSON throws JSONException: loadState
         * returns to 0 and the retry dialog appears.
         */
        public void parseChannels(String response) {
            try {
                loadState = 1;
                JSONObject respuerta = new JSONObject(response);
                JSONArray canales = respuerta.getJSONArray("canales");
                JSONArray generos = respuerta.getJSONArray("generos");
                // Stored in the static fields before the favorite loop, so later cached launches
                // reuse these same objects, favorite flags included.
                channels = gson.fromJson(canales.toString(), Canal[].class);
                genres = gson.fromJson(generos.toString(), Genero[].class);
                eventsFab.show();
                if (loadState == 1 && channels != null && genres != null) {
                    List<Genero> genreList = Arrays.asList(genres);
                    List<Canal> canalList = Arrays.asList(channels);

                    // Arrays.asList views the static array directly, so setFav here changes the
                    // cached Canal objects too.
                    FavoritesStore favorites = new FavoritesStore(ActividadCanales.this);
                    for (Canal channel : canalList) {
                        channel.setFav(favorites.isFavorite(channel.getId()));
                    }
                    setupTabs(canalList, genreList);
                }

        } catch (JSONException e) {
        loadState = 0;
        e.printStackTrace();
        showErrorDialog();
        }

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        public void setupTabs(List<Canal> channelsAll, List<Genero> genreList) {
            pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
            pagerAdapter.addFragment(ChannelListFragment.newInstance(channelsAll, pagerAdapter), "Favoritos", 0);
            int position = channelsAll.size();
            pagerAdapter.addFragment(ChannelListFragment.newInstance(channelsAll, pagerAdapter), "Todos" + " (" + position + ")", 1);


            for(Genero genre:genreList){
                pagerAdapter.addFragment(ChannelListFragment.newInstance(channelsAll, pagerAdapter),genre.getNombre(),genre.getId());
            }

           // On the ad path, the adapter is not attached here. Tabs appear only after the
           // interstitial listener reports a load failure or runs onAdLoaded. Until then the
           // progress dialog stays up.
           if (firstLoad==true && Constantes.GET_PUB.equals("true")) {

               Log.d("admobbbbbbbb", "1");
                // The flag is cleared right after the ad task starts, so a retry or recreated
                // activity in the same process takes the direct branch and attaches tabs at once.
                new AdLoaderTask().execute();


                firstLoad=false;
            } else {
                if (progressDialog!=null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Direct path: the dialog is dismissed and the tabs appear immediately.
                viewPager.setAdapter(pagerAdapter);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog uses the context passed to the constructor, here the activity itself; it
            // is non-cancelable, so it stays until a load path or error dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Cargando contenido...");
            progressDialog.setCancelable(false); // disable dismiss by tapping outside of the dialog
            progressDialog.show();



        }
    }


    /**
     * Prepares the interstitial that gates the first display of the tabs. doInBackground creates
     * the ad and its listener, and onPostExecute requests the ad on the UI thread. Whether loading
     * succeeds or fails, the listener dismisses the progress dialog and attaches the pending
     * adapter; a successful load also shows the ad.
     */
    private class AdLoaderTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {

                // Assigned here, before onPostExecute calls loadAd on it; the two steps must run
                // in this order.
                interstitialAd = new InterstitialAd(getApplicationContext());
                interstitialAd.setAdUnitId(Constantes.getPUB04());
                Thread.sleep(50);
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // A failed ad must still reveal the tabs; otherwise the non-cancelable
                        // dialog would remain on screen.
                        super.onAdFailedToLoad(errorCode);
                        Log.d("admob streamhub", errorCode+"");

                        if (progressDialog!=null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        viewPager.setAdapter(pagerAdapter);
                    }

                    @Override
                    public void onAdLoaded() {

                        if (progressDialog!=null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // The adapter is attached before the interstitial is shown, so the tabs
                        // are already in place when the ad closes.
                        viewPager.setAdapter(pagerAdapter);
                        showInterstitial();


                    }
                });

            } catch (InterruptedException ex) {

                ex.printStackTrace();

            }
            return "All Done!";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d("onPostExecute"," onPostExecute...");
            AdRequest adRequest = new AdRequest.Builder().build();
            // The ad is requested from onPostExecute on the UI thread; its result comes back
            // through the listener set in doInBackground.
            interstitialAd.loadAd(adRequest);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Shows the ad only when the reported progress equals 100; any other value is ignored.
            if(values[0]==100){
                interstitialAd.show();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

    }


}
