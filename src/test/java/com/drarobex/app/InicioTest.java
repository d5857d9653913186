/*
 * Drives the app's start under Robolectric against the stub server that AppHost returns. The
 * welcome activity is built, and the main looper is advanced in small steps until another activity
 * is started or a dialog shows. The test then checks the session values left in Constantes and the
 * server's request log. Tests change the server data or the device's connectivity before starting,
 * and the @After hook reloads the data. Failure paths end in welcomeUntilDialog, while the login
 * tests click through the home and key screens and read the intent each click starts.
 */
package com.drarobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.drarobex.app.actividades.ActividadBienvenida;
import com.drarobex.app.actividades.ActividadCanales;
import com.drarobex.app.actividades.ActividadCanalesAdulto;
import com.drarobex.app.actividades.ActividadInicio;
import com.drarobex.app.actividades.ActividadPeliculas;
import com.drarobex.app.actividades.ActividadPrincipal;
import com.drarobex.app.modelos.Constantes;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The app's start: welcome screen, token request, home screen and login. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    /**
     * Runs after every test, failing ones included, because tests here edit the server data in
     * place, such as adding a version or removing the url; without the reload those edits would
     * carry into later tests.
     */
    @After
    public void restoreData() throws Exception {
        AppHost.server().reload();
    }

    /**
     * Returns the text form of the latest dialog, or an empty string when none has been shown, so
     * that assertion messages and startsWith checks never meet a null.
     */
    private static String dialog() {
        return ShadowDialog.getLatestDialog() == null ? "" : AppHost.describe(ShadowDialog.getLatestDialog());
    }

    @Test
    public void welcomeReachesHomeWithSessionAndNotice() {
        StubServer server = AppHost.server();
        ActividadBienvenida welcome = Robolectric.buildActivity(ActividadBienvenida.class).setup().get();
        ImageView logo = welcome.findViewById(R.id.img_inicio);
        // Held in a one-element array and starting at full opacity, so any fade seen while polling
        // leaves it below 1.
        float[] lowest = {1f};
        Intent next = null;
        // Polls in 50 ms steps for up to 15 seconds, records the logo's lowest alpha on each pass,
        // and stops as soon as an activity start is recorded; if none comes, next stays null and
        // the assertion below fails.
        for (long end = System.currentTimeMillis() + 15000; next == null && System.currentTimeMillis() < end; ) {
            AppHost.idleFor(50);
            lowest[0] = Math.min(lowest[0], logo.getAlpha());
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(ActividadPrincipal.class.getName(), next.getComponent().getClassName());
        assertTrue("the logo fades while waiting", lowest[0] < 1f);
        // Another 1.5 seconds of looper time after the start must bring the logo back to full
        // opacity.
        AppHost.idleFor(1500);
        assertEquals(1f, logo.getAlpha(), 0f);

        // The uid must match the signed-in user, the token must be 32 characters long, and the ad
        // fields must hold the stub server's values.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), Constantes.getUid());
        assertEquals(32, Constantes.getTk().length());
        assertEquals("app-demo-0001", Constantes.getPUBID());
        assertEquals("intersticial-05", Constantes.getPUB05());
        assertEquals("false", Constantes.GET_PUB);
        // The newest entry in the server's request log must have been answered with 200.
        assertEquals(200, server.requests().get(server.requests().size() - 1).status);

        // Launching the started home screen must show the notice dialog; the trailing textos part
        // of its description is cut off before comparing.
        AppHost.launch(next);
        assertEquals("título=Aviso mensaje=Bienvenido a Demo TV. Disfruta de la programación. botones=[Vale]",
                dialog().replaceAll(" textos=.*", ""));
    }

    /**
     * Builds the welcome screen and waits up to 15 seconds for a showing dialog; a recorded
     * activity start would mean the app went past the error, so none may exist.
     */
    private static void welcomeUntilDialog() {
        Robolectric.buildActivity(ActividadBienvenida.class).setup();
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 15000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void obsoleteVersionAsksToInstall() {
        // An older version value in the server data must stop the start with an install prompt.
        AppHost.server().data().addProperty("version", "1.7-demotv");
        welcomeUntilDialog();
        assertTrue(dialog(), dialog().startsWith("título=¡VERSIÓN OBSOLETA! mensaje=Por favor instale la ultima version de Demo TV botones=[Instalar, Salir]"));
    }

    @Test
    public void malformedAnswerShowsUnexpectedError() {
        // Without the url field the answer counts as malformed and must lead to the
        // unexpected-error dialog.
        AppHost.server().data().remove("url");
        welcomeUntilDialog();
        assertTrue(dialog(), dialog().startsWith("título=¡ERROR INESPERADO! mensaje=Por favor intente nuevamente o contacte al administrador botones=[Reintentar, Salir]"));
    }

    @Test
    public void noNetworkShowsConnectionFailure() {
        AppHost.server();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The request count is read before the start, so an equal count afterwards proves the app
        // sent nothing while offline.
        int before = AppHost.server().requests().size();
        welcomeUntilDialog();
        assertTrue(dialog(), dialog().startsWith("título=¡FALLA DE CONEXIÓN! mensaje=La conexión a internet no esta disponible botones=[Reintentar, Salir]"));
        assertEquals(before, AppHost.server().requests().size());
    }

    /**
     * Clicks the button with the given text on the home screen and launches whatever activity that
     * click starts within 2 seconds; returns its class, or null when nothing was started.
     */
    private static Class<?> press(Activity home, String button) {
        AppHost.findText(home.getWindow().getDecorView(), button).performClick();
        Intent next = AppHost.nextStarted(2000);
        return next == null ? null : AppHost.launch(next).getClass();
    }

    @Test
    public void sectionsAskForTheKeyUntilLogin() {
        // Before any login, both the channels and adult buttons must lead to the key screen.
        ActividadPrincipal home = AppHost.startApp();
        assertEquals(ActividadInicio.class, press(home, "Canales"));
        assertEquals(ActividadInicio.class, press(home, "Adultos"));

        // A correct key typed on a separate key screen must start the channels screen; after that
        // the same home screen sends the movies and adult buttons straight to their sections.
        ActividadInicio login = Robolectric.buildActivity(ActividadInicio.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextUrlVacio)).setText("demo2026");
        login.findViewById(R.id.btn_cont).performClick();
        Intent next = AppHost.nextStarted(2000);
        assertEquals(ActividadCanales.class.getName(), next.getComponent().getClassName());

        assertEquals(ActividadPeliculas.class, press(home, "Películas"));
        assertEquals(ActividadCanalesAdulto.class, press(home, "Adultos"));
    }

    @Test
    public void wrongKeyIsRefused() {
        AppHost.server();
        ActividadInicio login = Robolectric.buildActivity(ActividadInicio.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextUrlVacio)).setText("otra-clave");
        // A wrong key must only show a toast: no activity starts and the key screen stays open for
        // another try.
        login.findViewById(R.id.btn_cont).performClick();
        AppHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 2000);
        assertEquals("Clave incorrrecta, intentelo nuevamente.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }
}
