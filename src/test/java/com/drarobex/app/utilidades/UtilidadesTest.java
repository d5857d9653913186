/*
 * Robolectric unit tests of the utilidades classes: Crypto's encrypt, encode and decrypt round
 * trip, SessionManager and FavoritesStore keeping state that a new instance on the same context
 * sees, ColumnCounter's column count, and the two parsers that pull a sources array out of a page.
 * Each instance reads through the application context, which is how the separate objects share
 * what was stored.
 */
package com.drarobex.app.utilidades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.drarobex.app.R;
import com.drarobex.app.modelos.Canal;
import com.drarobex.app.modelos.DatosJson;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilidadesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cryptoRoundTripsAndRefusesOtherText() throws Exception {
        Crypto crypto = new Crypto();
        String text = "application/demo?uid-1?Wed Dec 16 10:00:00 UTC 2026 ñ";
        // Text with a non-ASCII character survives encrypt, encode, decrypt and UTF-8 decoding.
        String sent = Crypto.encode(crypto.encrypt(text));
        assertEquals(text, new String(new Crypto().decrypt(sent), "UTF-8"));
        // Encrypting the same text twice gives different output, so equality of ciphertexts can't
        // be used to compare values.
        assertNotEquals(sent, Crypto.encode(crypto.encrypt(text)));
        assertThrows(Exception.class, () -> crypto.decrypt("no es texto cifrado"));
        // A well-formed encoding of a few plain bytes is still refused.
        assertThrows(Exception.class, () -> crypto.decrypt(Crypto.encode("corto".getBytes())));
    }

    @Test
    public void sessionFlagsAreSharedBetweenInstances() {
        SessionManager first = new SessionManager(context);
        // Defaults: session active, adult key required, adult switch off.
        assertTrue(first.checkSession());
        assertTrue(first.isAdultKeyRequired());
        assertFalse(first.isAdultSwitchOn());

        first.setActive(false);
        first.setAdultSwitchOn(true);
        first.setAdultKeyRequired(false);

        // A fresh instance reads the flags the first one stored.
        SessionManager second = new SessionManager(context);
        assertFalse(second.checkSession());
        assertTrue(second.isAdultSwitchOn());
        assertFalse(second.isAdultKeyRequired());
    }

    @Test
    public void favoritesAndPointsAreKept() throws Exception {
        FavoritesStore store = new FavoritesStore(context);
        // With nothing stored, points read as "0" and the date as empty.
        assertEquals("0", store.getPoints());
        assertEquals("", store.getFechaPuntos());

        store.add(new Canal(7, "Uno", "", "", "", "1", 3, "1", false));
        store.add(new Canal(9, "Dos", "", "", "", "1", 3, "1", false));
        store.remove(9);
        // A new store sees id 7 kept and id 9 removed, for a count of 1.
        FavoritesStore again = new FavoritesStore(context);
        assertTrue(again.isFavorite(7));
        assertFalse(again.isFavorite(9));
        assertEquals(1, again.getCount());

        // Each load then save(3) adds 3 to the stored total: 0 + 3 = 3, then 3 + 3 = 6.
        again.load();
        again.save(3);
        FavoritesStore later = new FavoritesStore(context);
        later.load();
        later.save(3);
        // The stored total is encrypted, so it is decrypted before the comparison.
        assertEquals("6", new String(new Crypto().decrypt(new FavoritesStore(context).getPoints())));
        assertFalse(later.getFechaPuntos().isEmpty());
    }

    @Test
    public void columnCountFitsItemsAcrossTheScreen() {
        int screen = context.getResources().getDisplayMetrics().widthPixels;
        // The item width is 100 dp in pixels; the count is the screen width divided by it, rounded
        // down, so 320 px at density 1 gives 3.
        int item = Math.round(100 * context.getResources().getDisplayMetrics().density);
        assertEquals(screen / item, new ColumnCounter(context, R.layout.item_lista_canales).getColumnCount());
    }

    @Test
    public void pageSourcesAreFoundOrNull() throws Exception {
        String page = "<html><script>var x = [1, 2]; player.setup({sources: "
                + "[{\"label\":\"360p\",\"file\":\"http://video.example/360.mp4\"},"
                + "{\"label\":\"720p\",\"file\":\"http://video.example/720.mp4\"}]});</script></html>";
        // The parser finds the array after "sources:" and skips the earlier [1, 2].
        JSONArray found = new JsonArrayParser().parseArray(page);
        assertEquals(2, found.length());
        assertEquals("720p", found.getJSONObject(1).getString("label"));
        // A page with only an unrelated array yields null.
        assertNull(new JsonArrayParser().parseArray("<html>sin fuentes [1, 2]</html>"));

        List<DatosJson> videos = ColumnCounter.parseVideos(page);
        assertEquals(2, videos.size());
        assertEquals("http://video.example/360.mp4", videos.get(0).getFile());
        // parseVideos returns an empty list, not null, when the page has no sources.
        assertTrue(ColumnCounter.parseVideos("<html></html>").isEmpty());
    }
}
