/*
 * Cuts the test JVM off from every host but the loopback by installing a default ProxySelector
 * once. It sends each non-local URI through an HTTP proxy on a port that is closed as soon as it
 * is found, so the connection is refused at once.
 */
package br.evvotec.gisagri.devtools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * The host here has no network beyond this machine: URL connections to any host but the loopback
 * go through a proxy on a closed local port, so they fail at once (as without a network) and never
 * leave the machine, e.g. the main screen's probe of the online basemaps.
 */
final class SemRedeExterna {
    private SemRedeExterna() {
    }

    static synchronized void instalar() {
        // Installing again would only pick a new closed port, so a second call returns.
        if (ProxySelector.getDefault() instanceof Seletor) return;
        // Port 0 picks a free port; try-with-resources closes the socket, leaving nothing
        // listening there.
        try (ServerSocket livre = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ProxySelector.setDefault(new Seletor(new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), livre.getLocalPort()))));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Seletor extends ProxySelector {
        private final Proxy fechado;

        Seletor(Proxy fechado) {
            this.fechado = fechado;
        }

        @Override
        public List<Proxy> select(URI uri) {
            String host = uri.getHost();
            boolean local = host != null && (host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]") || host.equals("::1"));
            return Collections.singletonList(local ? Proxy.NO_PROXY : fechado);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        }
    }
}
