/*
 * getColumnCount inflates the grid item once and divides the screen width by the item's width. For
 * example, a screen of 1080 px and a 300 px item give 3 columns. The static parseVideos turns a
 * page's source array into DatosJson objects and skips entries that have no file.
 */
package com.drarobex.app.utilidades;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.drarobex.app.modelos.DatosJson;
import com.google.gson.Gson;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Counts how many items of a grid fit across the screen, from the width of the item layout.
 */
public class ColumnCounter {

    private final Context context;
    private final int layoutRes;

    public ColumnCounter(Context context, int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
    }

    /** The screen width over the item width, at least one. */
    public int getColumnCount() {
        // Giving a parent makes the inflater build layout params from the XML width. Passing false
        // keeps the item out of that parent.
        View item = LayoutInflater.from(context).inflate(layoutRes, new FrameLayout(context), false);
        int width = item.getLayoutParams().width;
        // A width of zero or less is match_parent or wrap_content, so the item is measured without
        // limits to get its real width.
        if (width <= 0) {
            item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            width = item.getMeasuredWidth();
        }
        int screen = context.getResources().getDisplayMetrics().widthPixels;
        // A zero width gives 1 column instead of a division by zero. An item wider than the screen
        // also gives 1.
        return width <= 0 ? 1 : Math.max(1, screen / width);
    }

    /** The {label, file} sources that a video page lists, empty when it lists none. */
    public static ArrayList<DatosJson> parseVideos(String page) {
        JSONArray sources = new JsonArrayParser().parseArray(page);
        ArrayList<DatosJson> videos = new ArrayList<>();
        // A null result from the parser leaves the list empty.
        if (sources != null) {
            for (DatosJson video : new Gson().fromJson(sources.toString(), DatosJson[].class)) {
                // Entries without a file are dropped. For
                // [{"label":"720p","file":"a.mp4"},{"label":"x"}], only the first entry is kept.
                if (video.getFile() != null) {
                    videos.add(video);
                }
            }
        }
        return videos;
    }
}
