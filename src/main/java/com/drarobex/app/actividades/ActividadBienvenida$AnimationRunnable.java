package com.drarobex.app.actividades;

import android.widget.ImageView;

/**
 * Carries the activity, logo view and wait task to the alpha countdown timer.
 */
class ActividadBienvenida$AnimationRunnable implements Runnable {
    final ActividadBienvenida activity;
    final ActividadBienvenida.WaitTask task;
    final ImageView view;

    ActividadBienvenida$AnimationRunnable(ActividadBienvenida actividadBienvenida, ImageView imageView, ActividadBienvenida.WaitTask waitTask) {
        this.activity = actividadBienvenida;
        this.view = imageView;
        this.task = waitTask;
    }

    @Override
    public void run() {
        // 1000 ms with 100 ms ticks, about ten alpha steps per cycle.
        new ActividadBienvenida$AnimationRunnable$AlphaCountDownTimer(this, 1000, 100).start();
    }
}
