package com.ralvalor.pushsdk;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.ralvalor.pushsdk.npc.service.GuardService;
import com.ralvalor.pushsdk.npc.service.MqttService;
import com.ralvalor.webrelay.PushWebApi;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The hosts the SDK needs around it: Debian's mosquitto as the broker, the push web API
 * stand-in, and the parts of the Android system that Robolectric does not play by itself.
 */
public class PushHosts implements AutoCloseable {

    public final int brokerPort;
    public final PushWebApi webApi;
    private final Process broker;
    private final Application app;
    public ServiceController<MqttService> service;

    public PushHosts(Application app) throws Exception {
        this.app = app;
        try (ServerSocket s = new ServerSocket(0)) {
            brokerPort = s.getLocalPort();
        }
        broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(brokerPort))
                .redirectErrorStream(true).redirectOutput(new File("target/mosquitto.log")).start();
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", brokerPort)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end || !broker.isAlive()) {
                    throw new IllegalStateException("mosquitto did not start", e);
                }
                Thread.sleep(50);
            }
        }
        webApi = new PushWebApi("127.0.0.1", brokerPort);
        // MqttService binds the guard service of its package; answer with the real one's binder
        Intent guard = new Intent("com.ralvalor.service.guardservice").setPackage(app.getPackageName());
        GuardService guardService = Robolectric.buildService(GuardService.class, guard).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(guard,
                new ComponentName(app, GuardService.class), guardService.onBind(guard));
    }

    /** Creates the push service that startService asked for, as the system would, and reports it running. */
    public MqttService startRequestedService() {
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null || !"com.ralvalor.PushService".equals(started.getAction())) {
            throw new IllegalStateException("push service was not started: " + started);
        }
        service = Robolectric.buildService(MqttService.class, started).create().startCommand(0, 1);
        setRunning(true);
        return service.get();
    }

    /** Reports to ActivityManager whether the push service runs. */
    public void setRunning(boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, MqttService.class);
            info.process = app.getPackageName();
            services.add(info);
        }
        ShadowActivityManager am = shadowOf(app.getSystemService(ActivityManager.class));
        am.setServices(services.isEmpty() ? Collections.emptyList() : services);
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Override
    public void close() throws Exception {
        try {
            webApi.close();
        } finally {
            broker.destroy();
            broker.waitFor();
        }
    }
}
