/*
 * Robolectric tests that drive the two player screens against a stub HTTP server reached through
 * AppHost. ActividadReproductor is built from a channel row of the server's data and checked
 * through the player that PlayerManager.getInstance hands out and through the requests the server
 * recorded. VideoWebPlayerActivity is built from a bundle whose VIDEO_URL packs four fields joined
 * by "___" (page, Referer, stream host, stream pattern, with "null" for an absent one) and whose
 * VIDEO_TIPO selects how the page is read: 5 a quality page, 6 named sources, 4 a WebView whose
 * requests are intercepted. Tests may change Constantes.GET_PUB; the @After hook restores it and
 * reloads the server data.
 */
package com.drarobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.drarobex.app.actividades.ActividadReproductor;
import com.drarobex.app.actividades.VideoWebPlayerActivity;
import com.drarobex.app.modelos.Constantes;
import com.drarobex.app.utilidades.PlayerManager;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import stubserver.StubServer;

/** The players: ActividadReproductor on PlayerManager, and VideoWebPlayerActivity's tipos. */
@RunWith(RobolectricTestRunner.class)
public class ReproductorTest {

    /**
     * JUnit 4 builds a new instance for each test method, so this captures GET_PUB as it was
     * before the test could change it.
     */
    private final String ads = Constantes.GET_PUB;

    @After
    public void restore() throws Exception {
        // GET_PUB is a static field, so a value a test set could otherwise carry into later tests
        // in the same class loader.
        Constantes.GET_PUB = ads;
        // Checked in the hook, so every test in this class must leave AppHost.playerAnswered()
        // true, not only the ones that open the player.
        assertTrue(AppHost.playerAnswered());
        // Reloading the server data undoes any in-place edits a test made to it.
        AppHost.server().reload();
    }

    /** The player screen for the data's channel at index, as the channel list opens it. */
    private static ActivityController<ActividadReproductor> play(int index) {
        // Index selects a row of the "canales" array; its url, nombre, ua and tipo become the
        // intent, with the category always "canal". Index 0 is expected to give the title
        // "Noticias 24" and the User-Agent checked below.
        JsonObject c = AppHost.server().data().getAsJsonArray("canales").get(index).getAsJsonObject();
        Intent intent = ActividadReproductor.createIntent(RuntimeEnvironment.getApplication(),
                c.get("url").getAsString(), c.get("nombre").getAsString(), c.get("ua").getAsString(), "canal", c.get("tipo").getAsInt());
        // setup() runs create, start, resume and makes the screen visible, so the player has been
        // prepared before the test looks at it.
        return Robolectric.buildActivity(ActividadReproductor.class, intent).setup();
    }

    /**
     * Returns the first recorded request whose path equals the argument exactly, or null when none
     * has arrived yet; idleUntil polls it.
     */
    private static StubServer.Request seen(String path) {
        for (StubServer.Request r : AppHost.server().requests()) {
            if (r.path.equals(path)) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void channelPlaysWithItsUserAgentAndPausesWithTheScreen() {
        ActivityController<ActividadReproductor> controller = play(0);
        ActividadReproductor screen = controller.get();
        PlayerManager manager = PlayerManager.getInstance(screen);
        assertEquals("Noticias 24", ((TextView) screen.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(manager.getPlayer(), ((PlayerView) screen.findViewById(R.id.video_view)).getPlayer());
        // The buffering view is visible right after setup, before the server has answered.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.exo_buffering).getVisibility());
        // Polls for up to 10000 ms while the main looper runs, until the stream's playlist request
        // reaches the server.
        assertTrue(AppHost.idleUntil(() -> seen("/live/noticias24.m3u8") != null, 10000));
        StubServer.Request request = seen("/live/noticias24.m3u8");
        // The channel's ua field is sent as the request's User-Agent header.
        assertEquals("DemoTV-Player/1.8", request.userAgent);
        assertEquals(200, request.status);
        assertTrue(manager.getPlayer().getPlayWhenReady());
        // Pausing the screen clears play-when-ready on the shared player and resuming sets it
        // again.
        controller.pause();
        assertFalse(manager.getPlayer().getPlayWhenReady());
        controller.resume();
        assertTrue(manager.getPlayer().getPlayWhenReady());
        // Pausing again leaves the player obtained through getInstance not playing after the test.
        controller.pause();
    }

    @Test
    public void failingStreamShowsAnError() {
        // Channel 3's stream path answers 404, as the last assertion checks.
        ActividadReproductor screen = play(3).get();
        TextView status = screen.findViewById(R.id.textoProgressBar);
        // The wait is longer than in the first test because the message shows only after the
        // player gives up on the stream.
        assertTrue(AppHost.idleUntil(() -> status.getVisibility() == View.VISIBLE, 20000));
        assertEquals("No se pudo reproducir el vídeo", status.getText().toString());
        // On error the buffering view is hidden, so only the message remains.
        assertEquals(View.GONE, screen.findViewById(R.id.exo_buffering).getVisibility());
        assertEquals(404, seen("/live/caido.m3u8").status);
    }

    /**
     * Builds the extras VideoWebPlayerActivity reads and runs it through setup(); AppHost.server()
     * is called first with its result unused.
     */
    private static VideoWebPlayerActivity web(String url, int tipo, String ofp) {
        AppHost.server();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoWebPlayerActivity.class);
        Bundle bundle = new Bundle();
        // A URL such as "page___null___null___null" gives only the page; the web test below fills
        // all four fields.
        bundle.putString("VIDEO_URL", url);
        bundle.putString("VIDEO_NOMBRE", "El Último Tren");
        bundle.putString("VIDEO_UA", "DemoTV-Web");
        bundle.putInt("VIDEO_TIPO", tipo);
        bundle.putString("VIDEO_OFP", ofp);
        bundle.putString("VIDEO_CAT", "pelicula");
        bundle.putString("IMAGEN_FONDO", "http://img.example/peliculas/11-fondo1.jpg");
        intent.putExtras(bundle);
        return Robolectric.buildActivity(VideoWebPlayerActivity.class, intent).setup().get();
    }

    /** Checks the quality dialog's entries, picks one and returns the player it starts. */
    private static Intent choose(int index, String... labels) {
        // choose waits up to 10000 ms for a dialog to be showing, then reads it through
        // AppHost.describe.
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prefix ends with a comma after the last label, so the labels must be the first list
        // entries in exactly this order and be followed by more text. For labels 360p to 1080p the
        // prefix ends "... 720p, 1080p,".
        assertTrue(AppHost.describe(dialog), AppHost.describe(dialog).startsWith(
                "título=Elegir calidad de vídeo mensaje=null botones=[Reproducir, Cerrar] textos=[Elegir calidad de vídeo, " + String.join(", ", labels) + ","));
        // Checking position 3 of the list selects the fourth label, "1080p"; the positive button
        // "Reproducir" then starts the player with that choice.
        dialog.getListView().setItemChecked(index, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Consumes the next started intent within 5000 ms; the player must receive the title and
        // User-Agent from the web screen's extras.
        Intent next = AppHost.nextStarted(5000);
        assertEquals(ActividadReproductor.class.getName(), next.getComponent().getClassName());
        assertEquals("El Último Tren", next.getStringExtra("VIDEO_NOMBRE"));
        assertEquals("DemoTV-Web", next.getStringExtra("VIDEO_UA"));
        return next;
    }

    @Test
    public void qualityPageOffersEverySource() {
        VideoWebPlayerActivity screen = web("http://paginas.example/calidades/ultimo-tren.html___null___null___null", 5, "");
        // The background becomes a BitmapDrawable once the IMAGEN_FONDO image has loaded.
        assertTrue(AppHost.idleUntil(() -> screen.findViewById(R.id.player_root).getBackground() instanceof BitmapDrawable, 5000));
        // Index 3 picks 1080p, whose file is the -1080.mp4 URL asserted next.
        Intent next = choose(3, "360p", "480p", "720p", "1080p");
        assertEquals("http://streams.example/vod/ultimo-tren-1080.mp4", next.getStringExtra("VIDEO_URL"));
        // Without the ad path the web screen finishes after handing over to the player.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void namedSourcesOfferTheirQualitiesThroughTheAdPath() {
        // Turns on the ad path; the @After hook restores the previous value.
        Constantes.GET_PUB = "true";
        VideoWebPlayerActivity screen = web("http://paginas.example/fuentes/ultimo-tren.html___null___null___null", 6, "");
        Intent next = choose(3, "360p", "480p", "720p", "1080p");
        // The fourth entry's URL is the "full" file although its label is 1080p, so the player
        // gets the source's URL, not one built from the label.
        assertEquals("http://streams.example/vod/ultimo-tren-full.mp4", next.getStringExtra("VIDEO_URL"));
        assertFalse("the ad path leaves the page behind the player", screen.isFinishing());
    }

    @Test
    public void pageWithoutSourcesOffersTheReport() {
        // This page has no sources, so the tipo 5 flow ends in the error message and the report
        // button.
        VideoWebPlayerActivity screen = web("http://paginas.example/calidades/vacio.html___null___null___null", 5, "");
        View report = screen.findViewById(R.id.btn_reportar);
        assertTrue(AppHost.idleUntil(() -> report.getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, screen.findViewById(R.id.exo_buffering).getVisibility());
        assertEquals("Hubo un error al obtener el vídeo. \nReporta el enlace en nuestro Telegram o Facebook",
                ((TextView) screen.findViewById(R.id.textoProgressBar)).getText().toString());
        // The report button opens a chooser whose wrapped share text carries the title.
        report.performClick();
        Intent chooser = AppHost.nextStarted(2000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_TEXT).contains("Titulo: El Último Tren"));

        // A tipo 6 screen on the same empty page also reaches the report button.
        VideoWebPlayerActivity named = web("http://paginas.example/calidades/vacio.html___null___null___null", 6, "");
        assertTrue(AppHost.idleUntil(() -> named.findViewById(R.id.btn_reportar).getVisibility() == View.VISIBLE, 10000));
    }

    /**
     * A minimal non-main-frame GET request with no headers; only the URL varies between calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void webPageGivesTheFirstMatchingStream() {
        // Tipo 4 loads the page in the WebView; VIDEO_OFP is the script run once the page
        // finishes.
        VideoWebPlayerActivity screen = web("http://paginas.example/web/ultimo-tren.html___http://paginas.example/___streams.example___.*\\.mp4.*",
                4, "document.querySelector('video').play();");
        WebView page = screen.findViewById(R.id.webView);
        // The first field is the URL loaded and the second is sent as the Referer header.
        assertEquals("http://paginas.example/web/ultimo-tren.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("http://paginas.example/", shadowOf(page).getLastAdditionalHttpHeaders().get("Referer"));

        // A single tap on the page toggles the action bar
        long now = SystemClock.uptimeMillis();
        // A down and up 50 ms apart at the same point form a tap.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Idling 400 ms lets the gesture handling settle before the client callbacks are driven.
        AppHost.idleFor(400);

        WebViewClient client = shadowOf(page).getWebViewClient();
        // Finishing the page injects VIDEO_OFP wrapped in a javascript: immediately invoked
        // function, as the next assertion shows.
        client.onPageFinished(page, "http://paginas.example/web/ultimo-tren.html");
        assertEquals("javascript:(function() { document.querySelector('video').play();})()", shadowOf(page).getLastLoadedUrl());

        // The first URL is on the stream host but fails the .mp4 pattern; the second matches the
        // pattern but is on another host. Neither starts a screen.
        client.shouldInterceptRequest(page, request("http://streams.example/vod/ultimo-tren.jpg"));
        client.shouldInterceptRequest(page, request("http://otro.example/vod/ultimo-tren.mp4"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // This one matches host and pattern, the query being covered by the trailing .*, so it is
        // handed to the player.
        client.shouldInterceptRequest(page, request("http://streams.example/vod/ultimo-tren.mp4?t=1"));
        // Also a match, but only the first match starts the player, as the final null check
        // proves.
        client.shouldInterceptRequest(page, request("http://streams.example/vod/otro.mp4"));
        Intent next = AppHost.nextStarted(2000);
        assertEquals(ActividadReproductor.class.getName(), next.getComponent().getClassName());
        assertEquals("http://streams.example/vod/ultimo-tren.mp4?t=1", next.getStringExtra("VIDEO_URL"));
        assertNull(AppHost.nextStarted(500));
    }

    @Test
    public void pageWithoutTheVideoRetriesThreeTimesThenShowsTheConnectionError() {
        // Runs twice so a second opening must show the same dialog after the same delay as the
        // first.
        for (int opening = 0; opening < 2; opening++) {
            VideoWebPlayerActivity screen = web("http://paginas.example/web/ultimo-tren.html___null___streams.example___.*\\.mp4.*", 4, "");
            int shown = ShadowDialog.getShownDialogs().size();
            // After 199 s no new dialog has been shown; 2 s more, 201 s in all, brings exactly
            // one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(199));
            assertEquals(shown, ShadowDialog.getShownDialogs().size());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(AppHost.describe(dialog), AppHost.describe(dialog).startsWith("título=¡FALLA DE CONEXIÓN! mensaje=El pelicula esta demorando demasiado"));
            // The negative button of the connection dialog finishes the screen.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertTrue(AppHost.idleUntil(screen::isFinishing, 1000));
        }
    }

    @Test
    public void fallenServerShowsTheLoadError() {
        VideoWebPlayerActivity screen = web("http://paginas.example/web/ultimo-tren.html___null___streams.example___.*\\.mp4.*", 4, "");
        WebView page = screen.findViewById(R.id.webView);
        // Intercepting the servidor-caido page request raises the load error dialog.
        shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request("http://paginas.example/servidor-caido.html"));
        AppHost.idleFor(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.describe(dialog), AppHost.describe(dialog).startsWith("título=¡Se ha producido un error! mensaje=El pelicula no se pudo cargar"));
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(100);
        assertTrue(screen.isFinishing());
    }
}
