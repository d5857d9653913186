/*
 * Start activity that sets up its toolbar and places LoginFragment in contenedor_inicio on the
 * first creation only. It also inflates the principal menu for that fragment.
 */
package com.drarobex.app.actividades;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.drarobex.app.R;

import app.series.ui.LoginFragment;

/**
 * Start screen shown while the session asks for it: hosts LoginFragment, which checks the access
 * key before opening the channels.
 */
public class ActividadInicio extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividad_inicio);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // After a rotation the fragment manager restores LoginFragment by itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contenedor_inicio, LoginFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // LoginFragment looks up accion_buscar in this menu.
        getMenuInflater().inflate(R.menu.principal, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
