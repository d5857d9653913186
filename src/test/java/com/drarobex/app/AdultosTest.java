/*
 * Robolectric tests of the adult channel screen, reached from the home screen's Adultos button and
 * run against a stub server whose data a test may change. Before each test, the screen's kept
 * lists are reset as for a new process, and the number of earlier server requests is noted so
 * request checks see only this test's. Helpers open the screen, wait for its pager, answer the
 * password prompt, and read tabs and rows. After each test, the shared GET_PUB value and the
 * server data are put back.
 */
package com.drarobex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drarobex.app.actividades.*;
import com.drarobex.app.modelos.Constantes;
import com.drarobex.app.utilidades.SessionManager;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import stubserver.StubServer;

/** The adult section, from the home screen's button, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AdultosTest {

    /**
     * Path of the adult list request; counting its POSTs shows whether the list was fetched or
     * taken from the kept copy.
     */
    private static final String LIST = "/v/1.8/iptv/canales-adulto/";
    /**
     * Toast text shown when the server refuses a request, as with a token it does not accept.
     */
    private static final String REFUSED = "AuthFailureError: com.android.volley.AuthFailureError";
    /**
     * Read when the test instance is made, before a test whose server pub flag changes GET_PUB.
     */
    private final String pub = Constantes.GET_PUB;
    /**
     * Number of server requests made before this test, so requests() counts only its own.
     */
    private int seen;

    /** No app path empties the list cache kept for the process: each test starts as a new process. */
    @Before
    public void newProcess() throws Exception {
        // Counted first, so requests from earlier tests are skipped.
        seen = AppHost.server().requests().size();
        AppHost.newProcess(ActividadCanalesAdulto.class, "cachedCanales", "cachedGeneros");
    }

    @After
    public void restore() throws Exception {
        Constantes.GET_PUB = pub;
        AppHost.server().reload();
    }

    private static ActividadPrincipal home() {
        ActividadPrincipal home = AppHost.startApp();
        // With the start flag false, home links go to the sections; a test that sets it true again
        // sees the series link open ActividadInicio.
        new SessionManager(home).setActive(false);
        return home;
    }

    private static ActividadCanalesAdulto visit(ActividadPrincipal home) {
        AppHost.findText(home.getWindow().getDecorView(), "Adultos").performClick();
        // Clicking only records the started intent; started checks its class and launch then
        // builds the screen from it.
        return AppHost.launch(started(ActividadCanalesAdulto.class));
    }

    private static ActividadCanalesAdulto loaded(ActividadCanalesAdulto screen) {
        ViewPager pager = screen.findViewById(R.id.viewpager);
        // The pager gets its adapter once the list has loaded; up to 10 seconds of idling are
        // allowed.
        assertTrue(AppHost.idleUntil(() -> pager.getAdapter() != null, 10000));
        return screen;
    }

    /** Loaded and unlocked with the right password. */
    private static ActividadCanalesAdulto open(ActividadPrincipal home) {
        ActividadCanalesAdulto screen = loaded(visit(home));
        answer("noche18");
        return screen;
    }

    private static AlertDialog prompt() {
        // The password prompt is told from other dialogs by its pass field; null when none is
        // showing.
        return (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(R.id.pass) != null).findFirst().orElse(null);
    }

    /** Every answer ends in a toast, once the key is read. */
    private static void answer(String password) {
        int toasts = ShadowToast.shownToastCount();
        AlertDialog dialog = prompt();
        ((EditText) dialog.findViewById(R.id.pass)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits on the toast count rather than its text, so a toast that repeats the previous text
        // still counts.
        assertTrue(AppHost.idleUntil(() -> ShadowToast.shownToastCount() > toasts, 5000));
    }

    private static boolean locked(ActividadCanalesAdulto screen) {
        // Locked means the window ignores touches, which holds while the prompt is up.
        return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }

    private List<String> requests(String path) {
        List<StubServer.Request> all = AppHost.server().requests();
        // Only requests after seen, written as method and status, e.g. "POST 200".
        return all.subList(seen, all.size()).stream().filter(r -> r.path.equals(path))
                .map(r -> r.method + " " + r.status).collect(Collectors.toList());
    }

    private static boolean loading() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    private static View page(ActividadCanalesAdulto screen, int id) {
        // Finds the tab page by the genre id in its fragment arguments; get fails the test when no
        // page with a view exists.
        return screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getArguments().getInt("id") == id && f.getView() != null).findFirst().get().getView();
    }

    private static List<String> names(View page) {
        // A short idle lets the list lay out its rows; only rows already laid out are read.
        AppHost.idleFor(50);
        RecyclerView list = page.findViewById(R.id.recyclerview);
        return IntStream.range(0, list.getChildCount()).mapToObj(list::getChildAt)
                .map(v -> ((TextView) v.findViewById(R.id.item_name)).getText().toString()).collect(Collectors.toList());
    }

    /**
     * Clicks the parent of the name's text view, the row view.
     */
    private static void tap(View page, String name) {
        ((View) AppHost.findText(page, name).getParent()).performClick();
    }

    private static Intent started(Class<?> type) {
        // Fails when nothing starts within 5 seconds or another activity starts.
        Intent intent = AppHost.nextStarted(5000);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void lockAsksUntilTheRightPassword() throws Exception {
        ActividadCanalesAdulto screen = loaded(visit(home()));
        // The screen starts locked, and the prompt cannot be dismissed by back or by tapping
        // outside.
        assertTrue(locked(screen));
        assertFalse(shadowOf(prompt()).isCancelable());
        // Without the key in its data the server drops the connection: asked again, still locked.
        AppHost.server().data().remove("adultos");
        answer("noche18");
        assertEquals("Error de conexión, intentelo nuevamente.", ShadowToast.getTextOfLatestToast());
        assertTrue(locked(screen));
        // Data restored and the count reset, so the last check counts only the two later answers.
        AppHost.server().reload();
        seen = AppHost.server().requests().size();
        answer("noche");
        assertEquals("Clave incorrrecta, intentelo nuevamente.", ShadowToast.getTextOfLatestToast());
        assertTrue(locked(screen));
        answer("noche18");
        assertEquals("Disfruta del contenido", ShadowToast.getTextOfLatestToast());
        assertFalse(locked(screen));
        assertNull(prompt());
        // Each of the two later answers fetched /xxx.txt, the wrong one included, so the key is
        // read from the server on every try.
        assertEquals(Arrays.asList("GET 200", "GET 200"), requests("/xxx.txt"));
    }

    /** Taps the settings' adult switch, reached from the configuracion view. */
    private static void adultSwitch(ActividadCanalesAdulto screen, boolean on) {
        // Row 2 of the settings list is the adult switch; the tap toggles it and the stored flag
        // is checked.
        screen.findViewById(R.id.configuracion).performClick();
        ActividadConfiguracion settings = AppHost.launch(started(ActividadConfiguracion.class));
        ListView list = settings.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(on, new SessionManager(settings).isAdultSwitchOn());
    }

    @Test
    public void switchOnSparesTheKeyUntilTurnedOffAndCancelCloses() {
        ActividadPrincipal home = home();
        // The second visit is still prompted, as open answers it; only the visit after that unlock
        // opens without a prompt.
        adultSwitch(open(home), true);
        open(home);
        ActividadCanalesAdulto third = loaded(visit(home));
        assertFalse(locked(third));
        assertNull(prompt());

        // Turning the switch off brings the lock back on the next visit.
        adultSwitch(third, false);
        ActividadCanalesAdulto fourth = loaded(visit(home));
        assertTrue(locked(fourth));
        // The prompt's negative button closes the screen.
        prompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AppHost.idleUntil(fourth::isFinishing, 1000));
    }

    @Test
    public void oneTabPerGenreWithItsChannelsOnTheNoAdPathAndLater() {
        // Turns the server's pub flag on; the home screen copies it into GET_PUB, which the After
        // step restores.
        AppHost.server().data().addProperty("pub", "true");
        ActividadPrincipal home = home();
        assertEquals("true", Constantes.GET_PUB);
        ActividadCanalesAdulto screen = open(home);
        // No loading dialog is left showing on this path.
        assertFalse(loading());
        TabLayout tabs = screen.findViewById(R.id.tabs);
        // Two genres become two tabs, in the order the server gives.
        assertEquals("2 Premium Clásicos", tabs.getTabCount() + " " + tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText());
        assertEquals(Arrays.asList("Noche Uno", "Noche Web"), names(page(screen, 40)));
        assertEquals(Arrays.asList("Clásico Nocturno"), names(page(screen, 41)));
        ImageView image = ((RecyclerView) page(screen, 40).findViewById(R.id.recyclerview)).getChildAt(0).findViewById(R.id.cimg);
        // Channel images load in the background, so the first row's image is waited for.
        assertTrue(AppHost.idleUntil(() -> image.getDrawable() != null, 5000));

        // Later visits take the kept list and still attach their tabs.
        for (int i = 0; i < 5; i++) {
            loaded(visit(home));
        }
        // Six visits in all, yet a single list POST: later visits use the kept list.
        assertEquals(Arrays.asList("POST 200"), requests(LIST));
    }

    @Test
    public void channelTapReachesThePlayersIntents() {
        ActividadCanalesAdulto screen = open(home());
        tap(page(screen, 40), "Noche Uno");
        Intent player = started(ActividadReproductor.class);
        // The expected extras come from the player's own intent factory and are compared as text.
        Intent expected = ActividadReproductor.createIntent(screen, "http://streams.example/live/noche-uno.m3u8",
                "Noche Uno", "DemoTV-Player/1.8", "canal-adulto", 1);
        assertEquals(expected.getExtras().toString(), player.getExtras().toString());
        // Tapping a channel fetches its details by id once before the player starts.
        assertEquals(Arrays.asList("POST 200"), requests("/v/1.8/iptv/canal/101/"));
        assertFalse(loading());

        tap(page(screen, 40), "Noche Web");
        Intent web = started(VideoWebPlayerActivity.class);
        // The web player gets its fields joined by ___ in one extra.
        assertEquals("http://paginas.example/canales/noche-web.html___null___streams.example___.*\\.m3u8.*", web.getStringExtra("VIDEO_URL"));
        assertEquals("Mozilla/5.0 (Linux; Android 10) DemoTV canal", web.getStringExtra("VIDEO_UA") + " " + web.getStringExtra("VIDEO_CAT"));
    }

    @Test
    public void searchFiltersTheShownTabByName() {
        ActividadCanalesAdulto screen = open(home());
        // Search ignores case: WEB matches Noche Web.
        AppHost.search(screen).setQuery("WEB", false);
        assertEquals(Arrays.asList("Noche Web"), names(page(screen, 40)));

        // Another tab searches its own list; the one filtered before is listed whole again.
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The second tab has no match for uno, while the first tab's earlier filter is cleared.
        AppHost.search(screen).setQuery("uno", false);
        assertEquals(Arrays.asList(), names(page(screen, 41)));
        assertEquals(Arrays.asList("Noche Uno", "Noche Web"), names(page(screen, 40)));
    }

    @Test
    public void promoShareDrawerSettingsAndBack() {
        // A third genre with id 30 adds a tab whose page shows a promo button.
        AppHost.server().data().getAsJsonArray("generosAdultos").add(JsonParser.parseString("{\"id\":30,\"nombre\":\"Deportes\"}"));
        ActividadCanalesAdulto screen = open(home());
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(2);
        // A short idle lets the third page be created before it is read.
        AppHost.idleFor(50);
        page(screen, 30).findViewById(R.id.promo_deportes).performClick();
        assertEquals("http://tvapp.example/apk-deportes", AppHost.nextStarted(1000).getDataString());

        screen.findViewById(R.id.fab).performClick();
        // The fab starts a chooser whose EXTRA_INTENT holds the share intent.
        Intent share = AppHost.nextStarted(1000).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://mediaapp.example/apk"));

        screen.findViewById(R.id.configuracion).performClick();
        started(ActividadConfiguracion.class);

        android.view.Menu drawer = ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu();
        // Opening settings did not finish this screen; the channels item in the drawer does.
        assertFalse(screen.isFinishing());
        drawer.performIdentifierAction(R.id.nav_canales, 0);
        started(ActividadCanales.class);
        assertTrue(screen.isFinishing());
        // With the start flag back on, the series item leads to ActividadInicio instead.
        new SessionManager(screen).setActive(true);
        drawer.performIdentifierAction(R.id.nav_series, 0);
        started(ActividadInicio.class);
        // Back goes to the home screen.
        screen.onBackPressed();
        started(ActividadPrincipal.class);
    }

    private static String error() {
        // Dialog text with its texts part cut off.
        return AppHost.describe(ShadowDialog.getLatestDialog()).replaceAll(" textos=.*", "");
    }

    @Test
    public void refusedRequestsAndMalformedListShowTheirErrors() throws Exception {
        ActividadPrincipal home = home();
        ActividadCanalesAdulto screen = open(home);
        String session = Constantes.getTk();
        // A token the server does not accept makes the channel request end in 401.
        Constantes.setTk("0123456789abcdef0123456789abcdef");
        tap(page(screen, 41), "Clásico Nocturno");
        assertTrue(loading());
        assertTrue(AppHost.idleUntil(() -> !loading(), 10000));
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertTrue(requests("/v/1.8/iptv/canal/103/").contains("POST 401"));
        // Nothing is started after a refused request.
        assertNull(AppHost.nextStarted(100));

        Constantes.setTk(session);
        // With tipo removed from every channel, the tap ends in the report-error toast and starts
        // nothing.
        AppHost.server().data().getAsJsonArray("canalesAdultos").forEach(c -> c.getAsJsonObject().remove("tipo"));
        tap(page(screen, 41), "Clásico Nocturno");
        assertTrue(AppHost.idleUntil(() -> !loading(), 10000));
        assertEquals("Error: Informenos de este error por favor", ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.nextStarted(100));
        Constantes.setTk("0123456789abcdef0123456789abcdef");

        // Resetting as for a new process empties the kept lists, so the next visit fetches the
        // list with the bad token and is refused.
        newProcess();
        int toasts = ShadowToast.shownToastCount();
        ActividadCanalesAdulto refused = visit(home);
        assertTrue(AppHost.idleUntil(() -> ShadowToast.shownToastCount() > toasts, 10000));
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        String unexpected = "título=¡ERROR INESPERADO! mensaje=Por favor intente nuevamente o contacte al administrador botones=[Reintentar, Salir]";
        assertEquals(unexpected, error());
        // button1 is Reintentar: it finishes the screen and starts it again.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(AppHost.idleUntil(refused::isFinishing, 1000));
        started(ActividadCanalesAdulto.class);

        Constantes.setTk(session);
        // With the genres gone from the data, the list POST succeeds yet the same error dialog
        // appears.
        AppHost.server().data().remove("generosAdultos");
        visit(home);
        // Waits for both the successful list POST and the error dialog.
        assertTrue(AppHost.idleUntil(() -> requests(LIST).contains("POST 200") && error().startsWith("título=¡"), 10000));
        assertEquals(unexpected, error());
    }
}
