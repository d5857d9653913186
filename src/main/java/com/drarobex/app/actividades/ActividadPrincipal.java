/*
 * Main menu screen. Its buttons open the channel, movie, series and adult sections, and each sends
 * the user to ActividadInicio instead when checkSession() is true. Two image buttons open fixed
 * web links in an external app. On creation the screen may show a notice built from
 * Constantes.getModal(), and Back asks for confirmation before ending the whole process.
 */
package com.drarobex.app.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.drarobex.app.R;
import com.drarobex.app.modelos.Constantes;
import com.drarobex.app.utilidades.SessionManager;

public class ActividadPrincipal extends AppCompatActivity {
    private SessionManager accessManager;
    /**
     * Splits the text on "___" into a flag, a title and a message, and shows the dialog only when
     * the flag is exactly "true". Example: "true___Aviso___Hola" shows the title Aviso with the
     * message Hola, while "false___x___y" shows nothing. Fewer than three parts, or a null
     * argument, throws inside the try, so it is printed and no dialog appears.
     */
    private void showModalDialog(String modalData) {
        try {
            String[] dataItems = modalData.split("___");
            Log.d("1", "" + dataItems[0]);
            Log.d("2", "" + dataItems[1]);
            Log.d("3", "" + dataItems[2]);
            if (dataItems[0].equals("true")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(dataItems[1]);
                builder.setMessage(dataItems[2]);
                builder.setPositiveButton("Vale", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the default behaviour, so Back never closes this screen directly; the exit dialog
     * decides.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }
    /**
     * Unlike the drawer in ActividadPeliculas, these open the section on top without finishing
     * this screen, so Back returns here.
     */
    public void abrirActividadCanales(View view) {
        Intent intent = new Intent(getApplicationContext(), ActividadCanales.class);
        if(accessManager.checkSession())
            intent = new Intent(getApplicationContext(), ActividadInicio.class);
        startActivity(intent);
    }

    public void abrirActividadPeliculas(View view) {
        Intent intent = new Intent(getApplicationContext(), ActividadPeliculas.class);
        if(accessManager.checkSession())
            intent = new Intent(getApplicationContext(), ActividadInicio.class);
        startActivity(intent);
    }

    public void abrirActividadSeries(View view) {
        Intent intent = new Intent(getApplicationContext(), ActividadSeries.class);
        if(accessManager.checkSession())
            intent = new Intent(getApplicationContext(), ActividadInicio.class);
        startActivity(intent);
    }

    /**
     * Like the other sections, a true checkSession() sends the user to ActividadInicio.
     */
    public void abrirActividadAdultos(View view) {
        Intent intent = new Intent(getApplicationContext(), ActividadCanalesAdulto.class);
        if(accessManager.checkSession())
            intent = new Intent(getApplicationContext(), ActividadInicio.class);
        startActivity(intent);
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Si moves the task to the back,
     * kills this process and then calls System.exit(1), which loses everything in memory,
     * including the static movie caches of ActividadPeliculas. No simply dismisses the dialog.
     */
    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("¿Deseas salir de Mirador?");
        builder.setCancelable(false);
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The notice is checked every time this screen is created, including when Back in
        // ActividadPeliculas starts it again.
        showModalDialog(Constantes.getModal());
        // Must exist before any section button is pressed, because each abrir method calls
        // checkSession().
        accessManager = new SessionManager(this);
        setContentView(R.layout.actividad_principal);
        ImageButton ib_facebook = (ImageButton) findViewById(R.id.ic_facebook);
        ib_facebook.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                String url = "http://www.mirador.example/fb";
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        ImageButton ib_telegram = (ImageButton) findViewById(R.id.ic_telegram);
        ib_telegram.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                String url = "http://www.mirador.example/tg";
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
    }
}
