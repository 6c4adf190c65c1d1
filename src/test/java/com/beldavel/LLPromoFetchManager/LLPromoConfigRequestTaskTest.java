package com.beldavel.LLPromoFetchManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.beldavel.TestHost;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class LLPromoConfigRequestTaskTest {
    private HttpsServer server;
    private SSLSocketFactory jvmDefault;
    /**
     * Request headers of the last exchange the handler served; assertions read them after fetch
     * returns.
     */
    private Headers received;
    /**
     * Status and body the handler replies with; fetch sets both before each request, so they must
     * be set before the task runs.
     */
    private int status;
    private String body;

    /** A self-signed certificate for 127.0.0.1, made with the JDK's keytool, that both ends trust. */
    public static SSLContext localTls() throws Exception {
        // A new temporary directory on each call, so every run generates its own keystore file.
        File store = new File(Files.createTempDirectory("tls").toFile(), "local.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "local",
                "-keyalg", "RSA", "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret").start();
        // Asserting exit code 0 stops the test here if keytool fails, rather than later with an
        // unreadable keystore.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(store), "secret".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust managers come from the same keystore, so the client side accepts exactly this
        // self-signed certificate.
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    @Before
    public void startServer() throws Exception {
        TestHost.startActivity();
        SSLContext tls = localTls();
        // Port 0 lets the OS choose a free port, which fetch reads back through
        // getAddress().getPort().
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            received = exchange.getRequestHeaders();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpExchange there is no response body, which is what a 304
            // needs; any other status sends the body with its exact byte count.
            exchange.sendResponseHeaders(status, status == 304 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(status == 304 ? new byte[0] : bytes);
            }
        });
        server.start();
        // The default factory is static and JVM-wide, so the old one is kept here for stopServer
        // to restore; otherwise later tests would keep trusting only this certificate.
        jvmDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @After
    public void stopServer() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(jvmDefault);
    }

    private LLServerPromoConfig fetch(String path, int status, String body) throws Exception {
        this.status = status;
        this.body = body;
        // A one-element array lets the lambda store the result, since a captured local must be
        // effectively final.
        final LLServerPromoConfig[] answer = {null};
        LLPromoConfigRequestTask task = new LLPromoConfigRequestTask().setCompleteListener(config -> answer[0] = config);
        task.execute("https://127.0.0.1:" + server.getAddress().getPort() + path, "Bearer token", "v7");
        // get only waits for the background work, up to 20 seconds; the listener runs from the
        // main looper, which is why idle follows.
        task.get(20, TimeUnit.SECONDS);
        TestHost.idle();
        return answer[0];
    }

    @Test
    public void okIsParsedAndCachedThenNotModifiedReusesIt() throws Exception {
        LLServerPromoConfig config = fetch("/promo", 200, "{\"promo\":\"winter\",\"discount\":20}");
        assertEquals("winter", config.get("promo"));
        // The parsed number compares equal to the Double 20.0, not to an integer 20.
        assertEquals(20.0, config.get("discount"));
        // The three execute arguments arrive as the authorization and if-match headers, plus a
        // fixed platform header; Headers lookups ignore case.
        assertEquals("Bearer token", received.getFirst("authorization"));
        assertEquals("v7", received.getFirst("if-match"));
        assertEquals("android", received.getFirst("platform"));

        // A 304 with an empty body for the same path gives back the config cached from the earlier
        // 200.
        assertEquals(config, fetch("/promo", 304, ""));
    }

    @Test
    public void nothingCachedAnErrorABodyThatIsNotJsonAndNoServerGiveNull() throws Exception {
        // Nothing was cached for /fresh, so the 304 has nothing to reuse and the result is null.
        assertNull(fetch("/fresh", 304, ""));
        assertNull(fetch("/promo", 500, "{\"promo\":\"winter\"}"));
        assertNull(fetch("/promo", 200, "promo=winter"));
        // With the server stopped, the connection fails and the task still calls the listener,
        // with null.
        server.stop(0);
        assertNull(fetch("/promo", 200, "{}"));
    }
}
