package com.evralio.play;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Path;
import java.util.concurrent.Executors;

import stubs.server.StandInServer;
import stubs.tv.Tv;

/**
 * Runs the app as the start does: the stand-in server (with TMDb on 443), the keystore stand-in,
 * Picasso's provider and the launcher, driven through the TV stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public abstract class TvTest {

    protected static final String ACTIVE_CODE = "100000010001";
    protected static final String EXPIRED_CODE = "100000020002";

    protected static StandInServer server;

    @Before
    public void startServer() {
        if (server != null) return;
        server = StandInServer.start(0, Path.of("stubs/data"));
        try {
            server.startTmdbTls(443, Path.of("target/tmdb.p12"), "changeit".toCharArray());
        } catch (RuntimeException alreadyServed) {
            // Another run on this machine serves TMDb on 443 with the same certificate.
        }
    }

    /** The launcher, left once it has moved on to the login or the main screen. */
    protected Tv launch() {
        Tv tv = new Tv(server.baseUrl());
        assertTrue(tv.waitFor(() -> !tv.activity().getClass().getSimpleName().equals("LoadingActivity"), 10000));
        return tv;
    }

    /** Logged in with the active account's code, on the channels screen. */
    protected Tv loggedIn() throws Exception {
        Tv tv = launch();
        tv.run("type editTextUsername " + ACTIVE_CODE);
        tv.run("click buttonLogin");
        assertTrue(tv.waitFor(() -> tv.fragment().equals("ChannelsFragment") && tv.texts().contains("Esportes"), 10000));
        return tv;
    }

    /** A slow link to the stand-in server: answers to paths containing SLOW come 1.5 s late. */
    protected static String slowLink(String slow) throws IOException {
        HttpServer link = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        link.createContext("/", ex -> {
            String path = ex.getRequestURI().toString();
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path.substring(1)).openConnection();
            byte[] body = c.getInputStream().readAllBytes();
            try {
                if (path.contains(slow)) Thread.sleep(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ex.sendResponseHeaders(c.getResponseCode(), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        link.setExecutor(Executors.newCachedThreadPool());
        link.start();
        return "http://127.0.0.1:" + link.getAddress().getPort() + "/";
    }
}
