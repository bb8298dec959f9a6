/*
 * Routes chosen https hosts to local test servers by installing a process-wide URL handler for
 * https. rotear installs the handler once and stores a route as a system property named after the
 * host, and limpar removes them all. On each connection, the handler reads the property for the
 * URL's host. A routed host is sent to that base URL with the same path and query, and any other
 * host goes through Java's own https handler. The "instalado" property records the install, so
 * every class loader sees it.
 */
package br.evvotec.gisagri.devtools;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Plays a hosts file for the fixed https hosts that the app names (Microsoft Graph, the LoginADFS
 * host, ArcGIS Online): a test routes a host to a server on 127.0.0.1, and the app's requests to
 * https://host/path go to that server's base URL plus the same path (plain http); the app's URLs
 * stay as they are. Any other https request goes as before (out of the machine it fails at once,
 * see SemRedeExterna). Java takes one URL handler factory per process, and the tests run in one
 * process with a class loader per sandbox, so the routes live in system properties.
 */
public final class ArquivoHosts {
    /**
     * Prefix of every route property; CHAVE + "instalado" marks the installed factory and is not a
     * route.
     */
    private static final String CHAVE = "gisagri.hosts.";

    private ArquivoHosts() {
    }

    /** Routes the host to a server, e.g. http://127.0.0.1:1234/, until {@link #limpar}. */
    public static synchronized void rotear(String host, String urlBase) throws IOException {
        instalar();
        System.setProperty(CHAVE + host, urlBase.replaceAll("/$", ""));
    }

    /** Drops every route, as at the end of a test. */
    public static synchronized void limpar() {
        // Keeps the install marker, because the factory stays for the whole process; without the
        // marker, the next rotear would call setURLStreamHandlerFactory again, which throws Error.
        System.getProperties().stringPropertyNames().stream()
                .filter(k -> k.startsWith(CHAVE) && !k.equals(CHAVE + "instalado")).forEach(System::clearProperty);
    }

    private static void instalar() throws IOException {
        // A marker set from any class loader counts, since the factory belongs to the JVM and not
        // to this class.
        if (System.getProperty(CHAVE + "instalado") != null) return;
        // made before the factory, this URL keeps Java's own https handler for the hosts not routed
        final URL padrao = new URL("https://padrao.invalid/");
        URL.setURLStreamHandlerFactory(protocolo -> !"https".equals(protocolo) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return openConnection(u, null);
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                // Reads the route at connect time, so routes added or dropped after the URL was
                // built still apply.
                String destino = System.getProperty(CHAVE + u.getHost());
                // getFile keeps the query string; the spec is resolved against padrao so that the
                // URL takes padrao's default handler instead of coming back into this factory.
                URL alvo = destino != null ? new URL(destino + u.getFile()) : new URL(padrao, u.toExternalForm());
                return p == null ? alvo.openConnection() : alvo.openConnection(p);
            }
        });
        System.setProperty(CHAVE + "instalado", "1");
    }
}
