/*
 * Shows the privacy layout under its toolbar and turns on the Up arrow, which then behaves like
 * Back.
 */
package com.drarobex.app.actividades;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.drarobex.app.R;

/**
 * Privacy screen: the app's privacy text under a toolbar with Up navigation.
 */
public class ActividadPrivacidad extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividad_privacidad);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the Up arrow is only enabled when there is a
        // bar.
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow behaves like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            // Returning true marks the item as handled, so the superclass does not also act on it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
