/*
 * Part of the loopback server stand-ins: a self-signed certificate for "localhost", made at run
 * time with the JDK's keytool, and a trust store holding it that this JVM trusts through
 * javax.net.ssl.trustStore, so that the app's own https:// requests reach the stand-ins unchanged.
 */
package stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Tls {
    private static final String PASSWORD = "changeit";
    private static Path dir;

    private Tls() { }

    /**
     * Makes the certificate once per JVM and points javax.net.ssl.trustStore at a store that
     * trusts it. Call before the first TLS connection.
     */
    public static synchronized Path trust() throws IOException {
        if (dir == null) {
            Path d = Files.createTempDirectory("stubs-tls");
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-keystore", d.resolve("server.p12").toString(), "-storetype", "PKCS12", "-storepass", PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes());
            try {
                if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
                KeyStore trusted = KeyStore.getInstance("PKCS12");
                trusted.load(null, null);
                trusted.setCertificateEntry("localhost", load(d.resolve("server.p12")).getCertificate("localhost"));
                try (OutputStream out = Files.newOutputStream(d.resolve("trust.p12"))) {
                    trusted.store(out, PASSWORD.toCharArray());
                }
            } catch (InterruptedException | GeneralSecurityException e) {
                throw new IOException(e);
            }
            dir = d;
        }
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return dir;
    }

    /**
     * The default provider's TLS with the key of trust(). Under Robolectric that is Conscrypt once
     * a test has installed it; before that it is the JDK's, which sets up its key-exchange groups
     * with its first engine from the providers installed then and fails if Conscrypt is among
     * them, so the first engine is made at once.
     */
    public static SSLContext serverContext() throws IOException {
        try {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(load(trust().resolve("server.p12")), PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            context.createSSLEngine();
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static KeyStore load(Path file) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }
}
