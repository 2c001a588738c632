/*
 * Tests build one Host and drive the app with start, bind and run, and start and bind both end in
 * run. run loops: it idles the main looper, idles each IntentService's worker looper, and destroys
 * services that stopped themselves. It then delivers the next intent Robolectric recorded as
 * started, until none is left. Controllers are kept by class name, so repeated starts reach the
 * same instance until it stops itself. Only broadcast actions listed in the constructor's filter
 * are recorded.
 */
package com.garsario.tamilrahman.audiosongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the part that Android plays for the app under Robolectric: hands each started-service intent
 * to the service it names (creating the service first, destroying it once it stops itself), hands a
 * bound client the service's binder, runs the main looper and the services' worker threads until
 * nothing is left to do, and records every local broadcast.
 */
class Host {

    /**
     * The Robolectric application, the context that every service, intent and file here uses.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching local broadcast in the order received; tests may clear it between steps.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Live controllers keyed by service class name; an entry is dropped when its service stops
     * itself, so the next start creates a fresh instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts up so that each startCommand gets a distinct start id, the first being 1.
     */
    private int startId;

    Host() {
        // Each host gets a new LocalBroadcastManager, so no receiver of an earlier test remains.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTasks run where they are executed and post their results to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The filter holds every pairing of the six senders with the fifteen broadcast names, 90
        // actions in all, so a broadcast outside these combinations goes unrecorded.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String sender : new String[] {"AudioCache", "FileDownloader", "AudioCacheSaver", "AudioCacheLoader",
                "AudioCacheUpdater", "Audioplayer_1593062371_cf158d89a3.PlaylistManager"}) {
            for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "PROGRESS", "DOWNLOADED",
                    "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR",
                    "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
                filter.addAction("com.garsario.tamilrahman.audiosongs." + sender + ".broadcast." + name);
            }
        }
        // Registered with the freshly made LocalBroadcastManager, the receiver appends each
        // matching intent as it is delivered on the main looper.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The last local broadcast of that action, or null.
     */
    Intent last(String action) {
        // Scans the whole list and overwrites on each match, so the latest one wins.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Builds and creates a service the first time its class name is asked for; the class is loaded
     * by name because start intents carry only the component's class name.
     */
    private ServiceController<? extends Service> controller(String className) {
        return services.computeIfAbsent(className, name -> Robolectric.buildService(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), name).asSubclass(Service.class)).create());
    }

    /**
     * The running instance of a service, created if there is none.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) controller(serviceClass.getName()).get();
    }

    /**
     * Binds to a service as a client of the app does, and gives the service that its binder holds.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Class<T> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        // bindService hands this binder to clients of this component; taking it from the live
        // instance's onBind means the client reaches that same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
        IBinder[] bound = new IBinder[1];
        // Drains anything that the service's creation posted before the bind is made.
        run();
        // The binder arrives through onServiceConnected, and the run below lets that callback
        // happen before bound[0] is read.
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric lists the bind among the started services, but a bind starts nothing.
        shadowOf(app).getNextStartedService();
        run();
        // The cast to ServiceBinder means only services whose onBind returns one can be bound this
        // way.
        return ((ServiceBinder<T>) bound[0]).getService();
    }

    void start(Intent intent) {
        // Robolectric only records the start; the run below delivers it and everything it leads
        // to.
        app.startService(intent);
        run();
    }

    /**
     * Runs until the loopers are idle and every started-service intent has reached its service.
     */
    void run() {
        while (true) {
            ShadowLooper.idleMainLooper();
            // The values are copied because destroying a stopped service removes it from the map
            // during the loop.
            for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
                Service service = controller.get();
                if (service instanceof IntentService) {
                    // An IntentService handles intents on its own worker looper, read from its
                    // mServiceLooper field, which must be idled for that work to run.
                    shadowOf(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).idle();
                }
                // Idling the main looper again delivers the broadcasts and results that the worker
                // posted.
                ShadowLooper.idleMainLooper();
                // A service that stopped itself is dropped and destroyed, as Android would do.
                if (shadowOf(service).isStoppedBySelf()) {
                    services.remove(service.getClass().getName());
                    controller.destroy();
                }
            }
            // Each pass delivers one recorded start, including starts made by the services
            // themselves, and then idles everything again; idle loopers and an empty queue end the
            // run.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // The start goes to the controller for the intent's class, which is created if needed,
            // with flags 0 and the next start id.
            controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Serves one answer of the given type and status at a loopback address, and gives its URL.
     */
    static String serve(int status, String contentType, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, so each call gets a server of its own.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request gets the same status, type and body, with the body's length sent as the
        // content length.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The context at / answers every path, so the song.mp3 path only gives the URL a file
        // name.
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/song.mp3";
    }
}
