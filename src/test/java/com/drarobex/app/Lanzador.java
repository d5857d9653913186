/*
 * Plays the app from the welcome activity onward, launching each activity the current one starts
 * and printing each screen's description after waiting up to 8 seconds for the next start.
 */
package com.drarobex.app;

import android.app.Activity;
import android.content.Intent;

import com.drarobex.app.actividades.ActividadBienvenida;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): plays the host's part and no more. It starts the stub server,
 * builds the launcher activity, runs the main looper until the app rests, prints each screen the
 * app reaches, and follows every screen the app opens. Not part of the ordinary test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Lanzador {

    @Test
    public void iniciar() {
        AppHost.server();
        Activity screen = Robolectric.buildActivity(ActividadBienvenida.class).setup().get();
        // Ends only when no activity is started within 8 seconds, so screens that keep starting
        // one another keep it running.
        while (screen != null) {
            Intent next = AppHost.nextStarted(8000);
            System.out.println(AppHost.describe(screen));
            screen = next == null ? null : AppHost.launch(next);
        }
    }
}
