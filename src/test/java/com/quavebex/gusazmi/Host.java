package com.quavebex.gusazmi;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the tests what Android does for the app: creates each service once, binds clients to
 * AudioService and AudioCacheService, and delivers every started service intent (pending intents
 * included) to its service. IntentServices run their work on their own threads.
 */
final class Host {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Serves path of the app's remote URLs from this machine, through the JVM's proxy settings. */
    static HttpServer serve(String path, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    static void stop(HttpServer server) {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Call before the activity starts, so its bindService calls reach real services. */
    static void bindServices() {
        // A new process: no receivers of earlier tests' screens and services.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The app's remote URLs go to this machine only: a test's own server, or else a closed port.
        if (System.getProperty("http.proxyHost") == null) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "9");
        }
        services.clear();
        bind(AudioService.class);
        bind(AudioCacheService.class);
        // The default binding answers with the last service bound, so the intents the screen binds
        // AudioService with get their own.
        for (String action : new String[]{"START", "PLAY"}) {
            Intent intent = new Intent("com.quavebex.gusazmi.audio.action." + action, null, app(), AudioService.class);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), service(AudioService.class.getName()).onBind(intent));
        }
    }

    private static void bind(Class<? extends Service> type) {
        Service service = service(type.getName());
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), type),
                service.onBind(new Intent(app(), type)));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return (T) controller.get();
    }

    /**
     * Delivers started intents and runs the main looper until millis have passed with nothing new
     * to deliver for a while.
     */
    static void run(long millis) {
        ShadowApplication shadow = shadowOf(app());
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Intent intent;
            while ((intent = shadow.getNextStartedService()) != null) {
                Service service = service(intent.getComponent().getClassName());
                service.onStartCommand(intent, 0, ++startId);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
