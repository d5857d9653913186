/*
 * Shows the frequently-asked-questions web page in a WebView under a toolbar with an up arrow, and
 * adds an empty PreferenceFragment to the container with id contenedor_configuracion. Links
 * clicked inside the page open in the same WebView rather than in a separate browser.
 */
package com.drarobex.app.actividades;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.drarobex.app.R;

public class ActividadPreguntas extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividad_preguntas);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        PreferenceFragment fragment = new PreferencesFragment();
        transaction.add(R.id.contenedor_configuracion, fragment);
        transaction.commit();


        setupToolbar();

        webView = (WebView) findViewById(R.id.contacto_web);

        webView.setWebViewClient(new LocalWebViewClient());
        loadFaqPage();

    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The up arrow appears only when the toolbar has become the action bar. Pressing it
        // reaches onBackPressed through onOptionsItemSelected.
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * JavaScript is enabled and script-opened windows are blocked. A fixed mobile Chrome
     * user-agent string is sent, so the page is served as it would be to a phone browser.
     */
    private void loadFaqPage() {
        String url = "https://mirador.example/preguntas-frecuentes/";
        webView.loadUrl(url);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 8.1.0; Redmi 5 Build/OPM1.171019.026; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/73.0.3683.90 Mobile Safari/537.36");
        webView.requestFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Returning false means no navigation item is shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Calling loadUrl and returning true keeps every followed link inside this WebView.
     */
    private class LocalWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Defines no preferences of its own; it only fills the container it is added to.
     */
    public static class PreferencesFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
    }
}
