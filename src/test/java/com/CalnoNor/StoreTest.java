package com.CalnoNor;

import com.CalnoNor.volley.Const;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import stubserver.StoreServer;

/** Base of the app's tests: a fresh store stand-in for each test, and the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class StoreTest {
    protected StoreServer server;

    @Before
    public void startServer() {
        server = StoreServer.start(0);
        System.setProperty("calnonor.server", "127.0.0.1:" + server.port());
        Const.strLanguage = "en";
        Const.strCurrencyCode = "USD";
        Const.strCurrency = "$";
        Const.VIEW_TYPE = 0;
    }

    @After
    public void stopServer() {
        Crouton.cancelAllCroutons();
        System.clearProperty("calnonor.server");
        server.stop();
    }

    protected static void until(java.util.function.BooleanSupplier done) {
        Idle.mainLooperUntil(done, 15000);
    }
}
