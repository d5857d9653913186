/*
 * Helpers that the Robolectric tests share: they start the stub server, step the main looper in
 * line with real time until a condition holds, clear static state as a fresh process would have
 * it, launch the screens the app starts, and render screens and dialogs as text. idleUntil is the
 * core loop, and idleFor, playerAnswered, search and nextStarted all wait through it. startApp
 * chains server, the welcome activity, nextStarted and launch, so a test begins on the first real
 * screen. describe walks the decor view through collect and text, so only visible, non-empty texts
 * appear.
 */
package com.drarobex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.drarobex.app.actividades.ActividadBienvenida;
import com.drarobex.app.utilidades.PlayerManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The host's part that Robolectric plays for the launcher and the tests: the stub server, the
 * main looper run in step with real time, started activities built, and screens described.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * Wraps StubServer.start so callers need no checked exception. Any failure to start surfaces
     * as an IllegalStateException that keeps the cause.
     */
    public static StubServer server() {
        try {
            return StubServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, its clock in step with real time, until the condition holds. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        // The deadline is wall-clock time: with timeoutMs 5000 the loop gives up after about 5 s
        // of real time, however far the looper's simulated clock has moved.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Advances the paused looper's clock by 10 ms and runs whatever becomes due, so
            // delayed posts fire. The condition is checked only afterwards, so even a condition
            // that already holds costs one 10 ms step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            // This check comes after the condition, so work finished in the final step still
            // counts as success.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The real sleep lets background threads (network, player) make progress and post
                // to the main looper, roughly in step with the simulated 10 ms.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and reports failure instead of
                // looping on.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Empties static fields that no app path empties, as a new process would have them. */
    public static void newProcess(Class<?> type, String... staticFields) throws Exception {
        // Each name must be a static field declared on type itself, otherwise getDeclaredField
        // throws. A Map is cleared in place, so every holder of that same map sees it empty; any
        // other value is set to null.
        for (String name : staticFields) {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            if (field.get(null) instanceof java.util.Map) {
                ((java.util.Map<?, ?>) field.get(null)).clear();
            } else {
                field.set(null, null);
            }
        }
    }

    /**
     * Whether the shared player answered every command sent so far: Robolectric drops queued
     * messages after a test, and a message through the playback thread comes after the answers.
     */
    public static boolean playerAnswered() {
        // A one-element array, because the lambda may only capture effectively final locals.
        boolean[] answered = {false};
        // The message is sent through the player and handled on the main looper. It is answered
        // after the commands queued before it, so its arrival shows that they were answered. The
        // wait is capped at 5 s.
        PlayerManager.getInstance(RuntimeEnvironment.getApplication()).getPlayer()
                .createMessage((type, payload) -> answered[0] = true).setLooper(Looper.getMainLooper()).send();
        return idleUntil(() -> answered[0], 5000);
    }

    /** Runs the main looper for a while. */
    public static void idleFor(long ms) {
        // The condition never holds, so idleUntil always runs the full time in 10 ms looper steps
        // and returns false.
        idleUntil(() -> false, ms);
    }

    /** The screen's toolbar search, opened once its menu is built. */
    public static SearchView search(Activity screen) {
        // The menu is built on the looper, so the screen is idled first; findItem needs the
        // inflated menu.
        idleFor(50);
        android.view.MenuItem item = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.accion_buscar);
        // Expanding first turns the action view into the open search field, as a tap on the icon
        // would.
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    /** The next activity the app started, or null when it started none within the time. */
    public static Intent nextStarted(long timeoutMs) {
        // peek leaves the intent queued, so waiting does not consume it. The get afterwards
        // removes it, and returns null if the timeout passed with nothing started.
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, timeoutMs);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Builds and shows the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            // The class is loaded by the component's name, so only explicit intents fit; an intent
            // without a component fails here with a NullPointerException.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup drives the activity through create, start, post-create, resume and visible.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app from its launcher activity to the first screen that the welcome screen opens. */
    public static <T extends Activity> T startApp() {
        // The server is started first, so the welcome screen's requests have somewhere to go.
        server();
        Robolectric.buildActivity(ActividadBienvenida.class).setup();
        // Allows up to 15 s of real time for the welcome flow to start its next screen.
        Intent next = nextStarted(15000);
        if (next == null) {
            throw new AssertionError("The welcome screen opened no screen");
        }
        return launch(next);
    }

    /** The screen as a user sees it: activity, toolbar title, visible texts and open dialog. */
    public static String describe(Activity activity) {
        // Produces lines such as "== ActividadCanales", then "título: …", "textos: […]" and, if a
        // dialog is open, "diálogo: …".
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        Toolbar toolbar = find(root, Toolbar.class);
        if (toolbar != null && toolbar.getTitle() != null) {
            out.append("\n   título: ").append(toolbar.getTitle());
        }
        out.append("\n   textos: ").append(texts);
        // Only the most recent dialog is considered, and only while it is still showing, so a
        // dismissed dialog adds no line.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("\n   diálogo: ").append(describe(dialog));
        }
        return out.toString();
    }

    /** An open dialog: title, message, buttons and other texts. */
    public static String describe(Dialog dialog) {
        View root = dialog.getWindow().getDecorView();
        StringBuilder out = new StringBuilder();
        // Each part reads null when the view is missing or not shown, e.g. "título=null" for an
        // alert without a title.
        out.append("título=").append(text(root, androidx.appcompat.R.id.alertTitle));
        out.append(" mensaje=").append(text(root, android.R.id.message));
        List<String> buttons = new ArrayList<>();
        // The positive, negative and neutral buttons, in that order. Hidden buttons are left out,
        // so a two-button alert lists just two labels.
        for (int id : new int[]{android.R.id.button1, android.R.id.button2, android.R.id.button3}) {
            String label = text(root, id);
            if (label != null) {
                buttons.add(label);
            }
        }
        out.append(" botones=").append(buttons);
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        out.append(" textos=").append(texts);
        return out.toString();
    }

    private static String text(View root, int id) {
        View view = root.findViewById(id);
        // isShown also requires every ancestor to be visible, so a text in a hidden container
        // counts as null.
        return view instanceof TextView && view.isShown() ? ((TextView) view).getText().toString() : null;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE cuts off its whole subtree. The walk is depth-first
        // pre-order, so texts come in layout order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The shown view whose text is exactly this one. */
    public static TextView findText(View view, String text) {
        // Unlike collect, this uses isShown and exact equality. It returns the first match in
        // depth-first order, or null.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the view itself or its first descendant of the type, depth-first and regardless of
     * visibility, or null if there is none.
     */
    public static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
