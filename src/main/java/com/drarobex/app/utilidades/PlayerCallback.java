/*
 * Interface that PlayerManager calls on a playback error and, on entering buffering, with the
 * buffered percentage.
 */
package com.drarobex.app.utilidades;

/**
 * What a player screen hears from PlayerManager: a stream that failed to play, and the buffered
 * percentage while the player is buffering.
 */
public interface PlayerCallback {

    void onStreamError();

    void onLoadProgress(Integer value);
}
