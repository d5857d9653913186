package com.drarobex.app.actividades;

import android.os.CountDownTimer;

/**
 * Steps the logo's alpha down in 0.1 increments while waiting, and restarts itself until the wait
 * task reports finished.
 */
class ActividadBienvenida$AnimationRunnable$AlphaCountDownTimer extends CountDownTimer {
    final ActividadBienvenida$AnimationRunnable animationRunnable;

    ActividadBienvenida$AnimationRunnable$AlphaCountDownTimer(ActividadBienvenida$AnimationRunnable actividadBienvenida$AnimationRunnable, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.animationRunnable = actividadBienvenida$AnimationRunnable;
    }

    @Override
    public void onFinish() {
        // Each cycle ends fully opaque before possibly restarting.
        this.animationRunnable.activity.alpha = 1.0f;
        this.animationRunnable.view.setAlpha(this.animationRunnable.activity.alpha);
        if (!this.animationRunnable.task.isFinished()) {
            start();
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        this.animationRunnable.view.setAlpha(this.animationRunnable.activity.alpha);
        this.animationRunnable.activity.alpha = (float) (((double) this.animationRunnable.activity.alpha) - 0.1d);
        // Wraps back to opaque once alpha reaches zero or below.
        if (this.animationRunnable.activity.alpha <= 0.0f) {
            this.animationRunnable.activity.alpha = 1.0f;
        }
    }
}
