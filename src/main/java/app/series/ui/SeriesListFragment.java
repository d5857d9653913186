/*
 * Lists the series of one genre in a grid and narrows the list as the user types in a search box;
 * tapping a series fetches its details over the network and opens the detail screen. newInstance
 * stores the full list in a static field. At view creation the fragment picks the series whose
 * genre matches its "id" argument and keeps that list and its adapter in static maps keyed by that
 * id; later search callbacks look both up by the same id. A click starts SerieDetailTask, which
 * shows a progress dialog and posts encrypted credentials to the series endpoint. It turns the
 * JSON reply into intent extras and starts the detail activity, after an interstitial ad when ads
 * are enabled.
 */
package app.series.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.drarobex.app.R;
import com.drarobex.app.actividades.ActividadBienvenida;
import com.drarobex.app.actividades.ActividadDetalleSerie;
import com.drarobex.app.modelos.Constantes;
import com.drarobex.app.modelos.Serie;
import com.drarobex.app.utilidades.ColumnCounter;
import com.drarobex.app.utilidades.Crypto;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.request.RequestOptions;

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
 * Lista de series de un genero, con busqueda por nombre.
 */
public class SeriesListFragment extends Fragment implements SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {
    /**
     * All three maps and lists are static and shared by every instance. Each call to newInstance()
     * replaces the list that every fragment filters from.
     */
    private static List<Serie> series = new ArrayList<Serie>();
    /**
     * Keyed by the genre id from the "id" argument. setupRecycler stores each new adapter here,
     * and search and onCreateOptionsMenu fetch it back; a second fragment with the same id
     * replaces the first one's entry.
     */
    private static Map<Integer, SerieAdapter> adaptersByGenre = new HashMap<>();
    /**
     * Unfiltered genre list per id, written by filterByGenre. Search always filters from this, so
     * earlier queries never shrink the base list.
     */
    private static Map<Integer, ArrayList> seriesByGenre = new HashMap<>();
    /**
     * Holds whichever adapter setupRecycler built last.
     */
    static SerieAdapter adapter;

    private RecyclerView recyclerView;

    /**
     * Starts at -1 and takes the "id" argument once the options menu is built.
     */
    private static int selectedGenre = -1;

    public SeriesListFragment() {
    }

    /**
     * No arguments are set here, so the caller must supply an int "id" before the view is created,
     * because every lookup reads it. Id 0 stands for all genres.
     */
    public static SeriesListFragment newInstance(List<Serie> seriesList) {
        SeriesListFragment fragment = new SeriesListFragment();
        SeriesListFragment.series = seriesList;

        return fragment;
    }

    /**
     * Case-insensitive substring match on the name that keeps the input order. An empty query
     * matches every series, and query "OS" keeps "Lost" because both are lowercased to "os" and
     * "lost". Results go into a new list, so the source list is not changed.
     */
    private List<Serie> filterSeries(List<Serie> seriesList, String queryText) {
        queryText = queryText.toLowerCase();
        List<Serie> filteredSerie = new ArrayList<>();

        for (Serie serie : seriesList) {
            String text = serie.getNombre().toLowerCase();
            if (text.contains(queryText)) {
                filteredSerie.add(serie);
            }
        }

        return filteredSerie;
    }

    /**
     * Only the last layout manager set on recyclerView stays: a grid whose column count
     * ColumnCounter works out for the item layout. The adapter is registered under the genre id
     * before it is attached, so search can reach it.
     */
    private void setupRecycler(RecyclerView rv) {
        recyclerView = (RecyclerView) rv.findViewById(R.id.recyclerview);
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));

        ColumnCounter columnCounter = new ColumnCounter(getContext(), R.layout.item_lista_series);

        int columns = columnCounter.getColumnCount();

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columns));
        adapter = new SerieAdapter(getActivity(), filterByGenre());
        adaptersByGenre.put(getArguments().getInt("id"), adapter);

        recyclerView.setAdapter(adapter);

        runLayoutAnimation(recyclerView, 0);
    }

    /**
     * Position 0 installs the fall-down layout animation, and any other value clears it. Notifying
     * the adapter and then scheduling makes the items re-bind and run the animation on the next
     * layout; setupRecycler only passes 0.
     */
    private void runLayoutAnimation(final RecyclerView recyclerView, int position) {
        final Context context = recyclerView.getContext();

        if (position == 0) {
            final LayoutAnimationController controller =
                    AnimationUtils.loadLayoutAnimation(context, R.anim.layout_fall_down);

            recyclerView.setLayoutAnimation(controller);
        } else {
            recyclerView.setLayoutAnimation(null);
        }

        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    /**
     * Retorna la lista de series del genero indicado en los argumentos (0 = todos)
     *
     * @return List<Serie>
     */
    private List<Serie> filterByGenre() {
        int genero;
        ArrayList<Serie> filtered = new ArrayList<>();

        for (Serie serie : series) {
            genero = serie.getGenero();

            // Id 0 keeps every series; any other id needs an equal genre. With id 3, a series of
            // genre 3 stays and one of genre 5 is dropped.
            if (getArguments().getInt("id") == 0 || genero == getArguments().getInt("id")) {
                filtered.add(serie);
            }
        }

        // Stored even when there are no series, so searching never finds a missing list.
        seriesByGenre.put(getArguments().getInt("id"), filtered);

        return filtered;
    }

    /**
     * Crea la vista principal y aplica la configuracion del reciclador.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The options menu must be enabled for onCreateOptionsMenu to run and hook up search.
        setHasOptionsMenu(true);
        RecyclerView rv = (RecyclerView) inflater.inflate(R.layout.fragmento_serie, container, false);
        setupRecycler(rv);
        setHasOptionsMenu(true);

        return rv;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu is inflated here, so the menu must already hold accion_buscar with a SearchView
        // action view for the cast and listener calls to work.
        MenuItem searchItem = menu.findItem(R.id.accion_buscar);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(searchItem, this);

        int id = getArguments().getInt("id");
        selectedGenre = id;

        // Building the menu resets the adapter to the full genre list, dropping any filter left
        // from an earlier search; ids below zero skip this reset.
        if (selectedGenre >= 0) {
            adaptersByGenre.get(selectedGenre).setSeries(seriesByGenre.get(selectedGenre));
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling, since filtering
        // already happens on each keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each change filters the stored full genre list, not the list on screen, so deleting
        // letters widens the result again and an empty query shows the whole genre.
        List<Serie> filteredSerie = filterSeries(seriesByGenre.get(getArguments().getInt("id")), newText);
        adaptersByGenre.get(getArguments().getInt("id")).setSeries(filteredSerie);

        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return false;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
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

    /**
     * Adapter for poster tiles. series is the list on screen and allSeries the list the Filter
     * searches and restores; both start as the same list object.
     */
    public static class SerieAdapter extends RecyclerView.Adapter <SerieAdapter.SerieViewHolder> implements Filterable {
        private Context context;
        private List<Serie> series, allSeries;
        private final TypedValue typedValue = new TypedValue();
        private int backgroundResId;

        public SerieAdapter(Context context, List<Serie> series) {
            // Resolves the theme's selectableItemBackground to a resource id once, so each row
            // created later gets that touch-feedback background.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
            backgroundResId = typedValue.resourceId;

            this.series = series;
            this.allSeries = series;
            RequestOptions options = new RequestOptions();
            options.centerCrop();
            options.placeholder(R.drawable.loading);
            options.error(R.drawable.loading);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return series == null ? 0 : series.size();
        }

        @Override
        public void onBindViewHolder(final SerieViewHolder holder, int position) {
            final Serie serie = series.get(position);
            final RequestOptions options = new RequestOptions();
            options.diskCacheStrategy(DiskCacheStrategy.ALL);

            com.bumptech.glide.RequestBuilder<Drawable> request = com.bumptech.glide.Glide.with(holder.imageView.getContext()).load(serie.getImagen())
                    .placeholder(R.drawable.logo_gris)
                    .error(R.drawable.logo_gris);

            request.into(holder.imageView);

            // The position is read from the holder at click time rather than taken from the bind,
            // because setSeries may have changed the list since this row was bound. The view's
            // context goes to the task, which needs it for the dialog and for starting activities.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context = view.getContext();
                    int position = holder.getAdapterPosition();
                    Serie serie = series.get(position);

                    new SerieDetailTask(holder, serie, context).execute();
                }
            });
        }

        /**
         * Replaces only the displayed list, leaving allSeries as it is, and redraws every row.
         */
        public void setSeries(final List<Serie> series) {
            this.series = series;
            notifyDataSetChanged();
        }

        @Override
        public SerieViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_lista_series, parent, false);

            view.setBackgroundResource(backgroundResId);

            return new SerieViewHolder(view);
        }

        @Override
        public Filter getFilter() {
            // Empty text restores allSeries. Any other text applies the same case-insensitive
            // substring test on the name as filterSeries, run over allSeries.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    String charString = constraint.toString();

                    if (charString.isEmpty()) {
                        series = allSeries;
                    } else {
                        List<Serie> filteredList = new ArrayList<>();

                        for (Serie serie : allSeries) {
                            if (serie.getNombre().toLowerCase().contains(charString.toLowerCase())) {
                                filteredList.add(serie);
                            }
                        }

                        series = filteredList;
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = series;

                    return filterResults;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // results.values is the list performFiltering just assigned.
                    series = (ArrayList < Serie >) results.values;
                    notifyDataSetChanged();
                }
            };
        }

        public static class SerieViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final ImageView imageView;
            public SerieViewHolder(View view) {
                super(view);
                imageView = (ImageView) view.findViewById(R.id.cimg);
            }

            @Override
            public void onClick(View v) {

            }
        }
    }

    /////AsyncTask///////
    private static class SerieDetailTask extends AsyncTask <Void, Void, Void> {
        /**
         * Encrypts the token and the uid before they are posted.
         */
        Crypto tokenEncoder = new Crypto();
        Serie serie;
        SerieAdapter.SerieViewHolder holder;
        Context context;
        private ProgressDialog progressDialog;
        /**
         * Belongs to this task, and each click builds a new task, so it only stops one task from
         * setting up an ad twice.
         */
        private boolean adPending = true;
        InterstitialAd interstitialAd;
        SimpleDateFormat formateador = new SimpleDateFormat("HH:mm:ss");

        public SerieDetailTask(SerieAdapter.SerieViewHolder holder, Serie serie, Context context) {
            this.serie=serie;
            this.holder=holder;
            this.context=context;
        }

        @Override
        @SuppressLint({"StaticFieldLeak", "WrongThread"})
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread but only queues the request.
            fetchSerie();

            return null;
        }

        private void fetchSerie() {
            // When the token or uid is empty, the welcome screen is started, the dialog closed,
            // and no request is sent.
            if (TextUtils.isEmpty(Constantes.getTk())
            || TextUtils.isEmpty(Constantes.getUid())) {
                Intent intent = new Intent(context, ActividadBienvenida.class);
                holder.itemView.getContext().startActivity(intent);
                progressDialog.dismiss();
                return;
            }

            // The id is zero-padded to three digits: 7 becomes "007" and 42 becomes "042", while
            // 1234 stays "1234".
            String id = String.format("%03d", serie.getId());
            String url = "https://api.streaming.example/v/1.8/vod/serie/"+id+"/";

            // Volley delivers both callbacks on the main thread, which lets them show a toast,
            // dismiss the dialog and start activities.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    handleResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The error text is shown to the user, and the dialog is closed if it is still
                    // up.
                    Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    try {
                        // Volley calls this when building the POST body, so the time is taken at
                        // send time. The raw token joins a fixed prefix, the saved token and the
                        // Date.toString() text with "?" between them. The token and the uid are
                        // each encrypted and then encoded into the "tk" and "uid" fields. If
                        // either step throws, the trace is printed and null is returned in place
                        // of the map.
                        Date d = Calendar.getInstance().getTime();
                        HashMap<String, String> params = new HashMap<String, String>();
                        String tk = Constantes.getTk();
                        String tiempo = String.valueOf(d);
                        String rawToken = "application/streamvod?"+ tk + "?" + tiempo;

                        params.put("tk", Crypto.encode(tokenEncoder.encrypt(rawToken)));
                        params.put("uid", Crypto.encode(tokenEncoder.encrypt(Constantes.getUid() )));

                        return params;
                    } catch (Exception e) {
                        e.printStackTrace();

                        return null;
                    }
                }
            };

            // doInBackground returns as soon as the request is queued. onPostExecute therefore
            // never waits for the response, and only the response and error callbacks close the
            // dialog from here on.
            // The queue is stopped, its threads ended, once its one request has finished.
            RequestQueue requestQueue = Volley.newRequestQueue(context);
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
            requestQueue.add(stringRequest);
        }

        public void handleResponse(String response) {
            try {
                JSONObject response_wrapper = new JSONObject(response);
                // The body must have a top-level "serie" object. Without it, the JSONException is
                // printed and the dialog is closed.
                JSONObject result = response_wrapper.getJSONObject("serie");

                // Passes the task's own holder, whose view supplies the context used for the ad
                // setup.
                openDetail(holder, result);
            } catch (JSONException e) {
                e.printStackTrace();
                progressDialog.dismiss();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * All ten keys must be present, as getString throws JSONException for a missing one, and
         * handleResponse then closes the dialog. The keys BIO, IMAGEN, DIRECTOR, ELENCO, GENEROS
         * and PUNTUACION are the ones SerieDetailFragment reads.
         */
        public Void openDetail(SerieAdapter.SerieViewHolder holder, JSONObject json) throws InterruptedException, JSONException {
            Intent intent = new Intent(context, ActividadDetalleSerie.class);
            Bundle extras = new Bundle();
            String nombre = json.getString("nombre");
            String bio = json.getString("bio");
            String generos = json.getString("generos");
            String imagen = json.getString("imagen");
            String imagenes = json.getString("imagenes");
            String file = json.getString("url");
            String director = json.getString("director");
            String elenco = json.getString("elenco");
            String puntuacion = json.getString("puntuacion");
            String temporada = json.getString("temporada");


            extras.putString("NOMBRE", nombre);
            extras.putString("BIO", bio);
            extras.putString("GENEROS", generos);
            extras.putString("IMAGEN", imagen);
            extras.putString("IMAGENES", imagenes);
            extras.putString("URLVIDEO", file);
            extras.putString("DIRECTOR", director);
            extras.putString("ELENCO", elenco);
            extras.putString("PUNTUACION", puntuacion);
            extras.putString("TEMPORADA", temporada);

            intent.putExtras(extras);

            // Ads run only when GET_PUB is exactly the string "true". Both ad callbacks start the
            // detail activity: after a failed load it opens without an ad, and after a successful
            // load it opens and the interstitial is then shown over it.
            if (adPending && Constantes.GET_PUB.equals("true")) {
                MobileAds.initialize(holder.itemView.getContext(), Constantes.getPUBID() );
                interstitialAd = new InterstitialAd(holder.itemView.getContext());
                interstitialAd.setAdUnitId(Constantes.getPUB05());

                Thread.sleep(50);
                AdRequest adRequest = new AdRequest.Builder().build();

                interstitialAd.loadAd(adRequest);

                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        context.startActivity(intent);

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        context.startActivity(intent);

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        showInterstitial();
                    }
                });

                // Cleared once the ad is set up, so this task never builds a second interstitial.
                adPending = false;
            } else {
                // With ads off, the detail screen opens at once.
                context.startActivity(intent);

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            return null;
        }

        public void showInterstitial() {
            // show() is called only after the ad has loaded.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so it stays until one of the response or ad
            // callbacks, or the opening of the welcome screen, dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Cargando contenido...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // result is always null, since doInBackground returns null.
            super.onPostExecute(result);
        }
    }
}
