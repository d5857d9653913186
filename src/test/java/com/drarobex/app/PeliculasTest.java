/*
 * Walks the movie section against the stub server. openMovies reaches the list from the home
 * screen with the session's active flag off and waits until the current page shows a filled grid.
 * shownGrid reads that grid through the pager adapter's current fragment, so tab and search checks
 * see the page now selected. openFirstPoster taps the first poster, checks the loading dialog and
 * returns the launched detail screen, where the source-picker helpers act. requests condenses the
 * server log for one path into comparable strings, and the @After hook reloads data that tests
 * edit.
 */
package com.drarobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drarobex.app.actividades.ActividadBienvenida;
import com.drarobex.app.actividades.ActividadConfiguracion;
import com.drarobex.app.actividades.ActividadDetallePelicula;
import com.drarobex.app.actividades.ActividadInicio;
import com.drarobex.app.actividades.ActividadPeliculas;
import com.drarobex.app.actividades.ActividadPrincipal;
import com.drarobex.app.actividades.ActividadReproductor;
import com.drarobex.app.actividades.ActividadSeries;
import com.drarobex.app.actividades.VideoWebPlayerActivity;
import com.drarobex.app.modelos.Constantes;
import com.drarobex.app.utilidades.ColumnCounter;
import com.drarobex.app.utilidades.SessionManager;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

/** The movie section: tabs by genre, search, the detail screen and the pick of a source. */
@RunWith(RobolectricTestRunner.class)
public class PeliculasTest {

    /**
     * Tests here remove movies or switch ads on in the server data; reloading after each test
     * keeps those edits out of the next.
     */
    @After
    public void restoreData() throws Exception {
        AppHost.server().reload();
    }

    /** From the home screen's movies button, once the session no longer asks for the key. */
    private static ActividadPeliculas openMovies() {
        ActividadPrincipal home = AppHost.startApp();
        // Turning the session's active flag off lets the movies button open the section directly;
        // started fails if any other activity was opened.
        new SessionManager(home).setActive(false);
        AppHost.findText(home.getWindow().getDecorView(), "Películas").performClick();
        ActividadPeliculas movies = AppHost.launch(started(ActividadPeliculas.class, AppHost.nextStarted(2000)));
        ViewPager pager = movies.findViewById(R.id.viewpager);
        // Waits up to 10 seconds for the adapter, the current page's view and at least one child
        // in its grid; shownGrid is called twice, first to rule out null and then to count
        // children.
        assertTrue(AppHost.idleUntil(() -> pager.getAdapter() != null && shownGrid(movies) != null && shownGrid(movies).getChildCount() > 0, 10000));
        return movies;
    }

    private static RecyclerView shownGrid(ActividadPeliculas movies) {
        ViewPager pager = movies.findViewById(R.id.viewpager);
        // Asks the adapter for the fragment at the current position and casts its root view to
        // RecyclerView; the casts hold only while the pager uses a FragmentPagerAdapter whose
        // pages are grids.
        return (RecyclerView) ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /**
     * Fails unless the intent targets the given activity, then returns the same intent so a call
     * can be wrapped around nextStarted.
     */
    private static Intent started(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Sorting the parameter names makes the string independent of sending order; for example, a
     * list request posted with uid and tk and answered 200 becomes "POST 200 [tk, uid]".
     */
    private static List<String> requests(String path) {
        return AppHost.server().requests().stream().filter(r -> r.path.equals(path))
                .map(r -> r.method + " " + r.status + " " + r.params.keySet().stream().sorted().collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    private static ActividadDetallePelicula openFirstPoster() {
        ActividadPeliculas movies = openMovies();
        shownGrid(movies).getChildAt(0).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The regex keeps only the bracketed part after textos=, the dialog's visible texts, which
        // must be the loading message alone.
        assertEquals("Cargando contenido...", AppHost.describe(progress).replaceAll(".*textos=\\[(.*)\\]", "$1"));
        Intent detail = started(ActividadDetallePelicula.class, AppHost.nextStarted(5000));
        // By the time the detail start is recorded the loading dialog must already be dismissed.
        assertFalse(progress.isShowing());
        return AppHost.launch(detail);
    }

    @Test
    public void tabsPerGenreWithGridsAndALaterVisit() {
        ActividadPeliculas movies = openMovies();
        // Opening the section must have posted the list request with tk and uid, and no progress
        // dialog may still be showing.
        assertTrue(requests("/v/1.8/vod/peliculas/").contains("POST 200 [tk, uid]"));
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        TabLayout tabs = movies.findViewById(R.id.tabs);
        // The first tab holds every movie and shows the total, 3, in its title; the two genre tabs
        // hold 2 and 1.
        int[] counts = {3, 2, 1};
        String[] titles = {"Todos (3)", "Acción", "Comedia"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            tabs.getTabAt(i).select();
            // A short looper run lets the selected page attach before its grid is read.
            AppHost.idleFor(50);
            RecyclerView grid = shownGrid(movies);
            assertEquals(titles[i], counts[i], grid.getAdapter().getItemCount());
            // The span count must equal what ColumnCounter computes for the movie item layout on
            // this screen.
            assertEquals(new ColumnCounter(movies, R.layout.item_lista_peliculas).getColumnCount(),
                    ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
            assertTrue(grid.getLayoutAnimation() != null);
        }

        // A later visit takes the list kept from the first one and still attaches its tabs.
        int before = requests("/v/1.8/vod/peliculas/").size();
        // The request count was taken before this launch, so an unchanged count afterwards proves
        // the second screen sent no list request.
        ActividadPeliculas again = AppHost.launch(new Intent(movies, ActividadPeliculas.class));
        ViewPager pager = again.findViewById(R.id.viewpager);
        assertTrue(AppHost.idleUntil(() -> pager.getAdapter() != null, 5000));
        assertEquals(3, ((TabLayout) again.findViewById(R.id.tabs)).getTabCount());
        assertEquals(before, requests("/v/1.8/vod/peliculas/").size());
    }

    @Test
    public void searchFiltersTheShownTabByPartOfTheName() {
        ActividadPeliculas movies = openMovies();
        ((TabLayout) movies.findViewById(R.id.tabs)).getTabAt(1).select();
        // Within the two-movie genre tab a partial name leaves one match, and an empty query
        // brings both back, so the filter acts on the shown tab only.
        AppHost.search(movies).setQuery("FINAL", false);
        assertEquals(1, shownGrid(movies).getAdapter().getItemCount());
        AppHost.search(movies).setQuery("", false);
        assertEquals(2, shownGrid(movies).getAdapter().getItemCount());

        ((TabLayout) movies.findViewById(R.id.tabs)).getTabAt(0).select();
        // On the all-movies tab a two-letter fragment must match two of the three.
        AppHost.search(movies).setQuery("en", false);
        assertEquals(2, shownGrid(movies).getAdapter().getItemCount());
    }

    @Test
    public void posterOpensTheDetailWithItsFields() {
        ActividadDetallePelicula detail = openFirstPoster();
        // The detail request goes to the path built from the first movie's id and carries tk and
        // uid.
        assertTrue(requests("/v/1.8/vod/pelicula/011/").contains("POST 200 [tk, uid]"));
        assertEquals("El Último Tren", ((CollapsingToolbarLayout) detail.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        String screen = AppHost.describe(detail);
        for (String text : new String[]{"Un maquinista debe llevar el último tren de la noche a su destino.",
                "Género: Acción, Suspenso", "Director: Marta Ibáñez", "Elenco: Luis Prado, Ana Soler", "2019", "90 min"}) {
            assertTrue(text + " in " + screen, screen.contains(text));
        }
        assertEquals(7.5f, ((RatingBar) detail.findViewById(R.id.movieRating)).getRating(), 0.01f);
        ImageView header = detail.findViewById(R.id.image);
        ImageView poster = detail.findViewById(R.id.moviePoster);
        // Both images load asynchronously, so the test waits up to 5 seconds until both have
        // drawables.
        assertTrue(AppHost.idleUntil(() -> header.getDrawable() != null && poster.getDrawable() != null, 5000));

        // The toolbar's home item must finish the detail screen.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertTrue(detail.isFinishing());
    }

    /**
     * Taps the floating button to open the source list and returns the latest dialog; the cast
     * requires it to be the AppCompat AlertDialog.
     */
    private static AlertDialog sources(ActividadDetallePelicula detail) {
        detail.findViewById(R.id.fab).performClick();
        AppHost.idleFor(50);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Intent pick(ActividadDetallePelicula detail, int index) {
        // Clicks the row at the given position of the source list and returns the activity started
        // within 3 seconds, or null.
        sources(detail).getListView().performItemClick(null, index, index);
        return AppHost.nextStarted(3000);
    }

    @Test
    public void sourcePickReachesEachPlayer() {
        ActividadDetallePelicula detail = openFirstPoster();
        AlertDialog dialog = sources(detail);
        // The dialog's title is the movie name, and each numbered row names a language and a kind
        // of source.
        assertTrue(AppHost.describe(dialog).startsWith("título=El Último Tren mensaje=null botones=[Cerrar] "
                + "textos=[El Último Tren, 1. Latino  |  Directo, 2. Latino  |  Calidades, 3. Subtitulado  |  Fuentes, 4. Castellano  |  Web"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idleFor(50);
        assertFalse(dialog.isShowing());

        // The first source must start the player with exactly the intent that
        // ActividadReproductor.createIntent builds for that stream, compared by filterEquals and
        // by the text of the extras.
        Intent direct = pick(detail, 0);
        Intent expected = ActividadReproductor.createIntent(detail, "http://streams.example/vod/ultimo-tren.mp4", "El Último Tren", "", "pelicula", 0);
        assertTrue(expected.filterEquals(direct));
        assertEquals(expected.getExtras().toString(), direct.getExtras().toString());

        // The fourth row goes to the web player; its background extra is one of two files, so it
        // is matched by pattern and removed before the remaining extras are compared as sorted
        // key=value pairs.
        Intent web = started(VideoWebPlayerActivity.class, pick(detail, 3));
        assertTrue(web.getStringExtra("IMAGEN_FONDO").matches("http://img.example/peliculas/11-fondo[12].jpg"));
        web.removeExtra("IMAGEN_FONDO");
        assertEquals("VIDEO_CAT=pelicula; VIDEO_NOMBRE=El Último Tren; VIDEO_OFP=document.querySelector('video').play();; VIDEO_TIPO=4; VIDEO_UA=; "
                + "VIDEO_URL=http://paginas.example/web/ultimo-tren.html___http://paginas.example/___streams.example___.*\\.mp4.*",
                web.getExtras().keySet().stream().sorted().map(k -> k + "=" + web.getExtras().get(k)).collect(Collectors.joining("; ")));
    }

    @Test
    public void withAdsOnTheFailedLoadsLeadToTheSameStarts() throws Exception {
        StubServer server = AppHost.server();
        // With ads switched on in the server data, opening the detail and picking the direct
        // source must still start the same screens; the finally block reloads the data and starts
        // the app again so later tests run on restored values.
        server.data().addProperty("pub", "true");
        try {
            ActividadDetallePelicula detail = openFirstPoster();
            assertEquals("true", Constantes.GET_PUB);
            started(ActividadReproductor.class, pick(detail, 0));
        } finally {
            server.reload();
            AppHost.startApp();
        }
    }

    @Test
    public void shareDrawerSettingsAndBack() {
        ActividadPeliculas movies = openMovies();
        // The floating button shares through a chooser whose inner send intent carries text ending
        // with the section's page.
        movies.findViewById(R.id.fab).performClick();
        Intent chooser = AppHost.nextStarted(1000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://mirador.example/"));

        movies.findViewById(R.id.configuracion).performClick();
        started(ActividadConfiguracion.class, AppHost.nextStarted(1000));


        // Drawer items are fired through the menu: the social item opens a view intent on its
        // link, and the series item starts the series section and finishes this one.
        android.view.Menu drawer = ((NavigationView) movies.findViewById(R.id.nav_view)).getMenu();
        drawer.performIdentifierAction(R.id.nav_fb, 0);
        assertEquals("http://www.mirador.example/fb", AppHost.nextStarted(1000).getDataString());
        drawer.performIdentifierAction(R.id.nav_series, 0);
        started(ActividadSeries.class, AppHost.nextStarted(1000));
        assertTrue(movies.isFinishing());

        // With the session active again, the channels item must lead to the key screen, and back
        // must return to the home screen.
        new SessionManager(movies).setActive(true);
        drawer.performIdentifierAction(R.id.nav_canales, 0);
        started(ActividadInicio.class, AppHost.nextStarted(1000));
        movies.onBackPressed();
        started(ActividadPrincipal.class, AppHost.nextStarted(1000));
    }

    @Test
    public void failedDetailRequestToastsAndFreesTheScreen() {
        ActividadPeliculas movies = openMovies();
        // Removing the first movie from the server data makes its detail request answer 404; the
        // app must toast the Volley error's text, start nothing and close the loading dialog.
        AppHost.server().data().getAsJsonArray("peliculas").remove(0);
        shownGrid(movies).getChildAt(0).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals("com.android.volley.ClientError", ShadowToast.getTextOfLatestToast());
        assertTrue(requests("/v/1.8/vod/pelicula/011/").contains("POST 404 [tk, uid]"));
        assertNull(AppHost.nextStarted(200));
        assertFalse(progress.isShowing());
    }

    @Test
    public void withoutASessionATapOpensTheWelcomeScreenAndSendsNothing() {
        ActividadPeliculas movies = openMovies();
        int before = requests("/v/1.8/vod/pelicula/011/").size();
        // An empty token must stop the tap before any request: the welcome screen is started, the
        // loading dialog closes, and the detail request count stays unchanged.
        Constantes.setTk("");
        shownGrid(movies).getChildAt(0).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        started(ActividadBienvenida.class, AppHost.nextStarted(5000));
        assertTrue(AppHost.idleUntil(() -> !progress.isShowing(), 5000));
        assertEquals(before, requests("/v/1.8/vod/pelicula/011/").size());
    }
}
