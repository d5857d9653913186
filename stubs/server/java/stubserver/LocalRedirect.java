// Part of the stub server (stubs/server): the run's setting that sends every http/https URL whose
// host ends in .example to the stub server over plain HTTP, path kept. Like a device, it refuses a
// connection opened on the app's main thread.
package stubserver;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class LocalRedirect implements URLStreamHandlerFactory {

    private static final String PORT = "stubserver.port";

    /** Installs the redirect once per process; later calls only move it to the given port. */
    public static synchronized void install(int port) throws IOException {
        boolean installed = System.getProperty(PORT) != null;
        System.setProperty(PORT, String.valueOf(port));
        if (!installed) {
            // Created before the factory is set, so it keeps the JDK's own http handler, which
            // URLs made relative to it inherit.
            URL plain = new URL("http://127.0.0.1/");
            URL.setURLStreamHandlerFactory(new LocalRedirect(plain, new URL("https://127.0.0.1/")));
        }
    }

    private final URL plain;
    private final URL secure;

    private LocalRedirect(URL plain, URL secure) {
        this.plain = plain;
        this.secure = secure;
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!protocol.equals("http") && !protocol.equals("https")) {
            return null;
        }
        final URL base = protocol.equals("http") ? plain : secure;
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return target(u).openConnection();
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
                return target(u).openConnection(proxy);
            }

            private URL target(URL u) throws IOException {
                // A device refuses only when the connection actually reaches the network, as on
                // connect or getInputStream; this throws already at openConnection, even for a
                // connection that is never used.
                if (android.os.Looper.getMainLooper().isCurrentThread()) {
                    throw new android.os.NetworkOnMainThreadException();
                }
                if (u.getHost().endsWith(".example")) {
                    return new URL(plain, "http://127.0.0.1:" + System.getProperty(PORT) + u.getFile());
                }
                return new URL(base, u.toString());
            }
        };
    }
}
