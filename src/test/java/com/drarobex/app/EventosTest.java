/*
 * Robolectric tests of the events list ActividadListaEvento and the event screen ActividadEvento
 * against the stub server. They cover the Si/No prompt shown before rows, empty and refused lists,
 * an event not yet started, and a live event on the shared player with resize, fullscreen, cast
 * and back. They also cover switching options, retries after stream errors, page-based streams
 * with a Referer, page script errors, and reward points. list gets a session if needed and builds
 * the list, answered answers the prompt and waits for rows, and live edits the second event's
 * channel, taps it and launches the started screen. Requests are searched from an index taken
 * before each action, so older requests cannot match.
 */
package com.drarobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.drarobex.app.actividades.ActividadCanales;
import com.drarobex.app.actividades.ActividadConfiguracion;
import com.drarobex.app.actividades.ActividadEvento;
import com.drarobex.app.actividades.ActividadListaEvento;
import com.drarobex.app.modelos.Constantes;
import com.drarobex.app.utilidades.PlayerManager;
import com.bumptech.glide.request.Request;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import stubserver.StubServer;

/** The events list, its rows and toasts, and the event screen on the shared player. */
@RunWith(RobolectricTestRunner.class)
public class EventosTest {

    @After
    public void restore() throws Exception {
        // Commands a test sends to the shared player must be answered before Robolectric drops
        // queued messages. The assertion fails the test if the player is silent for 5 s.
        assertTrue(AppHost.playerAnswered());
        AppHost.server().reload();
    }

    private static AlertDialog shownDialog() {
        // Allows up to 30 s, enough for the stream-failure dialog that appears only after repeated
        // retries.
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 30000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The events screen once its prompt is answered with this button and its rows show. */
    private static ActividadListaEvento answered(ActividadListaEvento screen, int rows, int button) {
        AlertDialog prompt = shownDialog();
        // The prompt has no alert title or message. Its question appears among the texts, with Si
        // and No buttons.
        assertTrue(AppHost.describe(prompt).startsWith("título=null mensaje=null botones=[Si, No] textos=[¿Nos apoyas"));
        // The reward test answers with BUTTON_POSITIVE, the others with BUTTON_NEGATIVE.
        prompt.getButton(button).performClick();
        assertTrue(AppHost.idleUntil(() -> !prompt.isShowing(), 2000));
        RecyclerView rv = screen.findViewById(R.id.rvEventos);
        TextView empty = screen.findViewById(R.id.noeventos);
        // rows 0 waits for the no-events text to show; otherwise it waits for exactly that many
        // bound rows.
        assertTrue(AppHost.idleUntil(() -> rows > 0 ? rv.getChildCount() == rows : empty.isShown(), 10000));
        return screen;
    }

    /** The events screen with a session (the welcome flow's if none yet). */
    private static ActividadListaEvento list(int rows, int button) {
        // TextUtils.isEmpty covers both null and "", so the welcome flow runs only when
        // Constantes.getTk() has no value yet.
        if (TextUtils.isEmpty(Constantes.getTk())) {
            AppHost.startApp();
        }
        return answered(Robolectric.buildActivity(ActividadListaEvento.class).setup().get(), rows, button);
    }

    /**
     * Returns the first request with this path at or after index from, or null, so a test can also
     * assert that a request was never made.
     */
    private static StubServer.Request seen(String path, int from) {
        List<StubServer.Request> all = AppHost.server().requests();
        for (int i = from; i < all.size(); i++) {
            if (all.get(i).path.equals(path)) {
                return all.get(i);
            }
        }
        return null;
    }

    /** The user agent of the player's request for this stream. */
    private static String stream(String path, int from) {
        // Waits up to 10 s for the player's request and returns its user agent, which shows which
        // agent playback was set up with.
        assertTrue(AppHost.idleUntil(() -> seen(path, from) != null, 10000));
        return seen(path, from).userAgent;
    }

    /** A page's request for this url (the page client reads only getUrl). */
    private static WebResourceRequest request(String url) {
        // The dynamic proxy answers every method call with the Uri of url; that suffices only
        // because getUrl is the one method called.
        return (WebResourceRequest) Proxy.newProxyInstance(EventosTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    /**
     * The channels screen's events button opens the list. It shows two events, and the second
     * row's logo finishes loading. Home finishes the screen. With both events removed, the list
     * shows the no-events text instead.
     */
    @Test
    public void channelScreenOpensTheListWithEventsOrNone() {
        AppHost.startApp();
        ActividadCanales channels = Robolectric.buildActivity(ActividadCanales.class).setup().get();
        channels.findViewById(R.id.fab_eventos).performClick();
        Intent next = AppHost.nextStarted(2000);
        assertEquals(ActividadListaEvento.class.getName(), next.getComponent().getClassName());
        ActividadListaEvento screen = answered(AppHost.launch(next), 2, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.GONE, screen.findViewById(R.id.noeventos).getVisibility());
        // describe lists visible texts depth-first: the toolbar title first, then each row's texts
        // in layout order.
        assertTrue(AppHost.describe(screen).contains("textos: [Demo TV, Liga Nacional, Jornada 18, Atlético Norte, vs, Deportivo Sur, 20/12/2026 18:00, "
                + "Copa Regional, Final, Unión Este, vs, Real Oeste, 16/12/2026 20:00]"));
        ImageView logo = ((RecyclerView) screen.findViewById(R.id.rvEventos)).getChildAt(1).findViewById(R.id.imgVisitante);
        // Glide keeps its request in the view's tag, so the test can wait until the image load
        // completes.
        Request glide = (Request) logo.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        assertTrue(AppHost.idleUntil(glide::isComplete, 10000));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());

        // Index 1 is removed before index 0, so the first removal does not shift the second.
        AppHost.server().data().getAsJsonArray("eventos").remove(1);
        AppHost.server().data().getAsJsonArray("eventos").remove(0);
        screen = list(0, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("No hay eventos disponibles en este momento.", ((TextView) screen.findViewById(R.id.noeventos)).getText().toString());
    }

    /**
     * The first row's event has not started. A tap only toasts: nothing is started and no channel
     * detail is requested.
     */
    @Test
    public void eventNotStartedOnlyToasts() {
        ActividadListaEvento screen = list(2, AlertDialog.BUTTON_NEGATIVE);
        int before = AppHost.server().requests().size();
        ((RecyclerView) screen.findViewById(R.id.rvEventos)).getChildAt(0).performClick();
        assertEquals("Esta transmisión aun no comienza", ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.nextStarted(500));
        assertNull(seen("/v/1.8/iptv/canal/005/", before));
    }

    /**
     * With the value from setTk("sin-sesion") the list is refused: a toast starting with
     * AuthFailureError and the error dialog appear. finally restores the value even if an
     * assertion fails, since restore in this class does not reset it.
     */
    @Test
    public void refusedListShowsTheErrorDialogAndToast() {
        String tk = Constantes.getTk();
        // Starts the stub first, so the activity's request has a server to reach.
        AppHost.server();
        Constantes.setTk("sin-sesion");
        try {
            Robolectric.buildActivity(ActividadListaEvento.class).setup();
            assertTrue(AppHost.idleUntil(() -> ShadowToast.shownToastCount() > 0, 10000));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("AuthFailureError: "));
            assertTrue(AppHost.describe(shownDialog()).matches("título=¡ERROR INESPERADO! mensaje=Por favor .* botones=\\[Reintentar, Salir\\].*"));
        } finally {
            Constantes.setTk(tk);
        }
    }

    /** The live event (the data's second), its channel set to this one, opened from the list. */
    private static ActividadEvento live(String canal) {
        // Sets the second event's canales field. The tap then requests the channel path with the
        // number zero-padded to three digits, e.g. "5" becomes 005 and "14" becomes 014.
        AppHost.server().data().getAsJsonArray("eventos").get(1).getAsJsonObject().addProperty("canales", canal);
        ActividadListaEvento list = list(2, AlertDialog.BUTTON_NEGATIVE);
        int from = AppHost.server().requests().size();
        ((RecyclerView) list.findViewById(R.id.rvEventos)).getChildAt(1).performClick();
        Intent next = AppHost.nextStarted(10000);
        assertEquals(ActividadEvento.class.getName(), next.getComponent().getClassName());
        // Checks that the channel request was answered with status 200 before the event screen is
        // launched.
        assertEquals(200, seen(String.format("/v/1.8/iptv/canal/%03d/", Integer.valueOf(canal)), from).status);
        return AppHost.launch(next);
    }

    /**
     * With channel 5 the screen titles itself Noticias 24, loads the event page and attaches the
     * shared PlayerManager player. The player requests the stream with its own user agent. Resize,
     * fullscreen, cast and back are then exercised in turn.
     */
    @Test
    public void liveEventPlaysTheChannelAndShowsItsPage() {
        int from = AppHost.server().requests().size();
        ActividadEvento screen = live("5");
        assertEquals("Noticias 24", ((TextView) screen.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("http://paginas.example/eventos/2.html", shadowOf((WebView) screen.findViewById(R.id.wvEvento)).getLastLoadedUrl());
        PlayerView player = screen.findViewById(R.id.video_view);
        assertEquals(PlayerManager.getInstance(screen).getPlayer(), player.getPlayer());
        assertEquals("DemoTV-Player/1.8", stream("/live/noticias24.m3u8", from));

        View resize = screen.findViewById(R.id.exo_resize_icon);
        resize.performClick();
        resize.performClick();
        // Each tap advances the player's resize mode, and two taps from the start leave mode 2.
        assertEquals(2, player.getResizeMode());
        View fullscreen = screen.findViewById(R.id.exo_fullscreen_button);
        // Fullscreen moves the same PlayerView into a dialog; the second tap puts it back into
        // main_media_frame.
        fullscreen.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(player, ShadowDialog.getLatestDialog().findViewById(R.id.video_view));
        fullscreen.performClick();
        assertEquals(screen.findViewById(R.id.main_media_frame), player.getParent());
        screen.findViewById(R.id.cast).performClick();
        Intent cast = AppHost.nextStarted(1000);
        assertEquals("video/* http://streams.example/live/noticias24.m3u8", cast.getType() + " " + cast.getDataString());
        screen.findViewById(R.id.btn_atras).performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * Picking the second option and Reproducir retitles the screen Señal 2 and makes the player
     * request /vod/caricaturas.mp4.
     */
    @Test
    public void optionSwitchPlaysTheOtherChannel() {
        ActividadEvento screen = live("5");
        int from = AppHost.server().requests().size();
        screen.findViewById(R.id.c_opt).performClick();
        AlertDialog options = shownDialog();
        assertTrue(AppHost.describe(options).startsWith("título=Elegir otra opción mensaje=null botones=[Reproducir, Cerrar] textos=[Elegir otra opción, Señal 1, Señal 2"));
        // setItemChecked selects the row without a click, so only the positive button triggers
        // playback.
        options.getListView().setItemChecked(1, true);
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView title = screen.findViewById(R.id.txt_title);
        assertTrue(AppHost.idleUntil(() -> title.getText().toString().equals("Señal 2"), 2000));
        assertEquals("DemoTV-Player/1.8", stream("/vod/caricaturas.mp4", from));
    }

    /**
     * Channel 14's stream keeps failing. The screen first shows Reintentando..., then the
     * connection-failure dialog, by which time retryCount reads 5. The negative button finishes
     * the screen.
     */
    @Test
    public void streamErrorsRetryFourTimesThenAsk() {
        ActividadEvento screen = live("14");
        TextView status = screen.findViewById(R.id.textoProgressBar);
        assertTrue(AppHost.idleUntil(() -> status.isShown(), 20000));
        assertEquals("Reintentando...", status.getText().toString());
        AlertDialog failure = shownDialog();
        assertTrue(AppHost.describe(failure).matches("título=¡FALLA DE CONEXIÓN! mensaje=Por favor inténtalo .* botones=\\[Reintentar, Salir\\].*"));
        assertEquals(5, ActividadEvento.retryCount);
        failure.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppHost.idleUntil(screen::isFinishing, 2000));
    }

    /**
     * Channel 7's page is loaded with a Referer header. When the page client intercepts a stream
     * request, the player fetches that stream with the page's user agent instead of the player's.
     */
    @Test
    public void pageEventFindsItsStreamWithTheReferer() {
        int from = AppHost.server().requests().size();
        ActividadEvento screen = live("7");
        WebView page = screen.findViewById(R.id.webView);
        assertEquals("http://paginas.example/canales/deportes-uno.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("http://paginas.example/", shadowOf(page).getLastAdditionalHttpHeaders().get("Referer"));

        // A single tap on the page reads the action bar
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            page.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        }
        // Lets the delayed handling of the tap run.
        AppHost.idleFor(400);

        // Calls the page client directly, as the WebView would when the page requests that stream.
        shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request("http://streams.example/live/noticias24.m3u8"));
        assertEquals("Mozilla/5.0 (Linux; Android 10) DemoTV", stream("/live/noticias24.m3u8", from));
    }

    /**
     * Each console error reloads the page. Loading about:blank first shows the reload: the first
     * two errors bring back spec, the third leaves about:blank. Then 21 s of looper time brings
     * exactly one more dialog.
     */
    @Test
    public void pageScriptErrorsReloadItTwiceThenItsOneWatchdogAsks() {
        WebView page = live("7").findViewById(R.id.webView);
        String spec = "http://paginas.example/canales/deportes-uno.html";
        for (String loaded : new String[]{spec, spec, "about:blank"}) {
            page.loadUrl("about:blank");
            shadowOf(page).getWebChromeClient().onConsoleMessage(new ConsoleMessage("Uncaught TypeError: x is null", "", 1, ConsoleMessage.MessageLevel.ERROR));
            assertEquals(loaded, shadowOf(page).getLastLoadedUrl());
        }
        int shown = ShadowDialog.getShownDialogs().size();
        // Advances only the simulated clock, with no real waiting, so one delayed check fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(AppHost.describe(ShadowDialog.getLatestDialog()).startsWith("título=¡FALLA DE CONEXIÓN! mensaje=El canal esta demorando"));
    }

    /**
     * Closing the ad without a reward toasts a plea, and onRewarded toasts thanks. A close after
     * the reward adds no toast. The points then appear in the settings summary.
     */
    @Test
    public void rewardAddsPointsShownInTheSettings() {
        ActividadListaEvento screen = list(2, AlertDialog.BUTTON_POSITIVE);
        screen.onRewardedVideoAdClosed();
        assertEquals("Por favor apóyanos siempre \uD83D\uDE2D", ShadowToast.getTextOfLatestToast());
        screen.onRewarded(new com.google.android.gms.ads.reward.RewardItem() { });
        assertEquals("Muchas gracias por apóyarnos \uD83D\uDE00 ♥", ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        screen.onRewardedVideoAdClosed();
        assertEquals(toasts, ShadowToast.shownToastCount());
        // A freshly built settings screen reads the stored points into the app_account
        // preference's summary.
        assertEquals("Puntos de usuario: 3", Robolectric.buildActivity(ActividadConfiguracion.class).setup().get()
                .findPreference("app_account").getSummary());
    }
}
