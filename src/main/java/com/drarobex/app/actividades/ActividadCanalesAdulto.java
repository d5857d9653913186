/*
 * Shows adult channels in one tab per genre, behind an adult-key lock, with banner and
 * interstitial ads. onCreate first blocks touches and prompts for the key when a key is required,
 * then starts ChannelLoadTask. That task either reuses the static channel and genre arrays or
 * POSTs to the server with Volley. parseChannels fills those arrays and marks favorites, and
 * setupPages builds one fragment per genre. The pager gets its adapter either at once or only
 * after the interstitial loads or fails. The static arrays outlive this activity instance, so a
 * later visit in the same process skips the request.
 */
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.drarobex.app.R;
import com.drarobex.app.modelos.Canal;
import com.drarobex.app.modelos.Constantes;
import com.drarobex.app.modelos.Genero;
import com.drarobex.app.utilidades.Crypto;
import com.drarobex.app.utilidades.FavoritesStore;
import com.drarobex.app.utilidades.SessionManager;

import app.series.ui.adapters.TabsPagerAdapter;
import app.series.ui.AdultChannelListFragment;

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
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActividadCanalesAdulto extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Holds the position of the tab most recently left, written only by onTabUnselected.
     */
    int selectedTab;
    FloatingActionButton fabEvents;
    TabsPagerAdapter pagerAdapter;
    Toolbar toolbar;
    private ViewPager viewPager;
    InterstitialAd interstitialAd;
    /**
     * Created in ChannelLoadTask.onPreExecute and dismissed by whichever path ends the load: no
     * session, error dialog, setupPages without ads, or an interstitial callback.
     */
    private ProgressDialog progressDialog;
    /**
     * lockPrefs, adultPrefs and sessionPrefs are three SessionManager objects built on the same
     * context; they are kept apart only by which flags each one is used for.
     */
    private SessionManager lockPrefs;
    private SessionManager adultPrefs;
    private AdView adView;



    /**
     * Static, so it outlives this activity instance; when it and cachedGeneros are both non-null,
     * doInBackground reuses them, together with the fav flags set at parse time.
     */
    private static Canal[] cachedCanales = null;
    /**
     * Nothing in this class changes it, so whether ads run in setupPages depends only on
     * Constantes.GET_PUB.
     */
    private static boolean adsEnabled = true;
    private Gson gson = new Gson();
    private static Genero[] cachedGeneros = null;
    private SessionManager sessionPrefs;
    /**
     * Set to 1 when parseChannels starts and back to 0 when the JSON cannot be parsed.
     */
    private int loadState = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.principal, menu);
        // Looks up the configuration view in the activity's layout each time the menu is created
        // and opens ActividadConfiguracion on click, replacing any earlier listener.
        findViewById(R.id.configuracion)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent =
                                new Intent(getApplicationContext(), ActividadConfiguracion.class);
                        startActivity(intent);
                    }
                });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Clears the key-required flag only while the adult switch is on; with the switch off the flag
     * stays as it is, so the next onCreate prompts again.
     */
    private void resetAdultLock(){
        if (adultPrefs.isAdultSwitchOn() == true){

            lockPrefs.setAdultKeyRequired(false);


        }

    }


    // Reads the whole reader into a string; a failed read gives null.
    public String readStream(Reader reader) {
        // Reads one char at a time until read returns -1 and trims nothing, so a trailing newline
        // in the source becomes part of the result.
        StringBuilder sb = new StringBuilder();
        while (true) {
            int ch = 0;
            try {
                if ((ch = reader.read()) == -1) break;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            sb.append((char) ch);
        }
        return sb.toString();
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent;
        // External links and in-app pages close the drawer and keep this activity alive. Channels,
        // movies and series start their screen, finish this one, then fall through to the shared
        // closeDrawers at the end.
        switch (item.getItemId()) {
            case R.id.nav_fb:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.mediaapp.example/fb"));
                startActivity(intent);
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                return true;
            case R.id.nav_tg:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.mediaapp.example/tg"));
                startActivity(intent);
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                return true;
            case R.id.nav_canales:
                intent =
                        new Intent(
                                getApplicationContext(),
                                ActividadCanales.class);
                // When checkSession is true, ActividadInicio replaces the chosen target; the same
                // rule applies to movies and series below.
                if (sessionPrefs.checkSession()) {
                    intent =
                            new Intent(
                                    getApplicationContext(),
                                    ActividadInicio.class);
                }
                startActivity(intent);
                finish();
                break;
            case R.id.nav_peliculas:
                Log.d("canalllll", "pel");
                intent =
                        new Intent(
                                getApplicationContext(),
                                ActividadPeliculas.class);
                if (sessionPrefs.checkSession()) {
                    intent =
                            new Intent(
                                    getApplicationContext(),
                                    ActividadInicio.class);
                }
                startActivity(intent);
                finish();
                break;
            case R.id.nav_series:
                Log.d("canalllll", "ser");
                intent =
                        new Intent(
                                getApplicationContext(),
                                ActividadSeries.class);
                if (sessionPrefs.checkSession()) {
                    intent =
                            new Intent(
                                    getApplicationContext(),
                                    ActividadInicio.class);
                }
                startActivity(intent);
                finish();
                break;
            case R.id.nav_preguntas:
                intent = new Intent(this, ActividadPreguntas.class);
                startActivity(intent);
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                return true;
            case R.id.accion_buscar:
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                return true;
            case R.id.nav_contacto:
                intent = new Intent(this, ActividadContacto.class);
                startActivity(intent);
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                return true;
            // Already on this screen, so the drawer is only closed.
            case R.id.nav_adultos:
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                return true;
            case R.id.nav_privacidad:
                intent =
                        new Intent(this, ActividadPrivacidad.class);
                startActivity(intent);
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                return true;
            default:
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                return true;
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The search action is consumed here and does nothing further.
        if (id == R.id.accion_buscar) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread, and doInBackground either posts the
     * cached data to the UI thread or queues a Volley request. Volley delivers responses on the
     * main thread, so parseChannels and setupPages always run there. onPostExecute runs as soon as
     * the request is queued, before any response arrives.
     */
    private class ChannelLoadTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        Crypto crypto = new Crypto();

        public ChannelLoadTask(final Context context, final Activity activity) {
            this.context = context;
        }

        /**
         * Dismisses any progress dialog first; the dialog cannot be cancelled, so the user must
         * pick Salir or Reintentar.
         */
        private void showErrorDialog() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            final AlertDialog.Builder builder =
                    new AlertDialog.Builder(ActividadCanalesAdulto.this);
            builder.setTitle("¡ERROR INESPERADO!");
            builder.setMessage("Por favor intente nuevamente o contacte al administrador");
            builder.setCancelable(false);
            builder.setNegativeButton("Salir", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActividadCanalesAdulto.this.finish();
                }
            });
            builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry restarts the activity with its own intent, which runs onCreate again
                    // and, if the static arrays are still null, sends the request again.
                    ActividadCanalesAdulto.this.finish();
                    startActivity(getIntent());
                }
            });
            builder.show();
        }

        private void showRequestError(VolleyError e, ActividadCanalesAdulto act) {
            // NoConnectionError is tested before the NetworkError branch so that a lost connection
            // is reported with the timeout label rather than as a network error.
            if (e instanceof TimeoutError || e instanceof NoConnectionError) {
                Toast.makeText(act, "TimeoutError: " + e.toString(), Toast.LENGTH_LONG).show();
            } else {
                if (e instanceof AuthFailureError) {
                    Toast.makeText(act, "AuthFailureError: " + e.toString(), Toast.LENGTH_LONG).show();
                } else if (e instanceof ServerError) {
                    Toast.makeText(act, "ServerError: " + e.toString(), Toast.LENGTH_LONG).show();
                } else if (e instanceof NetworkError) {
                    Toast.makeText(act, "NetworkError: " + e.toString(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(act, "Error: " + e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }


        private void requestChannels() {
            // With an empty token or uid it opens ActividadBienvenida without finishing this
            // activity and dismisses the dialog.
            if (TextUtils.isEmpty(Constantes.getTk()) || TextUtils.isEmpty(Constantes.getUid())) {
                Intent intent =
                        new Intent(
                                getApplicationContext(),
                                ActividadBienvenida.class);
                startActivity(intent);
                // Without a session nothing is requested.
                progressDialog.dismiss();
                return;
            }

            final ActividadCanalesAdulto activity = getActivity();
            // Volley calls getParams when it builds the POST body, so the token is stamped with
            // the time the request is sent.
            final StringRequest request =
                    new StringRequest(
                            Request.Method.POST,
                            "https://mediaapp.example/v/1.8/iptv/canales-adulto/",
                            new Response.Listener<String>() {
                                public void onResponse(String response) {
                                    parseChannels(response);
                                }
                            },
                            new Response.ErrorListener() {
                                public void onErrorResponse(VolleyError error) {
                                    // A failed request shows the retry dialog and, on top of it, a
                                    // toast naming the error type.
                                    showErrorDialog();
                                    showRequestError(error, getActivity());
                                }
                            }) {
                        @Override
                        protected Map<String, String> getParams() {
                            try {
                                Date currentTime = Calendar.getInstance().getTime();
                                HashMap<String, String> params = new HashMap<String, String>();
                                String key = Constantes.getTk();
                                String date = String.valueOf(currentTime);
                                // The raw token joins a fixed prefix, the tk value and the text
                                // form of the current Date with '?'; a tk of "abc" gives
                                // "application/media?abc?" followed by the date text.
                                String rawToken = "application/media?" + key + "?" + date;

                                // Both values pass through crypto.encrypt and then Crypto.encode
                                // before being sent as form fields.
                                params.put("tk", Crypto.encode(crypto.encrypt(rawToken)));
                                Log.d("Constantes.getUid()",Constantes.getUid());
                                params.put("uid", Crypto.encode(crypto.encrypt(Constantes.getUid())));
                                return params;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    };
            // The queue is stopped, its threads ended, once its one request has finished.
            RequestQueue requestQueue = Volley.newRequestQueue(activity);
            requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
            requestQueue.add(request);
        }

        @SuppressLint({"StaticFieldLeak", "WrongThread"})
        @Override
        protected Void doInBackground(Void... params) {
            // Both arrays are needed because parseChannels writes them as a pair.
            if (cachedCanales != null && cachedGeneros != null) {
                // The tabs are built on the UI thread, once onCreate has assigned the view pager.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                setupPages(Arrays.asList(cachedCanales), Arrays.asList(cachedGeneros));
                    }
                });
            } else {
                // Only queues the request; the response later arrives through parseChannels.
                requestChannels();
            }
            return null;
        }

        public void parseChannels(String serverResponse) {

            try {
                // Parses an object that must hold the arrays "canales" and "generos"; a missing
                // key or malformed JSON goes to the catch block.
                loadState = 1;
                JSONObject object = new JSONObject(serverResponse);
                JSONArray canalesArray = object.getJSONArray("canales");
                JSONArray generosArray = object.getJSONArray("generos");

                // Gson fills the static arrays before favorites are applied, so the cached Canal
                // objects carry the fav flags set by this parse.
                cachedCanales = gson.fromJson(canalesArray.toString(), Canal[].class);
                cachedGeneros = gson.fromJson(generosArray.toString(), Genero[].class);
                // Returns without building tabs when Gson produced null for either array.
                if (loadState != 1 || cachedCanales == null || cachedGeneros == null) {
                    return;
                }

                List<Genero> generos = Arrays.asList(cachedGeneros);
                List<Canal> canales = Arrays.asList(cachedCanales);
                FavoritesStore store = new FavoritesStore(ActividadCanalesAdulto.this);
                // Each channel's fav flag comes from FavoritesStore by channel id, so favorites
                // saved elsewhere show up in the lists.
                for (Canal canal : canales) {
                    canal.setFav(store.isFavorite(canal.getId()));
                }
                setupPages(canales, generos);
            } catch (JSONException e) {
                // Resets the state and offers retry or exit.
                loadState = 0;
                e.printStackTrace();
                showErrorDialog();
            }
        }

        protected void onPostExecute(Void res) {
            super.onPostExecute(res);
        }

        public void setupPages(List<Canal> canales, List<Genero> generos) {
            // Builds one fragment per genre, titled with the genre name and tagged with its id.
            // Every fragment gets the full channel list and the adapter. An empty genre list gives
            // a pager with no pages.
            pagerAdapter =
                    new TabsPagerAdapter(getSupportFragmentManager());
            for (Genero genero : generos) {
                pagerAdapter.addFragment(
                        AdultChannelListFragment.newInstance(canales, pagerAdapter),
                        genero.getNombre(),
                        genero.getId());
            }
            // With ads on, the adapter is attached only from the interstitial's loaded or failed
            // callback, so the tabs stay empty until one of them fires.
            if (adsEnabled && Constantes.GET_PUB.equals("true")) {
                InterstitialLoadTask interstitialTask = new InterstitialLoadTask();

                interstitialTask.execute();
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                viewPager.setAdapter(pagerAdapter);
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the context passed to the constructor, which onCreate supplies as this
            // activity.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Cargando contenido...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        final ActividadCanalesAdulto getActivity() {
            return ActividadCanalesAdulto.this;
        }
    }

    // Asks for the adult key and compares it with the one published on the server.
    public void showPasswordPrompt(){
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflated without a parent, and a new dialog is built on every call, so each failed try
        // opens a fresh prompt.
        View diagView = layoutInflater.inflate(R.layout.searchprompt,null);

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setView(diagView);
        final EditText passField = (EditText) diagView.findViewById(R.id.pass);
        builder.setCancelable(false);
        // Clicking a button also dismisses the dialog; the result of the check decides whether a
        // new prompt is shown.
        builder.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The key is read off the main thread and compared on it.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        InputStream is = null;
                        // A failed open returns null, which onPostExecute treats as a connection
                        // error.
                        try {
                            is = new URL("https://mediaapp.example/xxx.txt").openStream();
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }
                        BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));

                        // readStream also returns null on a read failure, which takes the same
                        // path as a failed open.
                        String readText = readStream(br);
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return readText;
                    }

                    @Override
                    protected void onPostExecute(String readText) {
                        if (readText == null) {
                            showPasswordPrompt();
                            Toast.makeText(ActividadCanalesAdulto.this, "Error de conexión, intentelo nuevamente.", Toast.LENGTH_LONG).show();
                        } else if (passField.getText().toString().equals(readText)) {
                            // On a match the lock flag is cleared only if the adult switch is on,
                            // and touches are unblocked for this visit in any case.
                            resetAdultLock();
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            Toast.makeText(ActividadCanalesAdulto.this, "Disfruta del contenido", Toast.LENGTH_LONG).show();
                        } else {
                            showPasswordPrompt();
                            Toast.makeText(ActividadCanalesAdulto.this, "Clave incorrrecta, intentelo nuevamente.", Toast.LENGTH_LONG).show();
                        }
                    }
                }.execute();
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling leaves the screen entirely instead of showing locked content.
                finish();
                dialog.dismiss();

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The three SessionManager objects share one context, so each of them reads and writes the
        // same stored flags.
        sessionPrefs = new SessionManager(this);
        lockPrefs = new SessionManager(this);
        adultPrefs = new SessionManager(this);
        // Touches on the screen stay blocked until the adult key is accepted
        if (!lockPrefs.isAdultKeyRequired()){
            resetAdultLock();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);}

        else{
            // The window ignores touches until the key is accepted or the activity closes.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            showPasswordPrompt();
        }

        // Initialises the Mobile Ads SDK with the app id from Constantes before any ad is
        // requested.
        MobileAds.initialize(this, Constantes.getPUBID());
        setContentView(R.layout.actividad_canales);
        fabEvents = findViewById(R.id.fab_eventos);
        fabEvents.hide();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Started before viewPager is looked up. This works because setupPages only ever runs in a
        // later main-thread message, through runOnUiThread from the background thread or through
        // Volley's response delivery.
        new ChannelLoadTask(this, this).execute();

        ((FloatingActionButton) findViewById(R.id.fab))
                .setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                                shareIntent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        "\uD83D\uDC4B\uD83D\uDC4B Hola, te comparto esta aplicación que esta genial, puede ver: Televisión, Películas y Series totalmente gratis, \uD83C\uDFA5\uD83D\uDCFA *Media App* \uD83D\uDE0Ddisfruta y comparte \uD83E\uDD33\uD83E\uDD1D\uD83C\uDFFB Disponible solo para \uD83D\uDCF1 Android ➡➡ Click aquí \uD83D\uDC47\uD83C\uDFFB\uD83D\uDC47\uD83C\uDFFB\uD83D\uDC47\uD83C\uDFFB http://mediaapp.example/apk");
                                startActivity(Intent.createChooser(shareIntent, "Compartir"));
                            }
                        });

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle =
                new ActionBarDrawerToggle(
                        this,
                        drawer,
                        this.toolbar,
                        R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Linked before any adapter exists; setupWithViewPager follows later adapter changes, so
        // tabs appear once an adapter is set.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(
                new TabLayout.OnTabSelectedListener() {
                    public void onTabReselected(TabLayout.Tab tab) {
                    }

                    public void onTabSelected(TabLayout.Tab tab) {
                    }

                    public void onTabUnselected(TabLayout.Tab tab) {
                        selectedTab = tab.getPosition();
                    }
                });

        fabEvents.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent =
                                new Intent(
                                        getApplicationContext(),
                                        ActividadListaEvento.class);
                        startActivity(intent);
                    }
                });

        // The banner is built in code with a smart size and the unit id from Constantes.getPUB02,
        // then added to the adView container.
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(Constantes.getPUB02());
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        boolean shouldShowBanner = adView.getAdSize() != null
                || adView.getAdUnitId() != null;
        if (shouldShowBanner) {
            adView.loadAd(adRequest);
        }
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.adView);
        adContainer.addView(adView);
        // Set after loadAd is called; every callback only logs, each with its own number under the
        // same tag.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Log.d("admob b", "6");

            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.d("admob b", "2");
                Log.d("errorCode", String.valueOf(i));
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
    public void onBackPressed() {
        // Back always goes to ActividadPrincipal and finishes this screen instead of returning to
        // the previous one.
        Intent intent =
                new Intent(getApplicationContext(), ActividadPrincipal.class);
        startActivity(intent);
        finish();
    }

    /**
     * doInBackground creates the interstitial with the PUB04 unit id and sets its listener, and
     * onPostExecute loads it on the UI thread. Whether the ad loads or fails, the listener
     * dismisses the progress dialog and attaches the pager adapter. Only a successful load also
     * shows the ad.
     */
    private class InterstitialLoadTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... arg0) {
            try {
                interstitialAd = new InterstitialAd(ActividadCanalesAdulto.this.getApplicationContext());
                interstitialAd.setAdUnitId(Constantes.getPUB04());

                Thread.sleep(50);

                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();

                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        // Without an ad the tabs are still shown.
                        super.onAdFailedToLoad(i);
                        Log.d("admob media", String.valueOf(i));
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        viewPager.setAdapter(pagerAdapter);
                    }


                    @Override
                    public void onAdLoaded() {


                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        viewPager.setAdapter(pagerAdapter);
                        // showInterstitial checks isLoaded again before calling show.
                        showInterstitial();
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

            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(adRequest);

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values[0] == 100) {

                interstitialAd.show();

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Posts the show call to the UI thread and shows the ad only when it reports as loaded.
     */
    public void showInterstitial() {
        runOnUiThread(() -> {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        });
    }
}
