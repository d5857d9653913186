/*
 * Shows one tab of channels as a grid, chosen by the int id in the fragment's arguments: 0 lists
 * favourites, 1 lists every channel, and any other id lists one genre. setupViews builds the list
 * with buildChannelList and files both the list and its adapter by tab id in static maps, which
 * onQueryTextChange filters and onCreateOptionsMenu restores. A tap runs ChannelLoadTask, whose
 * request reply goes through parseResponse to playChannel and on to a player. Most fields are
 * static, so every instance shares the channel list, the favourites store and the views set up
 * last.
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

import app.series.main.ChannelsCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdultChannelListFragment extends Fragment implements SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {
    /**
     * Shared by every instance and replaced on each newInstance call. buildChannelList reads it
     * when a view is built, so every tab built later uses the newest list.
     */
    private static List<Canal> allChannels = new ArrayList<>();
    /**
     * Recreated in each setupViews. Only its count is read here, to decide whether the empty
     * message shows.
     */
    private static FavoritesStore favorites;
    private static TextView emptyView;
    private static ImageView promoView;
    private RecyclerView recyclerView;
    /**
     * Holds the adapter of the tab whose view was built last. Per-tab adapters are looked up in
     * adaptersById instead.
     */
    static ChannelAdapter adapter;
    /**
     * Written by every ChannelAdapter constructor and read in onCreateViewHolder to choose the row
     * layout, so it applies to all adapters at once.
     */
    static String mode = "";
    /**
     * Maps a tab id to the adapter attached to that tab's list. Each setupViews replaces the
     * entry.
     */
    private static Map<Integer, ChannelAdapter> adaptersById = new HashMap<>();
    /**
     * Maps a tab id to the unfiltered channel list built for it. Searches filter from this list,
     * and onCreateOptionsMenu restores it.
     */
    private static Map<Integer, ArrayList> channelsById = new HashMap<>();
    /**
     * Tab id of the last search, or -1 before any search. onCreateOptionsMenu uses it to show that
     * tab's full list again when the menu is rebuilt.
     */
    private static int searchFilterId = -1;

    /**
     * Replaces the shared list for all instances and sets no arguments. The caller must put the
     * int "id" into the fragment's arguments before its view is created, because every tab method
     * reads it.
     */
    public static AdultChannelListFragment newInstance(List<Canal> channelList, ChannelsCallback callback) {
        allChannels = channelList; // Set the allChannels list
        AdultChannelListFragment fragment = new AdultChannelListFragment();
        return fragment;
    }

    /**
     * Case-insensitive substring match on getNombre that keeps the input order. For example,
     * "sport" matches a channel named "Sports 2", and an empty query matches every channel.
     */
    private List<Canal> filterChannels(List<Canal> channels, String query) {
        query = query.toLowerCase();
        List<Canal> filteredList = new ArrayList<>();
        for (Canal channel : channels) {
            if (channel.getNombre().toLowerCase().contains(query)) {
                filteredList.add(channel);
            }
        }
        return filteredList;
    }

    private void setupViews(View view) {
        favorites = new FavoritesStore(getContext());
        emptyView = (TextView) view.findViewById(R.id.textofav);
        promoView = (ImageView) view.findViewById(R.id.promo_deportes);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);

        // ColumnCounter works out the column count for the adult row layout, and the grid in
        // effect uses that many columns.
        ColumnCounter columnCounter = new ColumnCounter(getContext(), R.layout.item_lista_canales_adulto);
        int columns = columnCounter.getColumnCount();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columns));

        // The empty message shows only on tab 0 when the favourites store counts none. Tab 0 still
        // lists the fixed entry with id 0 added in buildChannelList.
        if (getArguments().getInt("id") == 0 && favorites.getCount() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        // The banner opens its page in an outside app through ACTION_VIEW. The code below shows it
        // only on tab 30.
        promoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://tvapp.example/apk-deportes"));
                getActivity().startActivity(intent);
            }
        });

        if (getArguments().getInt("id") == 30) {
            promoView.setVisibility(View.VISIBLE);
        } else {
            promoView.setVisibility(View.GONE);
        }

        // Each view creation makes a new adapter and replaces this tab's entry, so search always
        // acts on the adapter attached to the visible list.
        List<Canal> channels = buildChannelList();
        adapter = new ChannelAdapter(getActivity(), channels, "", getArguments().getInt("id"));
        adaptersById.put(getArguments().getInt("id"), adapter);
        recyclerView.setAdapter(adapter);
    }

    private List<Canal> buildChannelList() {
        List<Canal> channels = new ArrayList<>();
        // A fixed entry with id 0, added only on tab 0. ChannelAdapter opens the external page for
        // id 0 instead of asking the server for a stream.
        Canal FirstChan = new Canal(0, "Demo TV Sports", "", "","http://tvapp.example/images/ic_launcher_round_sports.png", "1", 30, "1", true);
        if (getArguments().getInt("id") == 0) {
            channels.add(FirstChan);
        }

        for (Canal canal : allChannels) {
            int category = canal.getGenero();
            // Section 0 lists only favourites, section 1 lists every channel, any other section its own genre
            if (getArguments().getInt("id") == 0 ? canal.getFav() : (getArguments().getInt("id") == 1 || category == getArguments().getInt("id"))) {
                channels.add(canal);
            }
        }
        // Stored even when there are no channels, so searching never finds a missing list.
        channelsById.put(getArguments().getInt("id"), (ArrayList) channels);

        return channels;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Required for onCreateOptionsMenu to be called on this fragment.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragmento_canal_adulto, container, false);
        setupViews(view);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only looks up accion_buscar. The menu passed in must already hold it with a SearchView
        // action view, because nothing is inflated here.
        MenuItem searchItem = menu.findItem(R.id.accion_buscar);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(searchItem, this);
        // After any search, puts the searched tab's full list back into its adapter, so a rebuilt
        // menu opens with no filter showing.
        if (searchFilterId >= 0) {
            adaptersById.get(searchFilterId).updateChannels(channelsById.get(searchFilterId));
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Filters the tab's stored full list, not the adapter's current one, so every keystroke
        // starts from all channels. Typing "ab" after "a" narrows the list, and clearing to ""
        // shows every channel again.
        List<Canal> filteredChannels = filterChannels(channelsById.get(getArguments().getInt("id")), query);
        if (filteredChannels != null) {
            adaptersById.get(getArguments().getInt("id")).updateChannels(filteredChannels);
            searchFilterId = getArguments().getInt("id");
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // False leaves submit to the SearchView's default handling. Filtering has already run on
        // each text change.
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
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Per OnActionExpandListener, returning false suppresses the expansion of the search item,
        // and returning false below suppresses its collapse.
        return false;
    }
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return false;
    }


    /**
     * Runs one channel load. onPreExecute shows a blocking dialog on the main thread,
     * doInBackground only queues a Volley request, and the reply comes back later on the main
     * thread to parseResponse and playChannel, which close the dialog. Each tap builds a new task,
     * so showAd is still true whenever playChannel runs.
     */
    private static class ChannelLoadTask extends AsyncTask<Void, Void, Void>  {
        Canal channel;
        ChannelAdapter.ChannelHolder holder;
        Crypto crypto = new Crypto();
        Context context;
        InterstitialAd interstitialAd;
        private boolean showAd = true;
        private ProgressDialog progressDialog;

        public ChannelLoadTask(ChannelAdapter.ChannelHolder holdermain, Canal channel, Context context) {
            this.channel = channel;
            this.holder = holdermain;
            this.context = context;
        }

        /**
         * Tests the most specific types first. In Volley, NoConnectionError is a NetworkError
         * subclass, so it must come before the NetworkError test to get the timeout label. The
         * label is followed by the error's own text in a long toast.
         */
        private void showError(VolleyError error, Context context) {

            String message;
            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                message = "TimeoutError: ";
            } else if (error instanceof AuthFailureError) {
                message = "AuthFailureError: ";
            } else if (error instanceof ServerError) {
                message = "ServerError: ";
            } else if (error instanceof NetworkError) {
                message = "NetworkError: ";
            } else {
                message = "Error: ";
            }
            message += error.toString();
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

        private void requestChannelData() {
            // TextUtils.isEmpty treats null and "" alike, so if either session value is missing,
            // ActividadBienvenida opens from the row's context.
            if (TextUtils.isEmpty(Constantes.getTk()) || TextUtils.isEmpty(Constantes.getUid())) {
                Intent intent = new Intent(context, ActividadBienvenida.class);
                holder.itemView.getContext().startActivity(intent);
                // Without a session nothing is requested.
                progressDialog.dismiss();
                return;
            }

            // Zero-pads the id to three digits for the path: 7 becomes "007", 42 becomes "042",
            // and 1234 keeps all four digits.
            String id = String.format("%03d", channel.getId());
            final String URL = "https://tvapp.example/v/1.8/iptv/canal/"+ id+ "/";

            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // parseResponse rethrows every failure, including one from
                                // playChannel, as a RuntimeException, so any of them closes the
                                // dialog and shows the generic toast here.
                                parseResponse(response);
                            } catch (Exception e) {
                                e.printStackTrace();
                                progressDialog.dismiss();

                                String message = "Error: Informenos de este error por favor";
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Timeouts, a missing connection and HTTP errors come here. The dialog
                            // is closed only if it is still showing.
                            showError(error, context);
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    }) {
                // Called by Volley when the POST body is built. The first value joins a fixed
                // prefix, the session value and the current Date's text with "?" before Crypto
                // encrypts and encodes it, so the value differs between requests. Any failure is
                // logged and null is returned.
                @Override
                protected Map<String, String> getParams() {
                    try {
                        Date fecha = Calendar.getInstance().getTime();
                        Map<String, String> params = new HashMap<String, String>();
                        String tokenEncrypt = Crypto.encode(crypto.encrypt("application/tvapp?" + Constantes.getTk() + "?" + String.valueOf(fecha)));
                        params.put("tk", tokenEncrypt);
                        params.put("uid", Crypto.encode(crypto.encrypt(Constantes.getUid())));
                        return params;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }

            };

            // The queue is stopped, its threads ended, once its one request has finished.
            RequestQueue requestQueue = Volley.newRequestQueue(context);
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
            requestQueue.add(stringRequest);
        }

        /**
         * Builds the player intent, then either starts it now or leaves it to the interstitial's
         * listener. Every path that ends the wait closes the progress dialog. The
         * InterruptedException comes from the short sleep before the ad request.
         */
        public Void playChannel(final ChannelAdapter.ChannelHolder holderView, String url, String name, String userAgent, int streamType) throws InterruptedException {
            Intent intent = ActividadReproductor.createIntent(holderView.itemView.getContext(), url, name, userAgent, "canal-adulto", streamType);

            // Type 4 goes to the web player with the extras below in place of
            // ActividadReproductor. Here VIDEO_OFP is always empty.
            if(streamType == 4){
                intent = new Intent(context, VideoWebPlayerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("VIDEO_URL", url);
                bundle.putString("VIDEO_NOMBRE", name);
                bundle.putString("VIDEO_UA", userAgent);
                bundle.putString("VIDEO_OFP", "");
                bundle.putString("VIDEO_CAT", "canal");
                intent.putExtras(bundle);
            }

            // GET_PUB is compared as the string "true". MobileAds is initialized with
            // Constantes.getPUBID() each time, before the interstitial is made.
            if (showAd && Constantes.GET_PUB.equals("true")) {
                MobileAds.initialize(holderView.itemView.getContext(), Constantes.getPUBID());

                interstitialAd = new InterstitialAd(holderView.itemView.getContext());
                interstitialAd.setAdUnitId(Constantes.getPUB05());

                Thread.sleep(50);
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);

                // An effectively final copy lets the anonymous listener start the same intent
                // later.
                Intent launch = intent;
                // The player opens when the ad is closed or fails to load. onAdLoaded shows the ad
                // and closes the dialog, so with a working ad the player opens only after the user
                // dismisses the ad.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        holderView.itemView.getContext().startActivity(launch);
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        holderView.itemView.getContext().startActivity(launch);
                        showAd();
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        showAd();
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });

                showAd = false;
            } else {
                holderView.itemView.getContext().startActivity(intent);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            return null;
        }

        @SuppressLint({"StaticFieldLeak", "WrongThread"})
        @Override
        protected Void doInBackground(Void... params) {
            requestChannelData();
            return null;
        }

        /**
         * Shows the interstitial only once it has loaded. When called from onAdFailedToLoad,
         * isLoaded is false and nothing shows.
         */
        public void showAd() {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }

        /**
         * Expects an object canal holding url, ua and an int tipo. The url is decrypted with
         * Crypto, and the display name comes from the tapped Canal, not the reply. Any missing key
         * or failed decryption is rethrown for onResponse to report.
         */
        public void parseResponse(String response) {
            String url = null;
            try {
                JSONObject jsonObject = new JSONObject(response);
                JSONObject data = jsonObject.getJSONObject("canal");
                url = new String(crypto.decrypt(data.getString("url")));
                String name = channel.getNombre();
                String userAgent = data.getString("ua");
                int streamType = data.getInt("tipo");
                playChannel(holder, url, name, userAgent, streamType);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Made on the main thread before the request. requestChannelData, the error listener
            // and the ad callbacks all dismiss this same dialog, and setCancelable(false) keeps
            // back presses from closing it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Cargando contenido...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * channels is the list on screen and may be swapped by updateChannels or the filter.
     * allChannels keeps the constructor's list as the filter's source. A tap on a row starts a
     * ChannelLoadTask for that row's channel.
     */
    public static class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelHolder> implements Filterable {

        private List<Canal> channels;
        private List<Canal> allChannels;
        private int backgroundResId;
        private final TypedValue typedValue = new TypedValue();
        private Context context;

        public ChannelAdapter(Context context, List<Canal> channels, String modo, int id) {
            // Resolves the theme's selectableItemBackground to a resource id, which
            // onCreateViewHolder sets as every row's background for touch feedback.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);

            // Writes the shared static field, so the newest adapter's modo decides the row layout
            // of all adapters.
            AdultChannelListFragment.mode = modo;
            backgroundResId = typedValue.resourceId;
            this.channels = channels;
            this.allChannels = channels;

            RequestOptions requestOptions = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.loading);
        }

        @Override
        public int getItemCount() {
            return channels == null ? 0 : channels.size();
        }

        @Override
        public void onBindViewHolder(ChannelHolder holder, int position) {
            // A new listener is set on each bind, through the holder and channel captured here. A
            // recycled row therefore always acts on the channel now bound to it.
            Canal channel = channels.get(position);
            holder.nameText.setText(channel.getNombre());

            Glide
                    .with(holder.image.getContext())
                    .load(channel.getImagen())
                    .placeholder(R.drawable.logo_gris)
                    .error(R.drawable.logo_gris)
                    .into(holder.image);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context = v.getContext();

                    ChannelLoadTask loadTask;
                    context = v.getContext();
                    // Id 0 is the fixed entry from buildChannelList and opens the external page.
                    // Every other id is loaded from the server.
                    if (channel.getId() == 0) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://tvapp.example/apk-deportes"));
                        context.startActivity(intent);
                    } else {
                        // A fresh task per tap, because an AsyncTask instance can execute only
                        // once.
                        loadTask = new ChannelLoadTask(holder, channel, context);
                        loadTask.execute();
                    }
                }
            });
        }


        /**
         * Shows the given list itself, without copying. allChannels is untouched, so getFilter
         * still starts from the constructor's list.
         */
        public void updateChannels(List<Canal> channels) {
            this.channels = channels;
            notifyDataSetChanged();
        }
        @Override
        public ChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (mode == "cambiarCanal") {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_listado_canales, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lista_canales_adulto, parent, false);
            }
            view.setBackgroundResource(backgroundResId);
            return new ChannelHolder(view);
        }


        /**
         * Returns a new Filter each call. An empty query gives back allChannels itself, and any
         * other query gives a new list of case-insensitive name matches in order.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    String charString = charSequence.toString();
                    List<Canal> filteredList;
                    if (charString.isEmpty()) {
                        filteredList = allChannels;
                    } else {
                        filteredList = new ArrayList<>();
                        for (Canal channel : allChannels) {
                            if (channel.getNombre().toLowerCase().contains(charString.toLowerCase())) {
                                filteredList.add(channel);
                            }
                        }
                    }

                    channels = filteredList;

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = channels;
                    return filterResults;
                }
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    channels = (ArrayList<Canal>) filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }

        /**
         * Finds the image and name views once per inflated row. Taps are handled by the listener
         * set in onBindViewHolder.
         */
        public class ChannelHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final ImageView image;
            public final TextView nameText;

            public ChannelHolder(View view) {
                super(view);
                image = (ImageView) view.findViewById(R.id.cimg);
                nameText = (TextView) view.findViewById(R.id.item_name);
            }
            @Override
            public void onClick(View view) {
            }
        }
    }
}
