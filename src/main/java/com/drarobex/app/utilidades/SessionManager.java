/*
 * Reads and writes three boolean flags in a private preferences file; each setter applies its
 * change at once, so an instance made from any context sees it. The defaults matter: the start
 * flag and the adult-key flag read true until set, the adult switch false.
 */
package com.drarobex.app.utilidades;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session flags of the app, kept in one preferences file so that every instance sees the
 * same values.
 */
public class SessionManager {

    private static final String PREFS = "sesion";
    private static final String KEY_START = "mostrar_inicio";
    private static final String KEY_ADULT_SWITCH = "switch_adultos";
    private static final String KEY_ADULT_REQUIRED = "clave_adultos";

    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** True while the user must still go through ActividadInicio and its login key. */
    public boolean checkSession() {
        // True on a fresh install, so the start screen is shown until setActive(false) is stored.
        return prefs.getBoolean(KEY_START, true);
    }

    public void setActive(boolean active) {
        prefs.edit().putBoolean(KEY_START, active).apply();
    }

    public boolean isAdultSwitchOn() {
        return prefs.getBoolean(KEY_ADULT_SWITCH, false);
    }

    public void setAdultSwitchOn(boolean on) {
        prefs.edit().putBoolean(KEY_ADULT_SWITCH, on).apply();
    }

    public boolean isAdultKeyRequired() {
        // True by default, so the key is asked for until something stores false.
        return prefs.getBoolean(KEY_ADULT_REQUIRED, true);
    }

    public void setAdultKeyRequired(boolean required) {
        prefs.edit().putBoolean(KEY_ADULT_REQUIRED, required).apply();
    }
}
