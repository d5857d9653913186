/*
 * Full-screen player screen. createIntent packs the stream url, title, user agent, category and
 * type into extras. onCreate reads them back and hands this screen's controller views to the
 * process-wide PlayerManager. It then starts playback and registers itself to hear about errors.
 * onPause and onResume pause and resume that same shared player, so playback follows whether this
 * screen is visible.
 */
package com.drarobex.app.actividades;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;
import com.drarobex.app.R;
import com.drarobex.app.utilidades.PlayerCallback;
import com.drarobex.app.utilidades.PlayerManager;

/**
 * Plays a stream url with its user agent in the shared PlayerManager player, showing its title.
 */
public class ActividadReproductor extends AppCompatActivity implements PlayerCallback {

    PlayerView playerView;
    TextView statusText;

    /**
     * The extra keys written here must match the ones onCreate reads. Any other way of starting
     * the activity has to supply the same keys.
     */
    public static Intent createIntent(Context context, String url, String nombre, String ua, String categoria, int tipo) {
        Intent intent = new Intent(context, ActividadReproductor.class);
        intent.putExtra("VIDEO_URL", url);
        intent.putExtra("VIDEO_NOMBRE", nombre);
        intent.putExtra("VIDEO_UA", ua);
        intent.putExtra("VIDEO_CAT", categoria);
        intent.putExtra("VIDEO_TIPO", tipo);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actividad_reproductor);

        // The extras are assumed present. A missing int "VIDEO_TIPO" reads as 0, and missing
        // strings read as null.
        Bundle datos = getIntent().getExtras();
        String url = datos.getString("VIDEO_URL");
        String nombre = datos.getString("VIDEO_NOMBRE");
        String ua = datos.getString("VIDEO_UA");
        String categoria = datos.getString("VIDEO_CAT");
        int tipo = datos.getInt("VIDEO_TIPO");

        playerView = findViewById(R.id.video_view);
        TextView txtTitle = findViewById(R.id.txt_title);
        statusText = findViewById(R.id.textoProgressBar);
        final ProgressBar bufferingView = findViewById(R.id.exo_buffering);
        final DefaultTimeBar seekBarView = findViewById(R.id.exo_progress);
        final TextView positionView = findViewById(R.id.exo_position);
        final TextView durationView = findViewById(R.id.exo_duration);

        txtTitle.setText(nombre);
        // The status text stays hidden unless onStreamError shows the failure message.
        statusText.setVisibility(View.GONE);

        // The default controller has no live marker, so no live view is given
        playerView.setPlayer(PlayerManager.getInstance(this).attachViews(bufferingView, null, seekBarView, positionView, durationView, categoria, statusText, tipo).getPlayer());
        playerView.setKeepScreenOn(true);

        // The stream starts before this activity registers as callback. attachViews has already
        // returned the manager whose player the view shows.
        PlayerManager.getInstance(this).play(url, ua);
        PlayerManager.getInstance(this).setCallback(this);
    }

    @Override
    public void onStreamError() {
        statusText.setText("No se pudo reproducir el vídeo");
        statusText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadProgress(Integer value) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here stops the shared player when the screen leaves the foreground. onResume
        // restarts it when the screen returns.
        PlayerManager.getInstance(this).pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlayerManager.getInstance(this).resume();
    }
}
