/*
 * Shows one tab of a channel grid, chosen by the fragment's int "id" argument, and lets the user
 * search it, mark favourites and start playback. newInstance stores the channel list and callback
 * in static fields that every instance and the nested adapter read. setupViews builds a
 * ChannelAdapter from loadChannels, which also records the tab's full list in channelsById so
 * search can filter it and later restore it. Tapping a channel runs ChannelLoadTask, which posts
 * encrypted credentials, decrypts the stream address from the reply and opens the native or web
 * player, possibly after an interstitial ad. Favourite toggles update FavoritesStore and ask the
 * callback to rebuild tabs 0 and 1.
 */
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
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.series.main.ChannelsCallback;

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
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.drarobex.app.R;
import com.drarobex.app.actividades.ActividadBienvenida;
import com.drarobex.app.actividades.ActividadReproductor;
import com.drarobex.app.actividades.VideoWebPlayerActivity;
import com.drarobex.app.modelos.Canal;
import com.drarobex.app.modelos.Constantes;
import com.drarobex.app.utilidades.ColumnCounter;
import com.drarobex.app.utilidades.Crypto;
import com.drarobex.app.utilidades.FavoritesStore;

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
 * The static fields are shared by all tabs. emptyText, promoImage and adapter point at whichever
 * tab last ran setupViews, while adaptersById and channelsById keep one entry per tab id.
 */
public class ChannelListFragment extends Fragment implements SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {
    /**
     * Set by newInstance and used by the favourite toggles to rebuild tabs through refresh(id).
     */
    private static ChannelsCallback callback;
    static ChannelAdapter adapter;
    private static List<Canal> channels = new ArrayList<>();
    /**
     * Written by every ChannelAdapter constructor. The value "cambiarCanal" selects the
     * alternative item layout in onCreateViewHolder and gates the favourite button setup in
     * onBindViewHolder.
     */
    static String mode = "";
    private static FavoritesStore favorites;
    private static Map<Integer, ChannelAdapter> adaptersById = new HashMap<>();
    private static TextView emptyText;
    private static ImageView promoImage;
    private static Map<Integer, ArrayList> channelsById = new HashMap<>();
    /**
     * -1 means no tab has been filtered yet. Otherwise it holds the id of the tab whose adapter
     * onCreateOptionsMenu resets to the full list.
     */
    private static int lastFilterId = -1;
    private RecyclerView recyclerView;

    /**
     * The statics are replaced before the fragment exists, so a later call changes the list and
     * callback for existing tabs too. The returned fragment has no arguments, and setupViews and
     * loadChannels read getArguments().getInt("id"), so the caller must set them before the view
     * is created.
     */
    public static ChannelListFragment newInstance(List<Canal> canales, ChannelsCallback listener) {
        callback = listener;
        channels = canales;
        return new ChannelListFragment();
    }

    /**
     * One task is made per tap. onPreExecute shows a progress dialog, doInBackground only enqueues
     * a Volley request, and the Volley listeners decode the reply or report the error and dismiss
     * the dialog.
     */
    private static class ChannelLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * The ad is shown only once loading has finished. Both onAdLoaded and onAdFailedToLoad
         * call this method, and after a failure there is nothing loaded to show.
         */
        public void showInterstitial() {
            if (interstitialAd.isLoaded())
                interstitialAd.show();


        }

        Canal channel;
        Context context;
        Crypto cipher = new Crypto();
        InterstitialAd interstitialAd;
        /**
         * Starts true on every new task, and each tap creates a new task. So when ads are enabled,
         * the ad branch of startPlayback runs on every tap, not only on the first one in the app.
         */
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
         * Expects a "canal" object with an encrypted "url", a "ua" and an integer "tipo"; a parse
         * or decrypt failure is passed on to the caller, which reports it, and no player starts.
         */
        public void handleResponse(String response) {
            try {
                JSONObject ob = new JSONObject(response).getJSONObject("canal");
                // The decrypted "url" value becomes the stream address. The display name comes
                // from the local Canal, not from the reply.
                String url = new String(cipher.decrypt(ob.getString("url")));

                String nombre = channel.getNombre();
                String ua = ob.getString("ua");

                int tipo = ob.getInt("tipo");

                startPlayback(holder, url, nombre, ua, tipo);


            } catch (JSONException e) {
                e.printStackTrace();
                // Both catches rethrow unchecked, so the onResponse catch in requestChannel
                // dismisses the dialog and shows the report-this-error toast.
                throw new RuntimeException(e);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog uses the context passed in from the tapped view, and back cannot dismiss
            // it. It stays up until a response, an error or an ad callback dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Cargando contenido...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }


        /**
         * The player intent is built first. For tipo 4 it is replaced by a web-player intent that
         * carries the same values under VIDEO_* keys, plus an empty VIDEO_OFP. For example, tipo 2
         * opens ActividadReproductor and tipo 4 opens VideoWebPlayerActivity.
         */
        public Void startPlayback(ChannelAdapter.ChannelHolder holder, String url, String nombre, String ua, int tipo) throws InterruptedException {
            Intent i = ActividadReproductor.createIntent(holder.itemView.getContext(),url,nombre,ua,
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
                // This branch only starts the ad load. The player is opened later from the ad
                // listener, so startPlayback returns before anything is opened. GET_PUB is
                // compared with the string "true", not with a boolean.
                MobileAds.initialize(holder.itemView.getContext(), Constantes.getPUBID());
                interstitialAd = new InterstitialAd(holder.itemView.getContext());
                interstitialAd.setAdUnitId(Constantes.getPUB05());
                // The 50 ms pause runs on the thread that called startPlayback, which is the
                // Volley response thread. This is why the method declares InterruptedException.
                Thread.sleep(50);
                AdRequest interstitialRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(interstitialRequest);
                // i was reassigned above, so a final copy is needed for the anonymous listener to
                // capture it.
                final Intent finalI = i;
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        holder.itemView.getContext().startActivity(finalI);

                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        holder.itemView.getContext().startActivity(finalI);

                        showInterstitial();
                        if(progressDialog.isShowing())
                        progressDialog.dismiss();

                    }

                    @Override
                    public void onAdLoaded() {
                        showInterstitial();

                        if(progressDialog.isShowing())
                            progressDialog.dismiss();
                    }
                });

                showAd = false;
            } else {

                // Without ads the player starts at once.
                holder.itemView.getContext().startActivity(i);
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
            }
            return null;
        }

        @SuppressLint({"StaticFieldLeak", "WrongThread"})
        @Override
        protected Void doInBackground(Void... params) {
            // Making a request to url and getting response
            requestChannel();

            return null;
        }

        /**
         * Maps the error subclass to a labelled message; TimeoutError and NoConnectionError both
         * get the TimeoutError label, and unknown types fall through to "Error:".
         */
        private void showVolleyError(VolleyError error, Context ctx) {
            String errorMessage = "";

            if (error instanceof TimeoutError) {
                errorMessage = "TimeoutError: " + error.toString();
            } else if (error instanceof NoConnectionError) {
                errorMessage = "TimeoutError: " + error.toString();
            } else if (error instanceof AuthFailureError) {
                errorMessage = "AuthFailureError: " + error.toString();
            } else if (error instanceof ServerError) {
                errorMessage = "ServerError: " + error.toString();
            } else if (error instanceof NetworkError) {
                errorMessage = "NetworkError: " + error.toString();
            } else {
                errorMessage = "Error: " + error.toString();
            }

            Toast.makeText(ctx, errorMessage, Toast.LENGTH_LONG).show();

        }

        /**
         * The welcome screen check runs before any request is built, so a missing session never
         * reaches the server.
         */
        private void requestChannel() {
            // An empty token or uid opens the welcome screen, and nothing is requested.
            if (TextUtils.isEmpty(Constantes.getTk()) || TextUtils.isEmpty(Constantes.getUid())) {

                Intent restart = new Intent(context, ActividadBienvenida.class);
                holder.itemView.getContext().startActivity(restart);
                progressDialog.dismiss();
                return;
            }
            // The id is zero-padded to at least three digits but never truncated: id 7 becomes
            // "007" and id 1234 stays "1234".
            String url = "https://nova.example/v/1.8/iptv/canal/" + String.format("%03d", channel.getId()) + "/";


            StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    // Any exception from handleResponse ends here, including one from starting the
                    // player or the ad. The dialog is dismissed and a generic toast is shown.
                    try {
                        handleResponse(response); // hace lo normal en caso de respuesta exitosa
                    } catch (Exception e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(context, "Error: Informenos de este error por favor", Toast.LENGTH_LONG).show();

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {


                    // The labelled message comes from showVolleyError. The dialog is dismissed
                    // only if it is still showing.
                    showVolleyError(error, context);
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    try {
                        Date date = Calendar.getInstance().getTime();
                        Map<String, String> params = new HashMap<String, String>();
                        // Prefix, token and current time are joined with "?" before encryption, so
                        // the field value changes with every request.
                        params.put("tk", Crypto.encode(cipher.encrypt("application/nova?" + Constantes.getTk() + "?" + date)));
                        params.put("uid", Crypto.encode(cipher.encrypt(Constantes.getUid())));
                        return params;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };

            // The queue is stopped, its threads ended, once its one request has finished.
            RequestQueue requestQueue = Volley.newRequestQueue(context);
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
            requestQueue.add(strReq);
        }

    }


    /**
     * Matches by case-insensitive substring on the name and keeps the input order. An empty key
     * matches every channel, so clearing the search restores the whole tab. For example, the key
     * "NE" keeps "News 24" and "Cinema" but drops "Sport 1".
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
     * favorites is created before the adapter because the adapter's heart handler uses the static
     * store. The adapter is registered under the tab id, replacing any earlier adapter for the
     * same id when the view is recreated.
     */
    private void setupViews(View view) {
        favorites = new FavoritesStore(this.getContext());

        emptyText = view.findViewById(R.id.textofav);
        promoImage = view.findViewById(R.id.promo_deportes);

        recyclerView = view.findViewById(R.id.recyclerview);
        int columns = new ColumnCounter(this.getContext(), R.layout.item_lista_canales).getColumnCount();
        RecyclerView.LayoutManager layoutManager =
                new LinearLayoutManager(this.getActivity());

        recyclerView.setLayoutManager(layoutManager);

        // This GridLayoutManager is the one that stays in effect, with the column count derived
        // from the item layout's width.
        recyclerView.setLayoutManager(new GridLayoutManager(this.getContext(), columns));
        // The empty-favourites text appears only on tab 0, and only when the store holds no
        // favourites. Every other tab hides it.
        if (getArguments().getInt("id") == 0) {
            if (favorites.getCount() <= 0) {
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
                getActivity()
                        .startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://nova.example/apk-deportes")));


            }
        });
        // The promo image, which opens a fixed web page in any app that handles ACTION_VIEW, is
        // visible only on tab 30.
        if (getArguments().getInt("id") == 30) {

            promoImage.setVisibility(View.VISIBLE);
        } else {
            promoImage.setVisibility(View.GONE);
        }
        // Passing "" resets the shared mode for every adapter, so the standard item layout and the
        // favourite buttons are used.
        adapter = new ChannelAdapter(getActivity(), loadChannels(), "", getArguments().getInt("id"));
        adaptersById.put(getArguments().getInt("id"), adapter);


        recyclerView.setAdapter(adapter);

    }

    // Id 0 lists the favourites, id 1 every channel, any other id the channels of that genre
    private List<Canal> loadChannels() {
        ArrayList<Canal> channelList = new ArrayList<>();
        // This entry is added at the top of the favourites tab only. The grid therefore always has
        // at least one item on tab 0, even while emptyText is shown.
        Canal chSports = new Canal(0, "Nova Deportes", "", "", "http://nova.example/images/ic_launcher_round_sports.png", "1", 30, "1", true);
        if (getArguments().getInt("id") == 0)
            channelList.add(chSports);
        for (Canal channel : channels) {
            int category = channel.getGenero();
            // Tab 0 keeps channels with getFav() true, tab 1 keeps all of them, and tab 5 keeps
            // those whose genero is 5. A channel can appear in several tabs.
            if (getArguments().getInt("id") == 0 ? channel.getFav() :
                    getArguments().getInt("id") == 1 || category == getArguments().getInt("id")) {
                channelList.add(channel);
            }
        }
        // Stored even when there are no channels, so searching never finds a missing list.
        channelsById.put(getArguments().getInt("id"), channelList);
        return channelList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragmento_canal, container, false);
        setupViews(v);


        setHasOptionsMenu(true);


        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem searchMenuItem = menu.findItem(R.id.accion_buscar);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, this);
        // Restore the full list of the tab that was filtered last
        if (lastFilterId >= 0) {
            adaptersById.get(lastFilterId).updateItems(channelsById.get(lastFilterId));
        }
    }

    @Override
    public boolean onQueryTextChange(String s) {
        List<Canal> list = filterChannels(channelsById.get(getArguments().getInt("id")), s);
        if (list != null) {
            adaptersById.get(getArguments().getInt("id")).updateItems(list);
            lastFilterId = getArguments().getInt("id");
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String text) {

        return false;
    }


    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return false;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return false;
    }

    /**
     * items is the list on screen. allItems keeps the list given to the constructor and is the
     * source for getFilter. updateItems replaces only items.
     */
    public static class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelHolder> implements Filterable {
        private Context context;
        private List<Canal> items;
        private List<Canal> allItems;
        private int backgroundRes;
        private final TypedValue outValue = new TypedValue();
        private int categoryId;

        public ChannelAdapter(Context context, List<Canal> items, String mode, int categoryId) {
            // selectableItemBackground is resolved once, and onCreateViewHolder applies the same
            // background to every item view.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
            this.categoryId = categoryId;
            ChannelListFragment.mode = mode;
            backgroundRes = outValue.resourceId;

            this.items = items;
            // Both fields refer to the same list object until a filter or updateItems assigns a
            // new list to items.
            this.allItems = items;

        }

        @Override
        public int getItemCount() {
            // A null list counts as zero items.
            return items == null ? 0 : items.size();
        }

        @Override
        public void onBindViewHolder(final ChannelHolder holder, final int position) {


            final Canal channel = items.get(position);
            holder.nameView.setText(channel.getNombre());
            RequestOptions fileOptions = new RequestOptions();
            fileOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(holder.logoView.getContext())
                    .load(channel.getImagen())
                    .placeholder(R.drawable.logo_gris)
                    .error(R.drawable.logo_gris)
                    .into(holder.logoView);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The tapped view's context replaces the adapter's context and is handed to
                    // the task for its dialog and player launch.
                    context = v.getContext();
                    context = v.getContext();
                    // Id 0 is the promo entry, which opens the download page
                    if (channel.getId() == 0) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://nova.example/apk-deportes")));
                    } else {
                        // A new task is made for every tap, so each tap shows its own dialog and
                        // sends its own request.
                        ChannelLoadTask loadTask = new ChannelLoadTask(holder, channel, context);
                        loadTask.execute();
                    }

                }
            });
            if (mode != "cambiarCanal") {
                // The icon resource id is stored as the button's tag, and the click handler reads
                // the tag, not getFav(), to decide between adding and removing. Every bind resets
                // the tag, so recycled holders stay consistent.
                int favResource = channel.getFav() ? R.drawable.ic_liked : R.drawable.ic_like;
                holder.favButton.setTag(favResource);
                holder.favButton.setImageResource(favResource);
                holder.favButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps on the heart of the id-0 entry are ignored.
                        if (channel.getId() != 0) {
                            if ((Integer) holder.favButton.getTag() == R.drawable.ic_like) {
                                favorites.add(channel);
                                channel.setFav(true);
                                holder.favButton.setTag(R.drawable.ic_liked);
                                holder.favButton.setImageResource(R.drawable.ic_liked);
                                callback.refresh(0);
                                // Tab 0 is rebuilt from any tab. When the tap happens on tab 0
                                // itself, tab 1 is rebuilt as well so its hearts match.
                                if (categoryId == 0) {


                                    callback.refresh(1);
                                    // Rebuilt last, so that emptyText is this tab's text again.
                                    callback.refresh(0);
                                    // With one or more favourites the empty text is hidden, and
                                    // with none it is shown.
                                    if (favorites.getCount() >= 1) {

                                        emptyText.setVisibility(View.GONE);
                                    } else {
                                        emptyText.setVisibility(View.VISIBLE);
                                    }
                                }
                                Toast.makeText(v.getContext(), "Canal " + channel.getNombre() + " agregado a favoritos", Toast.LENGTH_SHORT).show();
                            } else {
                                // Removal is by id, while adding stores the whole Canal.
                                favorites.remove(channel.getId());
                                channel.setFav(false);

                                holder.favButton.setTag(R.drawable.ic_like);
                                holder.favButton.setImageResource(R.drawable.ic_like);
                                callback.refresh(0);
                                if (categoryId == 0) {

                                    callback.refresh(1);
                                    // Rebuilt last, so that emptyText is this tab's text again.
                                    callback.refresh(0);

                                    if (favorites.getCount() >= 1) {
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
         * Only the shown list changes, and allItems keeps the list from construction. The given
         * list is kept by reference.
         */
        public void updateItems(List<Canal> filteredItems) {
            this.items = filteredItems;
            notifyDataSetChanged();
        }


        @Override
        public ChannelHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // The shared mode picks the layout: item_listado_canales for "cambiarCanal",
            // item_lista_canales otherwise.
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

                    // An empty query restores allItems. Otherwise names are matched
                    // case-insensitively, so "uno" keeps "Canal Uno".
                    if (charString.isEmpty()) {
                        ChannelAdapter.this.items = ChannelAdapter.this.allItems;
                    } else {
                        ArrayList<Canal> filteredList = new ArrayList<>();
                        for (Canal canal : ChannelAdapter.this.allItems) {

                            if (canal.getNombre().toLowerCase().contains(charString.toLowerCase())) {

                                filteredList.add(canal);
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
                    ChannelAdapter.this.items = (ArrayList<Canal>) results.values;
                    ChannelAdapter.this.notifyDataSetChanged();
                }
            };
        }

        /**
         * The three views are looked up once per holder. The logo starts as the grey image until
         * Glide replaces it in onBindViewHolder.
         */
        public class ChannelHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public final ImageView logoView;
            public final TextView nameView;
            public final ImageView favButton;

            public ChannelHolder(View view) {
                super(view);
                logoView = (ImageView) view.findViewById(R.id.cimg);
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
