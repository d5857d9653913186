/*
 * Settings screen built from the preferences XML. It shows a fixed version label and the user's
 * points, decrypted with Crypto unless the stored value is "0". It also handles the adult-key
 * switch. Turning the switch off stores it as off and marks the key as required; turning it on
 * only stores the switch. ActividadCanalesAdulto reads both flags on entry. Any exception during
 * setup is only logged, which leaves the rest of the screen unconfigured.
 */
package com.drarobex.app.actividades;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;
import com.drarobex.app.R;
import com.drarobex.app.utilidades.Crypto;
import com.drarobex.app.utilidades.FavoritesStore;
import com.drarobex.app.utilidades.SessionManager;

public class ActividadConfiguracion extends PreferenceActivity implements NavigationView.OnNavigationItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private SessionManager lockPrefs;
    private SessionManager adultPrefs;
    String appVersion = "1.8";
    Crypto cipher = new Crypto();

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shown as is when the stored points are "0"; a failed decryption jumps to the catch block
        // and skips every step after it.
        String pointsdec = "0";
        try {
            lockPrefs = new SessionManager(this);
            adultPrefs = new SessionManager(this);
            addPreferencesFromResource(R.xml.preferences);
            String points = new FavoritesStore(this).getPoints();
            Log.d("puntossssa", points + "");
            if (!points.equals("0")){
                pointsdec = new String(cipher.decrypt(points));
            }


            Log.d("puntossss", pointsdec + "");
            EditTextPreference version = (EditTextPreference) findPreference("app_version");
            version.setSummary("Versión " + appVersion);

            Preference appAccount = findPreference("app_account");
            appAccount.setSummary("Puntos de usuario: " + pointsdec);

            Preference adultCheckbox = findPreference("switch_clave_adultos");

            adultCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String check = newValue.toString();


                    if(check == "false"){
                        lockPrefs.setAdultSwitchOn(false);
                        // Requiring the key again makes the next visit to the adult channels
                        // prompt for it.
                        adultPrefs.setAdultKeyRequired(true);

                    }
                    else{
                        // The key-required flag is left as it is; it is cleared only after a
                        // correct key is entered with the switch on, or on a visit where no key is
                        // required.
                        lockPrefs.setAdultSwitchOn(true);
                    }
                    Log.d("check",check+"");

                    return true;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home button behaves like back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
