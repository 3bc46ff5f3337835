package com.pelvitia.pocketraingauge;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelvitia.library.LibraryConfig;
import com.pelvitia.library.MfrAccountManager;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.api.ApiServer;

/** Test helper: the API stand-in on localhost:8000 with the app pointed at it, and waiting. */
public final class LocalApi {
    private static ApiServer server;

    public static ApiServer start() throws IOException {
        if (server == null) {
            server = ApiServer.start(8000);
        }
        MainActivity.environment = LibraryConfig.Environment.LOCAL;
        if (LibraryConfig.isInitialized()) {
            MfrAccountManager.initialize(RuntimeEnvironment.getApplication());
        }
        return server;
    }

    /** Stops the stand-in, so requests fail as with the server out of reach; the next start() starts it anew. */
    public static void stop() {
        server.stop();
        server = null;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
