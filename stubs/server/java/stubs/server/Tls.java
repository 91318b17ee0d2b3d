// Stands in for the TLS of the object storage's https endpoint: the proxy's CONNECT tunnel to a storage host,
// whose server side of TLS is done here with the certificate in javax.net.ssl.keyStore (made at build time, see pom.xml).
package stubs.server;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyStore;

class Tls {
    private static SSLContext context;

    /** Answers "CONNECT host:port" for a storage host and hands the decrypted connection to the server; refuses other hosts. */
    static void tunnel(StubServer server, Socket sock, String target) throws Exception {
        OutputStream out = sock.getOutputStream();
        if (!StubServer.OSS_HOST.matcher(target.replaceAll(":\\d+$", "")).matches()) {
            out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
            return;
        }
        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
        out.flush();
        SSLSocket tls = (SSLSocket) context().getSocketFactory().createSocket(sock, "localhost", sock.getPort(), true);
        tls.setUseClientMode(false);
        server.serve(tls);
    }

    /** The JVM's first TLS provider (Conscrypt under Robolectric) with the key and certificate of the key store. */
    private static synchronized SSLContext context() throws Exception {
        if (context != null) return context;
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }
}
