/*
 * Keeps favourite channel ids as a string set in a private preferences file, and a points total
 * stored as encrypted text with the time it was saved. Each favourites call reads the set afresh
 * and writes back a changed copy. Points need load before save: load decrypts the stored total
 * into a field, and save adds to that field and stores the new total.
 */
package com.drarobex.app.utilidades;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarobex.app.modelos.Canal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The user's favourite channels, by id, and the reward points, kept encrypted with Crypto
 * together with the date they were last saved.
 */
public class FavoritesStore {

    private static final String PREFS = "favoritos";
    private static final String KEY_IDS = "canales";
    private static final String KEY_POINTS = "puntos";
    private static final String KEY_POINTS_DATE = "fecha_puntos";

    private final SharedPreferences prefs;
    private final Crypto crypto = new Crypto();
    /**
     * In-memory total that save adds to; it is 0 until load runs, so a save before load overwrites
     * the stored total with the earned points alone.
     */
    private int points;

    public FavoritesStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private Set<String> ids() {
        // A copy, because the set returned by getStringSet must not be changed in place; add and
        // remove edit this copy and store it.
        return new HashSet<>(prefs.getStringSet(KEY_IDS, new HashSet<String>()));
    }

    public boolean isFavorite(int id) {
        return ids().contains(String.valueOf(id));
    }

    public void add(Canal canal) {
        Set<String> ids = ids();
        // Ids are kept as strings, and adding one already present leaves the set unchanged.
        ids.add(String.valueOf(canal.getId()));
        prefs.edit().putStringSet(KEY_IDS, ids).apply();
    }

    public void remove(int id) {
        Set<String> ids = ids();
        ids.remove(String.valueOf(id));
        prefs.edit().putStringSet(KEY_IDS, ids).apply();
    }

    public int getCount() {
        return ids().size();
    }

    /** The encrypted points as stored, or "0" when none were ever saved. */
    public String getPoints() {
        return prefs.getString(KEY_POINTS, "0");
    }

    /** Reads the stored points so that {@link #save} adds to them. */
    public void load() {
        String stored = getPoints();
        try {
            // The "0" default means nothing was saved, so no decryption is tried; otherwise the
            // text is decrypted and its digits parsed, e.g. a stored total of 7 decrypts to "7".
            points = stored.equals("0") ? 0 : Integer.parseInt(new String(crypto.decrypt(stored), "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            // Unreadable or non-numeric stored text resets the total to 0, which the next save
            // then writes over.
            points = 0;
        }
    }

    /** Adds the earned points to those loaded and stores the total with today's date. */
    public void save(int earned) {
        // After load reads 3, save(4) stores 7 and leaves the field at 7, so a later save without
        // load keeps adding to it.
        points += earned;
        try {
            // Total and date go in one edit and are applied together; if encryption throws,
            // neither is written although the field has already grown.
            prefs.edit()
                    .putString(KEY_POINTS, Crypto.encode(crypto.encrypt(String.valueOf(points))))
                    .putString(KEY_POINTS_DATE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The date the points were last saved, or "" when never. */
    public String getFechaPuntos() {
        return prefs.getString(KEY_POINTS_DATE, "");
    }
}
