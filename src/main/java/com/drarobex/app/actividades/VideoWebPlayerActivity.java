/*
 * Plays a video from the page parts passed in the intent. onCreate reads the extras, loadOptions
 * splits them into page URL, Referer, domain filter and URL pattern, and the video type then picks
 * a path. Types 5 and 6 read a list of sources from the page and offer a quality dialog. Any other
 * type loads the page in a WebView and takes the first request that matches the pattern as the
 * stream. Every path ends in launchPlayer. The static found flag and retry count are shared by the
 * watchdog and the WebView hooks.
 */
package com.drarobex.app.actividades;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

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
import com.google.android.gms.ads.InterstitialAd;
import com.drarobex.app.R;
import com.drarobex.app.modelos.Constantes;
import com.drarobex.app.modelos.DatosJson;
import com.drarobex.app.utilidades.ColumnCounter;
import com.drarobex.app.utilidades.JsonArrayParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class VideoWebPlayerActivity extends AppCompatActivity implements View.OnTouchListener {

    // Device list is built when the class loads; the lookup result is not used
    static {
        HashSet<String> ignoredDevices = new HashSet<>();
        ignoredDevices.add("HTC One V");
        ignoredDevices.add("HTC One S");
        ignoredDevices.add("HTC One X");
        ignoredDevices.add("HTC One XL");
        ignoredDevices.contains(Build.MODEL);
    }

    /**
     * This is a one-element array so that the anonymous runnables can set it. It is static, so all
     * instances share it, and onCreate resets it to false. The first matching request sets it to
     * true, and the watchdog reads it.
     */
    static final boolean[] videoFound = {false};
    /**
     * Counts automatic reloads. Reloads happen while it is at most 2, so at most three reloads
     * follow the first load before the error dialog. It is static and is reset in onCreate.
     */
    public static int retryCount;
    /**
     * Static, so it holds the text view of the most recently created screen; the no-sources paths
     * write their message here.
     */
    private static TextView statusText;
    private int orientation = 99;
    private boolean controlsVisible;
    private String titleKey;
    private String subtitleKey;
    /**
     * The OPTION_URLS_TO_FIND value split on "___": page URL, Referer, domain filter and URL
     * pattern. It is empty when the option is empty.
     */
    String[] urlsToFind;
    /**
     * Read only through getOption; onCreate fills it from the URL extra and the page-finished
     * script extra.
     */
    private HashMap<String, String> options;
    /**
     * Extra headers for the WebView page load; loadOptions adds at most a Referer.
     */
    private HashMap<String, String> headers;
    String pageUrl = "";
    String videoUrl = "";
    String videoName = "";
    String userAgent = "";
    String category = "";
    /**
     * Selects the path in onCreate: 5 posts with Volley, 6 downloads the page as JSON, and any
     * other value sniffs requests in the WebView.
     */
    int videoType = 0;
    /**
     * A regular expression that a request URL must match in full. With the empty default,
     * String.matches accepts only an empty URL, so no request is taken until loadOptions sets a
     * pattern.
     */
    String urlPattern = "";
    /**
     * Text that a request URL must contain. While the field still holds this exact literal,
     * shouldInterceptRequest skips the contains test.
     */
    String domainFilter = "videoportal.example";
    String backgroundImageUrl = "";
    /**
     * Cleared by InterstitialLauncher, so that after one ad is prepared, launchPlayer starts the
     * player directly.
     */
    boolean showAds = true;
    /**
     * Created in onCreate; a single tap removes hideRunnable from it before toggling the bar.
     */
    public Handler hideHandler;
    public Runnable hideRunnable;
    /**
     * The load-error dialog, built once by showLoadError and shown again on later calls.
     */
    AlertDialog alertDialog = null;
    /**
     * The type 5 response parsed into label and file pairs.
     */
    ArrayList<DatosJson> qualities = new ArrayList<>();
    JsonArrayParser jsonParser = new JsonArrayParser();
    public ActionBar actionBar;
    /**
     * Set by InterstitialLauncher and read by showInterstitial, which only runs after the launcher
     * has set it.
     */
    InterstitialAd interstitialAd;
    private GestureDetector gestureDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener;
    /**
     * The layout root: it receives the immersive flags, keep-screen-on and the downloaded
     * background image.
     */
    public RelativeLayout playerRoot;
    AlertDialog.Builder dialogBuilder;
    /**
     * The spinner; it is hidden when a path finds no sources.
     */
    private View bufferingView;
    /**
     * Set to null after a stream is found, after the connection dialog appears, and when the load
     * error is accepted; loadPlayer looks it up again on each call.
     */
    WebView webView;
    Button reportButton;
    /**
     * The connection-failure dialog. Once it is set, later watchdogs build no other dialog.
     */
    AlertDialog errorDialog;

    /**
     * Copies the options into fields. A part equal to the text null leaves its field at the
     * default. For example, "P___null___host___.*m3u8.*" gives pageUrl P, no Referer, domainFilter
     * host and urlPattern .*m3u8.*. It must run after onCreate creates options and headers, and
     * before any path reads pageUrl.
     */
    private void loadOptions() {
        if (!TextUtils.isEmpty(getOption("keys_to_block"))) {
            getOption("keys_to_block").split("___");
        }
        if (!TextUtils.isEmpty(getOption("OPTION_URLS_TO_FIND"))) {
            urlsToFind = getOption("OPTION_URLS_TO_FIND").split("___");
            pageUrl = urlsToFind[0];
            // Parts 1 to 3 are read without a length check, so the option must hold at least four
            // parts. With fewer parts, indexing throws out of onCreate.
            if (!urlsToFind[1].equals("null")) {
                headers.put("Referer", urlsToFind[1]);
            }
            if (!urlsToFind[2].equals("null")) {
                domainFilter = urlsToFind[2];
            }
            if (!urlsToFind[3].equals("null")) {
                urlPattern = urlsToFind[3];
            }
        } else {
            // With no option the page URL stays empty and the default domain filter and pattern
            // remain.
            urlsToFind = new String[0];
        }
        if (!TextUtils.isEmpty(getOption("OPTION_URLS_TO_REPLACE"))) {
            getOption("OPTION_URLS_TO_REPLACE").split("___");
        }
    }

    /**
     * Shows a toast for a Volley failure, with a prefix chosen by error class. Order matters: in
     * Volley, NoConnectionError extends NetworkError, so it is tested first. A NoConnectionError
     * therefore shows "TimeoutError: " followed by its toString. Errors outside the listed classes
     * keep "Error: ".
     */
    private void showNetworkError(VolleyError error, final VideoWebPlayerActivity activity) {
        String errorMessage = "Error: ";
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            errorMessage = "TimeoutError: ";
        } else if (error instanceof AuthFailureError) {
            errorMessage = "AuthFailureError: ";
        } else if (error instanceof ServerError) {
            errorMessage = "ServerError: ";
        } else if (error instanceof NetworkError) {
            errorMessage = "NetworkError: ";
        }

        // Only a toast is shown; the spinner stays up and no report button appears.
        Toast.makeText(activity, errorMessage + error.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * Type 5 path. It posts to the page with no form fields on a new Volley queue and parses the
     * reply with ColumnCounter. It shows the report button when there are no sources, or a
     * single-choice quality dialog otherwise. The positive button launches the chosen file.
     */
    private void loadQualitiesFromUrl(final String url) {
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Replaces the field, so the copies below read this reply's list.
                qualities = ColumnCounter.parseVideos(response);

                String[] qualitiesUrl = new String[qualities.size()];
                // This local label array shadows the field of the same name, which is why the
                // field is reached through VideoWebPlayerActivity.this.
                final String[] qualities = new String[VideoWebPlayerActivity.this.qualities.size()];
                // The three guards fill indexes 0 to 2 and the loop continues from 3, so each
                // entry keeps its own index. For example, five results fill 0 to 2 here and 3 and
                // 4 in the loop.
                if (VideoWebPlayerActivity.this.qualities.size() >= 1) {
                    qualities[0] = VideoWebPlayerActivity.this.qualities.get(0).getLabel();
                    qualitiesUrl[0] = VideoWebPlayerActivity.this.qualities.get(0).getFile();
                }
                if (VideoWebPlayerActivity.this.qualities.size() >= 2) {
                    qualities[1] = VideoWebPlayerActivity.this.qualities.get(1).getLabel();
                    qualitiesUrl[1] = VideoWebPlayerActivity.this.qualities.get(1).getFile();
                }
                if (VideoWebPlayerActivity.this.qualities.size() >= 3) {
                    qualities[2] = VideoWebPlayerActivity.this.qualities.get(2).getLabel();
                    qualitiesUrl[2] = VideoWebPlayerActivity.this.qualities.get(2).getFile();
                }
                for (int i = 3; i < qualities.length; i++) {
                    qualities[i] = VideoWebPlayerActivity.this.qualities.get(i).getLabel();
                    qualitiesUrl[i] = VideoWebPlayerActivity.this.qualities.get(i).getFile();
                }

                // An empty list means no sources. The spinner is hidden, and the report button
                // opens a share chooser prefilled with device details.
                if (qualities.length <= 0) {
                    reportButton.setVisibility(View.VISIBLE);
                    bufferingView.setVisibility(View.GONE);

                    // The share text lists OS version, app version, device brand, model,
                    // manufacturer and the video title. If the package lookup throws, the text is
                    // null.
                    reportButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND, Uri.parse("tg://resolve?domain=VideoPortal"));
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "VideoPortal");
                            PackageInfo pInfo = null;
                            String versionName = null;
                            String meta = null;
                            try {
                                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                versionName = pInfo.versionName;
                                meta = "\n\n-----------------------------\nPor favor no eliminar esta información\n Device OS: Android \n Device OS version: " +
                                        Build.VERSION.RELEASE + "\n App Version: " + versionName + "\n Device Brand: " + Build.BRAND +
                                        "\n Device Model: " + Build.MODEL + "\n Device Manufacturer: " + Build.MANUFACTURER
                                        + "\n Titulo: " + VideoWebPlayerActivity.this.videoName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            shareIntent.putExtra(Intent.EXTRA_TEXT, meta);
                            startActivity(Intent.createChooser(shareIntent, "Compartir"));
                        }
                    });
                    statusText.setText("Hubo un error al obtener el vídeo. \nReporta el enlace en nuestro Telegram o Facebook");
                }
                else {
                    reportButton.setVisibility(View.GONE);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(VideoWebPlayerActivity.this);
                    dialog.setTitle("Elegir calidad de vídeo");
                    // Item 0 starts checked, so pressing the positive button without choosing
                    // plays the first source.
                    dialog.setSingleChoiceItems(qualities, 0, null);
                    dialog.setPositiveButton("Reproducir", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            AlertDialog aln = (AlertDialog) dialogInterface;
                            ListView lv = aln.getListView();
                            // Labels and URLs share indexes, so the checked position selects the
                            // matching file.
                            int selectedItemPosition = lv.getCheckedItemPosition();

                            launchPlayer(getApplicationContext(), qualitiesUrl[selectedItemPosition], videoName, userAgent);
                        }


                    });
                    dialog.setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Closing without a choice leaves the screen through onBackPressed.
                            VideoWebPlayerActivity.this.onBackPressed();
                        }
                    });
                    dialog.show();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showNetworkError(error, VideoWebPlayerActivity.this);
            }
        }) {

            // The POST body has no form fields: an empty map is returned.
            @Override
            protected Map<String, String> getParams() {

                try {

                    Map<String, String> param = new HashMap<String, String>();
                    return param;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }


        };


        // The queue is stopped, its threads ended, once its one request has finished.
        RequestQueue requestQueue = Volley.newRequestQueue(VideoWebPlayerActivity.this);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        requestQueue.add(request);

    }

    /**
     * Type 6 path. The task keeps the URL from its constructor, so execute is called with no
     * arguments.
     */
    private void fetchQualities(final String pageUrl) {
        new FetchQualitiesTask(pageUrl).execute();
    }

    /**
     * Downloads the page on a background thread. On the main thread it reads a JSON array of
     * sources, maps each name to a resolution label, and shows the same quality dialog as the type
     * 5 path. A null array shows the report button instead.
     */
    class FetchQualitiesTask extends AsyncTask<String, Void, String> {
        AlertDialog.Builder dialogBuilder;
        String url = "";

        public FetchQualitiesTask(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The builder is created on the main thread before the background work starts;
            // onPostExecute fills it and shows it.
            dialogBuilder = new AlertDialog.Builder(VideoWebPlayerActivity.this);
        }

        @Override
        protected String doInBackground(String... urls) {
            // The page is read here, off the main thread; onPostExecute shows its sources.
            try {

                URL obj = new URL(url);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod("GET");
                // A fixed mobile browser User-Agent is sent for this download; the userAgent extra
                // is only passed on to the player.
                con.setRequestProperty("User-agent", "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36");
                con.setRequestProperty("Content-Type", "text/html");
                con.setUseCaches(false);
                con.setDoInput(true);
                // No body is sent: a connection opened for output would send the GET as a POST.
                con.setDoOutput(false);

                // Read the response.
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                // readLine strips line breaks, so the parser receives the page as one line.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();


                return response.toString();
            }

            catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A page that cannot be read has no sources, so onPostExecute offers the report.
            return "";
        }



        @Override
        protected void onPostExecute(String page) {
            try {
                JSONArray mQualities = jsonParser.parseArray(page);
                // A null array is treated as having no sources, and the same report flow as the
                // type 5 path is set up.
                if (mQualities == null) {
                    reportButton.setVisibility(View.VISIBLE);
                    bufferingView.setVisibility(View.GONE);

                    reportButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND, Uri.parse("tg://resolve?domain=VideoPortal"));
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "VideoPortal");
                            PackageInfo pInfo = null;
                            String versionName = null;
                            String meta = null;
                            try {
                                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                versionName = pInfo.versionName;
                                meta = "\n\n-----------------------------\nPor favor no eliminar esta información\n Device OS: Android \n Device OS version: " +
                                        Build.VERSION.RELEASE + "\n App Version: " + versionName + "\n Device Brand: " + Build.BRAND +
                                        "\n Device Model: " + Build.MODEL + "\n Device Manufacturer: " + Build.MANUFACTURER
                                        + "\n Titulo: " + VideoWebPlayerActivity.this.videoName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            shareIntent.putExtra(Intent.EXTRA_TEXT, meta);
                            startActivity(Intent.createChooser(shareIntent, "Compartir"));
                        }
                    });
                    statusText.setText("Hubo un error al obtener el vídeo. \nReporta el enlace en nuestro Telegram o Facebook");
                    // Returning here skips the dialog; the user can only report or go back.
                    return;
                }

                // Labels and URLs are filled at the same index, so the checked position maps back
                // to its URL.
                final String[] qualities = new String[mQualities.length()];
                final String[] qualitiesUrl = new String[mQualities.length()];

                Log.d("logggggggg",""+mQualities.length());

                for (int i = 0; i < mQualities.length(); i++) {
                    // Each element needs url and name strings. A missing key throws JSONException,
                    // which is caught at the end; no dialog is then shown and the spinner stays.
                    String url = mQualities.getJSONObject(i).getString("url");
                    String label = mQualities.getJSONObject(i).getString("name");
                    // Names map to resolution labels; for example, sd becomes 480p and hd becomes
                    // 720p. Any name not listed shows as Default.
                    if (label.equals("mobile")) {
                        label = "144p";
                    } else if (label.equals("lowest")) {
                        label = "240p";
                    } else if (label.equals("low")) {
                        label = "360p";
                    } else if (label.equals("sd")) {
                        label = "480p";
                    } else if (label.equals("hd")) {
                        label = "720p";
                    } else if (label.equals("full")) {
                        label = "1080p";
                    } else if (label.equals("quad")) {
                        label = "2000p";
                    } else if (label.equals("ultra")) {
                        label = "4000p";
                    } else {
                        label = "Default";
                    }

                    qualities[i] = label;
                    qualitiesUrl[i] = url;
                    Log.d("nameee",qualities[i]);
                    Log.d("urllll",qualitiesUrl[i]);
                }
                reportButton.setVisibility(View.GONE);
                dialogBuilder.setTitle("Elegir calidad de vídeo");
                dialogBuilder.setSingleChoiceItems(qualities, 0, null);
                dialogBuilder.setPositiveButton("Reproducir", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        AlertDialog aln = (AlertDialog) dialogInterface;
                        ListView lv = aln.getListView();
                        int selectedItemPosition = lv.getCheckedItemPosition();
                        // The chosen URL goes to launchPlayer with the title and User-Agent from
                        // the extras.
                        launchPlayer(getApplicationContext(), qualitiesUrl[selectedItemPosition], videoName, userAgent);
                    }
                });
                dialogBuilder.setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        VideoWebPlayerActivity.this.onBackPressed();
                    }
                });
                dialogBuilder.show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Default path. It sets up the WebView, loads pageUrl with the headers, and watches every
     * request. The first request that passes the domain test and fully matches urlPattern goes to
     * launchPlayer, and the WebView is destroyed. Each call posts a 50 second watchdog that
     * reloads while nothing has been found. Page script type errors also reload, sharing
     * retryCount. It needs pageUrl, headers and the pattern from loadOptions.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void loadPlayer() {
        Log.d("loadPlayer: ","loadPlayer");
        webView = (WebView) findViewById(R.id.webView);
        // Each call makes its own Handler, so the removal further down clears only this call's
        // watchdog.
        final Handler handler = new Handler();
        // Retries the load while no video URL was found, then shows a connection error
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("isVideo: ","" + videoFound[0]);
                if (!videoFound[0]) {
                    Log.d("reejecutando: ","" + retryCount);
                    // Counts 0, 1 and 2 reload the page. loadPlayer runs before the increment, so
                    // the reload at count 2 still posts a watchdog. That watchdog later sees 3 and
                    // shows the dialog.
                    if ( retryCount <= 2) {

                        loadPlayer();
                        retryCount++;
                    } else {
                        try {
                            if (errorDialog == null) {
                                errorDialog = new AlertDialog.Builder(VideoWebPlayerActivity.this)
                                        .setTitle("¡FALLA DE CONEXIÓN!")
                                        .setMessage("El " + category + " esta demorando demasiado, inténtalo nuevamente o salga he ingrese de nuevo al evento, si no se soluciona el problema informanos por nuestras redes sociales Facebook ó Telegram.")
                                        .setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // This retry runs with retryCount above 2, so the
                                                // count is not raised again.
                                                loadPlayer();
                                            }
                                        })
                                        .setNegativeButton("Salir", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (!isFinishing())
                                                    finish();
                                            }
                                        }).show();
                                // The field is dropped once the dialog is up; a retry finds the
                                // view again through findViewById.
                                webView = null;
                            }
                        } catch (WindowManager.BadTokenException be) {
                            Log.d("Error: ","AlertDialog Error");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, 50000L);
        // Only a load after the automatic retries are spent (the dialog's "Reintentar") has no watchdog
        if ( retryCount > 2) {
            handler.removeCallbacksAndMessages(null);
        }

        applyStyle(titleKey);
        applyScript(subtitleKey);

        // Page debugging is turned on only for debuggable builds, and only from API 19, where the
        // call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // From API 21, third-party cookies are set per WebView and are off by default, so they are
        // enabled here. Earlier versions only have the global cookie switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        // Scripts cannot open windows on their own, even though multiple windows are supported.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // This default client is replaced by the request-watching client set further down, before
        // the page loads.
        webView.setWebViewClient(new WebViewClient());
        // File access is off in all three forms, so pages cannot read local files.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Indicar el User Agent
        webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.132 Safari/537.36");

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Clearing the cache with its disk files on every call makes each retry fetch the page
        // afresh.
        webView.clearCache(true);


        // The gesture listener and detector are created once and kept across reloads, since
        // retries call loadPlayer again.
        if (gestureListener == null) {
            gestureListener = new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (!TextUtils.isEmpty(getOption("onDoubleTap"))) {
                        String javascriptCode = getOption("onDoubleTap");
                        StringBuilder sb = new StringBuilder();
                        // The script is wrapped so it runs as one immediately called function;
                        // code X becomes javascript:(function() { X})().
                        javascriptCode = sb.append("javascript:(function() { ").append(javascriptCode).toString();
                        webView.loadUrl(javascriptCode + "})()");
                    }
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Tapping while the action bar shows calls setFullscreen(true). Otherwise it
                    // calls setFullscreen(false) and posts hideRunnable 2500 ms later on a new
                    // Handler, which the removeCallbacks on hideHandler does not reach.
                    hideHandler.removeCallbacks(hideRunnable);
                    if (actionBar.isShowing()) {
                        setFullscreen(true);
                    } else {
                        setFullscreen(false);
                        new Handler().postDelayed(hideRunnable,2500);
                    }
                    return super.onSingleTapUp(e);
                }
            };
        }
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(this, gestureListener);
            gestureDetector.setOnDoubleTapListener(gestureListener);
            gestureDetector.setIsLongpressEnabled(true);
        }
        // onTouch passes every touch to the gesture detector built above.
        webView.setOnTouchListener(this);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // A page script error reloads the player, counted with the automatic retries
                if (consoleMessage.message().indexOf("Uncaught TypeError:") > -1 && retryCount <= 2) {
                    retryCount++;
                    loadPlayer();
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView webView, String url) {
                super.onLoadResource(webView, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    Log.d("onPageFinished","onPageFinished1");
                    // The page-finished extra, when present, runs in the page after every load,
                    // wrapped the same way as the double-tap script.
                    if (!TextUtils.isEmpty(getOption("onPageFinished"))) {
                        String javaScriptString = getOption("onPageFinished");
                        StringBuilder sb = new StringBuilder();
                        String script = sb.append("javascript:(function() { ").append(javaScriptString).toString();
                        script += "})()";
                        Log.d("sb4",""+script);
                        webView.loadUrl(script);
                    }
                    // 600 ms after a page finishes, the controls flag is cleared and the screen is
                    // kept on.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideControls();
                            keepScreenOn();
                            playerRoot.setKeepScreenOn(true);
                        }
                    }, 600);
                } catch (Exception e) {
                    // Any exception while running the script or posting the delay shows the
                    // load-error dialog.
                    Log.d("Error: ","Url");
                    showLoadError();
                }

                super.onPageFinished(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
               // This runs on a WebView background thread, so the UI work below is posted with
               // runOnUiThread.
               final String requestUrl = request.getUrl().toString();
                Log.d("strstr",""+requestUrl);
                // A request matching the configured domain and pattern is taken as the video stream
                if ((requestUrl.contains(domainFilter) || domainFilter == "videoportal.example") && requestUrl.matches(urlPattern)) {

                    // The videoFound check runs on the UI thread, so when several matching
                    // requests arrive, only the first launches the player.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (!videoFound[0]) {
                                launchPlayer(getApplicationContext(),requestUrl, videoName, userAgent);
                                videoFound[0] = true;
                                // Destroying the WebView stops the page and its further requests
                                // once the stream is taken.
                                webView.destroy();
                                webView = null;
                            }

                        }
                    });
                }
                // A request containing either marker shows the load-error dialog; this is checked
                // for every request, including after a match.
                if (requestUrl.contains("servidor-caido") || requestUrl.contains("videoportal-status.example/favicon.ico")){
                    showLoadError();
                }

                // The default response is returned, so the WebView fetches every request itself;
                // nothing is blocked or replaced.
                return super.shouldInterceptRequest(view, requestUrl);
            }
        });
        // The Referer header is included only if loadOptions found one.
        webView.loadUrl(pageUrl,headers);

        setFullscreen(true);
        showControls();
    }

    /**
     * Removes keep-screen-on from the root and detaches any system UI visibility listener.
     */
    private void clearKeepScreenOn() {
        if (playerRoot != null) {
            playerRoot.setKeepScreenOn(false);
        }
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    /**
     * Shows the load-error dialog on the UI thread, because it is also called from the WebView
     * request thread. The dialog is built once, and a call while it is showing does nothing, so
     * repeated markers give a single dialog. Aceptar closes the screen.
     */
    private void showLoadError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (alertDialog == null) {
                    dialogBuilder = new AlertDialog.Builder(VideoWebPlayerActivity.this);
                    alertDialog = dialogBuilder.create();
                    alertDialog.setTitle("¡Se ha producido un error!");
                    alertDialog.setMessage("El "+category+" no se pudo cargar, es posible que el enlace este caido. Tenga en cuenta que los servidores que usamos son extrenos a nosotros no es nuestra culpa si fallan.");
                       alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Aceptar", new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                              dialog.dismiss();
                              webView.destroy();
                              webView = null;
                              if (!isFinishing())
                                  finish();
                           }
                       });
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                } else if (alertDialog.isShowing()) {
                    return;
                }
                alertDialog.show();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setFullscreen(boolean fullscreen) {
    }


    /**
     * Returns the stored value, or empty text for a missing key or before options exists. A key
     * stored with null, such as a missing VIDEO_OFP extra, returns null, which callers handle
     * through TextUtils.isEmpty.
     */
    public String getOption(String key) {
        if (options != null && options.containsKey(key)) {
            return options.get(key);
        }
        return "";
    }

    /**
     * Builds the player intent from the URL, title, agent, category and 4 as it stands. While
     * showAds is set and GET_PUB is the text true, it posts an InterstitialLauncher that starts
     * the intent once the ad loads or fails; that path does not finish this screen. Otherwise it
     * starts the player and finishes. It always returns null.
     */
    public Void launchPlayer(Context context, String url, String nombre, String agent) {
        Log.d("video_cat::::",""+category);
        Intent intent = ActividadReproductor.createIntent(context,url,nombre,agent,category,4);

        if (showAds && Constantes.GET_PUB.equals("true")) {
            runOnUiThread(new InterstitialLauncher(this, context, intent));
        } else {
            startActivity(intent);
            finish();
        }

        return null;
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public int getOrientationFor(int orientation) {
        return 0;
    }

    public void applyScript(String subtitleKey) {

    }

    public void applyStyle(String titleKey) {

    }

    /**
     * Shows the ad only when it has loaded; InterstitialListener calls this after it starts the
     * player.
     */
    public void showInterstitial() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Clears the flag and the system UI listener, then sets the flag again, leaving the screen
     * kept on with no visibility listener.
     */
    public void keepScreenOn() {
        clearKeepScreenOn();
        if (playerRoot != null) {
            playerRoot.setKeepScreenOn(true);
        }
    }

    public void showControls() {
        if (!controlsVisible) {
            controlsVisible = true;
        }
    }

    public void hideControls() {
        if (controlsVisible) {

            controlsVisible = false;
        }
    }


    /**
     * Reads the extras (the bundle is used without a null check), binds views and enters immersive
     * fullscreen. It stores the URL extra and page script as options, fetches the background
     * image, resets the static found flag and retry count, then picks a path by VIDEO_TIPO. The
     * resets must come before any path starts, or a previous screen's state would carry over.
     */
    @SuppressLint({"SetJavaScriptEnabled", "WrongConstant"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBar = getSupportActionBar();
        hideHandler = new Handler();

        Bundle bundle = getIntent().getExtras();

        videoUrl = bundle.getString("VIDEO_URL");
        videoName = bundle.getString("VIDEO_NOMBRE");
        userAgent = bundle.getString("VIDEO_UA");
        videoType = bundle.getInt("VIDEO_TIPO");
        String onPageFinished = bundle.getString("VIDEO_OFP");
        category = bundle.getString("VIDEO_CAT");
        backgroundImageUrl = bundle.getString("IMAGEN_FONDO");

        setContentView(R.layout.ht_activity_webview);
        // The action bar that a single tap on the page shows or hides
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Read again after setSupportActionBar, so it refers to the toolbar that single taps show
        // and hide.
        actionBar = getSupportActionBar();
        playerRoot = (RelativeLayout) findViewById(R.id.player_root);
        bufferingView = findViewById(R.id.exo_buffering);
        reportButton = (Button) findViewById(R.id.btn_reportar);
        statusText = (TextView) findViewById(R.id.textoProgressBar);
        statusText.setText("Cargando contenido...");
        // Immersive sticky mode hides both bars, brings them back briefly on a swipe, and keeps
        // the layout stable.
        playerRoot.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        setRequestedOrientation(getOrientationFor(orientation));
        titleKey = "munix_player_title";
        subtitleKey = "munix_player_subtitle";
        options = new HashMap<>();
        // The VIDEO_URL extra holds the "___" separated parts that loadOptions splits.
        options.put("OPTION_URLS_TO_FIND", videoUrl);
        options.put("onPageFinished", onPageFinished);
        headers = new HashMap<String, String>();
        // The background image is read off the main thread, its stream closed, and set on it.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing or invalid IMAGEN_FONDO URL ends in MalformedURLException and
                    // leaves the background unchanged.
                    InputStream stream = new URL(backgroundImageUrl).openConnection().getInputStream();
                    Bitmap background = BitmapFactory.decodeStream(stream);
                    stream.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BitmapDrawable d = new BitmapDrawable(getResources(), background);
                            playerRoot.setBackground(d);
                        }
                    });
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Both fields are static, so they are reset here to drop values left by an earlier player
        // screen.
        videoFound[0] = false;
        retryCount = 0;

        // Must run before the paths below, which all read pageUrl.
        loadOptions();
        if (videoType == 5) {
            loadQualitiesFromUrl(pageUrl);
        } else if (videoType == 6) {
            fetchQualities(pageUrl);
        } else {
            loadPlayer();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back keys go straight to the default handling. Pressing down on the D-pad calls
        // setFullscreen(false) first.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            setFullscreen(false);
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow closes the screen, and the item is still passed on to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Touches on the WebView go to the gesture detector, whose result says whether they were
     * consumed. The detector exists only after loadPlayer has run, and this listener is set only
     * there.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
