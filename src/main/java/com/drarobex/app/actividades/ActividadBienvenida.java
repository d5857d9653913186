/*
 * Runs the splash screen: it signs in anonymously with Firebase, waits about a second while the
 * logo fades, then checks connectivity and posts an encrypted token request whose JSON reply
 * either opens ActividadPrincipal or asks for an update. onCreate starts sign-in, and its success
 * callback starts startLoading on a new thread. startLoading runs WaitTask and, on the UI thread,
 * an AlphaCountDownTimer. WaitTask's onPostExecute calls requestToken, whose response goes to
 * checkVersionResponse, which stores the server values in Constantes. The timer and WaitTask share
 * the activity's alpha field and the task's finished flag, which tells the timer when to stop.
 */
package com.drarobex.app.actividades;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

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
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.drarobex.app.R;
import com.drarobex.app.modelos.Constantes;
import com.drarobex.app.utilidades.Crypto;
import com.drarobex.app.utilidades.FavoritesStore;
import com.drarobex.app.utilidades.JsonArrayParser;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.google.android.gms.common.ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
import static com.google.android.gms.common.ConnectionResult.SUCCESS;

public class ActividadBienvenida extends AppCompatActivity {

    SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
    /**
     * Current logo opacity. AlphaCountDownTimer steps it down by 0.1 per tick and resets it to 1.0
     * when it reaches zero or below, or when a countdown ends.
     */
    float alpha = 1.0f;
    /**
     * Compared, with a fixed suffix added, against the "version" field of the server reply in
     * checkVersionResponse.
     */
    String appVersion = "1.8";
    /**
     * Empty until anonymous sign-in succeeds; the same uid is also stored in Constantes, and the
     * token request reads it from there.
     */
    String userId = "";
    private FirebaseAuth auth;
    /**
     * Decrypts the "ads" payload of the reply and encrypts the raw token string sent in
     * requestToken.
     */
    Crypto codec = new Crypto();
    JsonArrayParser jsonArrayParser = new JsonArrayParser();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts every StrictMode thread check for the main thread, so blocking work done on it is
        // not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.actividad_bienvenida);

        ImageView img_inicio = findViewById(R.id.img_inicio);
        final TextView txt_version = findViewById(R.id.txt_version);

        // Initialize Firebase Auth
        auth = FirebaseAuth.getInstance();

        // The result code picks the path. SUCCESS continues to sign-in,
        // SERVICE_VERSION_UPDATE_REQUIRED shows the update dialog, and any other code leaves the
        // splash with no further step.
        int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

        if(available==SUCCESS){
            
            // The listener is bound to this activity, so the Tasks API drops it when the activity
            // stops, and a late result then does nothing.
            auth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        // Sign in success, keep the signed-in user's id
                        FirebaseUser user = auth.getCurrentUser();
                        // After a successful task the current user is set, so getUid is called on
                        // a signed-in user.
                        userId = user.getUid();
                        Constantes.setUid(userId);

                        // startLoading runs off the main thread here; it passes the timer back to
                        // the UI thread itself with runOnUiThread.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                startLoading();
                            }
                        });
                        t.start();

                    } else {
                        // On failure nothing starts loading, so the splash stays up with only the
                        // toast shown.
                        Log.w("GooglePlay1", "signInAnonymously:failure", task.getException());
                        Toast.makeText(ActividadBienvenida.this, "Authentication failed.",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            try {
                // Shows the installed package's versionName; if it were "2.0", the label reads "V.
                // 2.0". Any lookup failure only leaves the label unchanged.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                txt_version.setText("V. "+pInfo.versionName);
            }catch (Exception e){e.printStackTrace();}

            // Fades from 0 to 1 in 800 ms and back again without end, so one full pulse takes 1600
            // ms, starting 20 ms after launch.
            AlphaAnimation fadeInAnimation = new AlphaAnimation(0,1);
            fadeInAnimation.setDuration(800);
            fadeInAnimation.setStartOffset(20);
            fadeInAnimation.setRepeatMode(Animation.REVERSE);
            fadeInAnimation.setRepeatCount(Animation.INFINITE);
            img_inicio.startAnimation(fadeInAnimation);

        }else{
            if(available==SERVICE_VERSION_UPDATE_REQUIRED){
                // Not cancelable, so the user must pick one of the two buttons.
                AlertDialog.Builder alerta = new AlertDialog.Builder(ActividadBienvenida.this);
                alerta.setTitle("Actualizar");
                alerta.setMessage("Demo TV no se ejecutará a menos que actualices los servicios de Google Play");
                alerta.setCancelable(false);
                alerta.setNegativeButton("Reintentar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Finishing and relaunching the same intent makes a fresh instance that
                        // repeats the Play services check.
                        finish();
                        startActivity(getIntent());
                    }
                });
                alerta.setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The market scheme needs a store app; when no activity handles it,
                            // the catch opens the same page over https instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
                        }
                    }
                });
                alerta.show();
            }
        }


        // Runs on every onCreate, whichever branch was taken, and sets the default socket factory
        // for every HttpsURLConnection in the process.
        useDefaultTrustManagers();

    }

    /**
     * A fixed delay of about one second off the main thread, after which onPostExecute, on the UI
     * thread, either shows the connection dialog or calls requestToken. The finished flag tells
     * AlphaCountDownTimer whether to start another cycle.
     */
    class WaitTask extends AsyncTask<String, String, String> {
        private boolean finished = false;

        private WaitTask() {
        }

        public boolean isFinished() {
            return finished;
        }

        @Override
        protected void onPreExecute() {
            // Reset before the background work so the timer keeps looping until onPostExecute sets
            // it.
            finished = false;
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // Ten sleeps of 100 ms each give about 1000 ms, the same length as one timer
                // countdown.
                for (int i = 0; i < 10; i++) {
                    Thread.sleep(100);
                }
                // The result is never read; onPostExecute ignores its argument.
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } catch (Throwable ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The wait is over: the logo's countdown stops after its current cycle.
            finished = true;
            // Connectivity is checked only once, after the wait; a network lost later surfaces as
            // a Volley error instead.
            if (!isNetworkAvailable()) {
                AlertDialog.Builder alerta = new AlertDialog.Builder(ActividadBienvenida.this);
                alerta.setTitle("¡FALLA DE CONEXIÓN!");
                alerta.setMessage("La conexión a internet no esta disponible");
                alerta.setCancelable(false);
                alerta.setNegativeButton("Salir", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                alerta.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry relaunches the activity, so sign-in and the wait run again from
                        // the start.
                        finish();
                        startActivity(getIntent());
                    }
                });
                alerta.show();

            }else {
                try {
                    // Any throwable from building or queuing the request is only printed, which
                    // leaves the splash on screen.
                    requestToken();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Chooses the toast label by Volley error subclass. NoConnectionError is a subclass of
     * NetworkError, so testing it first gives it the "TimeoutError:" label rather than
     * "NetworkError:".
     */
    private void showVolleyError(VolleyError error, ActividadBienvenida activity){
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            Toast.makeText(activity, "TimeoutError: " + error.toString(), Toast.LENGTH_LONG).show();
        }else if (error instanceof AuthFailureError) {
            Toast.makeText(activity, "AuthFailureError: " + error.toString(), Toast.LENGTH_LONG).show();
        }else if (error instanceof ServerError) {
            Toast.makeText(activity, "ServerError: " + error.toString(), Toast.LENGTH_LONG).show();
        }else if (error instanceof NetworkError) {
            Toast.makeText(activity, "NetworkError: " + error.toString(), Toast.LENGTH_LONG).show();
        }else {
            Toast.makeText(activity, "Error: " + error.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shown for a failed request or an unparsable reply; Retry relaunches the activity and Exit
     * only finishes it.
     */
    private void showUnexpectedErrorDialog() {
        AlertDialog.Builder alerta = new AlertDialog.Builder(ActividadBienvenida.this);
        alerta.setTitle("¡ERROR INESPERADO!");
        alerta.setMessage("Por favor intente nuevamente o contacte al administrador");
        alerta.setCancelable(false);
        alerta.setNegativeButton("Salir", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        alerta.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
                startActivity(getIntent());
            }
        });
        alerta.show();
    }

    /**
     * Expects an "OK" object with version, pub, tk, ads, modal and url. A missing key throws
     * JSONException, which the caller turns into the unexpected-error dialog. All values are
     * stored in Constantes before the version test, so they are set even when the version is
     * rejected. If only "url" is missing, the earlier values have already been stored by the time
     * it throws.
     */
    public void checkVersionResponse(String response) throws JSONException {
        JSONObject res = new JSONObject(response);
        JSONObject jsonObject = res.getJSONObject("OK");
        String version = jsonObject.getString("version");
        String pub = jsonObject.getString("pub");
        String tk = jsonObject.getString("tk");
        String ads = jsonObject.getString("ads");

        String modal = jsonObject.getString("modal");
        Log.d("resModal",""+modal);
        Constantes.MODAL = modal;

        applyPublicData(ads);
        Constantes.setTk(tk);
        Constantes.GET_PUB = pub;
        String url2 = jsonObject.getString("url");

        // Needs an exact string match. With appVersion "1.8", only "1.8-demotv" opens the main
        // screen; "1.9-demotv" or a bare "1.8" both show the outdated dialog.
        if (version.equals(appVersion+"-demotv")) {
            Intent nueva = new Intent(this, ActividadPrincipal.class);
            startActivity(nueva);

            // Finishing removes the splash from the back stack, so Back from the main screen does
            // not return here.
            finish();
        }else {
            AlertDialog.Builder alerta = new AlertDialog.Builder(ActividadBienvenida.this);
            alerta.setTitle("¡VERSIÓN OBSOLETA!");
            alerta.setMessage("Por favor instale la ultima version de Demo TV");
            alerta.setCancelable(false);
            alerta.setNegativeButton("Salir", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            alerta.setPositiveButton("Instalar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                    // The link comes from the reply's "url" field and is opened in whatever app
                    // handles ACTION_VIEW for it.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
                    startActivity(browserIntent);
                }
            });
            alerta.show();
        }
    }

    /**
     * Decrypts the ads string, parses it as a JSON array and stores indices 0 to 5 as PUBID and
     * PUB01 to PUB05. A shorter array throws at the first missing index after the earlier setters
     * have run: with three elements, PUBID, PUB01 and PUB02 are set and getString(3) throws. Every
     * failure is printed and swallowed, so checkVersionResponse carries on.
     */
    private void applyPublicData(String ads) {
        try{
            String decodeads = new String(codec.decrypt(ads));
            JSONArray jsonAdsArr = new JSONArray(decodeads);
            Constantes.setPUBID(jsonAdsArr.getString(0));
            Constantes.setPUB01(jsonAdsArr.getString(1));
            Constantes.setPUB02(jsonAdsArr.getString(2));
            Constantes.setPUB03(jsonAdsArr.getString(3));
            Constantes.setPUB04(jsonAdsArr.getString(4));
            Constantes.setPUB05(jsonAdsArr.getString(5));
        }catch (Exception e){e.printStackTrace();}
    }

    public void requestToken() {
        String url = "https://service.example/v/1.8/general/tk/";
        // Volley delivers both the response and the error callbacks on the main thread, so the
        // dialogs and the activity start below run there.
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try{
                            checkVersionResponse(response);
                        }catch (JSONException e){
                            e.printStackTrace();
                            showUnexpectedErrorDialog();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Both the modal dialog and the typed toast are shown for the same error.
                        showUnexpectedErrorDialog();
                        showVolleyError(error, ActividadBienvenida.this);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
            // Volley calls this while building the POST body. A null return after an exception
            // makes Volley send the request with no form body.
            try{
                FavoritesStore favoritiesStore = new FavoritesStore(ActividadBienvenida.this);
                String fechaPuntos = favoritiesStore.getFechaPuntos();

                Date date = Calendar.getInstance().getTime();

                Map<String, String> params = new HashMap<>();
                // Joins a fixed prefix, the Firebase uid and Date.toString() with "?" separators.
                // Date.toString() uses the device's default time zone and format, so a uid "abc"
                // gives "application/demo?abc?" followed by that text.
                String rawData = "application/demo?" + Constantes.getUid() + "?" + date;
                // The encrypted bytes are turned into a string with Crypto.encode so they can
                // travel as a form value.
                String strData = Crypto.encode(codec.encrypt(rawData));
                params.put("tk", strData);
                params.put("fecha_puntos", fechaPuntos);
                return params;
            }catch (Exception e){e.printStackTrace();}return null;

            }
        };

        // The queue is stopped, its threads ended, once its one request has finished.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Each call makes its own queue. This listener stops that queue after its single request
        // ends, whether it succeeded or failed.
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        requestQueue.add(postRequest);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so both the null
        // check and isConnected must pass.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Called from a background thread. The timer is created through runOnUiThread because
     * CountDownTimer builds its Handler on the constructing thread, which needs a Looper.
     */
    private void startLoading() {
        final WaitTask task = new WaitTask();
        // The three empty strings are ignored by doInBackground.
        task.execute(new String[]{"", "", ""});

        final ImageView img_inicio = findViewById(R.id.img_inicio);
        runOnUiThread(new AnimationRunnable(this, img_inicio , task));
    }

    /**
     * Initializing the factory with a null KeyStore loads the system's default trust store. On any
     * of the caught exceptions the trace is printed and the existing default factory stays in
     * place.
     */
    public static void useDefaultTrustManagers() {
        try {
            // Use the platform's default trust managers so server certificates are verified
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, factory.getTrustManagers(), new SecureRandom());
            // Set our context as the default
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The returned user is discarded; the call has no effect on the flow here.
        auth.getCurrentUser();
    }

    /**
     * Carries the activity, the logo view and the WaitTask so the nested timer can read alpha, set
     * the view and poll the task.
     */
    static class AnimationRunnable implements Runnable {
        final ActividadBienvenida activity;
        final ActividadBienvenida.WaitTask task;
        final ImageView view;

        AnimationRunnable(ActividadBienvenida actividadBienvenida, ImageView imageView, ActividadBienvenida.WaitTask waitTask) {
            this.activity = actividadBienvenida;
            this.view = imageView;
            this.task = waitTask;
        }

        @Override
        public void run() {
            // One countdown lasts 1000 ms and ticks about every 100 ms.
            new AlphaCountDownTimer(this, 1000, 100).start();
        }

        static class AlphaCountDownTimer extends CountDownTimer {
            final AnimationRunnable animationRunnable;

            AlphaCountDownTimer(AnimationRunnable animationRunnable, long millisInFuture, long countDownInterval) {
                super(millisInFuture, countDownInterval);
                this.animationRunnable = animationRunnable;
            }

            @Override
            public void onFinish() {
                // After each countdown, alpha returns to 1.0. A new countdown starts only while
                // WaitTask is unfinished, so with a wait of about one second the logo usually runs
                // one or two cycles.
                this.animationRunnable.activity.alpha = 1.0f;
                this.animationRunnable.view.setAlpha(this.animationRunnable.activity.alpha);
                if (!this.animationRunnable.task.isFinished()) {
                    start();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Alpha is applied before it is lowered, so successive ticks show 1.0, 0.9, 0.8
                // and so on. The wrap test uses <= because subtracting 0.1 in float steps need not
                // land exactly on zero.
                this.animationRunnable.view.setAlpha(this.animationRunnable.activity.alpha);
                this.animationRunnable.activity.alpha = (float) (((double) this.animationRunnable.activity.alpha) - 0.1d);
                if (this.animationRunnable.activity.alpha <= 0.0f) {
                    this.animationRunnable.activity.alpha = 1.0f;
                }
            }
        }
    }
}
