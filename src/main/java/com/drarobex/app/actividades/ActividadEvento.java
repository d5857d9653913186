/*
 * Plays a live event in ExoPlayer through the shared PlayerManager, either straight from the URL
 * given to createIntent or, for content type 4, by loading a page in a WebView and playing the
 * first intercepted request whose URL ends with a configured extension. createIntent fills static
 * fields that onCreate reads, so it must run before the activity starts, and onCreate also reads
 * the URLWEB and OPCIONES extras. A 20-second watchdog and page script errors share one counter
 * and reload the page at most twice before a dialog asks the user, while player errors retry while
 * retryCount is at most 3 before a similar dialog. The player view moves between the layout and a
 * fullscreen dialog with immersive system bars. The options button switches to another channel
 * fetched with a Volley POST and played from its decrypted URL.
 */
package com.drarobex.app.actividades;

import static android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_IMMERSIVE;
import static android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
import static android.view.View.SYSTEM_UI_FLAG_LOW_PROFILE;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.drarobex.app.R;
import com.drarobex.app.modelos.Constantes;
import com.drarobex.app.utilidades.Crypto;
import com.drarobex.app.utilidades.PlayerCallback;
import com.drarobex.app.utilidades.PlayerManager;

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

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActividadEvento extends AppCompatActivity implements PlayerCallback,
View.OnTouchListener{

    /**
     * Runs the delayed show and hide of the system bars; exitFullscreen can cancel a pending hide
     * only because the hide is posted on this same handler.
     */
    private final Handler delayHandler = new Handler();
    /**
     * Moves between main_media_frame and fullscreenDialog; each move removes it from its current
     * parent first, because a view can have only one parent.
     */
    PlayerView playerView;
    Dialog errorDialog = null;

    private FrameLayout fullscreenButton;
    private ImageView fullscreenIcon;
    private Dialog fullscreenDialog;

    /**
     * Changed only by enterFullscreen and exitFullscreen, and read by both fullscreen click
     * listeners and the dialog's back handler to choose the direction.
     */
    private boolean fullscreen = false;

    private AdView adView;

    /**
     * Set by createIntent before the activity is created and read in onCreate; being static, these
     * keep the last caller's values and are shared by every instance.
     */
    private static String streamUrl;
    private static TextView statusText;
    private static String channelTitle;
    // PLAYER data -----------------------------------------------------------
    private static String userAgent;
    private static String channelLabel = "";
    /**
     * Set to the activity in onCreate and used as the context for toasts, the cast intent and the
     * Volley queue.
     */
    public static Context appContext;
    /**
     * A value of 4 makes onCreate resolve the stream from a page with loadStream; any other value
     * plays streamUrl directly.
     */
    private static int contentType;
    /**
     * Counts calls to onStreamError, which retries automatically only while it is at most 3;
     * onCreate resets it to 0.
     */
    public static int retryCount = 0;
    /**
     * Set true when onStreamError retries and reset to false in onCreate.
     */
    public static boolean reloading = false;
    /**
     * Shared by the page watchdog and the console handler in loadStream; automatic page reloads
     * happen only while it is 0 or 1.
     */
    public static int reconnectCount = 0;

    static {
        // Builds a bandwidth meter once when the class is loaded, with no context, and does not
        // keep the instance.
        new DefaultBandwidthMeter.Builder(null).build();
    }

    /**
     * Loads findUrl so its requests can be inspected; it is destroyed and set to null once a
     * matching request is found.
     */
    WebView mainWebView;
    /**
     * Shows pageUrl from the URLWEB extra, separately from stream resolution.
     */
    WebView secondaryWebView;

    // Data
    String streamSource ="";
    private static String pageUrl = null;
    /**
     * A one-element array so the anonymous runnables in loadStream can set it; once true, the
     * watchdog stops reloading and later matching requests are ignored.
     */
    final boolean[] streamFound = {false};
    /**
     * Fields of the OPTION_URLS_TO_FIND string after splitting on "___": URL to load, Referer,
     * host, extension.
     */
    String [] optionUrls;
    String findUrl = "";
    String extensionToFind = "";
    /**
     * Requests are matched only on hosts containing this value, except that while it keeps this
     * initial value every request passes the host check.
     */
    String hostName = "streamapp.example";

    /**
     * Built in onCreate for content type 4 with only the OPTION_URLS_TO_FIND entry; getOption
     * reads it.
     */
    private HashMap<String, String> optionsMap;

    /**
     * Shared by parseChannelJson, which decrypts channel URLs, and loadChannel's request
     * parameters, which it encrypts.
     */
    Crypto cipher = new Crypto();

    /**
     * Taken from the toolbar in onCreate; a single tap on the page reads whether it is showing.
     */
    public ActionBar actionBar;
    private String titleKey;
    private String subtitleKey;
    public Handler uiHandler;
    public Runnable hideControlsTask;

    private Dialog unusedDialog = null;

    /**
     * Raw OPCIONES extra, split by the options button into channel ids and names.
     */
    private static String optionsData = null;
    /**
     * Index of the playing option in the options dialog; it starts at 0, so the first entry is
     * preselected and choosing it again loads nothing.
     */
    private int selectedOption = 0;
    /**
     * Extra headers for every findUrl load; loadStream puts a Referer into it when the option
     * string has one. onCreate creates it just before calling loadStream, which needs it.
     */
    private HashMap<String, String> headersMap;

    /**
     * Next resize mode to apply; the resize button cycles it through 1, 2, 3, 0.
     */
    private int resizeMode = 1;
    private boolean scaleToFit = true;

    /**
     * Set when loadStream starts a page load and cleared 600 ms after a page finishes loading.
     */
    private boolean loadingPending;
    public View keepScreenView;
    /**
     * Mirrors fullscreen; onWindowFocusChanged reads it to hide the system bars again when the
     * window regains focus.
     */
    Boolean fullscreenFlag = false;

    /**
     * Created once, in the first loadStream call; onTouch forwards mainWebView touches to it.
     */
    private GestureDetector gestureDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener;

    /**
     * Finds the fullscreen button and icon inside the player's controller view and makes the
     * button toggle fullscreen; playerView must already be found, so onCreate calls this after
     * setting it.
     */
    private void initFullscreenControls() {

        PlayerControlView controller = playerView.findViewById(R.id.exo_controller);
        fullscreenIcon = controller.findViewById(R.id.exo_fullscreen_icon);
        fullscreenButton = controller.findViewById(R.id.exo_fullscreen_button);
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!fullscreen) {
                    enterFullscreen();
                } else {
                    exitFullscreen();
                }
            }
        });
    }

    /**
     * Creates the full-screen, title-less dialog that holds playerView in fullscreen; back inside
     * it first moves the player back into the layout and then lets the dialog handle back as
     * usual.
     */
    private void createFullscreenDialog() {

        fullscreenDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            public void onBackPressed() {
                if(fullscreen)
                    exitFullscreen();
                super.onBackPressed();
            }
        };
    }

    /**
     * Resolves the stream for content type 4: posts a 20-second watchdog, parses the option
     * string, configures mainWebView, installs touch handling and both clients, then loads
     * findUrl. Every call posts a new watchdog, so a reload made by the watchdog starts a fresh
     * 20-second wait.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void loadStream(){

        new Handler().postDelayed(new Runnable() {
            @SuppressLint("LongLogTag")
            @Override
            public void run() {



                // Runs 20 s after this call; if no request has matched by then, the page is
                // reloaded or the user is asked.
                if (!streamFound[0]){
                    // reconnectCount is checked before it is incremented, so values 0 and 1 give
                    // two automatic reloads; after that the dialog is shown. onCreate resets this
                    // static counter, so every event gets its own reloads.
                    if (  reconnectCount <= 1 ){

                        // Reload the page
                        loadStream();

                        reconnectCount++;

                    }else{

                        // Showing a dialog after the activity's window is gone throws
                        // BadTokenException, which is caught, logged and otherwise ignored.
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActividadEvento.this);
                            builder.setTitle("¡FALLA DE CONEXIÓN!");
                            builder.setMessage("El canal esta demorando demasiado, inténtalo nuevamente o salga he ingrese de nuevo al evento, si no se soluciona el problema informanos por nuestras redes sociales Facebook ó Telegram.");
                            builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Retry calls loadStream without resetting reconnectCount, so
                                    // the next watchdog that finds no stream shows this dialog
                                    // again instead of reloading.
                                    loadStream();
                                }
                            });
                            builder.setNegativeButton("Salir", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The isFinishing check avoids calling finish again on an
                                    // activity that is already closing.
                                    if (!isFinishing()) {
                                        finish();
                                    }
                                }
                            });
                            builder.show();

                        } catch (WindowManager.BadTokenException e) {
                            Log.d("Error: ", "AlertDialog Error");
                        }




                    }


                }
            }
        }, 20*1000);



        setTitleKey(titleKey);
        setSubtitleKey(subtitleKey);

        if(!TextUtils.isEmpty(getOption("keys_to_block"))) {
            getOption("keys_to_block").split("___");
        }



        // Reset on every call; when OPTION_URLS_TO_FIND is empty the array stays empty and findUrl
        // keeps its previous value.
        optionUrls = new String[0];



        if(!TextUtils.isEmpty(getOption("OPTION_URLS_TO_FIND"))) {

            // At least four fields are needed, and the literal "null" skips one:
            // "p___null___h___m3u8" loads "p" with no Referer and looks for m3u8 requests on hosts
            // containing "h".
            optionUrls = getOption("OPTION_URLS_TO_FIND").split("___");

            findUrl = optionUrls[0];

            if(!optionUrls[1].equals("null")) {
                // headersMap has to exist here; onCreate creates it before calling loadStream.
                headersMap.put("Referer", optionUrls[1]);
            }
            if(!optionUrls[2].equals("null")) {
                hostName = optionUrls[2];
            }
            if(!optionUrls[3].equals("null")) {
                extensionToFind = optionUrls[3];
            }

        }

        if(!TextUtils.isEmpty(getOption("OPTION_URLS_TO_REPLACE"))) {
            getOption("OPTION_URLS_TO_REPLACE").split("___");
        }

        // Remote debugging of WebView content is turned on only for debuggable builds, and only
        // from API 19, where the call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
            {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // From API 21 third-party cookies are enabled per WebView; earlier versions only have the
        // global accept switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mainWebView, true);
        } else  CookieManager.getInstance().setAcceptCookie(true);

        WebSettings settings = mainWebView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setBuiltInZoomControls(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        // Scripts are needed both by the page itself and by the onDoubleTap and onPageFinished
        // snippets injected below.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // This plain client is replaced further down, before any page is loaded.
        mainWebView.setWebViewClient(new WebViewClient());

        // The page gets no access to local files, whether from its own origin or from file URLs.
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        settings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.132 Safari/537.36");
        mainWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Passing true also removes cached files on disk, so each loadStream call fetches the page
        // again.
        mainWebView.clearCache(true);

        // The gesture listener and detector are built only on the first call, so repeated reloads
        // reuse them.
        if(gestureListener == null) {
            gestureListener = new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    uiHandler.removeCallbacks(hideControlsTask);
                    // A tap while the action bar is showing asks for visible controls; otherwise
                    // it asks for hidden controls and posts hideControlsTask after 2500 ms.
                    if(actionBar.isShowing()) {
                        setControlsVisible(true);

                    } else {
                        setControlsVisible(false);
                        new Handler().postDelayed(hideControlsTask, 2500);
                    }
                    return super.onSingleTapUp(e);
                }

                @Override
                public void onLongPress(MotionEvent e) {
                }
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Runs the onDoubleTap option as a script in the page, wrapped in a function
                    // that is called at once; a value of alert(1) becomes javascript:(function() {
                    // alert(1)})().
                    if(!TextUtils.isEmpty(getOption("onDoubleTap"))) {
                        String jsCustomOnDoubleTap = getOption("onDoubleTap");
                        String jsScript = "javascript:(function() { "+jsCustomOnDoubleTap;
                        jsScript = jsScript+"})()";
                        mainWebView.loadUrl(jsScript);
                    }
                    return true;
                }
            };
        }

        if(gestureDetector == null) {
            gestureDetector = new GestureDetector(this, gestureListener);
            gestureDetector.setOnDoubleTapListener(gestureListener);
            gestureDetector.setIsLongpressEnabled(true);
        }

        mainWebView.setOnTouchListener(this);

        mainWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // A page script error is taken as the stream not being resolved and reloads the
                // page, counted with the watchdog's reloads; no further watchdog is posted.
                boolean urlError = consoleMessage.message().indexOf("Uncaught TypeError:")>-1;

                // A script error on the page means the stream was not resolved; retry
                if(urlError && reconnectCount <= 1) {
                    reconnectCount++;
                    mainWebView.loadUrl(findUrl, headersMap);
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });

        mainWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Same wrapping as the double tap, using the onPageFinished option after every
                // finished page.
                if (!TextUtils.isEmpty(getOption("onPageFinished"))) {
                    String jsCustomOnFinished = getOption("onPageFinished");
                    String jsScript1 = "javascript:(function() { " + jsCustomOnFinished;
                    jsScript1 = jsScript1 + "})()";
                    mainWebView.loadUrl(jsScript1);
                }
                    // 600 ms after each finished page, the pending-load flag is cleared and
                    // keep-screen-on is set again.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            clearLoadingPending();
                            keepScreenOn();
                        }
                    }, 600);


                super.onPageFinished(view, url);
            }


            // WebView calls this off the main thread for every request the page makes, so the
            // match here only reads the URL and hands the player work to runOnUiThread. Returning
            // the default response lets each request load normally, matched or not.
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              final WebResourceRequest request) {

                final String stringSource = request.getUrl().toString();
                Log.d("strrrrrrrrrrrrrrrrr: ", stringSource+"");
                Log.d("canal_host: ", hostName+"");

                // Only requests on a host containing hostName are checked; while hostName keeps
                // its initial value, every request is checked.
                if(stringSource.contains(hostName) || hostName == "streamapp.example") {
                    Log.d("urlllllllllll: ", streamUrl+"");

                    // Requests whose path ends with the configured extension are taken as the stream
                    String regex = "\\bhttp.*\\."+extensionToFind;
                    // matches needs the whole URL to fit: with extensionToFind "m3u8", a URL
                    // ending in ".m3u8" or ".m3u8?x=1" matches, one continuing "/b" after ".m3u8"
                    // does not, and the "+" repeats the extension's last character, so ".m3u88"
                    // also matches.
                    if (stringSource.matches(regex + "+(?:\\?.*)?")) {
                        Log.d("urlllllllllll: ", stringSource+"");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!streamFound[0]) {
                                    // The callback is set right after play, and the flag is set
                                    // after both, so a second queued runnable sees it. streamUrl is
                                    // set here, so later matching requests do not change it.
                                    streamUrl = stringSource;
                                    PlayerManager.getInstance(ActividadEvento.this).play(streamUrl, userAgent);
                                    PlayerManager.getInstance(ActividadEvento.this).setCallback(ActividadEvento.this);
                                    streamFound[0] = true;
                                    mainWebView.destroy();
                                    mainWebView = null;
                                }

                            }
                        });

                    }
                }

                return  super.shouldInterceptRequest(view,stringSource);
            }

        });


        // The page load starts only after every setting and client above is in place; the controls
        // are then shown and the load marked pending.
        mainWebView.loadUrl(findUrl, headersMap);

        setControlsVisible(true);
        setLoadingPending();
    }

    /**
     * Lets the screen sleep again through keepScreenView when it is set, and removes any system UI
     * visibility listener from the decor view.
     */
    private void clearKeepScreenOn() {
        if(keepScreenView != null)
            keepScreenView.setKeepScreenOn(false);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    /**
     * Builds the screen in order: ads SDK, layout and toolbar, extras, player views, then the
     * stream start chosen by content type, click listeners, the event page view, the banner, and
     * last the event page load. playerView must be found before initFullscreenControls, and
     * optionsMap and headersMap must exist before loadStream.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobileAds.initialize(this, Constantes.getPUBID());

        setContentView(R.layout.actividad_evento);
        setupToolbar();
        // The action bar and handler that a single tap on the page reads
        actionBar = getSupportActionBar();
        uiHandler = new Handler();

        // The extras must carry URLWEB, the page for secondaryWebView, and OPCIONES, the channel
        // list used by the options button.
        Bundle datos = this.getIntent().getExtras();
        pageUrl = datos.getString("URLWEB");
        optionsData = datos.getString("OPCIONES");

        playerView = findViewById(R.id.video_view);


        // Reset for each event, because these counters are static and would otherwise carry over
        // from an earlier instance.
        retryCount = 0;
        reconnectCount = 0;
        reloading = false;
        appContext = this;


        final ProgressBar bufferingView = findViewById(R.id.exo_buffering);
        final TextView liveView = findViewById(R.id.exo_live);
        final TextView txtTitle = findViewById(R.id.txt_title);
        final DefaultTimeBar seekBarView = findViewById(R.id.exo_progress);
        final TextView positionView = findViewById(R.id.exo_position);
        final TextView durationView = findViewById(R.id.exo_duration);
        final ImageView btnLista = findViewById(R.id.lista_canales);
        final ImageView fullscreenIcon = findViewById(R.id.exo_fullscreen_icon);
        final ImageView resizeMode = findViewById(R.id.exo_resize_icon);
        final ImageView btnOpt = findViewById(R.id.c_opt);
        final ImageView btnLocked = findViewById(R.id.c_lock);

        // Starting visibility: bottom bar and options shown, lock reserved, and seek bar,
        // position, duration and channel list hidden for a live event.
        findViewById(R.id.barra_inf).setVisibility(View.VISIBLE);
        findViewById(R.id.c_lock).setVisibility(View.INVISIBLE);


        txtTitle.setText(channelTitle);
        statusText =  findViewById(R.id.textoProgressBar);
        statusText.setVisibility(View.GONE);

        btnOpt.setVisibility(View.VISIBLE);
        seekBarView.setVisibility(View.INVISIBLE);
        positionView.setVisibility(View.GONE);
        durationView.setVisibility(View.GONE);
        btnLista.setVisibility(View.GONE);
        fullscreenIcon.setVisibility(View.VISIBLE);
        btnLocked.setVisibility(View.GONE);

        createFullscreenDialog();
        initFullscreenControls();

        mainWebView = findViewById(R.id.webView);

        // The shutter is looked up by resource name at run time; its black background is what
        // shows before video frames appear.
        int id = getResources().getIdentifier("exo_shutter", "id", this.getPackageName());


        View shutter = findViewById(id);
        shutter.setBackgroundColor(Color.BLACK);


        // attachViews gives the shared PlayerManager the buffering, live, progress and status
        // views together with channelLabel and contentType, and the player it returns is bound to
        // playerView.
        playerView.setPlayer(PlayerManager.getInstance(this).attachViews(bufferingView, liveView,seekBarView,positionView,durationView,channelLabel,ActividadEvento.statusText, contentType).getPlayer());
        playerView.setKeepScreenOn(true);

        // For content type 4, streamUrl holds the option string rather than a playable URL; it
        // reaches loadStream as OPTION_URLS_TO_FIND, and streamUrl is replaced by the real stream
        // once a request matches.
        if(contentType == 4) {
            streamSource = streamUrl;
            // WEB

            titleKey = "munix_player_title";
            subtitleKey = "munix_player_subtitle";



            optionsMap = new HashMap<>();
            optionsMap.put("OPTION_URLS_TO_FIND", streamSource);
            headersMap = new HashMap<>();


            loadStream();

        } else {
            // Other types play streamUrl at once and register this activity as the PlayerCallback,
            // whose onStreamError handles player failures here.
            PlayerManager.getInstance(this).play(streamUrl, userAgent);
            PlayerManager.getInstance(this).setCallback(this);
        }

        // Same toggle as the controller's fullscreen button, bound to the icon this lookup
        // returns.
        fullscreenIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!fullscreen) {
                    enterFullscreen();
                } else {
                    exitFullscreen();
                }
            }
        });

        findViewById(R.id.cast).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndTypeAndNormalize(Uri.parse(streamUrl), "video/*");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
            }
        });

        findViewById(R.id.btn_atras).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });

        // The local ImageView named resizeMode hides the field, hence the qualified access. The
        // current mode is applied and then advanced, wrapping 4 to 0 before applying: starting
        // from 1, taps apply 1, 2, 3, 0, 1 and so on, so mode 4 is never applied.
        resizeMode.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v) {
                scaleToFit =! scaleToFit;
                if(ActividadEvento.this.resizeMode == 4)
                    ActividadEvento.this.resizeMode = 0;
                playerView.setResizeMode(ActividadEvento.this.resizeMode);
                ActividadEvento.this.resizeMode++;
            }
        });

        // A one-element array so the click listener can flip the lock state it keeps between taps.
        final boolean[] locked = {false};
        btnLocked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping while locked shows the bottom bar, back button, title and options again
                // and restores the top bar colour; tapping while unlocked hides them and makes the
                // top bar transparent; the flag flips after either.
                if(locked[0]){
                    btnLocked.setImageResource(R.drawable.ic_c_lock);
                    findViewById(R.id.barra_inf).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_atras).setVisibility(View.VISIBLE);
                    findViewById(R.id.txt_title).setVisibility(View.VISIBLE);
                    findViewById(R.id.barra_sup).setBackgroundResource(R.color.barras);
                    btnOpt.setVisibility(View.VISIBLE);
                }else {
                    btnLocked.setImageResource(R.drawable.ic_o_lock);
                    findViewById(R.id.barra_inf).setVisibility(View.INVISIBLE);
                    findViewById(R.id.btn_atras).setVisibility(View.INVISIBLE);
                    findViewById(R.id.txt_title).setVisibility(View.INVISIBLE);
                    findViewById(R.id.barra_sup).setBackgroundResource(R.color.transparent);
                    btnOpt.setVisibility(View.INVISIBLE);
                }
                locked[0] = !locked[0];
            }
        });

        btnOpt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Format: "id1,id2,...___name1,name2,..."
                final String[] opcionesSepLine = optionsData.split("___");

                // Without "___" there is only one part, and the tap does nothing.
                if (opcionesSepLine.length > 1) {

                    // Names and ids are paired by index, so both lists need the same number of
                    // entries; with "12,7___Uno,Dos", choosing Dos loads channel 7 and shows Dos
                    // as the title.
                    final String[] names = opcionesSepLine[1].split(",");
                    final String[] ids = opcionesSepLine[0].split(",");

                    List<String> asList = Arrays.asList(names);
                    List<String> asListId = Arrays.asList(ids);

                    CharSequence[] items = asList.toArray(new CharSequence[asList.size()]);

                    AlertDialog.Builder builder = new AlertDialog.Builder(ActividadEvento.this);
                    builder.setTitle("Elegir otra opción");

                    // The dialog opens with the playing option checked; checking an item only
                    // moves the selection, and nothing loads until Reproducir.
                    builder.setSingleChoiceItems(items, selectedOption, null);
                    builder.setPositiveButton("Reproducir", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {

                            dialog.dismiss();
                            AlertDialog  alert = (AlertDialog ) dialog;
                            int position = alert.getListView().getCheckedItemPosition();

                            // Only a different choice loads a channel and changes the title;
                            // selectedOption is updated either way.
                            if(selectedOption != position ){
                                loadChannel(Integer.parseInt(ids[position]));
                                txtTitle.setText(names[position]);
                            }
                            selectedOption = position;
                        }
                    });

                    builder.setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

                    builder.show();


                }

            }
        });

        // Links followed in the event page stay inside this view.
        secondaryWebView = findViewById(R.id.wvEvento);
        secondaryWebView.setWebViewClient(new UrlOverrideWebViewClient());

        // A smart banner is built in code, loaded when it has a size or unit id, and added to the
        // adView container.
        adView = new AdView(this);

        adView.setAdSize(AdSize.SMART_BANNER);

        adView.setAdUnitId(Constantes.getPUB02());


        AdRequest adRequest = new AdRequest.Builder().build();



        if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
            adView.loadAd(adRequest);
        }

        LinearLayout layout =  findViewById(R.id.adView);

        layout.addView(adView);

        // The listener only logs: 1 loaded, 2 failed with its error code, 3 opened, 4 clicked, 5
        // left the application, 6 closed.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d("admob b", "1");
            }

            @Override
            public void onAdOpened() {
                Log.d("admob b", "3");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("admob b", "2");
                Log.d("errorCode", "" + errorCode);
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

        // The event page loads last, after all views are configured.
        initSecondaryWebView();
    }

    /**
     * Loads every navigated URL in the same view and returns true, so the system does not hand the
     * link to another app.
     */
    private class UrlOverrideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            webView.loadUrl(url);
            return true;
        }
    }

    /**
     * Moves playerView out of its parent into fullscreenDialog, switches the icon to shrink, shows
     * the dialog in sensor landscape and hides the system bars 300 ms later. Removing the view
     * from its parent comes first, because adding a view that already has a parent throws.
     */
    @SuppressLint("WrongConstant")
    private void enterFullscreen() {

        ViewGroup parent = (ViewGroup)playerView.getParent();
        parent.removeView(playerView);
        fullscreenDialog.addContentView(playerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        fullscreenIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_skrink));
        fullscreen = true;
        fullscreenDialog.show();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        fullscreenFlag = true;
        scheduleSystemUiHide();
    }

    /**
     * Undoes enterFullscreen: any sensor orientation is allowed again, playerView goes back into
     * main_media_frame, the dialog closes and the expand icon returns.
     */
    @SuppressLint("WrongConstant")
    private void exitFullscreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        ViewGroup parent = (ViewGroup)playerView.getParent();
        parent.removeView(playerView);
        ((FrameLayout) findViewById(R.id.main_media_frame)).addView(playerView);
        fullscreen = false;
        fullscreenDialog.dismiss();
        fullscreenIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_expand));
        fullscreenFlag = false;
        // The bars are shown again after 300 ms on delayHandler, and a hide still pending from
        // fullscreen is dropped so that it cannot hide them again.
        delayHandler.postDelayed(showSystemUiTask, 300);
        delayHandler.removeCallbacks(hideSystemUiTask);
    }



    /**
     * Loads pageUrl in the second WebView with scripts enabled, a mobile Chrome user agent and
     * input focus.
     */
    private void initSecondaryWebView() {
        secondaryWebView.loadUrl(pageUrl);
        secondaryWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        secondaryWebView.getSettings().setJavaScriptEnabled(true);
        secondaryWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 8.1.0; Redmi 5 Build/OPM1.171019.026; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/73.0.3683.90 Mobile Safari/537.36");
        secondaryWebView.requestFocus();
    }

    /**
     * Stores the stream parameters in static fields rather than in the intent, so it must be
     * called before the activity is launched; the caller still adds the URLWEB and OPCIONES extras
     * that onCreate reads. For type 4, url is the option string parsed by loadStream.
     */
    public static Intent createIntent(Context context, String url, String title, String agent, String subtitle, int type) {
        Intent intent = new Intent(context, ActividadEvento.class);
        streamUrl = url;
        userAgent = agent;
        channelTitle = title;
        channelLabel = subtitle;
        contentType = type;
        return intent;
    }


    /**
     * Retries the same URL while retryCount is 0 to 3, showing "Reintentando..."; the count rises
     * after either branch, so after onCreate the first four errors retry and the fifth and later
     * ones show the dialog.
     */
    @Override
    public void onStreamError() {

        if(retryCount <= 3) {
            PlayerManager.getInstance(this).play(streamUrl, userAgent);

            statusText.setVisibility(View.VISIBLE);
            statusText.setText("Reintentando...");
            reloading = true;
        } else {

            try {
                // The dialog uses playerView's context; a BadTokenException when the window is
                // gone is only logged.
                AlertDialog.Builder builder = new AlertDialog.Builder(playerView.getContext());
                builder.setTitle("¡FALLA DE CONEXIÓN!");
                builder.setMessage("Por favor inténtalo nuevamente o salga he ingrese de nuevo al canal, si no se soluciona el problema informanos por nuestras redes sociales Facebook ó Telegram.");
                builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Retrying here does not reset retryCount, so the next error shows this
                        // dialog again.
                        PlayerManager.getInstance(ActividadEvento.this).play(streamUrl, userAgent);
                    }
                });
                builder.setNegativeButton("Salir", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                });
                builder.show();

            } catch (WindowManager.BadTokenException e) {
                Log.d("Error: ", "AlertDialog Error");
            }


        }
        retryCount++;

    }

    /**
     * Pauses the shared player once the activity is torn down and closes errorDialog when one is
     * set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        PlayerManager.getInstance(this).pause();
        if(errorDialog != null) {
            errorDialog.dismiss();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the system bars again whenever the window regains focus while in fullscreen.
        if(hasFocus && fullscreenFlag) {
            scheduleSystemUiHide();
        }
    }

    /**
     * A missing key, or a map not yet built, gives an empty string, which is why callers test with
     * TextUtils.isEmpty.
     */
    public String getOption(String key) {
        return (optionsMap != null && optionsMap.containsKey(key)? optionsMap.get(key) : "");
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode, so a swipe shows them only
     * briefly; the layout flags keep the video laid out as if the bars were gone.
     */
    private final Runnable hideSystemUiTask = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            playerView.setSystemUiVisibility(SYSTEM_UI_FLAG_LOW_PROFILE | SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    /**
     * Keeps only the layout flags, so the bars become visible again while the content keeps its
     * full-screen layout.
     */
    private final Runnable showSystemUiTask = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            playerView.setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    };

    /**
     * Each call posts another hide 300 ms later; exitFullscreen removes any still pending.
     */
    private void scheduleSystemUiHide() {
        delayHandler.postDelayed(hideSystemUiTask, 300);
    }

    /**
     * Back and gamepad B take the default path at once; DPAD_DOWN asks for hidden controls before
     * the default handling; other keys go straight to the default.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            return super.onKeyDown(keyCode, event);
        }

        if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            setControlsVisible(false);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pauses the shared player with the activity; onResume resumes it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        PlayerManager.getInstance(this).pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlayerManager.getInstance(this).resume();

    }

    /**
     * Returns the detector's result, so the WebView still receives touches the detector does not
     * consume; a double tap returns true and is consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Expects an object whose "canal" entry holds "url", "ua" and "tipo"; each of the three must
     * be present, because each getter throws JSONException when its key is missing. On success the
     * shared player switches to the new URL and this activity stays its callback.
     */
    public void parseChannelJson(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONObject channelObject = jsonObject.getJSONObject("canal");
            // Only the url field is decrypted; "ua" is used as given. Any parse or decrypt failure
            // is printed and shown as an error, and the current stream keeps playing.
            String url = new String(cipher.decrypt(channelObject.getString("url")));
            String uagent = channelObject.getString("ua");
            int tipo = channelObject.getInt("tipo");
            PlayerManager.getInstance(this).play(url, uagent);
            PlayerManager.getInstance(this).setCallback(this);

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(appContext, "Error: Informenos de este error por favor", Toast.LENGTH_LONG).show();
        } catch (Exception ee) {
            ee.printStackTrace();
            Toast.makeText(appContext, "Error: Informenos de este error por favor", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * NoConnectionError is tested before NetworkError because Volley makes it a subclass of
     * NetworkError; it therefore gets the same "TimeoutError: " prefix as a timeout.
     */
    private void showRequestError(VolleyError error, Context context) {
        String errorMsg = "Error: ";
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            errorMsg = "TimeoutError: ";
        } else if (error instanceof AuthFailureError) {
            errorMsg = "AuthFailureError: ";
        } else if (error instanceof ServerError) {
            errorMsg = "ServerError: ";
        } else if (error instanceof NetworkError) {
            errorMsg = "NetworkError: ";
        } else {
            errorMsg = "Error: ";
        }
        Toast.makeText(context, errorMsg + error.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * The id is zero-padded to at least three digits: 7 becomes "007" and 1234 stays "1234".
     */
    private void loadChannel(int idCanal){
        String paddedId = String.format("%03d", idCanal);
        String url = "https://streamapp.example/v/1.8/iptv/canal/"+paddedId+"/";

        // The queue is stopped, its threads ended, once its one request has finished.
        RequestQueue requestQueue = Volley.newRequestQueue(appContext);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        // POST to the channel endpoint; a response is parsed and played, a failure shows a toast
        // with the error type.
        requestQueue.add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    parseChannelJson(response);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(appContext, "Error: Informenos de este error por favor", Toast.LENGTH_LONG).show();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showRequestError(error, appContext);
            }
        }) {

            // tk encrypts a string that joins a fixed prefix, Constantes.getTk() and the current
            // date with "?", and uid encrypts Constantes.getUid(); both go through cipher and are
            // then encoded. On any exception this returns null, and Volley sends the POST without
            // a body.
            @Override
            protected Map<String, String> getParams() {
                try {
                    Date date = Calendar.getInstance().getTime();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("tk", Crypto.encode(cipher.encrypt("application/streamapp?"+Constantes.getTk()+"?"+String.valueOf(date))));
                    params.put("uid", Crypto.encode(cipher.encrypt(Constantes.getUid())));
                    return params;
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * Makes the layout's toolbar the action bar that onCreate reads, with the up arrow shown when
     * one exists.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void setSubtitleKey(String subtitleKey) {

    }

    public void setTitleKey(String titleKey) {

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setControlsVisible(boolean visible) {

    }

    /**
     * Clears the pending-load flag; calling it when already clear changes nothing.
     */
    public void clearLoadingPending() {
        if(loadingPending) {
            loadingPending = false;
        }
    }

    /**
     * Sets the pending-load flag; calling it when already set changes nothing.
     */
    public void setLoadingPending() {
        if(!loadingPending) {
            loadingPending = true;
        }
    }

    /**
     * Clears first, which also removes the decor view's visibility listener, then turns
     * keep-screen-on back on for keepScreenView when it is set.
     */
    public void keepScreenOn() {
        clearKeepScreenOn();
        if(keepScreenView != null)
            keepScreenView.setKeepScreenOn(true);
    }

    @Override
    public void onLoadProgress(Integer value) {

    }


}
