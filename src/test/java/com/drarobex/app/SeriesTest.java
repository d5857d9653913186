/*
 * Robolectric tests of the series section against the AppHost stub server: home screen, login, the
 * Series button, the tabbed grid inside TabsPagerAdapter, the detail screen with its information
 * and seasons tabs, the episode source dialogs and the players they start. Helpers chain: open()
 * logs in and launches the list, shown() waits for three tabs and a filled grid, detail() taps a
 * series, click() and sources() tap rows of the seasons list and pick() chooses a source. Tests
 * edit the server's data in place or clear cached static fields through AppHost.newProcess, and
 * the @After hook restores GET_PUB and reloads the data.
 */
package com.drarobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drarobex.app.actividades.ActividadDetalleSerie;
import com.drarobex.app.actividades.ActividadInicio;
import com.drarobex.app.actividades.ActividadReproductor;
import com.drarobex.app.actividades.ActividadSeries;
import com.drarobex.app.modelos.Constantes;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.series.ui.SerieDetailFragment;
import app.series.ui.SerieSeasonsFragment;
import app.series.ui.adapters.TabsPagerAdapter;

/** The series section: tabs, search, the detail's two tabs, seasons, episodes and their players. */
@RunWith(RobolectricTestRunner.class)
public class SeriesTest {

    /**
     * Captured per test instance before the test runs, as JUnit 4 builds one instance per test
     * method.
     */
    private final String ads = Constantes.GET_PUB;

    @After
    public void restore() throws Exception {
        Constantes.GET_PUB = ads;
        // Undoes the edits tests make to the server's JSON data.
        AppHost.server().reload();
    }

    /** No app path empties the cache: a new process. */
    private static void newProcess() throws Exception {
        // Clears the named fields of ActividadSeries, so the next screen fetches the list again;
        // the first test counts on exactly one fetch after this.
        AppHost.newProcess(ActividadSeries.class, "seriesCache", "generosCache");
    }

    /**
     * The request log accumulates, so tests compare a count taken before with one taken after.
     */
    private static long requests(String path) {
        return AppHost.server().requests().stream().filter(r -> r.path.equals(path)).count();
    }

    /**
     * Enters the login key and continues; consuming the started intent here keeps later
     * nextStarted calls on the screen the test opens next.
     */
    private static void login() {
        ActividadInicio login = Robolectric.buildActivity(ActividadInicio.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextUrlVacio)).setText("demo2026");
        login.findViewById(R.id.btn_cont).performClick();
        AppHost.nextStarted(2000);
    }

    /** The home screen's Series button, after the login key. */
    private static ActividadSeries open() {
        Activity home = AppHost.startApp();
        login();
        AppHost.findText(home.getWindow().getDecorView(), "Series").performClick();
        // Launches the intent the Series button started and returns that screen.
        return AppHost.launch(AppHost.nextStarted(2000));
    }

    private static ActividadSeries shown(ActividadSeries screen) {
        // Waits up to 5000 ms for three tabs and a current page whose grid has laid-out children.
        assertTrue(AppHost.idleUntil(() -> tabs(screen) == 3 && grid(screen) != null && grid(screen).getChildCount() > 0, 5000));
        return screen;
    }

    private static int tabs(Activity screen) {
        return ((TabLayout) screen.findViewById(R.id.tabs)).getTabCount();
    }

    private static RecyclerView grid(ActividadSeries screen) {
        ViewPager pager = screen.findViewById(R.id.viewpager);
        // The grid is the root view of the current page's fragment, so this is null before that
        // fragment has created its view.
        return (RecyclerView) ((TabsPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    private static int search(ActividadSeries screen, String text) {
        ((SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.accion_buscar).getActionView()).setQuery(text, false);
        // setQuery without submit filters as the text changes; the adapter count counts all
        // matching items, not only laid-out children.
        return grid(screen).getAdapter().getItemCount();
    }

    /** Taps a series of the shown grid: the loading dialog, closed on the detail screen. */
    private static Activity detail(ActividadSeries screen, int position) {
        // Position is among the laid-out children of the grid, so it follows any active filter.
        grid(screen).getChildAt(position).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Cargando contenido...", shadowOf((ProgressDialog) loading).getMessage());
        Activity detail = AppHost.launch(AppHost.nextStarted(5000));
        // The loading dialog shown on the tap must be closed once the detail screen is launched.
        assertFalse(loading.isShowing());
        // Lets the detail's fragments load their content before the test reads them.
        AppHost.idleFor(300);
        return detail;
    }

    private static String click(Activity detail, int row) {
        ExpandableListView list = detail.findViewById(R.id.simple_expandable_listview);
        // Row is a flat position over group rows and the child rows of expanded groups. With
        // season 1 open and its 2 episodes shown, row 1 is episode 1 and row 3 is the season 2
        // group.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        AppHost.idleFor(100);
        return AppHost.describe(detail);
    }

    private static AlertDialog sources(Activity detail, int row) {
        click(detail, row);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The loading dialog closes on the player's intent. */
    private static Intent pick(AlertDialog sources, int index) {
        ListView items = sources.getListView();
        // Picks a source by flat list position; afterwards neither the source dialog nor the
        // latest dialog may still show.
        items.performItemClick(items.getChildAt(index), index, index);
        Intent next = AppHost.nextStarted(3000);
        assertFalse(sources.isShowing() || ShadowDialog.getLatestDialog().isShowing());
        return next;
    }

    @Test
    public void opensWithTabsThenFromTheCacheOnALaterVisit() throws Exception {
        // Starts from empty caches so the first visit must fetch the series list.
        newProcess();
        long before = requests("/v/1.8/vod/series/");
        ActividadSeries screen = open();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog can't be cancelled by the user.
        assertEquals("Cargando contenido... false", shadowOf((ProgressDialog) loading).getMessage() + " " + shadowOf(loading).isCancelable());
        assertFalse(shown(screen) == null || loading.isShowing());
        // The first tab's label carries the count of all series, here 3.
        assertTrue(AppHost.describe(screen).contains("Todos (3), Drama, Animación]"));
        assertEquals(3, grid(screen).getChildCount());
        assertTrue(grid(screen).getLayoutManager() instanceof GridLayoutManager);

        // A later visit builds its tabs from the cache, also when the task's worker runs after the
        // screen is shown.
        List<Runnable> held = new ArrayList<>();
        // Holds the task's background runnable instead of running it, so the second screen is set
        // up before its worker has run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActividadSeries again = Robolectric.buildActivity(ActividadSeries.class).setup().get();
        ShadowPausedAsyncTask.reset();
        // Runs the held worker on a real thread and waits for it, the late-worker case the comment
        // above names.
        Thread worker = new Thread(held.get(0));
        worker.start();
        worker.join();
        shown(again);
        // Only one list request across both visits: the second screen built its tabs from the
        // cache.
        assertEquals(before + 1, requests("/v/1.8/vod/series/"));
    }

    @Test
    public void searchFiltersTheShownTabByName() {
        ActividadSeries screen = shown(open());
        // "ROB" matches one of the three series, so matching ignores case.
        assertEquals(1, search(screen, "ROB"));
        assertEquals(3, search(screen, ""));
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(1).select();
        AppHost.idleFor(200);
        assertEquals(2, search(screen, ""));
        assertEquals(1, search(screen, "veci"));
        AppHost.idleFor(100);
        // Position 0 of the filtered grid opens the series that matched "veci", not the first of
        // the full list.
        assertTrue(AppHost.describe(detail(screen, 0)).contains("Ana Lobo"));
    }

    @Test
    public void detailShowsInformationAndSeasonsOneOpenAtATime() {
        Activity detail = detail(shown(open()), 0);
        assertEquals("La Hacienda", ((CollapsingToolbarLayout) detail.findViewById(R.id.collapsing_toolbar)).getTitle());
        assertTrue(AppHost.idleUntil(() -> ((ImageView) detail.findViewById(R.id.image)).getDrawable() != null, 3000));
        assertEquals(8.2f, ((RatingBar) detail.findViewById(R.id.movieRating)).getRating(), 0.01f);
        String shown = AppHost.describe(detail);
        assertTrue(shown, shown.contains("Información , Temporadas, Género: Drama, Familia, Director: Rosa Medina, Elenco: Julia Paz, Nora Díaz, Tres hermanas heredan una hacienda en ruinas., "
                + "Temporada 1, 2 capítulos, Temporada 2, 1 capítulos, Temporada 3, 0 capítulos]"));
        // The product is above zero only if each of the three season images was requested at least
        // once.
        assertTrue(requests("/series/21-t1.jpg") * requests("/series/21-t2.jpg") * requests("/series/21-t3.jpg") > 0);

        ExpandableListView seasons = detail.findViewById(R.id.simple_expandable_listview);
        assertTrue(click(detail, 0).contains("Temporada 1, 2 capítulos, Episodio 1: La llegada, Episodio 2: La deuda, Temporada 2"));
        // With season 1 open, row 3 is the season 2 group; opening it closes season 1.
        click(detail, 3);
        assertEquals("false true", seasons.isGroupExpanded(0) + " " + seasons.isGroupExpanded(1));
        // Season 2 is now at row 1, so row 3 is past the list and season 2 ends closed.
        click(detail, 3);
        assertFalse(seasons.isGroupExpanded(1));

        // The home (up) item finishes the detail screen.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void detailKeepsItsOwnSeriesAfterALaterDetailAndInANewProcess() throws Exception {
        ActividadSeries screen = shown(open());
        // A second controller built from the first detail's intent, so it can be recreated later.
        ActivityController<ActividadDetalleSerie> first = Robolectric.buildActivity(ActividadDetalleSerie.class, detail(screen, 0).getIntent()).setup();
        detail(screen, 1);
        // Recreating after another detail has opened must still show the first series.
        first.recreate();
        assertTrue(AppHost.describe(first.get()).contains("Director: Rosa Medina"));
        // Clears the fragments' static fields, so the next recreation can't read them and must
        // rebuild from the screen's own saved data.
        AppHost.newProcess(SerieDetailFragment.class, "bio", "imageUrl", "director", "cast", "genres", "rating");
        AppHost.newProcess(SerieSeasonsFragment.class, "temporadaArray");
        first.recreate();
        AppHost.idleFor(100);
        String shown = AppHost.describe(first.get());
        assertTrue(shown, shown.contains("Director: Rosa Medina, Elenco: Julia Paz, Nora Díaz") && shown.contains("Temporada 1, 2 capítulos"));
        assertEquals(8.2f, ((RatingBar) first.get().findViewById(R.id.movieRating)).getRating(), 0.01f);
    }

    @Test
    public void seasonWithoutImageSkippedAndSourceWithBadTipo() {
        // Edits the first series' seasons in the server data before the screen fetches them; the
        // @After reload undoes this.
        JsonArray seasons = AppHost.server().data().getAsJsonArray("series").get(0).getAsJsonObject().getAsJsonObject("detalle").getAsJsonArray("temporada");
        seasons.get(0).getAsJsonObject().remove("imagen");
        // Gives the first source of season 2's first episode a tipo that is not a number.
        seasons.get(1).getAsJsonObject().getAsJsonArray("episodio").get(0).getAsJsonObject().getAsJsonArray("url").get(0).getAsJsonObject().addProperty("tipo", "seis");
        Activity detail = detail(shown(open()), 0);
        // Season 1 lost its image and is skipped, so row 0 is now season 2.
        assertTrue(click(detail, 0).contains("Temporada 2, 1 capítulos, Episodio 1: La cosecha, Temporada 3"));
        AlertDialog sources = sources(detail, 1);
        assertTrue(AppHost.describe(sources).startsWith("título=Episodio 1: La cosecha "));
        // The bad tipo starts no screen, yet both dialogs close.
        assertNull(pick(sources, 0));
    }

    @Test
    public void episodeSourcesReachEachPlayer() {
        Activity detail = detail(shown(open()), 0);
        click(detail, 0);
        AlertDialog sources = sources(detail, 1);
        // Two sources: a direct stream and a quality page.
        assertEquals("título=Episodio 1: La llegada mensaje=null botones=[Cerrar] textos=[Episodio 1: La llegada, 1. Latino  |  Directo, 2. Latino  |  Calidades, Cerrar]",
                AppHost.describe(sources));
        // Intents are compared through toUri(0); the direct source opens the player with tipo 0
        // and an empty User-Agent.
        assertEquals(ActividadReproductor.createIntent(detail, "http://streams.example/vod/hacienda-1-1.mp4", "Episodio 1: La llegada", "", "serie", 0).toUri(0),
                pick(sources, 0).toUri(0));

        // The quality source opens VideoWebPlayerActivity with tipo 5, an empty script and the
        // page packed with three "null" fields.
        Intent web = pick(sources(detail, 1), 1);
        assertEquals(".actividades.VideoWebPlayerActivity 5 serie  Episodio 1: La llegada http://paginas.example/calidades/hacienda-1-1.html___null___null___null",
                String.join(" ", web.getComponent().getShortClassName(), "" + web.getIntExtra("VIDEO_TIPO", -1), web.getStringExtra("VIDEO_CAT"),
                web.getStringExtra("VIDEO_OFP"), web.getStringExtra("VIDEO_NOMBRE"), web.getStringExtra("VIDEO_URL")));
        // The background is one of the series' two images.
        assertTrue(web.getStringExtra("IMAGEN_FONDO").matches("http://img.example/series/21-fondo[12].jpg"));

        // Season 1 is open, so row 3 is season 2; opening it closes season 1, leaving season 2 at
        // row 1 and its episode at row 2.
        click(detail, 3);
        assertEquals(6, pick(sources(detail, 2), 0).getIntExtra("VIDEO_TIPO", -1));

        sources = sources(detail, 2);
        // button2 is "Cerrar": it closes the dialog without starting a screen.
        sources.findViewById(android.R.id.button2).performClick();
        assertNull(AppHost.nextStarted(300));
        assertFalse(sources.isShowing());
    }

    @Test
    public void searchOnAnEmptyListFindsNothing() throws Exception {
        // Clears the caches so the empty list is fetched rather than an earlier cached one.
        newProcess();
        AppHost.server().data().add("series", new JsonArray());
        try {
            ActividadSeries screen = open();
            assertTrue(AppHost.idleUntil(() -> tabs(screen) == 3 && grid(screen) != null, 5000));
            assertEquals(0, search(screen, "ROB"));
        } finally {
            // Clears again in finally so later tests don't start from the cached empty list.
            newProcess();
        }
    }

    @Test
    public void adsThatNeverLoadStillLeadToTabsDetailAndPlayer() {
        // The server's "pub" value becomes GET_PUB, as checked below; the ads never load here, yet
        // tabs, detail and player still open.
        AppHost.server().data().addProperty("pub", "true");
        // Series 1's first episode is the one whose direct URL is checked below.
        Activity detail = detail(shown(open()), 1);
        assertEquals("true", Constantes.GET_PUB);
        click(detail, 0);
        assertEquals("http://streams.example/vod/robots-1-1.mp4", pick(sources(detail, 1), 0).getStringExtra("VIDEO_URL"));
    }

    /** Taps the first series of the grid: the loading dialog closes and no screen opens. */
    private static void tapFails(ActividadSeries screen) {
        grid(screen).getChildAt(0).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // Waits up to 5000 ms for the loading dialog to close, then checks that no screen opened.
        assertTrue(AppHost.idleUntil(() -> !loading.isShowing(), 5000));
        assertNull(AppHost.nextStarted(100));
    }

    /** A cold screen's list request fails: the unexpected-error dialog, then its button. */
    private static void listFails(int button) throws Exception {
        // The list must be fetched, so the request fails when the test has broken the server data.
        newProcess();
        ActividadSeries screen = Robolectric.buildActivity(ActividadSeries.class).setup().get();
        assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000));
        assertTrue(AppHost.describe(ShadowDialog.getLatestDialog()).startsWith(
                "título=¡ERROR INESPERADO! mensaje=Por favor intente nuevamente o contacte al administrador botones=[Reintentar, Salir]"));
        assertEquals(0, tabs(screen));
        // Reloading before pressing lets "Reintentar" succeed; either button finishes this screen.
        AppHost.server().reload();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        assertTrue(AppHost.idleUntil(screen::isFinishing, 1000));
    }

    @Test
    public void malformedOrRefusedAnswersCloseTheLoadingOrShowTheError() throws Exception {
        // Without the director field the detail answer is malformed, so tapping a series closes
        // the loading dialog and opens nothing.
        AppHost.server().data().getAsJsonArray("series").get(0).getAsJsonObject().getAsJsonObject("detalle").remove("director");
        ActividadSeries screen = shown(open());
        tapFails(screen);
        // Removing the genres makes the cold list request fail; button1 ("Reintentar") starts a
        // new list screen that loads.
        AppHost.server().data().remove("generosSeries");
        listFails(android.R.id.button1);
        shown(AppHost.launch(AppHost.nextStarted(1000)));

        // A token and uid the server refuses turn both requests into Volley AuthFailureError,
        // shown in the two toasts.
        Constantes.setTk("0123456789abcdef0123456789abcdef");
        Constantes.setUid("usuario-sin-sesion");
        tapFails(screen);
        assertEquals("com.android.volley.AuthFailureError", ShadowToast.getTextOfLatestToast());
        listFails(android.R.id.button2);
        assertEquals("AuthFailureError: com.android.volley.AuthFailureError", ShadowToast.getTextOfLatestToast());
    }

    private static String started() {
        return AppHost.nextStarted(1000).getComponent().getShortClassName();
    }

    private static String drawer(Activity screen, int item) {
        // performIdentifierAction returns true only when the drawer item was handled.
        assertTrue(((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0));
        return started();
    }

    @Test
    public void drawerAfterTheSessionCheckShareConfigurationAndBack() {
        AppHost.startApp();
        ActividadSeries screen = Robolectric.buildActivity(ActividadSeries.class).setup().get();
        // Before login the drawer sends to ActividadInicio and closes this screen.
        assertEquals(".actividades.ActividadInicio", drawer(screen, R.id.nav_peliculas));
        assertTrue(screen.isFinishing());
        login();
        // After login the same item opens the films screen.
        assertEquals(".actividades.ActividadPeliculas", drawer(Robolectric.buildActivity(ActividadSeries.class).setup().get(), R.id.nav_peliculas));

        screen = Robolectric.buildActivity(ActividadSeries.class).setup().get();
        screen.findViewById(R.id.fab).performClick();
        // The fab starts a chooser whose wrapped ACTION_SEND text ends with the portal address.
        Intent share = AppHost.nextStarted(1000).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getAction().equals(Intent.ACTION_SEND) && share.getStringExtra(Intent.EXTRA_TEXT).endsWith("encuéntrala en: http://vodportal.example/"));
        AppHost.idleFor(100);
        screen.findViewById(R.id.configuracion).performClick();
        assertEquals(".actividades.ActividadConfiguracion", started());
        // Back leaves for ActividadPrincipal.
        screen.onBackPressed();
        assertEquals(".actividades.ActividadPrincipal", started());
    }
}
