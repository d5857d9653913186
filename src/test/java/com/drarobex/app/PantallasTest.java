/*
 * Builds each listed screen with no intent extras through the full Robolectric setup and checks
 * that the named view ids exist in its layout. opens does the work for one screen. A missing view
 * is reported with the screen's simple name and the id's resource entry name, so the failure says
 * which view is absent.
 */
package com.drarobex.app;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.drarobex.app.actividades.ActividadBienvenida;
import com.drarobex.app.actividades.ActividadCanales;
import com.drarobex.app.actividades.ActividadCanalesAdulto;
import com.drarobex.app.actividades.ActividadConfiguracion;
import com.drarobex.app.actividades.ActividadContacto;
import com.drarobex.app.actividades.ActividadInicio;
import com.drarobex.app.actividades.ActividadListaEvento;
import com.drarobex.app.actividades.ActividadPeliculas;
import com.drarobex.app.actividades.ActividadPreguntas;
import com.drarobex.app.actividades.ActividadPrincipal;
import com.drarobex.app.actividades.ActividadPrivacidad;
import com.drarobex.app.actividades.ActividadSeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every screen of the manifest that needs no extras opens with its views. */
@RunWith(RobolectricTestRunner.class)
public class PantallasTest {

    /**
     * With no ids given it still runs the whole creation lifecycle, so a screen that throws while
     * starting fails the test, as the settings screen is checked.
     */
    private static void opens(Class<? extends Activity> type, int... ids) {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        for (int id : ids) {
            // getResourceEntryName turns the numeric id into its resource name, so the message
            // names the view rather than a number.
            assertNotNull(type.getSimpleName() + " lacks " + activity.getResources().getResourceEntryName(id),
                    activity.findViewById(id));
        }
    }

    @Test
    public void screensOpenWithTheirViews() {
        // The server is obtained before the first screen is built, so it is in place for any
        // screen that starts from it.
        AppHost.server();
        opens(ActividadBienvenida.class, R.id.img_inicio, R.id.txt_version);
        opens(ActividadPrincipal.class, R.id.ic_facebook, R.id.ic_telegram);
        opens(ActividadInicio.class, R.id.editTextUrlVacio, R.id.btn_fb, R.id.btn_tg);
        opens(ActividadCanales.class, R.id.tabs, R.id.viewpager, R.id.configuracion, R.id.nav_view, R.id.fab, R.id.fab_eventos);
        opens(ActividadCanalesAdulto.class, R.id.tabs, R.id.viewpager, R.id.configuracion, R.id.nav_view);
        opens(ActividadPeliculas.class, R.id.tabs, R.id.viewpager, R.id.configuracion, R.id.nav_view);
        opens(ActividadSeries.class, R.id.tabs, R.id.viewpager, R.id.configuracion, R.id.nav_view);
        opens(ActividadListaEvento.class, R.id.rvEventos, R.id.noeventos, R.id.toolbar);
        opens(ActividadConfiguracion.class);
        opens(ActividadPreguntas.class, R.id.contacto_web, R.id.contenedor_configuracion);
        opens(ActividadContacto.class, R.id.cont_nombre, R.id.cont_correo, R.id.cont_mensaje, R.id.cont_enviar);
        opens(ActividadPrivacidad.class, R.id.toolbar);
    }
}
