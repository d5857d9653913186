/*
 * Robolectric tests of ActividadCanales against the stub server. They cover tab titles and per-tab
 * lists, the grid's column count, favourites that survive a simulated new process, toolbar search,
 * what each tap starts, drawer and back navigation, and the error dialog for a malformed or
 * refused answer. open and ready build a usable screen, page shows one tab's fragment, and started
 * turns whatever the app launched into a short comparable string. Tests edit server data and
 * static values; restore undoes them afterwards, and newProcess clears the static channel cache so
 * the next open requests the list again.
 */
package com.drarobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drarobex.app.actividades.ActividadCanales;
import app.series.ui.ChannelListFragment;
import com.drarobex.app.modelos.Constantes;
import com.drarobex.app.utilidades.ColumnCounter;
import com.drarobex.app.utilidades.FavoritesStore;
import com.drarobex.app.utilidades.SessionManager;
import com.google.gson.JsonArray;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/** The live-channel section: tabs, lists, favourites, search, playback, navigation, errors. */
@RunWith(RobolectricTestRunner.class)
public class CanalesTest {

    /**
     * Captured when each test instance is created, before the test changes anything, so restore
     * can put back the values of Constantes.getTk() and GET_PUB.
     */
    private final String tk = Constantes.getTk();
    private final String pub = Constantes.GET_PUB;

    /**
     * Runs after every test: it restores the captured static values and asks the server to reload
     * its data, so edits such as removing generos or tipo are not meant to reach the next test.
     */
    @After
    public void restore() throws Exception {
        Constantes.setTk(tk);
        Constantes.GET_PUB = pub;
        AppHost.server().reload();
    }

    /** The channel cache lives as long as the process, and no app path empties it. */
    private static void newProcess() throws Exception {
        // Clears both static fields of ActividadCanales, so the next open must request the list
        // again.
        AppHost.newProcess(ActividadCanales.class, "channels", "genres");
    }

    private static long requests(String path) {
        // Counts every recorded request with exactly this path. The record spans earlier calls, so
        // tests compare a before count with an after count.
        return AppHost.server().requests().stream().filter(r -> r.path.equals(path)).count();
    }

    /** The screen with its tabs attached; a session first when the list must be requested. */
    private static ActividadCanales open() {
        // A null cache means the list must be fetched, which needs the session that the welcome
        // flow sets up. With the cache filled, the screen builds without a session.
        if (ActividadCanales.getChannels() == null) {
            AppHost.startApp();
        }
        return ready(Robolectric.buildActivity(ActividadCanales.class).setup().get());
    }

    private static ActividadCanales ready(ActividadCanales screen) {
        ViewPager pager = screen.findViewById(R.id.viewpager);
        // The screen is ready once the pager has its adapter and the latest dialog, the loading
        // one, has closed. The screen is expected to have shown a dialog by then, since
        // getLatestDialog is dereferenced.
        assertTrue(AppHost.idleUntil(() -> pager.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing(), 10000));
        return screen;
    }

    /** The page of the tab at this position (genres 3, 4, 5 after Favoritos and Todos), shown. */
    private static View page(ActividadCanales screen, int position) {
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(position);
        // Gives the pager time to attach the selected page's fragment view.
        AppHost.idleFor(50);
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            // Positions 0 and 1 match fragment ids 0 and 1. From position 2 on, the id is position
            // + 1, so position 3 looks for id 4. Only fragments that already have a view count.
            if (fragment.getArguments().getInt("id") == (position < 2 ? position : position + 1) && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + position);
    }

    private static List<String> names(View page) {
        RecyclerView list = page.findViewById(R.id.recyclerview);
        List<String> names = new ArrayList<>();
        // Reads only the rows the RecyclerView has bound as children, in on-screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText().toString());
        }
        return names;
    }

    private static View item(View page, String name) {
        // The row is the parent of the text holding the name. findText returns null for a name
        // that is not shown, so this throws in that case.
        return (View) AppHost.findText(page, name).getParent();
    }

    private static int icon(ImageView view) {
        // Compares icons by the resource id the drawable was created from, not by their pixels.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static boolean emptyText(View page) {
        // Checks only this view's own visibility, not its parents', so the result is read per
        // page.
        return page.findViewById(R.id.textofav).getVisibility() == View.VISIBLE;
    }

    /** The screen, with its extras, or the link that the next intent opens. */
    private static String started() {
        // Waits up to 5 s; if nothing started, next is null and this throws, so callers expect a
        // launch.
        Intent next = AppHost.nextStarted(5000);
        if (next.getComponent() == null) {
            return next.getAction().replace("android.intent.action.", "") + " " + next.getDataString();
        }
        // A TreeMap sorts extras by key, so the string is stable, e.g. VIDEO_CAT before
        // VIDEO_NOMBRE.
        TreeMap<String, Object> extras = new TreeMap<>();
        // With no extras the loop runs over the empty map's own key set and adds nothing.
        for (String key : next.getExtras() == null ? extras.keySet() : next.getExtras().keySet()) {
            extras.put(key, next.getExtras().get(key));
        }
        // The short class name without its package segment, e.g. "ActividadListaEvento". The
        // sorted extras are appended only when there are any.
        return next.getComponent().getShortClassName().replace(".actividades.", "") + (extras.isEmpty() ? "" : " " + extras);
    }

    /**
     * With pub set to true, the first open shows a non-cancelable loading dialog and makes exactly
     * one list request, and the events button is visible. A second open reuses the static cache,
     * so the count stays at before + 1 and the screen still has five tabs.
     */
    @Test
    public void opensWithTabsAndNoAdThenFromTheCache() throws Exception {
        AppHost.server().data().addProperty("pub", "true");
        AppHost.startApp();
        // Cleared after the welcome flow, so open runs it again and must request the list itself.
        newProcess();
        long before = requests("/v/1.8/iptv/canales/");
        ActividadCanales screen = open();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Cargando contenido...", shadowOf((ProgressDialog) loading).getMessage());
        assertFalse(shadowOf(loading).isCancelable());
        assertEquals(before + 1, requests("/v/1.8/iptv/canales/"));
        TabLayout tabs = screen.findViewById(R.id.tabs);
        String[] titles = new String[tabs.getTabCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = tabs.getTabAt(i).getText().toString();
        }
        assertEquals("[Favoritos, Todos (4), Noticias, Deportes, Infantil]", Arrays.toString(titles));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fab_eventos).getVisibility());

        ActividadCanales again = open();
        assertEquals(before + 1, requests("/v/1.8/iptv/canales/"));
        assertEquals(5, ((TabLayout) again.findViewById(R.id.tabs)).getTabCount());
    }

    @Test
    public void eachTabListsItsChannelsInAGrid() {
        ActividadCanales screen = open();
        assertEquals(Arrays.asList("Nova Deportes"), names(page(screen, 0)));
        View all = page(screen, 1);
        assertEquals(Arrays.asList("Noticias 24", "Deportes Uno", "Caricaturas", "Mundo Noticias"), names(all));
        assertEquals(Arrays.asList("Noticias 24", "Mundo Noticias"), names(page(screen, 2)));
        assertEquals(Arrays.asList("Deportes Uno"), names(page(screen, 3)));
        assertEquals(Arrays.asList("Caricaturas"), names(page(screen, 4)));

        RecyclerView grid = all.findViewById(R.id.recyclerview);
        assertEquals(new ColumnCounter(screen, R.layout.item_lista_canales).getColumnCount(),
                ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        ImageView logo = item(page(screen, 1), "Noticias 24").findViewById(R.id.cimg);
        // The logo starts as logo_gris and changes once the image load completes, within 5 s.
        assertTrue(AppHost.idleUntil(() -> icon(logo) != R.drawable.logo_gris, 5000));
    }

    @Test
    public void favouriteButtonTogglesRefreshesTheFavouritesTabAndIsKept() throws Exception {
        ActividadCanales screen = open();
        ImageView like = item(page(screen, 1), "Noticias 24").findViewById(R.id.fav_btn);
        like.performClick();
        assertEquals(R.drawable.ic_liked, icon(like));
        assertEquals("Canal Noticias 24 agregado a favoritos", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Nova Deportes", "Noticias 24"), names(page(screen, 0)));

        newProcess();
        screen = open();
        assertEquals(R.drawable.ic_liked, icon(item(page(screen, 1), "Noticias 24").findViewById(R.id.fav_btn)));
        View favourites = page(screen, 0);
        assertEquals(Arrays.asList("Nova Deportes", "Noticias 24"), names(favourites));
        assertFalse(emptyText(favourites));
        item(favourites, "Noticias 24").findViewById(R.id.fav_btn).performClick();
        assertEquals("Canal Noticias 24 eliminado de favoritos", ShadowToast.getTextOfLatestToast());
        // The store is keyed by channel id; 5 is the id of Noticias 24 in the stub data, matching
        // /canal/005/ in the event tests.
        assertFalse(new FavoritesStore(screen).isFavorite(5));
        favourites = page(screen, 0);
        assertEquals(Arrays.asList("Nova Deportes"), names(favourites));
        // Nova Deportes is listed from the start without a like, yet the empty text still shows
        // once the last liked channel is gone.
        assertTrue(emptyText(favourites));
        assertFalse("the empty-favourites text stays on its own tab", emptyText(page(screen, 1)));
    }

    @Test
    public void favouritesTabIsRefreshedAfterARotation() {
        open();
        ActivityController<ActividadCanales> rotated = Robolectric.buildActivity(ActividadCanales.class).setup();
        ActividadCanales screen = ready(rotated.recreate().get());
        item(page(screen, 1), "Caricaturas").findViewById(R.id.fav_btn).performClick();
        assertEquals(Arrays.asList("Nova Deportes", "Caricaturas"), names(page(screen, 0)));
        item(page(screen, 0), "Caricaturas").findViewById(R.id.fav_btn).performClick();
        assertEquals(Arrays.asList("Nova Deportes"), names(page(screen, 0)));
    }

    /**
     * setQuery without submitting filters as the user types. "NOTI" matches both news channels
     * regardless of case, and an empty query restores all four in their original order.
     */
    @Test
    public void searchFiltersTheTabAndClearingRestoresIt() {
        ActividadCanales screen = open();
        page(screen, 1);
        AppHost.idleFor(100);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.accion_buscar).getActionView();
        search.setQuery("NOTI", false);
        assertEquals(Arrays.asList("Noticias 24", "Mundo Noticias"), names(page(screen, 1)));
        search.setQuery("", false);
        assertEquals(Arrays.asList("Noticias 24", "Deportes Uno", "Caricaturas", "Mundo Noticias"), names(page(screen, 1)));
    }

    @Test
    public void searchWithAnEmptyChannelListFindsNothing() throws Exception {
        // An empty channel array from the server. Both static caches are cleared, so the screen
        // really loads the empty list and search over it yields no rows.
        AppHost.server().data().add("canales", new JsonArray());
        newProcess();
        AppHost.newProcess(ChannelListFragment.class, "channelsById");
        ActividadCanales screen = open();
        page(screen, 1);
        AppHost.idleFor(100);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.accion_buscar).getActionView()).setQuery("NOTI", false);
        assertEquals(Arrays.asList(), names(page(screen, 1)));
        // Clears the cache again, so the empty list does not carry over to later tests in the same
        // process.
        newProcess();
    }

    /**
     * Each kind of channel starts something different. Deportes Uno opens VideoWebPlayerActivity
     * with four parts joined by "___" in VIDEO_URL and closes the loading dialog. Noticias 24
     * opens ActividadReproductor on its stream. Nova Deportes opens a VIEW link. Once tipo is
     * removed from every channel, the same tap closes the loading dialog and shows an error toast
     * instead.
     */
    @Test
    public void tappingAChannelPlaysItsStream() {
        AppHost.startApp();
        ActividadCanales screen = open();
        item(page(screen, 1), "Deportes Uno").performClick();
        assertEquals("Cargando contenido...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        assertEquals("VideoWebPlayerActivity {VIDEO_CAT=canal, VIDEO_NOMBRE=Deportes Uno, VIDEO_OFP=, VIDEO_UA=Mozilla/5.0 (Linux; "
                + "Android 10) DemoTV, VIDEO_URL=http://paginas.example/canales/deportes-uno.html___http://paginas.example/___"
                + "streams.example___.*\\.m3u8.*}", started());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        item(page(screen, 1), "Noticias 24").performClick();
        assertEquals("ActividadReproductor {VIDEO_CAT=canal, VIDEO_NOMBRE=Noticias 24, VIDEO_TIPO=1, VIDEO_UA=DemoTV-Player/1.8, "
                + "VIDEO_URL=http://streams.example/live/noticias24.m3u8}", started());
        item(page(screen, 0), "Nova Deportes").performClick();
        assertEquals("VIEW http://nova.example/apk-deportes", started());

        // The data is edited after the list was cached, and the tap still ends in the error. This
        // shows the tap's outcome depends on the server's answer at tap time, not on the cached
        // list.
        AppHost.server().data().getAsJsonArray("canales").forEach(c -> c.getAsJsonObject().remove("tipo"));
        item(page(screen, 1), "Noticias 24").performClick();
        assertTrue(AppHost.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
        assertEquals("Error: Informenos de este error por favor", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fires each drawer item as a menu action and records what it started, in order. Each entry
     * waits up to 5 s.
     */
    private static List<String> drawer(ActividadCanales screen, int... ids) {
        List<String> opened = new ArrayList<>();
        for (int id : ids) {
            ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
            opened.add(started());
        }
        return opened;
    }

    /**
     * The share button starts a chooser, the events button and settings open their screens. With
     * an active session, the movie, series and adult items all go to ActividadInicio and the
     * screen finishes. With the session inactive they open their own screens, and back goes to
     * ActividadPrincipal.
     */
    @Test
    public void buttonsDrawerAndBackOpenTheirScreens() {
        ActividadCanales screen = open();
        screen.findViewById(R.id.fab).performClick();
        // The share intent is a chooser titled Compartir, wrapping a text/plain intent that is
        // read back from EXTRA_INTENT.
        Intent share = AppHost.nextStarted(1000);
        assertEquals("Compartir", share.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/plain", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        screen.findViewById(R.id.fab_eventos).performClick();
        assertEquals("ActividadListaEvento", started());
        screen.findViewById(R.id.configuracion).performClick();
        assertEquals("ActividadConfiguracion", started());
        assertEquals(Arrays.asList("ActividadInicio", "ActividadInicio", "ActividadInicio", "VIEW http://www.streamhub.example/fb",
                "VIEW http://www.streamhub.example/tg", "ActividadPreguntas", "ActividadContacto", "ActividadPrivacidad"),
                drawer(screen, R.id.nav_peliculas, R.id.nav_series, R.id.nav_adultos, R.id.nav_fb, R.id.nav_tg,
                        R.id.nav_preguntas, R.id.nav_contacto, R.id.nav_privacidad));
        assertTrue(screen.isFinishing());

        // Marks the session inactive, so the same three drawer items take their own screens.
        new SessionManager(screen).setActive(false);
        screen = open();
        assertEquals(Arrays.asList("ActividadPeliculas", "ActividadSeries", "ActividadCanalesAdulto"),
                drawer(screen, R.id.nav_peliculas, R.id.nav_series, R.id.nav_adultos));
        screen.onBackPressed();
        assertEquals("ActividadPrincipal", started());
    }

    private static Dialog errorDialog() {
        // Waits until the latest dialog is something other than the loading ProgressDialog, i.e.
        // the error has replaced it.
        assertTrue(AppHost.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The rendered dialog is also the assertion message, so a failure shows what was actually
        // on screen.
        assertTrue(AppHost.describe(dialog), AppHost.describe(dialog).startsWith("título=¡ERROR INESPERADO! "
                + "mensaje=Por favor intente nuevamente o contacte al administrador botones=[Reintentar, Salir]"));
        return dialog;
    }

    /**
     * With generos missing, the screen shows the error. Reintentar (button1) finishes it and
     * relaunches the same screen. With the value from setTk("caducado") the server refuses: the
     * toast shows AuthFailureError, and Salir (button2) finishes the screen.
     */
    @Test
    public void malformedOrRefusedAnswerShowsTheErrorToRetryOrLeave() throws Exception {
        AppHost.server().data().remove("generos");
        AppHost.startApp();
        newProcess();
        ActividadCanales screen = Robolectric.buildActivity(ActividadCanales.class).setup().get();
        errorDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(AppHost.idleUntil(screen::isFinishing, 1000));
        Intent retry = AppHost.nextStarted(1000);
        // Retry is an explicit intent for ActividadCanales, which launch rebuilds as the system
        // would.
        assertEquals(ActividadCanales.class.getName(), retry.getComponent().getClassName());

        Constantes.setTk("caducado");
        ActividadCanales again = AppHost.launch(retry);
        Dialog dialog = errorDialog();
        assertEquals("AuthFailureError: com.android.volley.AuthFailureError", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(android.R.id.button2).performClick();
        assertTrue(AppHost.idleUntil(again::isFinishing, 1000));
    }
}
