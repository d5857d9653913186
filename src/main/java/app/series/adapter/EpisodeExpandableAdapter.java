/*
 * Turns season maps and an episode-name map into rows for an ExpandableListView. getGroupCount and
 * getChildrenCount size the list, and getGroupView and getChildView fill recycled or newly
 * inflated rows. Children of a group are found by looking up that group's nombre in the episodes
 * map, so both collections must agree on the names. Both collections are kept by reference from
 * the constructor, not copied.
 */
package app.series.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.SimpleArrayMap;

import com.bumptech.glide.Glide;
import com.drarobex.app.R;

import java.util.HashMap;
import java.util.List;

/**
 * A show's seasons and their episodes. Each group is a season map holding nombre, imagen and ncap
 * (the episode count as text); its children are the episode names stored under the season's
 * nombre. A season without an entry there shows no children.
 */
public class EpisodeExpandableAdapter extends BaseExpandableListAdapter {
    private Context context;
    private List<SimpleArrayMap<String, String>> seasons;
    private HashMap<String, List<String>> episodes;

    public EpisodeExpandableAdapter(Context context, List<SimpleArrayMap<String, String>> seasons,
                                    HashMap<String, List<String>> episodes) {
        this.context = context;
        this.seasons = seasons;
        this.episodes = episodes;
    }

    /**
     * Returns null when the season's nombre has no key in the map, as happens for a season with
     * zero episodes, so callers must handle null.
     */
    private List<String> getEpisodes(int groupPosition) {
        return episodes.get(seasons.get(groupPosition).get("nombre"));
    }

    @Override
    public int getGroupCount() {
        return seasons.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<String> list = getEpisodes(groupPosition);
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return seasons.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Needs a non-null list. The view only asks for children below getChildrenCount, which is
        // 0 when the list is missing.
        return getEpisodes(groupPosition).get(childPosition);
    }

    /**
     * Ids are plain positions. With hasStableIds false, the list does not expect them to follow an
     * item across data changes.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as is, and every view in it is set again below, so nothing
            // from the season shown there before remains.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_temporada, parent, false);
        }
        // A season with ncap "12" shows "12 capítulos" under its name.
        SimpleArrayMap<String, String> season = seasons.get(groupPosition);

        ((TextView) convertView.findViewById(R.id.temporada_nombre)).setText(season.get("nombre"));
        ((TextView) convertView.findViewById(R.id.temporada_capitulos)).setText(season.get("ncap") + " capítulos");

        ImageView imageView = (ImageView) convertView.findViewById(R.id.temporada_imagen);
        // logo_gris shows during the load and replaces a failed or missing image. Glide drops any
        // earlier load aimed at this reused ImageView.
        Glide.with(context).load(season.get("imagen"))
                .placeholder(R.drawable.logo_gris)
                .error(R.drawable.logo_gris)
                .into(imageView);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_episodio, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.episodio_nombre)).setText((String) getChild(groupPosition, childPosition));

        return convertView;
    }

    /** Episodes must be selectable, or the list's child clicks never reach its listener. */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
