/*
 * Sends a contact form to a remote endpoint through Volley and reports the outcome with toasts and
 * a dialog. onCreate wires the send button, which reads three text fields and hands them to
 * sendMessage. sendMessage checks the stored token and user id, then builds a POST whose form
 * fields come from getParams. The reply goes to handleResponse; a failure goes to showErrorDialog
 * and to a typed toast from showError. Two social buttons open external links, and the toolbar's
 * up arrow acts as back.
 */
package com.drarobex.app.actividades;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.drarobex.app.R;
import com.drarobex.app.modelos.Constantes;
import com.drarobex.app.utilidades.Crypto;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActividadContacto extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private final SimpleDateFormat formateadorFecha = new SimpleDateFormat("HH:mm:ss");
    /**
     * Shared cipher built once in the constructor; getParams uses it to encrypt the token string
     * of every request.
     */
    Crypto cipher;

    public ActividadContacto() {
        cipher = new Crypto();
    }

    /**
     * No navigation item is handled here; returning false leaves the tapped item unmarked.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return false;
    }


    //muestra errores
    private void showError(VolleyError error, ActividadContacto actividadContacto){
        // The toast prefix is chosen by the error's runtime class, tested in this order.
        // TimeoutError and NoConnectionError both produce the "TimeoutError" label, and anything
        // unmatched falls through to "Error". The error's full toString() follows the prefix.
        if(error instanceof TimeoutError)
            Toast.makeText(actividadContacto, "TimeoutError: " + error.toString(), Toast.LENGTH_LONG).show();

        else if(error instanceof NoConnectionError)
            Toast.makeText(actividadContacto, "TimeoutError: " + error.toString(), Toast.LENGTH_LONG).show();

        else if (error instanceof AuthFailureError)
            Toast.makeText(actividadContacto, "AuthFailureError: " + error.toString(), Toast.LENGTH_LONG).show();

        else if (error instanceof ServerError)
            Toast.makeText(actividadContacto, "ServerError: " + error.toString(), Toast.LENGTH_LONG).show();

        else if (error instanceof NetworkError)
            Toast.makeText(actividadContacto, "NetworkError: " + error.toString(), Toast.LENGTH_LONG).show();

        else
            Toast.makeText(actividadContacto, "Error: " + error.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * Posts one message and creates a new queue on each call, so every tap of the send button
     * makes its own request. Name, mail and message are sent exactly as typed, empty text
     * included.
     */
    @SuppressLint("StaticFieldLeak")
    private void sendMessage(final String nombre, final String correo, final String mensaje) {

        // Without both a token and a user id, the welcome screen is opened and nothing is sent.
        if (TextUtils.isEmpty(Constantes.getTk()) || TextUtils.isEmpty(Constantes.getUid())) {
            startActivity(new Intent(getApplicationContext(), ActividadBienvenida.class));
            return;
        }

        String url = "https://streamapp.example/v/1.8/general/contacto/";

        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Parsing problems are handled inside handleResponse, which shows its
                            // own toast.
                            handleResponse(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showErrorDialog();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request shows the blocking dialog and also the toast naming the
                        // error class.
                        showErrorDialog();
                        showError(error, ActividadContacto.this);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                try {
                    Calendar cal = Calendar.getInstance();
                    Date time = cal.getTime();

                    Map<String, String> params = new HashMap<>();
                    String key = Constantes.getTk();
                    String value = String.valueOf(time);
                    // Joins the literal prefix, the stored token and Date.toString of the current
                    // moment with question marks; for a token T it reads prefix?T?time. Because
                    // the time is included, the encrypted value differs from one send to the next.
                    String noencoded = "application/streamapp?" + key + "?" + value;

                    byte[] encoded = cipher.encrypt(noencoded);
                    String encodedUrl = Crypto.encode(encoded);
                    // The encrypted bytes become text through Crypto.encode and are sent under the
                    // key tk.
                    params.put("tk", encodedUrl);

                    // Field keys: the name goes out as sub, the mail as correo and the message as
                    // mess.
                    params.put("sub", nombre);
                    params.put("correo", correo);

                    params.put("mess", mensaje);

                    return params;
                }catch (Exception e)
                {
                    e.printStackTrace();
                    // On any failure while building the token, null is returned in place of the
                    // parameter map.
                    return null;
                }
            }
        };

        // The queue is stopped, its threads ended, once its one request has finished.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        requestQueue.add(postRequest);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Non-cancelable dialog with two exits. Salir closes this screen. Reintentar closes it and
     * starts it again from the same intent, so the typed text is not kept.
     */
    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("¡ERROR INESPERADO!");
        builder.setMessage("Por favor intente nuevamente o contacte al administrador");
        builder.setCancelable(false);
        builder.setNegativeButton("Salir", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActividadContacto.this.finish();
            }
        });
        builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActividadContacto.this.finish();
                startActivity(ActividadContacto.this.getIntent());
            }
        });
        builder.show();
    }

    /**
     * Expects a reply shaped like {"OK":{"mensaje":...}}. Only the value exito counts as sent; any
     * other text gives the retry toast. A body that is not JSON, or that lacks OK or mensaje,
     * gives the plain Error toast, because the JSONException is caught here and not rethrown.
     */
    public void handleResponse(String response) throws JSONException {
        try {
            JSONObject jsonRootObject = new JSONObject(response);
            String opResp = "";
            JSONObject jsonObject = jsonRootObject.getJSONObject("OK");
            opResp = jsonObject.getString("mensaje");

            if (opResp.equals("exito")) {
                Toast.makeText(getApplicationContext(), "Enviado correctamente...", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "Ocurrio un error, intentelo de nuevo...", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividad_contacto);
        // Inicializar Fragment de preferencias
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Uses the platform fragment manager, not the support one, because SettingsFragment
        // extends the platform PreferenceFragment.
        transaction.add(R.id.contenedor_configuracion, new SettingsFragment());
        transaction.commit();
        setupToolbar();
        // Each social button passes a fixed link to whatever app handles ACTION_VIEW.
        ImageButton btnFb = findViewById(R.id.ic_facebook);
        btnFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.streamapp.example/fb"));
                startActivity(intent);
            }
        });

        ImageButton btnTl = findViewById(R.id.ic_telegram);
        btnTl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.streamapp.example/tg"));
                startActivity(intent);
            }
        });

        // Recibe los datos del formulario de contacto
        Button btn = findViewById(R.id.cont_enviar);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read at click time, so each send uses the text currently shown.
                String nombre = ((EditText) findViewById(R.id.cont_nombre)).getText().toString();
                String correo = ((EditText) findViewById(R.id.cont_correo)).getText().toString();
                String mensaje = ((EditText) findViewById(R.id.cont_mensaje)).getText().toString();
                sendMessage(nombre, correo, mensaje);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in setupToolbar behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Preference fragment that onCreate places in contenedor_configuracion; it only forwards
     * onCreate to the platform class.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
    }
}
