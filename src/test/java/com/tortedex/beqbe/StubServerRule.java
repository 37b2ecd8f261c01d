/*
 * A JUnit rule that runs a StubServer from the seed file for each test and sets the system
 * property that ApiFactory reads for its base URL, clearing both afterwards. Tests let the app
 * start services as usual, then call runStartedServices to run them one at a time and deliver what
 * they broadcast. The variant that takes an action also captures the last broadcast sent on it.
 */
package com.tortedex.beqbe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortedex.beqbe.retrofit.ApiFactory;
import com.tortedex.beqbe.stubserver.StubServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stand-in server (stubs/server, fresh seed state) on a free loopback port for each
 * test and points the app at it (ApiFactory's "beqbe.api.url" setting). In a Robolectric test:
 * <pre>
 *     &#64;Rule public StubServerRule server = new StubServerRule();
 *     ... a screen calls MyIntentService.startX(...) ...
 *     server.runStartedServices();   // runs them against the server, delivers their broadcasts
 * </pre>
 */
public class StubServerRule extends ExternalResource {
    private StubServer server;

    @Override
    protected void before() throws Exception {
        // Port 0 lets the server take any free port. Each test gets a newly started server loaded
        // from the same seed file.
        server = StubServer.start(0, new File("stubs/server/seed.json"));
        // Set before the test body runs, so an API client that the app builds during the test
        // points at this server.
        System.setProperty(ApiFactory.BASE_URL_PROPERTY, server.baseUrl());
    }

    @Override
    protected void after() {
        // Cleared before stopping, so nothing after this test reads the URL of a stopped server.
        System.clearProperty(ApiFactory.BASE_URL_PROPERTY);
        server.stop();
    }

    public StubServer get() {
        return server;
    }

    /**
     * Runs the started services as runStartedServices does; returns the last local broadcast they
     * sent on the action, or null when there was none.
     */
    public Intent runStartedServices(String action) throws Exception {
        List<Intent> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // Registered before the services run and unregistered right after, so only broadcasts sent
        // during this call are caught; when there are several, the last one is returned.
        manager.registerReceiver(receiver, new IntentFilter(action));
        runStartedServices();
        manager.unregisterReceiver(receiver);
        return got.isEmpty() ? null : got.get(got.size() - 1);
    }

    /**
     * Runs each service the app has started (and those they start), one after the other, each to
     * its end on its own worker thread; then delivers the local broadcasts on the main looper.
     */
    @SuppressWarnings("unchecked")
    public void runStartedServices() throws Exception {
        Intent intent;
        // getNextStartedService takes each start request off Robolectric's queue. A service
        // started by another during the loop is picked up on a later pass, and the loop ends when
        // the queue is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand.
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            // Polls up to 1000 times at 10 ms, about ten seconds, for the service to stop itself.
            // A service that never stops is destroyed after that anyway.
            for (int i = 0; i < 1000 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
                Thread.sleep(10);
            }
            controller.destroy();
            // Idling the main looper delivers the local broadcasts this service queued before the
            // next service starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
