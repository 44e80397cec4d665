/*
 * Base class for the Robolectric tests. Before each test it starts a new StoreServer on a free
 * local port, points the app at it through the calnonor.server system property, and resets the
 * app's static language, currency and view type. It also wraps the shared HTTP client's route
 * planner so that each form post sent over http with a session or pwd field is recorded. After
 * each test it stops the server and fails if any such post was recorded. Subclasses drive screens
 * with until, open and back, and can query the server directly with api.
 */
package com.CalnoNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.CalnoNor.volley.AppController;
import com.CalnoNor.volley.Const;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import stubserver.StoreServer;

/** Base of the app's tests: a fresh store stand-in for each test, and the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class StoreTest {
    /**
     * This field is protected so that a test can stop the server partway through, as
     * ShopTest.offline does.
     */
    protected StoreServer server;
    /** Requests that sent a session or password over plain http. */
    private final List<String> cleartext = new ArrayList<>();

    @Before
    public void startServer() {
        // Port 0 lets the system choose a free port, and port() reads back the one it chose.
        server = StoreServer.start(0);
        System.setProperty("calnonor.server", "127.0.0.1:" + server.port());
        // These fields are static and outlive a single test. Each test therefore starts from
        // English, USD and view type 0.
        Const.strLanguage = "en";
        Const.strCurrencyCode = "USD";
        Const.strCurrency = "$";
        Const.VIEW_TYPE = 0;
        DefaultHttpClient http = (DefaultHttpClient) AppController.getInstance().client.getHttpClient();
        HttpRoutePlanner routes = http.getRoutePlanner();
        // The wrapper only reads the request before handing it to the previous planner, so routing
        // itself is unchanged.
        http.setRoutePlanner((target, request, context) -> {
            if (target.getSchemeName().equals("http") && request instanceof HttpEntityEnclosingRequest) {
                try {
                    String form = EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity());
                    // The field name must open the form or follow '&'. So "method=X&session=abc"
                    // is recorded, while "xsession=1" is not.
                    if (form.matches("(.*&)?(session|pwd)=.*")) cleartext.add(form);
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            return routes.determineRoute(target, request, context);
        });
    }

    @After
    public void stopServer() {
        // Croutons still queued from this test are cancelled so they cannot appear during the next
        // one.
        Crouton.cancelAllCroutons();
        System.clearProperty("calnonor.server");
        server.stop();
        // The assertion comes after stop(), so a failing check still leaves no server running.
        assertTrue("session or password over http: " + cleartext, cleartext.isEmpty());
    }

    protected static void until(java.util.function.BooleanSupplier done) {
        Idle.mainLooperUntil(done, 15000);
    }

    /** Posts name/value pairs (with "method") to the store stand-in in English/USD; returns its whole answer. */
    protected JSONObject api(String... kv) throws Exception {
        // The pairs are name, value, name, value. Only the values are URL-encoded, and an odd
        // count throws on the missing value.
        StringBuilder form = new StringBuilder("format=JSON&language=en&currency=USD");
        for (int k = 0; k < kv.length; k += 2) form.append('&').append(kv[k]).append('=').append(URLEncoder.encode(kv[k + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/kc_server.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Builds (setup) the activity {@code from} started last, which must be {@code cls}. */
    protected static <T extends Activity> T open(Activity from, Class<T> cls) {
        // getNextStartedActivity takes the intent off the shadow's queue. Each call therefore
        // consumes one started activity, in start order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits for {@code child} to finish and hands its result to {@code parent}. */
    protected static void back(Activity parent, Activity child) {
        until(child::isFinishing);
        // Robolectric does not return a built child's result by itself, so it is passed to the
        // parent's onActivityResult here. Idling then runs whatever that posts.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the TextView {@code id} in {@code a}. */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
