/*
 * Robolectric tests of the settings, contact, FAQ and privacy screens, and of how the channel
 * section's drawer and toolbar open them. Screens are built directly or reached through the stub
 * server behind AppHost. Tests that change the session token, user id or server data rely on the
 * After step to restore the values read when the test instance was made.
 */
package com.drarobex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.SwitchPreference;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.drarobex.app.actividades.ActividadCanales;
import com.drarobex.app.actividades.ActividadConfiguracion;
import com.drarobex.app.actividades.ActividadContacto;
import com.drarobex.app.actividades.ActividadPreguntas;
import com.drarobex.app.actividades.ActividadPrivacidad;
import com.drarobex.app.modelos.Constantes;
import com.drarobex.app.utilidades.FavoritesStore;
import com.drarobex.app.utilidades.SessionManager;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.StubServer;

/** Settings, FAQ, contact and privacy screens, and how a section opens them. */
@RunWith(RobolectricTestRunner.class)
public class AjustesTest {

    /**
     * Read when the test instance is made, before a test changes them, and put back after it.
     */
    private String tk = Constantes.getTk();
    private String uid = Constantes.getUid();

    @After
    public void restore() throws Exception {
        Constantes.setTk(tk);
        Constantes.setUid(uid);
        AppHost.server().reload();
    }

    private static ActividadConfiguracion settings() {
        return Robolectric.buildActivity(ActividadConfiguracion.class).setup().get();
    }

    /** Taps the preference shown at this row, as the user does. */
    private static void tap(ActividadConfiguracion screen, int row) {
        ListView list = screen.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(row), row, row);
    }

    @Test
    public void settingsShowVersionPointsAndSwitchTheAdultKey() {
        ActividadConfiguracion screen = settings();
        assertEquals("Versión 1.8", screen.findPreference("app_version").getSummary());
        // With no points ever saved, the stored default reads as 0.
        assertEquals("Puntos de usuario: 0", screen.findPreference("app_account").getSummary());

        FavoritesStore store = new FavoritesStore(RuntimeEnvironment.getApplication());
        // Each save follows a load, so 3 and then 4 add up to 7, which a new settings screen
        // shows.
        store.load();
        store.save(3);
        store.load();
        store.save(4);
        screen = settings();
        assertEquals("Puntos de usuario: 7", screen.findPreference("app_account").getSummary());

        SessionManager session = new SessionManager(screen);
        SwitchPreference adultSwitch = (SwitchPreference) screen.findPreference("switch_clave_adultos");
        // Row 2 is the adult switch; the tap toggles both the preference and the stored flag.
        tap(screen, 2);
        assertTrue(adultSwitch.isChecked());
        assertTrue(session.isAdultSwitchOn());
        // Cleared before turning the switch off, to show that turning it off sets the key as
        // required again.
        session.setAdultKeyRequired(false);
        tap(screen, 2);
        assertFalse(adultSwitch.isChecked());
        assertFalse(session.isAdultSwitchOn());
        assertTrue("off asks for the adult key again", session.isAdultKeyRequired());

        // The toolbar's home item finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    private static ActividadContacto send(String nombre, String correo, String mensaje) {
        ActividadContacto screen = Robolectric.buildActivity(ActividadContacto.class).setup().get();
        ((EditText) screen.findViewById(R.id.cont_nombre)).setText(nombre);
        ((EditText) screen.findViewById(R.id.cont_correo)).setText(correo);
        ((EditText) screen.findViewById(R.id.cont_mensaje)).setText(mensaje);
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(R.id.cont_enviar).performClick();
        // Waits up to 10 seconds for a new toast without asserting it; callers check the toast
        // text.
        AppHost.idleUntil(() -> ShadowToast.shownToastCount() > toasts, 10000);
        return screen;
    }

    /** The stub's last contact request: method, path and status. */
    private static String lastContact() {
        String seen = null;
        // Walks every request and keeps the last match; null when the contact path was never hit.
        for (StubServer.Request request : AppHost.server().requests()) {
            if (request.path.equals("/v/1.8/general/contacto/")) {
                seen = request.method + " " + request.status;
            }
        }
        return seen;
    }

    private static String opened(Activity screen, int button) {
        screen.findViewById(button).performClick();
        Intent intent = AppHost.nextStarted(1000);
        // Throws a NullPointerException when nothing starts within a second.
        return intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void contactMessageReachesTheServerAndItsAnswerIsToasted() {
        AppHost.startApp();
        StubServer server = AppHost.server();
        ActividadContacto screen = send("Ana", "ana@correo.example", "¿Hay canales de cine?");
        assertEquals("Enviado correctamente...", ShadowToast.getTextOfLatestToast());
        assertEquals("POST 200", lastContact());
        Map<String, String> message = server.messages().get(server.messages().size() - 1);
        // The server got the three fields under the names sub, correo and mess.
        assertEquals("{sub=Ana, correo=ana@correo.example, mess=¿Hay canales de cine?}", message.toString());

        // With contacto set to fallo in the server data, the next send gets the error toast.
        server.data().addProperty("contacto", "fallo");
        send("Ana", "ana@correo.example", "Otra vez");
        assertEquals("Ocurrio un error, intentelo de nuevo...", ShadowToast.getTextOfLatestToast());

        assertEquals("android.intent.action.VIEW http://www.streamapp.example/fb", opened(screen, R.id.ic_facebook));
        assertEquals("android.intent.action.VIEW http://www.streamapp.example/tg", opened(screen, R.id.ic_telegram));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refusedRequestShowsUnexpectedErrorDialogAndToast() {
        // Only the server is started here; the token and uid set next are ones it refuses.
        AppHost.server();
        Constantes.setTk("0123456789abcdef0123456789abcdef");
        Constantes.setUid("usuario-sin-sesion");
        ActividadContacto screen = send("Ana", "ana@correo.example", "Hola");
        assertEquals("AuthFailureError: com.android.volley.AuthFailureError", ShadowToast.getTextOfLatestToast());
        String dialog = AppHost.describe(ShadowDialog.getLatestDialog());
        assertTrue(dialog, dialog.startsWith("título=¡ERROR INESPERADO! mensaje=Por favor intente nuevamente o contacte al administrador botones=[Reintentar, Salir]"));
        // The refused request is recorded with status 401.
        assertEquals("POST 401", lastContact());

        // Reintentar finishes the contact screen and starts a new one.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(AppHost.idleUntil(screen::isFinishing, 1000));
        assertEquals(ActividadContacto.class.getName(), AppHost.nextStarted(1000).getComponent().getClassName());
    }

    @Test
    public void faqPageLoadsWithItsUserAgentAndKeepsLinksInside() {
        ActividadPreguntas screen = Robolectric.buildActivity(ActividadPreguntas.class).setup().get();
        assertTrue(screen.getFragmentManager().findFragmentById(R.id.contenedor_configuracion)
                instanceof ActividadPreguntas.PreferencesFragment);
        WebView web = screen.findViewById(R.id.contacto_web);
        // The FAQ page loads with a fixed mobile user agent and JavaScript on.
        assertEquals("https://mirador.example/preguntas-frecuentes/", shadowOf(web).getLastLoadedUrl());
        assertEquals("Mozilla/5.0 (Linux; Android 8.1.0; Redmi 5 Build/OPM1.171019.026; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/73.0.3683.90 Mobile Safari/537.36",
                web.getSettings().getUserAgentString());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // The client returns true and loads the link in the same WebView, so no activity starts.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://mirador.example/contacto/"));
        assertEquals("http://mirador.example/contacto/", shadowOf(web).getLastLoadedUrl());
        assertEquals(null, AppHost.nextStarted(100));
    }

    private static Activity fromDrawer(ActividadCanales section, int item) {
        NavigationView drawer = section.findViewById(R.id.nav_view);
        assertTrue(drawer.getMenu().performIdentifierAction(item, 0));
        return AppHost.launch(AppHost.nextStarted(1000));
    }

    @Test
    public void sectionDrawerAndToolbarOpenTheseScreens() {
        AppHost.startApp();
        ActividadCanales section = Robolectric.buildActivity(ActividadCanales.class).setup().get();
        // Drains the intents the section queued by itself, so later nextStarted calls see only the
        // drawer's.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drops what the section opened on its own
        }

        Activity faq = fromDrawer(section, R.id.nav_preguntas);
        assertEquals(ActividadPreguntas.class, faq.getClass());
        Activity contact = fromDrawer(section, R.id.nav_contacto);
        assertEquals(ActividadContacto.class, contact.getClass());
        Activity privacy = fromDrawer(section, R.id.nav_privacidad);
        assertEquals(ActividadPrivacidad.class, privacy.getClass());
        String shown = AppHost.describe(privacy);
        // The privacy screen's title and text are checked through AppHost.describe.
        assertTrue(shown, shown.contains("título: Privacidad") && shown.contains("no pide registro ni datos personales"));
        shadowOf(privacy).clickMenuItem(android.R.id.home);
        assertTrue(privacy.isFinishing());
        shadowOf(faq).clickMenuItem(android.R.id.home);
        assertTrue(faq.isFinishing());

        // The toolbar's settings view opens settings, whose version summary is filled in.
        section.findViewById(R.id.configuracion).performClick();
        Activity settings = AppHost.launch(AppHost.nextStarted(1000));
        assertNotNull(((ActividadConfiguracion) settings).findPreference("app_version").getSummary());
    }
}
