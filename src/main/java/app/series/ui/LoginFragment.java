/*
 * Gates entry to the channel list behind a key that is downloaded as text from a fixed HTTPS
 * address each time the continue button is pressed. The click handler captures the typed text,
 * then an AsyncTask fetches and reads the remote text through readStream and hands it back to
 * onPostExecute on the main thread. On an exact match the session is marked inactive and
 * ActividadCanales is started. Two other buttons open external pages in a browser. The search menu
 * item gets an expand listener that refuses both expansion and collapse.
 */
package app.series.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.drarobex.app.R;
import com.drarobex.app.actividades.ActividadCanales;
import com.drarobex.app.utilidades.SessionManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;

public class LoginFragment extends Fragment  implements MenuItemCompat.OnActionExpandListener  {

    /**
     * Taken from the inflated view in onCreateView, so it is null until then; the async callbacks
     * and toasts depend on it being set.
     */
    private Context context;
    private ProgressDialog progressDialog;
    private SessionManager session;

    /**
     * Runs only after a successful key match, just before the channel activity is started.
     */
    private void resetSession() {
        session.setActive(false);
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Button btn;
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragmento_inicio, container, false);

        setHasOptionsMenu(true);

        context = view.getContext();
        session = new SessionManager(context);
        // Final so the anonymous click listener can read the field's current text on each press.
        final EditText input = (EditText) view.findViewById(R.id.editTextUrlVacio);
        progressDialog = new ProgressDialog(context);

        btn = (Button) view.findViewById(R.id.btn_cont);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Read on the main thread at click time, so edits made while the key downloads do
                // not affect this attempt.
                String typedKey =  input.getText().toString();
                // The key is read off the main thread and compared on it.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        // Stays null if openStream throws, which makes the task return null and
                        // show the connection error.
                        InputStream keyStream = null;
                        try {
                            keyStream = new URL("https://tvapp.example/login.txt").openStream();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Without a key stream no password can match
                        String key = keyStream != null
                                ? readStream(new BufferedReader(new InputStreamReader(keyStream, Charset.forName("UTF-8"))))
                                : null;
                        try {
                            // Closes the stream whether or not reading succeeded; readStream
                            // itself never closes it.
                            if (keyStream != null) keyStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return key;
                    }

                    @Override
                    protected void onPostExecute(String key) {
                        // Null means the connection or the read failed, because readStream returns
                        // null on an IOException.
                        if (key == null) {
                            Toast.makeText(context, "Error de conexión, intentelo nuevamente.", Toast.LENGTH_LONG).show();
                        } else if(!typedKey.equals("")) {
                            // The comparison is exact and includes every character read. For
                            // example, a remote file "abc\n" does not match a typed "abc".
                            if (typedKey.equals(key)) {
                                resetSession();
                                progressDialog.setMessage("Cargando lista...");
                                progressDialog.setCancelable(false);
                                progressDialog.show();

                                Intent intent = new Intent(context, ActividadCanales.class);
                                context.startActivity(intent);
                                // startActivity returns at once, so the dialog is dismissed almost
                                // as soon as it is shown.
                                progressDialog.cancel();
                            }else{
                                Toast.makeText(context, "Clave incorrrecta, intentelo nuevamente.", Toast.LENGTH_LONG).show();
                            }
                        }else{
                            Toast.makeText(context, "Clave incorrrecta, intentelo nuevamente.", Toast.LENGTH_LONG).show();
                        }
                    }
                }.execute();
            }
        });

        btn = (Button) view.findViewById(R.id.btn_fb);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.tvapp.example/fb"));
                startActivity(intent);
            }
        });

        btn = (Button) view.findViewById(R.id.btn_tg);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.tvapp.example/tg"));
                startActivity(intent);
            }
        });

        return view;
    }
    /**
     * Copies the reader one char at a time until read returns -1. An empty stream yields "", while
     * an IOException midway discards the partial text and returns null.
     */
    public String readStream(Reader reader) {
        StringBuilder sb = new StringBuilder();
        int cp;
        while (true) {
            try {
                if ((cp = reader.read()) == -1) break;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            sb.append((char) cp);
        }
        return sb.toString();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem searchItem = menu.findItem(R.id.accion_buscar);
        // Registers this fragment so the two callbacks at the end of the class decide whether the
        // search item may expand or collapse.
        MenuItemCompat.setOnActionExpandListener(searchItem, this);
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
        // Returning false tells the menu framework not to expand the search item.
        return false;
    }
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Returning false likewise blocks the collapse.
        return false;
    }
}
