/*
 * Shows movies of one genre in a grid, filters them by name as the user types in the search bar,
 * and opens a movie's detail screen when one is tapped. newInstance stores the shared movie list,
 * onCreateView builds the grid and saves this genre's list and adapter in static maps, and the
 * search callbacks later filter that saved list and push the result into the saved adapter. A tap
 * starts a DetailTask, which shows a progress dialog, posts an encrypted token and user id with
 * Volley, then parses the answer and opens the detail activity, sometimes after an interstitial
 * ad.
 */
package app.series.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.drarobex.app.R;
import com.drarobex.app.actividades.ActividadBienvenida;
import com.drarobex.app.actividades.ActividadDetallePelicula;
import com.drarobex.app.modelos.Constantes;
import com.drarobex.app.modelos.Pelicula;
import com.drarobex.app.utilidades.ColumnCounter;
import com.drarobex.app.utilidades.Crypto;

import androidx.fragment.app.Fragment;
import androidx.core.view.MenuItemCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid of movies for one genre. The movie list, the per-genre adapters and lists, and the last
 * searched genre are static, so every instance shares them. They are keyed by the "id" integer
 * read through getArguments(), and id 0 stands for every genre.
 */
public class PeliculaFragment extends Fragment implements SearchView.OnQueryTextListener, MenuItemCompat.OnActionExpandListener {

    /**
     * Static, so it holds the adapter of the last fragment that built its grid, whatever its
     * genre.
     */
    static PeliculaAdapter adapter;
    private RecyclerView recycler;
    private static List<Pelicula> peliculas = new ArrayList<>();
    private static Map<Integer, PeliculaAdapter> adaptersByGenre = new HashMap<>();
    /**
     * Holds the full, unfiltered list for each genre id; search filters from here, so typed
     * queries never shrink the source list.
     */
    private static Map<Integer, ArrayList> peliculasByGenre = new HashMap<>();
    /**
     * Starts at -1, meaning nothing has been searched yet; set by onQueryTextChange to the genre
     * that was filtered last.
     */
    private static int selectedGenre = -1;

    /**
     * Replaces the static list for every instance, not just the new one. The caller must still
     * give the fragment an arguments bundle with an "id" int, since every later step reads it
     * through getArguments().
     */
    public static PeliculaFragment newInstance(List<Pelicula> list) {
        peliculas = list;
        return new PeliculaFragment();
    }

    /**
     * Case-insensitive substring match on the name, keeping list order. An empty query matches
     * every item, because any string contains "". For example "ma" keeps "Matrix" and "Roma" but
     * drops "Up".
     */
    private List<Pelicula> filterPeliculas(List<Pelicula> list, String query) {
        String lowerCaseQuery = query.toLowerCase();
        List<Pelicula> filteredList = new ArrayList<>();
        for (Pelicula item : list) {
            String text = item.getNombre();
            if (text.toLowerCase().contains(lowerCaseQuery)) {
                filteredList.add(item);
            }
        }
        return filteredList;
    }

    /**
     * The view given here is the inflated root; findViewById also checks the view's own id, so the
     * recycler is that root when the ids match.
     */
    private void setupRecycler(RecyclerView recyclerView) {
        this.recycler = (RecyclerView) recyclerView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // The column count comes from ColumnCounter for the item layout; the grid manager set last
        // is the one in effect.
        int span = new ColumnCounter(getContext(), R.layout.item_lista_peliculas).getColumnCount();
        this.recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.recycler.setLayoutManager(new GridLayoutManager(getContext(), span));
        this.adapter = new PeliculaAdapter(getActivity(), getGenrePeliculas());
        // Registering the adapter under this fragment's genre id lets the search callbacks find it
        // later.
        this.adaptersByGenre.put(getArguments().getInt("id"), this.adapter);
        this.recycler.setAdapter(this.adapter);
        animateLayout(this.recycler, 0);
    }

    /**
     * A value of 0 loads the fall-down layout animation; any other value sets a null controller,
     * so the refresh runs with no animation.
     */
    private void animateLayout(RecyclerView recyclerView, int i) {
        Context context = recyclerView.getContext();
        LayoutAnimationController controller = null;
        if (i == 0) {
            controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_fall_down);
        }
        recyclerView.setLayoutAnimation(controller);
        // The adapter must already be set, or getAdapter() returns null; setupRecycler sets it
        // just before calling here.
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    /**
     * Id 0 takes every movie; any other id takes only movies whose genero equals it, so id 3 keeps
     * only genre 3 movies.
     */
    private List<Pelicula> getGenrePeliculas() {
        ArrayList genrePeliculas = new ArrayList();
        for (Pelicula pelicula : peliculas) {
            int genero = pelicula.getGenero();
            if (getArguments().getInt("id") == 0 || genero == getArguments().getInt("id")) {
                genrePeliculas.add(pelicula);
            }
        }
        // Stored even when there are no movies, so searching never finds a missing list
        peliculasByGenre.put(getArguments().getInt("id"), genrePeliculas);
        return genrePeliculas;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragmento_pelicula, container, false);
        setupRecycler((RecyclerView) view);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The menu item with id accion_buscar must exist in the menu and hold a SearchView, or the
        // cast and listener setup fail.
        MenuItem searchItem = menu.findItem(R.id.accion_buscar);
        ((SearchView) MenuItemCompat.getActionView(searchItem)).setOnQueryTextListener(this);
        MenuItemCompat.setOnActionExpandListener(searchItem, this);
        // When the menu is rebuilt after a search, the last searched genre's adapter is given back
        // its full list, undoing the old filter.
        if (selectedGenre >= 0) {
            adaptersByGenre.get(selectedGenre).setPeliculas(peliculasByGenre.get(selectedGenre));
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters this genre's saved full list, not the adapter's current one, so deleting
        // characters brings back matches.
        List<Pelicula> filterPeliculas = filterPeliculas(peliculasByGenre.get(getArguments().getInt("id")), newText);
        adaptersByGenre.get(getArguments().getInt("id")).setPeliculas(filterPeliculas);
        // Remembered so the next onCreateOptionsMenu can restore this genre's unfiltered list.
        selectedGenre = getArguments().getInt("id");
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit action to the SearchView; filtering already happens on
        // each change.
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
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        return false;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        return false;
    }

    /**
     * Fetches one movie's details and opens the detail screen, possibly behind an interstitial.
     * The progress dialog shown in onPreExecute is dismissed when the detail activity starts and
     * when the request or its answer fails.
     */
    private static class DetailTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        Crypto encryptor = new Crypto();
        InterstitialAd interstitialAd;
        Context context;
        Pelicula pelicula;
        PeliculaAdapter.ViewHolder holder;

        /**
         * A new task is made for each tap, so this flag only stops a second ad setup within the
         * same task.
         */
        private boolean showAd = true;

        public DetailTask(PeliculaAdapter.ViewHolder holder, Pelicula pelicula, Context context) {
            this.pelicula = pelicula;
            this.holder = holder;
            this.context = context;
        }

        /**
         * Without a stored token or user id the user is sent to the welcome screen and no request
         * is made.
         */
        private void requestDetails() {
            //Verificar el INICIO DE SESIÓN
            if (TextUtils.isEmpty(Constantes.getTk()) || TextUtils.isEmpty(Constantes.getUid())) {
                Intent intent = new Intent(context, ActividadBienvenida.class);
                holder.itemView.getContext().startActivity(intent);
                progressDialog.dismiss();
                return;
            }

            // Pads the id to at least three digits: 7 becomes "007", 42 becomes "042", 1234 stays
            // "1234".
            String id = String.format("%03d", pelicula.getId());
            String url = "https://vod.example/v/1.8/vod/pelicula/" + id + "/";
            StringRequest request = new StringRequest(
                    Request.Method.POST,
                    url,

                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            parseResponse(response);
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(context, error.toString(), Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    try {
                        Date date = Calendar.getInstance().getTime();
                        //Client Headers generation
                        final String TK = Constantes.getTk();
                        final String DEVICE = "application/client";
                        String now = String.valueOf(date);
                        // Device label, token and current time joined with "?" and encrypted
                        // together, so the tk value differs each time the clock changes.
                        String encrypt_all = DEVICE + "?" + TK + "?" + now;

                        Map<String, String> params = new HashMap<String, String>();

                        // Each value is encrypted first and then encoded by Crypto before it is
                        // posted.
                        params.put("tk", Crypto.encode(encryptor.encrypt(encrypt_all)));
                        params.put("uid", Crypto.encode(encryptor.encrypt(Constantes.getUid())));

                        return params;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };

            // A new request queue is created for every call.
            // It is stopped, its threads ended, once its one request has finished.
            RequestQueue requestQueue = Volley.newRequestQueue(context);
            // The queue is stopped from the finished listener, which runs after success or failure
            // alike.
            requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
            requestQueue.add(request);
        }

        @SuppressLint({"StaticFieldLeak", "WrongThread"})
        @Override
        protected Void doInBackground(Void... voids) {
            // Only starts the request; the reply arrives later on the Volley listeners, so
            // doInBackground returns at once and onPostExecute does nothing.
            requestDetails();
            return null;
        }

        /**
         * Copies eleven string fields of the detail object into the intent extras; a missing key
         * throws JSONException, which parseResponse catches and answers by closing the dialog.
         */
        public Void openDetail(PeliculaAdapter.ViewHolder holder, JSONObject detail) throws InterruptedException, JSONException {
            final Intent intent = new Intent(context, ActividadDetallePelicula.class);
            Bundle bundle = new Bundle();
            bundle.putString("NOMBRE", detail.getString("nombre"));
            bundle.putString("BIO", detail.getString("bio"));
            bundle.putString("GENEROS", detail.getString("generos"));
            bundle.putString("IMAGEN", detail.getString("imagen"));
            bundle.putString("IMAGENES", detail.getString("imagenes"));
            bundle.putString("URLVIDEO", detail.getString("url"));
            bundle.putString("DIRECTOR", detail.getString("director"));
            bundle.putString("ELENCO", detail.getString("elenco"));
            bundle.putString("ANIO", detail.getString("anio"));
            bundle.putString("PUNTUACION", detail.getString("puntuacion"));
            bundle.putString("DURACION", detail.getString("duracion"));
            intent.putExtras(bundle);

            // The ad path runs only when GET_PUB is the string "true"; otherwise the detail screen
            // opens at once.
            if (showAd && Constantes.GET_PUB.equals("true")) {
                //ANUNCIO 1
                MobileAds.initialize(holder.itemView.getContext(), Constantes.getPUBID());
                interstitialAd = new InterstitialAd(holder.itemView.getContext());
                interstitialAd.setAdUnitId(Constantes.getPUB05());
                // Pauses 50 ms; an interruption is thrown up to parseResponse, which prints it and
                // leaves the dialog showing.
                Thread.sleep(50);
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        // A failed ad load still opens the detail screen, so the user is never
                        // left waiting on the ad.
                        super.onAdFailedToLoad(i);
                        context.startActivity(intent);
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        // The detail activity is started before the interstitial is shown, so the
                        // ad appears on top of the detail screen.
                        context.startActivity(intent);
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        showInterstitial();
                    }
                });
                // Cleared after the listener is set up, so a second openDetail call on this task
                // skips straight to opening the screen.
                showAd = false;
            } else {
                context.startActivity(intent);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            return null;
        }

        public void showInterstitial() {
            // Showing is skipped unless the ad reports it has loaded.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }

        /**
         * Expects an object holding a "pelicula" object. Parse errors are printed and close the dialog.
         */
        public void parseResponse(String response) {
            try {
                JSONObject content = new JSONObject(response);
                // The reply must be an object holding a "pelicula" object; anything else throws
                // JSONException.
                JSONObject detail = content.getJSONObject("pelicula");
                openDetail(holder, detail);
            } catch (JSONException e) {
                e.printStackTrace();
                progressDialog.dismiss();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the dialog exists before any path
            // that dismisses it. It cannot be cancelled by the user; only the code closes it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Cargando contenido...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public static class PeliculaAdapter extends RecyclerView.Adapter<PeliculaAdapter.ViewHolder> implements Filterable {

        /**
         * The list being shown; search and the filter replace it, while allPeliculas keeps the
         * list given at construction.
         */
        private List<Pelicula> peliculas;
        private List<Pelicula> allPeliculas;
        private final TypedValue typedValue = new TypedValue();
        private int backgroundResId;
        private Context context;

        public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final ImageView imageView;

            public ViewHolder(View view) {
                super(view);
                imageView = (ImageView) view.findViewById(R.id.cimg);
            }

            @Override
            public void onClick(View v) {

            }
        }

        public PeliculaAdapter(Context context, List<Pelicula> peliculas) {
            // Resolves the theme's selectable background to a resource id, applied to each item
            // view in onCreateViewHolder for touch feedback.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
            backgroundResId = typedValue.resourceId;
            this.peliculas = peliculas;
            this.allPeliculas = peliculas;
            RequestOptions requestOptions = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.loading);
        }

        @Override
        public int getItemCount() {
            // A null list is shown as an empty grid instead of throwing.
            return peliculas == null ? 0 : peliculas.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            Pelicula pelicula = peliculas.get(position);

            // Loads the poster into the item's image, with the grey logo shown while loading and
            // when loading fails.
            Glide.with(holder.imageView.getContext())
                    .load(pelicula.getImagen())
                    .placeholder(R.drawable.logo_gris)
                    .error(R.drawable.logo_gris)
                    .into(holder.imageView);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the clicked view's context, which the task uses to build its dialog
                    // and to open screens.
                    context = v.getContext();
                    // Reads the holder's current position at click time, not the position it was
                    // bound at, so the tap picks the movie shown there now.
                    int pos = holder.getAdapterPosition();
                    Pelicula selectedPeli = peliculas.get(pos);
                    DetailTask task = new DetailTask(holder, selectedPeli, context);
                    task.execute();
                }
            });
        }

        /**
         * Swaps only the shown list; allPeliculas stays as it was, so the adapter's own filter
         * still works from the original list.
         */
        public void setPeliculas(List<Pelicula> pelis) {
            this.peliculas = pelis;
            notifyDataSetChanged();
        }

        @Override
        public PeliculaAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_lista_peliculas, parent, false);
            view.setBackgroundResource(backgroundResId);
            return new ViewHolder(view);
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected Filter.FilterResults performFiltering(CharSequence charSequence) {
                    String query = charSequence.toString();
                    // An empty query shows the original list again; otherwise names are matched
                    // case-insensitively, as in filterPeliculas.
                    if (query.isEmpty()) {
                        peliculas = allPeliculas;
                    } else {
                        List<Pelicula> filteredList = new ArrayList<>();
                        for (Pelicula row : allPeliculas) {
                            if (row.getNombre().toLowerCase().contains(query.toLowerCase())) {
                                filteredList.add(row);
                            }
                        }

                        peliculas = filteredList;
                    }

                    Filter.FilterResults filterResults = new Filter.FilterResults();
                    filterResults.values = peliculas;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
                    // Sets the shown list from the results and redraws the grid.
                    peliculas = (ArrayList<Pelicula>) filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }
    }
}
