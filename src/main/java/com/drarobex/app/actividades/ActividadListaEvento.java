/*
 * Shows a list of events fetched from a server and, when a started event is tapped, fetches that
 * event's channel stream details and opens the player screen. onCreate builds the views, shows an
 * ad prompt and calls loadEvents, whose POST response is parsed with Gson into Evento objects and
 * bound to the RecyclerView through AdaptadorListaEvento. A tap goes through ItemClickListener,
 * which copies the event's channel, web URL and options into static fields that loadChannelStream,
 * handleChannelResponse and openPlayer then use in that order. Both requests send the same tk and
 * uid form fields, and both open ActividadBienvenida without sending anything when either stored
 * value is empty. Accepting the prompt loads a rewarded video, and earning its reward writes to
 * FavoritesStore.
 */
package com.drarobex.app.actividades;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.gson.Gson;
import com.drarobex.app.R;
import com.drarobex.app.adaptadores.AdaptadorListaEvento;
import com.drarobex.app.modelos.Constantes;
import com.drarobex.app.modelos.Evento;
import com.drarobex.app.utilidades.Crypto;
import com.drarobex.app.utilidades.FavoritesStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RewardedVideoAdListener so the rewarded-ad instance set up in onCreate reports its
 * load, close and reward events back to this activity.
 */
public class ActividadListaEvento extends AppCompatActivity implements RewardedVideoAdListener {

    //region VARIABLES GLOBALES

    private static RecyclerView eventsList;
    private RewardedVideoAd mRewardedVideoAd;
    InterstitialAd interstitialAd;
    /**
     * Null until onCreate assigns an ItemClickListener bound to this activity.
     */
    public static View.OnClickListener itemClickListener;

    /**
     * Raw Gson result for the "eventos" array; the rows are copied from it into eventList.
     */
    private static Evento[] eventos;
    /**
     * The adapter is given this same list, so a row's adapter position indexes it directly in
     * ItemClickListener.
     */
    private static List<Evento> eventList;
    private Gson gson = new Gson();

    /**
     * Selected-event state: ItemClickListener writes channelId, webUrl and options,
     * handleChannelResponse writes streamUrl and channelName, and openPlayer reads them all when
     * building the player intent.
     */
    private static String channelId = "";
    private static String channelName = "";
    private static String streamUrl;
    private static String webUrl;
    private static String options;
    private TextView emptyMessageView;
    /**
     * Default user agent sent to the player; handleChannelResponse replaces it with a non-empty
     * "ua" value, and the replacement stays for later taps in this activity.
     */
    String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";

    Crypto cipher = new Crypto();
    private ProgressDialog loadingDialog;

    /**
     * Set only by onRewarded and never reset, so after one reward a later closed video shows no
     * reminder toast.
     */
    private boolean rewardEarned = false;

    /**
     * Taken from the channel's "tipo" field and passed on to ActividadEvento.createIntent.
     */
    private int channelType = 0;

    //endregion

    //region METODOS AUXILIARES

    private void showErrorDialog() {

        // Non-cancelable, so the user has to pick Salir or Reintentar; Reintentar restarts this
        // activity with the same intent, which runs onCreate again and reloads the events.
        AlertDialog.Builder builder = new AlertDialog.Builder(ActividadListaEvento.this);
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
                // finish only marks the activity to close, so startActivity on the next line still
                // runs from this instance.
                finish();
                startActivity(getIntent());
            }
        });


        builder.show();
    }

    private void loadChannelStream()
    {
        // Without a stored token or uid no request is sent; the welcome screen opens on top and
        // this activity stays underneath.
        if (TextUtils.isEmpty(Constantes.getTk()) || TextUtils.isEmpty(Constantes.getUid())) {
            Intent welcomeScr = new Intent(getApplicationContext(), ActividadBienvenida.class);
            startActivity(welcomeScr);
            return;
        }

        // Only the text before the first "?" is used and padded to three digits, for example "7?x"
        // gives "7" and then "007"; a non-numeric prefix makes parseInt throw
        // NumberFormatException, which this method does not catch.
        String mChannelId = String.format("%03d", Integer.parseInt(channelId.split("\\?")[0]));
        String url = "https://streaming.example/v/1.8/iptv/canal/"+mChannelId+"/";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // handleChannelResponse catches its own exceptions, so this catch only sees
                    // errors it lets through.
                    handleChannelResponse(response);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), "Error: Informenos de este error por favor", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed channel request is only reported by a toast; unlike loadEvents it shows
                // no retry dialog.
                showVolleyError(error,ActividadListaEvento.this);
            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                try {
                    Date date  = Calendar.getInstance().getTime();
                    Map<String, String>  params = new HashMap<String, String>();
                    String tkServer = Constantes.getTk();
                    String datetime = String.valueOf(date);
                    // The tk value is "application/client?<token>?<Date.toString()>", encrypted
                    // then encoded, and rebuilt for every request because it is computed when
                    // getParams() runs.
                    String realValue=Crypto.encode(cipher.encrypt("application/client" + "?" + tkServer + "?" + datetime));
                    params.put("tk",realValue);
                    // The uid is encrypted and encoded alone, without the date that goes into tk.
                    params.put("uid",Crypto.encode(cipher.encrypt(Constantes.getUid())));

                    return params;
                } catch (Exception  e) {
                    e.printStackTrace();
                }
                // Reached only when building the fields throws; Volley then sends the POST with no
                // form body.
                return  null;
            }
            };

        // Each call creates a new request queue on the base context.
        // The queue is stopped, its threads ended, once its one request has finished.
        RequestQueue requestQueue = Volley.newRequestQueue(getBaseContext());
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        requestQueue.add(request);

    }

    /**
     * The player starts right after the interstitial load begins, so the ad may appear over it.
     * The non-cancelable dialog stays up until the listener's failure callback or onAdLoaded
     * dismisses it.
     */
    private void openPlayer(){
        // The literal "canal" and channelType tell ActividadEvento what kind of content it is
        // opening.
        Intent intentPlayer = ActividadEvento.createIntent(this, streamUrl, channelName, userAgent, "canal",channelType);
        // URLWEB and OPCIONES carry the tapped event's web URL and options; they are attached to
        // the intent just before it is started.
        Bundle extraData = new Bundle();
        extraData.putString("URLWEB",webUrl);
        extraData.putString("OPCIONES",options);
        loadingDialog = new ProgressDialog(ActividadListaEvento.this);
        loadingDialog.setMessage("Cargando contenido...");
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        // A new interstitial replaces the one created in onCreate, so only this one's listener is
        // active for the player launch.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(Constantes.getPUB03());
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int error) {
                super.onAdFailedToLoad(error);
                Log.d("admob app",""+error);
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
            }

            @Override
            public void onAdLoaded() {
                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
                // showInterstitial shows the ad only if isLoaded reports true.
                showInterstitial();
            }

        });
        intentPlayer.putExtras(extraData);
        startActivity(intentPlayer);
    }

    /**
     * Expects an object with a "canal" member; the stream URL arrives encrypted and is decrypted
     * with the same Crypto instance that encrypts the request fields.
     */
    public void handleChannelResponse(String response) {
        try {
            JSONObject jsonBeg = new JSONObject(response);
            JSONObject jsonChannel = jsonBeg.getJSONObject("canal");

            // "url", "nombre", "ua" and "tipo" are all required; a missing key throws
            // JSONException, which is logged and shown as an error, and the player is not opened.
            streamUrl = new String(cipher.decrypt(jsonChannel.getString("url")));
            channelName = jsonChannel.getString("nombre");

            String agenteUsuario = jsonChannel.getString("ua");
            channelType = jsonChannel.getInt("tipo");

            // An empty "ua" keeps the current userAgent, the default or an earlier channel's
            // value.
            if (!agenteUsuario.equals("")) {
                userAgent = agenteUsuario;
            }

            // Runs only after every field has been read, so a partial response never reaches the
            // player.
            openPlayer();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), "Error: Informenos de este error por favor", Toast.LENGTH_LONG).show();

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getBaseContext(), "Error: Informenos de este error por favor", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Order matters: Volley's NoConnectionError is a NetworkError, so it is tested first and
     * labeled "TimeoutError: ", for example a lost connection shows "TimeoutError: " followed by
     * the error's toString.
     */
    private void showVolleyError(VolleyError error, ActividadListaEvento ex)
    {
        String errorM = "Error: ";
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            errorM = "TimeoutError: ";
        } else if (error instanceof AuthFailureError) {
            errorM = "AuthFailureError: ";
        } else if (error instanceof ServerError) {
            errorM = "ServerError: ";
        } else if (error instanceof NetworkError) {
            errorM = "NetworkError: ";
        }
        Toast.makeText(ex, errorM + error.toString(), Toast.LENGTH_LONG).show();

    }

    /**
     * The up arrow enabled here sends android.R.id.home, which onOptionsItemSelected turns into a
     * back press.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    //endregion

    private class ItemClickListener implements View.OnClickListener {
        /**
         * Used only as the context for the not-started toast.
         */
        private final Context context;

        private ItemClickListener(Context c) {
            this.context = c;
        }

        @Override
        public void onClick(View v) {

            // getChildAdapterPosition maps the clicked row to its index in eventList; an estado of
            // 0 stops the tap with a toast, and any other value goes on to load the channel.
            if(eventList.get(eventsList.getChildAdapterPosition(v)).getEstado() == 0){
                Toast.makeText(context,"Esta transmisión aun no comienza",Toast.LENGTH_LONG).show();
            }else{
                // The static fields must be set before loadChannelStream, which reads channelId at
                // once and leaves webUrl and options for openPlayer.
                channelId = eventList.get(eventsList.getChildAdapterPosition(v)).getCanales();
                webUrl = eventList.get(eventsList.getChildAdapterPosition(v)).getUrlWeb();
                options = eventList.get(eventsList.getChildAdapterPosition(v)).getOpciones();
                loadChannelStream();
            }

        }
    }

    /**
     * Fills the list from the server; a response without "eventos" shows the empty message
     * instead.
     */
    private void loadEvents() {

        if (TextUtils.isEmpty(Constantes.getTk()) || TextUtils.isEmpty(Constantes.getUid())) {
            Intent welcomeScr = new Intent(getApplicationContext(), ActividadBienvenida.class);
            startActivity(welcomeScr);
            return;
        }

        String url = "https://streaming.example/v/1.8/iptv/eventos/";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);

                    // With {"eventos": []} this branch still runs: the adapter gets an empty list
                    // and the empty message is hidden.
                    if(json.has("eventos")){
                        JSONArray jsonEventos = json.getJSONArray("eventos");

                        eventos = gson.fromJson(jsonEventos.toString(), Evento[].class);
                        eventList = new ArrayList<>();

                        for (Evento evento : eventos) {
                            Log.d("opcionescha",evento.getOpciones());
                            // Each parsed event is copied field by field into a new Evento with
                            // the same thirteen values.
                            eventList.add(new Evento(evento.getId(), evento.getTorneo(), evento.getJornada(), evento.getLocal(),evento.getLogoLocal(),evento.getVisitante(),evento.getLogoVisitante(), evento.getFondoEvento(), evento.getFecha(), evento.getCanales(),evento.getUrlWeb(),evento.getEstado(),evento.getOpciones()));
                        }

                        AdaptadorListaEvento eventsListAdapter = new AdaptadorListaEvento(eventList, getBaseContext());

                        eventsList.setAdapter(eventsListAdapter);

                        emptyMessageView.setVisibility(View.GONE);
                    }else{
                        emptyMessageView.setVisibility(View.VISIBLE);
                        emptyMessageView.setText("No hay eventos disponibles en este momento.");
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response that is not valid JSON or lacks the expected structure shows the
                    // retry dialog.
                    showErrorDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A failed request shows the retry dialog and a toast naming the error type.
                showErrorDialog();
                showVolleyError(error,ActividadListaEvento.this);

            }

        }) {
            @Override
            protected Map<String, String> getParams() {
                try {
                    Date date  = Calendar.getInstance().getTime();
                    Map<String, String>  params = new HashMap<String, String>();
                    String tkServer = Constantes.getTk();
                    String datetime = String.valueOf(date);
                    String realValue=Crypto.encode(cipher.encrypt("application/client" + "?" + tkServer + "?" + datetime));
                    params.put("tk",realValue);
                    params.put("uid",Crypto.encode(cipher.encrypt(Constantes.getUid())));

                    return params;
                } catch (Exception  e) {
                    e.printStackTrace();
                }
                return  null;
            }
        };

        // The queue is stopped, its threads ended, once its one request has finished.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        requestQueue.add(request);

    }

    /**
     * Order matters: MobileAds is initialized before the rewarded instance is taken, and the
     * layout is set before any findViewById.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        MobileAds.initialize(this, Constantes.getPUBID());
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        setContentView(R.layout.actividad_lista_evento);
        setupToolbar();


        eventsList = (RecyclerView) findViewById(R.id.rvEventos);
        emptyMessageView = (TextView)findViewById(R.id.noeventos);
        eventsList.setLayoutManager(new LinearLayoutManager(getBaseContext()));

        itemClickListener = new ActividadListaEvento.ItemClickListener(this);

        // This loading dialog is dismissed at the end of showAdPrompt, right after the prompt
        // appears, while loadEvents runs behind the prompt.
        loadingDialog = new ProgressDialog(ActividadListaEvento.this);
        loadingDialog.setMessage("Cargando contenido...");
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        // Only created here; it is not loaded until openPlayer replaces it.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(Constantes.getPUB03());

        showAdPrompt();
        loadEvents();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the up arrow is handled here; other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //region ANUNCIO RECOMPENSA
    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Set before anything else so onRewardedVideoAdClosed, which comes after, skips the
        // reminder toast.
        rewardEarned = true;
        FavoritesStore favStore = new FavoritesStore(this);
        // The store is loaded before save(3) is written to it.
        favStore.load();
        favStore.save(3);
        Toast.makeText(this, "Muchas gracias por apóyarnos \uD83D\uDE00 ♥", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Closing a video without earning the reward shows a reminder instead.
        if(!rewardEarned){
            Toast.makeText(this, "Por favor apóyanos siempre \uD83D\uDE2D", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        System.out.println("Video cargado correctamente");
        // The video is shown as soon as it loads, since showRewardedAd only starts loading it.
        if(mRewardedVideoAd.isLoaded())
            mRewardedVideoAd.show();

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
    }

    /**
     * Only requests the rewarded video; showing it happens in onRewardedVideoAdLoaded.
     */
    public void showRewardedAd(){
        AdRequest request = new AdRequest.Builder().build();
        mRewardedVideoAd.loadAd(Constantes.getPUB01(),request);

    }

    public void showInterstitial(){
        // If the ad has not loaded, nothing is shown and the player already opened by openPlayer
        // stays in front.
        if(interstitialAd.isLoaded())
            interstitialAd.show();
    }


    /**
     * Non-cancelable prompt: "Si" loads a rewarded video and "No" just closes it; either way the
     * events keep loading.
     */
    public void showAdPrompt(){
        AlertDialog.Builder builder;

        View dialoglayout = LayoutInflater.from(this).inflate(R.layout.dialog_ads,null);

        builder = new AlertDialog.Builder(this);
        builder.setView(dialoglayout);
        builder.setCancelable(false);


        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showRewardedAd();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        AlertDialog dialog = builder.create();


        // Display the custom alert dialog on interface
        dialog.show();

        // Closes the loading dialog opened in onCreate once the prompt is on screen.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }
    //endregion
}
