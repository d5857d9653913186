package com.drarobex.app.actividades;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.drarobex.app.R;
import com.drarobex.app.modelos.Constantes;
import com.drarobex.app.modelos.Genero;
import com.drarobex.app.modelos.Serie;
import com.drarobex.app.utilidades.Crypto;
import com.drarobex.app.utilidades.SessionManager;

import app.series.ui.adapters.TabsPagerAdapter;
import app.series.ui.SeriesListFragment;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActividadSeries extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Static, so they outlive this activity: after parseSeriesJson fills them, later instances
	 * build tabs from these arrays and send no request. The cache is used only when both arrays
	 * are non-null.
	 */
	private static Serie[] seriesCache;
	private static Genero[] generosCache;
	/**
	 * Not changed in the shown code; populateTabs checks it together with Constantes.GET_PUB to
	 * choose the interstitial path.
	 */
	private static boolean adsEnabled = true;
	// Session Manager Class
	private SessionManager session;
	/**
	 * Turns the "series" and "generos" JSON arrays into Serie[] and Genero[] inside
	 * parseSeriesJson.
	 */
	private com.google.gson.Gson jsonParser = new com.google.gson.Gson();
	/**
	 * Replaced on every populateTabs call; the ViewPager gets it either directly or through the
	 * interstitial listener.
	 */
	TabsPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	/**
	 * Created and shown, not cancelable, in SeriesLoadTask.onPreExecute, so it must exist before
	 * any of the code that dismisses it runs.
	 */
	private ProgressDialog progressDialog;
	private AdView adView;
	/**
	 * Stays null until InterstitialAdTask.doInBackground creates it, so showInterstitialAd depends
	 * on that task having run.
	 */
	InterstitialAd interstitialAd;
	/**
	 * Written and read only in parseSeriesJson.
	 */
	private int dataLoaded = 0;

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();
		Intent iLaunch;
		switch (id) {
		case R.id.nav_canales: {
			iLaunch = new Intent(getApplicationContext(),
					ActividadCanales.class);
			// For content sections, checkSession sends the user to ActividadInicio instead.
			// Either way this activity finishes.
			if (session.checkSession())
				iLaunch = new Intent(getApplicationContext(),
						ActividadInicio.class);
			startActivity(iLaunch);
			finish();
			break;
		}
		case R.id.nav_adultos: {
			iLaunch = new Intent(getApplicationContext(),
					ActividadCanalesAdulto.class);
			Log.d("canalllll", "adu");
			if (session.checkSession())
				iLaunch = new Intent(getApplicationContext(),
						ActividadInicio.class);
			startActivity(iLaunch);
			finish();
			break;

		}
		case R.id.nav_peliculas:
			iLaunch = new Intent(getApplicationContext(),
					ActividadPeliculas.class);
			Log.d("canalllll", "pel");
			if (session.checkSession())
				iLaunch = new Intent(getApplicationContext(),
						ActividadInicio.class);
			startActivity(iLaunch);
			finish();
			break;
		case R.id.nav_tg:
			// ACTION_VIEW hands the link to whatever app handles it, and this activity stays on
			// the back stack.
			iLaunch = new Intent(Intent.ACTION_VIEW);
			iLaunch.setData(Uri.parse("http://www.vodportal.example/tg"));
			startActivity(iLaunch);
			((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
			return true;
		case R.id.nav_fb:
			iLaunch = new Intent(Intent.ACTION_VIEW);
			iLaunch.setData(Uri.parse("http://www.vodportal.example/fb"));
			startActivity(iLaunch);
			((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
			return true;
		case R.id.nav_contacto:
			iLaunch = new Intent(this, ActividadContacto.class);
			startActivity(iLaunch);
			((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
			return true;
		case R.id.nav_privacidad:
			iLaunch = new Intent(this, ActividadPrivacidad.class);
			startActivity(iLaunch);
			((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
			return true;
		// The search entry only closes the drawer.
		case R.id.accion_buscar:
			((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
			return true;
		case R.id.nav_preguntas:
			iLaunch = new Intent(this, ActividadPreguntas.class);
			startActivity(iLaunch);
			((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
			return true;
		// Unknown ids do nothing here and reach the closeDrawers call below.
		default:

		}

		((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();

		return true;
	}
	// Interstitial ad logic
	public void showInterstitialAd(){
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	/**
	 * Creates the ad and its listener in doInBackground, then starts loading in onPostExecute on
	 * the main thread. The listener attaches pagerAdapter whether the load succeeds or fails, so
	 * the tabs appear either way.
	 */
	private class InterstitialAdTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... params) {
			try {
				// initialize the interstitial ad
				interstitialAd = new InterstitialAd(
						getApplicationContext());

				interstitialAd.setAdUnitId(Constantes.getPUB04());

				Thread.sleep(50);
				// add listener to the interstitial ad
				interstitialAd.setAdListener(new AdListener() {


					@Override
					public void onAdClosed() {
						super.onAdClosed();
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);

						Log.d("admob vodportal", errorCode + "");

						// The dialog is dismissed before the adapter is set, so a failed ad still
						// uncovers the content.
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
						viewPager.setAdapter(pagerAdapter);
					}

					@Override
					public void onAdLoaded() {
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
						// The adapter is attached before the ad is shown, so the list is already
						// in place when the interstitial closes.
						ActividadSeries.this.viewPager.setAdapter(pagerAdapter);

						ActividadSeries.this.showInterstitialAd();

					}
				});

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return "All Done!";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.d("onPostExecute", " onPostExecute...");

			// Load AdMob ads
			AdRequest adRequest = new AdRequest.Builder().build();

			// Runs on the main thread after doInBackground has created and configured
			// interstitialAd; the listener's callbacks follow from this load.
			interstitialAd.loadAd(adRequest);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (values[0] == 100) {
				interstitialAd.show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	@Override
	public void onBackPressed() {
		// Back opens ActividadPrincipal without calling super, and this activity finishes.
		startActivity(new Intent(getApplicationContext(),
				ActividadPrincipal.class));
		finish();
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = new SessionManager(this);
		// The ads SDK is initialized before the banner and the interstitial are created.
		MobileAds.initialize(this, Constantes.getPUBID());

		setContentView(R.layout.actividad_series);
		FloatingActionButton fab_eventos = (FloatingActionButton) findViewById(R.id.fab_eventos);
		fab_eventos.hide();
		// add AdMob banner ads to the layout
		adView = new AdView(this);
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(Constantes.getPUB02());

		// build adRequest for the ads
		AdRequest adRequest = new AdRequest.Builder().build();

		// load adRequest to AdMob Ads
		if (adView.getAdSize() != null || adView.getAdUnitId() != null)
			adView.loadAd(adRequest);

		// add listener to the Ad
		adView.setAdListener(new AdListener() {


			@Override
			public void onAdClicked() {

				Log.d("admob b", "4");

			}

			@Override
			public void onAdLeftApplication() {

				Log.d("admob b", "5");
			}

			@Override
			public void onAdClosed() {

				Log.d("admob b", "6");
			}

			@Override
			public void onAdOpened() {

				Log.d("admob b", "3");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {

				Log.d("admob b", "2");
				Log.d("errorCode", errorCode + "");
			}

			@Override
			public void onAdLoaded() {

				Log.d("admob b", "1");

			}
		});

		LinearLayout llayout = (LinearLayout) findViewById(R.id.adView);
		// The banner is added in code to the LinearLayout with id adView, not declared in XML.
		llayout.addView(adView);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent sharingIntent = new Intent(
						Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(
						Intent.EXTRA_SUBJECT, "");
				sharingIntent
						.putExtra(
								Intent.EXTRA_TEXT,
								"Hola, te comparto esta aplicaci\u00f3n que esta genial, puede ver: Televisi\u00f3n, Pel\u00edculas y Series totalmente gratis, encu\u00e9ntrala en: http://vodportal.example/");
				startActivity(Intent
						.createChooser(sharingIntent, "Compartir"));
			}
		});

		// viewPager has to be assigned before SeriesLoadTask starts, because populateTabs and the
		// ad listener set its adapter. The TabLayout is linked below before any adapter exists and
		// fills in once one is set.
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		new SeriesLoadTask(this, this).execute();

		// DRAWER
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.principal, menu);
		// Each time the menu is created, a click listener is attached to the view with id
		// configuracion. That view is found in the activity's view hierarchy, not through the
		// Menu.
		findViewById(R.id.configuracion).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent iLaunch = new Intent(getApplicationContext(),
								ActividadConfiguracion.class);
						startActivity(iLaunch);
					}

				});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Search returns true without any action; every other item goes to the default handling.
		case R.id.accion_buscar: {
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}

	}

// JSON parsing

	private class SeriesLoadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * The task loads the data and builds the tabs. It uses this context for the progress
		 * dialog and the enclosing activity for everything else.
		 */
		private Context context;
		Crypto encryptor = new Crypto();
		SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
		public SeriesLoadTask(Context context, Activity activity) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Assigned to the activity's field so that InterstitialAdTask's callbacks can dismiss
			// the same dialog.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Cargando contenido...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		/**
		 * Dismisses the progress dialog and offers two choices. "Salir" finishes the activity.
		 * "Reintentar" finishes it and starts the same intent again, so a new instance runs
		 * SeriesLoadTask from the start.
		 */
		private void showErrorDialog() {
			progressDialog.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(ActividadSeries.this);
			builder.setTitle("\u00a1ERROR INESPERADO!");
			builder.setMessage("Por favor intente nuevamente o contacte al administrador");
			builder.setCancelable(false);
			builder.setNegativeButton("Salir", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id){
					finish();
					startActivity(getIntent());
				}
			});
			builder.show();
		}

		private void showVolleyError(VolleyError error, ActividadSeries context){
			String message = "Error: ";
			// The order of the checks matters. NoConnectionError is a Volley subclass of
			// NetworkError, so it is tested first and labelled "TimeoutError" rather than
			// "NetworkError".
			if (error instanceof TimeoutError || error instanceof NoConnectionError) {
				message = "TimeoutError: ";
			}else if (error instanceof com.android.volley.AuthFailureError) {
				message = "AuthFailureError: ";
			}else if (error instanceof ServerError) {
				message = "ServerError: ";
			}else if (error instanceof NetworkError) {
				message = "NetworkError: ";
			}
			Toast toast = Toast.makeText(context, message+error.toString(),Toast.LENGTH_LONG);
			toast.show();
		}

		private void requestSeries(){
			// Opening the welcome screen closes the progress dialog and returns early, so no
			// request is sent without credentials.
			if (TextUtils.isEmpty(Constantes.getTk()) || TextUtils.isEmpty(Constantes.getUid())) {
				Intent intentLaunch = new Intent(getApplicationContext(),ActividadBienvenida.class);
				startActivity(intentLaunch);
				progressDialog.dismiss();
				return;
			}

			// Volley delivers the listener callbacks on the main thread, so parseSeriesJson and
			// populateTabs run there when the data comes from the network.
			com.android.volley.toolbox.StringRequest seriesRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST, "https://vodportal.example/v/1.8/vod/series/", new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {

						parseSeriesJson(response);

					} catch (JSONException e) {
						e.printStackTrace();
						showErrorDialog();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					// The dialog comes first and the Toast adds the error class label and message
					// on top.
					showErrorDialog();
					showVolleyError(volleyError, ActividadSeries.this);
				}
			}){
				@Override
				protected Map<String, String> getParams() {
					try {
						// Volley builds the POST body from this method when it sends the request.
						// tk is "application/vodportal?" plus the token, "?" and the current
						// Date's toString, encrypted and then encoded; uid is encrypted and
						// encoded alone. Any exception makes the method return null.
						Date date = Calendar.getInstance().getTime();

						Map<String, String> params = new HashMap<String, String>();
						params.put("tk", Crypto.encode(encryptor.encrypt("application/vodportal?"
								+ Constantes.getTk()+"?"+String.valueOf(date))));
						params.put("uid", Crypto.encode(encryptor.encrypt(Constantes.getUid())));
						return params;

					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}
			};
			// The queue is stopped, its threads ended, once its one request has finished.
			RequestQueue requestQueue = Volley.newRequestQueue(ActividadSeries.this);
			requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
			requestQueue.add(seriesRequest);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread. The cached path posts tab building to the UI thread, and
			// the network path only queues the request.
			if (ActividadSeries.seriesCache != null
					&& ActividadSeries.generosCache != null)
				// The tabs set the pager's adapter, a view: they are built on the main thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
				populateTabs(Arrays.asList(ActividadSeries.seriesCache),
						Arrays.asList(ActividadSeries.generosCache));
					}
				});
			else {
				requestSeries();
				} return null;
			}

		public void parseSeriesJson(String response)
				throws JSONException {
				// Set to 1 before parsing, so the check further down depends only on the two
				// arrays.
				dataLoaded = 1;
				JSONObject jsonObject = new JSONObject(response);
				// getJSONArray throws JSONException if either key is missing or is not an array.
				// Both lookups happen before either cache field is written, so a malformed
				// response leaves the cache unchanged and onResponse shows the error dialog.
				JSONArray jsonSeries = jsonObject.getJSONArray("series");
				JSONArray jsonGeneros = jsonObject
						.getJSONArray("generos");
				ActividadSeries.seriesCache = jsonParser.fromJson(jsonSeries.toString(), Serie[].class);
				ActividadSeries.generosCache = jsonParser.fromJson(
						jsonGeneros.toString(), Genero[].class);
				// For example, a response with 3 series and 2 genres fills both caches and gives 3
				// tabs.
				if (dataLoaded == 1 && ActividadSeries.seriesCache != null && ActividadSeries.generosCache != null) {
					List<Genero> generos = Arrays.asList(ActividadSeries.generosCache);
					populateTabs(Arrays.asList(ActividadSeries.seriesCache),generos);

				}

		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		public void populateTabs(List<Serie> series, List<Genero> generos){
			//adding tabs
			ActividadSeries.this.pagerAdapter = new TabsPagerAdapter(
					ActividadSeries.this.getSupportFragmentManager());
			int total = series.size();
			ActividadSeries.this.pagerAdapter
					.addFragment(SeriesListFragment.newInstance(series),
							"Todos (" + total + ")", 0);
			for (Genero genero : generos) {
				ActividadSeries.this.pagerAdapter.addFragment(SeriesListFragment
						.newInstance(series),genero.getNombre(), genero.getId());
			}
			//ads

			if (ActividadSeries.adsEnabled && Constantes.GET_PUB.equals("true")) {
				new InterstitialAdTask().execute();
			} else {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				ActividadSeries.this.viewPager.setAdapter(ActividadSeries.this.pagerAdapter);
			}
		}
	}

}
