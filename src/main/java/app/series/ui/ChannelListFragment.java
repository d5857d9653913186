package app.series.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.series.main.ChannelsCallback;

import com.google.android.gms.ads.i_2;
import com.drarobex.app.R;
import com.drarobex.app.actividades.ActividadBienvenida;
import com.drarobex.app.actividades.ActividadReproductor;
import com.drarobex.app.actividades.VideoWebPlayerActivity;
import com.drarobex.app.modelos.Canal;
import com.drarobex.app.modelos.Constantes;
import com.drarobex.app.utilidades.ColumnCounter;
import com.drarobex.app.utilidades.Crypto;
import com.drarobex.app.utilidades.FavoritesStore;

import e.a.a.j_2;
import e.a.a.l;
import e.a.a.o;
import e.a.a.r;
import e.a.a.s;
import e.a.a.t;
import e.a.a.v.m;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All list state lives in static fields, so every instance of this fragment shares one channel
 * list, callback, favourites store and the per-id adapter and list maps.
 */
public class ChannelListFragment extends c.k.a.d_2 implements SearchView.m, c.h.l.g_2.b_2 {
    private static ChannelsCallback callback;
    static ChannelAdapter adapter;
    private static List<Canal> channels = new ArrayList<>();
    static String mode = "";
    private static FavoritesStore favorites;
    private static Map<Integer, ChannelAdapter> adaptersById = new HashMap<>();
    private static TextView emptyText;
    private static ImageView promoImage;
    private static Map<Integer, ArrayList> channelsById = new HashMap<>();
    private static int lastFilterId = -1;
    private RecyclerView recyclerView;

    /**
     * Overwrites the shared static list and callback, so the latest call decides what every
     * instance loads and notifies.
     */
    public static ChannelListFragment newInstance(List<Canal> canales, ChannelsCallback listener) {
        callback = listener;
        channels = canales;
        return new ChannelListFragment();
    }

    private static class ChannelLoadTask extends AsyncTask<Void, Void, Void> {

        public void showInterstitial() {
            if (interstitialAd.a())
                interstitialAd.b();


        }

        Canal channel;
        Context context;
        Crypto cipher = new Crypto();
        com.google.android.gms.ads.h_2 interstitialAd;
        private boolean showAd = true;
        ChannelAdapter.ChannelHolder holder;
        private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        private ProgressDialog progressDialog;

        public ChannelLoadTask(ChannelAdapter.ChannelHolder holder, Canal channel, Context context) {

            this.channel = channel;
            this.holder = holder;
            this.context = context;
        }

        /**
         * Expects a "canal" object with an encrypted "url", a "ua" and an integer "tipo"; any
         * parse or decrypt failure is only logged and no player starts.
         */
        public void handleResponse(String response) {
            try {
                JSONObject ob = new JSONObject(response).getJSONObject("canal");
                String url = new String(cipher.decrypt(ob.getString("url")));

                String nombre = channel.getNombre();
                String ua = ob.getString("ua");

                int tipo = ob.getInt("tipo");

                startPlayback(holder, url, nombre, ua, tipo);


            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so the dialog stays until one of the playback or error paths
            // dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Cargando contenido...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }


        public Void startPlayback(ChannelAdapter.ChannelHolder holder, String url, String nombre, String ua, int tipo) throws InterruptedException {
            Intent i = ActividadReproductor.createIntent(holder.b.getContext(),url,nombre,ua,
                    "canal",tipo);
            // Type 4 streams are played in the web player
            if (tipo == 4) {
                 i = new Intent(context, VideoWebPlayerActivity.class);
                Bundle extras = new Bundle();
                extras.putString("VIDEO_URL", url);
                extras.putString("VIDEO_NOMBRE", nombre);
                extras.putString("VIDEO_UA", ua);
                extras.putString("VIDEO_OFP", "");
                extras.putString("VIDEO_CAT", "canal");
                i.putExtras(extras);
            }

            // The first playback may show an interstitial ad before starting the player
            if (showAd && Constantes.GET_PUB.equals("true")) {
                i_2.a(holder.b.getContext(), Constantes.getPUBID());
                interstitialAd = new com.google.android.gms.ads.h_2(holder.b.getContext());
                interstitialAd.a(Constantes.getPUB05());
                Thread.sleep(50);
                com.google.android.gms.ads.c_2 interstitialRequest = new com.google.android.gms.ads.c_2.a_2().a();
                interstitialAd.a(interstitialRequest);
                // The listener needs a final reference to the chosen intent, since i may be
                // replaced for type 4.
                final Intent finalI = i;
                interstitialAd.a(new com.google.android.gms.ads.a_2() {
                    @Override
                    public void a() {
                        super.a();
                        holder.b.getContext().startActivity(finalI);

                    }

                    @Override
                    public void a(int i) {
                        super.a(i);
                        holder.b.getContext().startActivity(finalI);

                        showInterstitial();
                        if(progressDialog.isShowing())
                        progressDialog.dismiss();

                    }

                    @Override
                    public void d() {
                        showInterstitial();

                        if(progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                });

                // Cleared only on this task instance; each click creates a new task with showAd
                // true.
                showAd = false;
            } else {

                // Without an ad the player starts at once and the dialog is dismissed here.
                holder.b.getContext().startActivity(i);
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
            }
            return null;
        }

        /**
         * Only queues the request; the response and error listeners passed to it handle the
         * result.
         */
        @SuppressLint({"StaticFieldLeak", "WrongThread"})
        @Override
        protected Void doInBackground(Void... params) {
            // Making a request to url and getting response
            requestChannel();

            return null;
        }

        /**
         * Maps the error subclass to a labelled message; s and l both get the TimeoutError label,
         * and unknown types fall through to "Error:".
         */
        private void showVolleyError(t error, Context ctx) {
            String errorMessage = "";

            if (error instanceof s) {
                errorMessage = "TimeoutError: " + error.toString();
            } else if (error instanceof l) {
                errorMessage = "TimeoutError: " + error.toString();
            } else if (error instanceof e.a.a.a_2) {
                errorMessage = "AuthFailureError: " + error.toString();
            } else if (error instanceof r) {
                errorMessage = "ServerError: " + error.toString();
            } else if (error instanceof j_2) {
                errorMessage = "NetworkError: " + error.toString();
            } else {
                errorMessage = "Error: " + error.toString();
            }

            Toast.makeText(ctx, errorMessage, Toast.LENGTH_LONG).show();

        }

        private void requestChannel() {
            // An empty token or uid opens the welcome screen, but the request below is still built
            // and queued.
            if (TextUtils.isEmpty(Constantes.getGetTk()) || TextUtils.isEmpty(Constantes.getGetUid())) {

                Intent restart = new Intent(context, ActividadBienvenida.class);
                holder.b.getContext().startActivity(restart);
            }
            // The id is left-padded to three digits, e.g. 7 becomes "007"; 1234 stays "1234"
            // because %03d never truncates.
            String url = "https://nova.example/v/1.8/iptv/canal/" + String.format("%03d", channel.getId()) + "/";


            e.a.a.v.l strReq = new e.a.a.v.l(1, url, new o.b_2<String>() {
                @Override
                public void a(String response) {

                    try {
                        handleResponse(response); // hace lo normal en caso de respuesta exitosa
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, "Error: Informenos de este error por favor", Toast.LENGTH_LONG).show();

                    }
                }
            }, new o.a_2() {
                @Override
                public void a(t error) {


                    showVolleyError(error, context);
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                }
            }) {
                @Override
                protected Map<String, String> r() {
                    try {
                        Date date = Calendar.getInstance().getTime();
                        Map<String, String> headers = new HashMap<String, String>();
                        // Prefix, token and current time are joined with "?" before encryption, so
                        // the header value changes with every request.
                        headers.put("tk", Crypto.encode(cipher.encrypt("application/nova?" + Constantes.getGetTk() + "?" + date)));
                        headers.put("uid", Crypto.encode(cipher.encrypt(Constantes.getGetUid())));
                        return headers;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };

            m.a(context).a(strReq);
        }

    }


    /**
     * Case-insensitive substring match on the name. An empty key keeps every channel because every
     * string contains "".
     */
    private List<Canal> filterChannels(List<Canal> list, String filterKey) {
        filterKey = filterKey.toLowerCase();
        List<Canal> CanalList = new ArrayList<>();
        for (Canal cList : list) {
            String menuName = cList.getNombre().toLowerCase();
            if (menuName.contains(filterKey)) {
                CanalList.add(cList);
            }
        }
        return CanalList;
    }

    /**
     * The "id" value decides tab behaviour: 0 shows the empty-favourites text when the store is
     * empty, and 30 shows the promo image.
     */
    private void setupViews(View view) {
        favorites = new FavoritesStore(this.k());

        emptyText = view.findViewById(R.id.textofav);
        promoImage = view.findViewById(R.id.promo_deportes);

        recyclerView = view.findViewById(R.id.recyclerview);
        int spacing = new ColumnCounter(this.k(), R.layout.item_lista_canales).columnCount();
        RecyclerView.l layoutManager =
                new LinearLayoutManager(this.d());

        recyclerView.setLayoutManager(layoutManager);

        // Replaces the linear layout manager set just above, so the grid with the counted columns
        // is the one in effect.
        recyclerView.setLayoutManager(new GridLayoutManager(this.k(), spacing));
        if (i().getInt("id") == 0) {
            if (favorites.count() <= 0) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
            }
        } else {
            emptyText.setVisibility(View.GONE);
        }
        promoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d()
                        .startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://nova.example/apk-deportes")));


            }
        });
        if (i().getInt("id") == 30) {

            promoImage.setVisibility(View.VISIBLE);
        } else {
            promoImage.setVisibility(View.GONE);
        }
        // The adapter is also stored by id so search and menu restore can reach the adapter of a
        // specific tab; the static field holds only the last one built.
        adapter = new ChannelAdapter(d(), loadChannels(), "", i().getInt("id"));
        adaptersById.put(i().getInt("id"), adapter);


        recyclerView.setAdapter(adapter);

    }

    // Id 0 lists the favourites, id 1 every channel, any other id the channels of that genre
    private List<Canal> loadChannels() {
        ArrayList<Canal> channelList = new ArrayList<>();
        // Promo entry with id 0; the click handler opens the download page for it instead of
        // loading a stream.
        Canal chSports = new Canal(0, "Nova Deportes", "", "", "http://nova.example/images/ic_launcher_round_sports.png", "1", 30, "1", true);
        if (i().getInt("id") == 0)
            channelList.add(chSports);
        for (Canal channel : channels) {
            int category = channel.getGenero();
            // Id 0 keeps channels flagged as favourite; id 1 keeps all; any other id keeps
            // channels whose genre equals it.
            if (i().getInt("id") == 0 ? channel.getFav() :
                    i().getInt("id") == 1 || category == i().getInt("id")) {
                channelList.add(channel);
            }
            // Runs on every loop pass and stores the same list each time; if channels is empty, no
            // entry is ever stored for this id.
            channelsById.put(i().getInt("id"), channelList);
        }
        return channelList;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        f(true);
        View v = inflater.inflate(R.layout.fragmento_canal, container, false);
        setupViews(v);


        f(true);


        return v;
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        MenuItem searchMenuItem = menu.findItem(R.id.accion_buscar);
        SearchView searchView = (SearchView) c.h.l.g_2.a(searchMenuItem);
        searchView.setOnQueryTextListener(this);
        c.h.l.g_2.a(searchMenuItem, this);
        // Restore the full list of the tab that was filtered last
        if (lastFilterId >= 0) {
            adaptersById.get(lastFilterId).updateItems(channelsById.get(lastFilterId));
        }
    }

    @Override
    public boolean a(String s) {
        // Filters the list stored for this tab's id and then records this tab as the last one
        // filtered.
        List<Canal> list = filterChannels(channelsById.get(i().getInt("id")), s);
        // filterChannels always returns a new list, so this check passes even when nothing
        // matched.
        if (list != null) {
            adaptersById.get(i().getInt("id")).updateItems(list);
            lastFilterId = i().getInt("id");
        }
        return true;
    }

    @Override
    public boolean b(String text) {

        return false;
    }


    @Override
    public void h(boolean menuVisible) {
        super.h(menuVisible);

    }

    @Override
    public void i(boolean isVisibleToUser) {
        super.i(isVisibleToUser);
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return false;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return false;
    }

    public static class ChannelAdapter extends RecyclerView.g_2<ChannelAdapter.ChannelHolder> implements Filterable {
        private Context context;
        private List<Canal> items;
        private List<Canal> allItems;
        private int backgroundRes;
        private final TypedValue outValue = new TypedValue();
        private int categoryId;

        public ChannelAdapter(Context context, List<Canal> items, String mode, int categoryId) {
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
            this.categoryId = categoryId;
            // Writes the shared static mode, so the latest adapter built sets the mode for all of
            // them.
            ChannelListFragment.mode = mode;
            backgroundRes = outValue.resourceId;

            this.items = items;
            // Both fields start as the same list; updateItems and filtering replace items but keep
            // allItems for restoring.
            this.allItems = items;

            new e.b.a.r.f_2().b().b(R.drawable.loading).a(R.drawable.loading);

        }

        @Override
        public int a() {
            // A null list counts as zero rows.
            return items == null ? 0 : items.size();
        }

        @Override
        public void b(final ChannelHolder holder, final int position) {


            final Canal channel = items.get(position);
            holder.nameView.setText(channel.getNombre());
            e.b.a.r.f_2 fileOptions = new e.b.a.r.f_2();
            fileOptions.a(com.bumptech.glide.load.n.j_2.a);
            e.b.a.c_2.e(holder.logoView.getContext())
                    .a(channel.getImagen())
                    .b(R.drawable.logo_gris)
                    .a(R.drawable.logo_gris)
                    .a(holder.logoView);

            holder.b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    context = v.getContext();
                    context = v.getContext();
                    // Id 0 is the promo entry, which opens the download page
                    if (channel.getId() == 0) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://nova.example/apk-deportes")));
                    } else {
                        // A new task per click, so each playback shows its own progress dialog and
                        // does its own request.
                        ChannelLoadTask loadTask = new ChannelLoadTask(holder, channel, context);
                        loadTask.execute();
                    }

                }
            });
            // In "cambiarCanal" mode the favourite button is left without a listener.
            if (mode != "cambiarCanal") {
                int favResource = channel.getFav() ? R.drawable.ic_liked : R.drawable.ic_like;
                // The tag records which icon is shown; the click handler reads it to choose
                // between adding and removing, so it is reset on every bind.
                holder.favButton.setTag(favResource);
                holder.favButton.setImageResource(favResource);
                holder.favButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Id 0 is the promo entry and can never become a favourite.
                        if (channel.getId() != 0) {
                            if ((Integer) holder.favButton.getTag() == R.drawable.ic_like) {
                                favorites.add(channel);
                                channel.setFav(true);
                                holder.favButton.setTag(R.drawable.ic_liked);
                                holder.favButton.setImageResource(R.drawable.ic_liked);
                                // Tab 0 is refreshed after every toggle; on the favourites tab tab
                                // 1 is refreshed as well and the empty-list text is updated from
                                // the new count.
                                callback.refresh(0);
                                if (categoryId == 0) {


                                    callback.refresh(1);
                                    if (favorites.count() >= 1) {

                                        emptyText.setVisibility(View.GONE);
                                    } else {
                                        emptyText.setVisibility(View.VISIBLE);
                                    }
                                }
                                Toast.makeText(v.getContext(), "Canal " + channel.getNombre() + " agregado a favoritos", Toast.LENGTH_SHORT).show();
                            } else {
                                favorites.remove(channel.getId());
                                channel.setFav(false);

                                holder.favButton.setTag(R.drawable.ic_like);
                                holder.favButton.setImageResource(R.drawable.ic_like);
                                callback.refresh(0);
                                if (categoryId == 0) {

                                    callback.refresh(1);

                                    if (favorites.count() >= 1) {
                                        emptyText.setVisibility(View.GONE);
                                    } else {
                                        emptyText.setVisibility(View.VISIBLE);
                                    }
                                }
                                Toast.makeText(v.getContext(), "Canal " + channel.getNombre() + " eliminado de favoritos", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }

        }


        /**
         * Replaces only the visible list; allItems is left as it was.
         */
        public void updateItems(List<Canal> filteredItems) {
            this.items = filteredItems;
            c();
        }


        @Override
        public ChannelHolder b(final ViewGroup parent, int viewType) {
            // "cambiarCanal" mode uses a different item layout; any other mode uses
            // item_lista_canales.
            final View view = mode == "cambiarCanal" ? LayoutInflater.from(parent.getContext()).inflate(R.layout.item_listado_canales, parent, false) :
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lista_canales, parent, false);

            view.setBackgroundResource(backgroundRes);
            return new ChannelHolder(view);
        }

        @Override
        public Filter getFilter() {
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    String charString = charSequence.toString();

                    // An empty query restores the full list; otherwise names are matched
                    // case-insensitively against allItems, not the current items.
                    if (charString.isEmpty()) {
                        ChannelAdapter.this.items = ChannelAdapter.this.allItems;
                    } else {
                        ArrayList<Canal> filteredList = new ArrayList<>();
                        for (Canal androidStudio : ChannelAdapter.this.allItems) {

                            if (androidStudio.getNombre().toLowerCase().contains(charString.toLowerCase())) {

                                filteredList.add(androidStudio);
                            }
                        }

                        ChannelAdapter.this.items = filteredList;
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = ChannelAdapter.this.items;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Assumes the values object is an ArrayList, as built in performFiltering.
                    ChannelAdapter.this.items = (ArrayList<Canal>) results.values;
                    ChannelAdapter.this.c();
                }
            };
        }

        public class ChannelHolder extends RecyclerView.d0 implements View.OnClickListener {

            public final ImageView logoView;
            public final TextView nameView;
            public final ImageView favButton;

            public ChannelHolder(View view) {
                super(view);
                logoView = (ImageView) view.findViewById(R.id.cimg);
                // The placeholder logo is shown until the image load in binding completes.
                logoView.setImageResource(R.drawable.logo_gris);
                nameView = (TextView) view.findViewById(R.id.item_name);
                favButton = (ImageView) view.findViewById(R.id.fav_btn);


            }

            @Override
            public void onClick(View view) {

            }
        }
    }


}
