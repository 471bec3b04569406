package com.ralvalor.pushsdk;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralvalor.pushsdk.npc.service.GuardService;
import com.ralvalor.pushsdk.npc.service.MqttService;
import com.ralvalor.pushsdk.receiver.NPCNotifyReceiver;
import com.ralvalor.webrelay.PushWebApi;

import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.eclipse.paho.client.mqttv3.internal.ClientState;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hosts the SDK needs around it: Debian's mosquitto as the broker, the push web API
 * stand-in, and the parts of the Android system that Robolectric does not play by itself.
 */
public class PushHosts implements AutoCloseable {

    public final int brokerPort;
    public final PushWebApi webApi;
    public final GuardService guard;
    private final File brokerLog;
    private final Process broker;
    private final Application app;
    public ServiceController<MqttService> service;
    /** What the app's receiver got: message texts and state codes, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The message ids the app's receiver got. */
    public final List<Long> ids = new CopyOnWriteArrayList<>();

    /** The app's receiver. */
    public class Recorder extends NPCNotifyReceiver {
        @Override
        protected void onNotificationArrived(Context context, String txt, String topic, long msgId) {
            received.add(txt);
            ids.add(msgId);
        }

        @Override
        protected void onPushStateListener(Context context, String code) {
            received.add(code);
        }
    }

    public PushHosts(Application app) throws Exception {
        this.app = app;
        try (ServerSocket s = new ServerSocket(0)) {
            brokerPort = s.getLocalPort();
        }
        brokerLog = File.createTempFile("mosquitto", ".log", new File("target"));
        broker = new ProcessBuilder("mosquitto", "-v", "-p", String.valueOf(brokerPort))
                .redirectErrorStream(true).redirectOutput(brokerLog).start();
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
        Intent bind = new Intent("com.ralvalor.service.guardservice").setPackage(app.getPackageName());
        guard = Robolectric.buildService(GuardService.class, bind).create().get();
        answerGuardBind(app, guard, app.getPackageName());
        // as on a device, unbinding does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        IntentFilter filter = new IntentFilter("com.ralvalor.apushsdk");
        filter.addAction("com.ralvalor.npcs.PUSHSTATE");
        app.registerReceiver(new Recorder(), filter);
    }

    /** Answers MqttService's bind of the guard service of a package with the real guard service's binder. */
    public static void answerGuardBind(Application app, GuardService guard, String pkg) {
        Intent bind = new Intent("com.ralvalor.service.guardservice").setPackage(pkg);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(pkg, GuardService.class.getName()), guard.onBind(bind));
    }

    /** Initialises the SDK as app1/user1 and plays the system until the service is connected and bound. */
    public void connect() throws Exception {
        assertEquals(30010, PushClient.init(app, "app1", "user1", "key1"));
        startRequestedService();
        await("connection", () -> received.contains("10000"));
        await("bind", () -> !webApi.bindings().isEmpty());
    }

    /** Subscribes a topic through PushClient and waits for the history pull that follows the broker's ack. */
    public void subscribe(String topic) throws Exception {
        int pulls = count(webApi.pulls(), topic);
        assertEquals(30020, PushClient.subTopic(app, topic));
        await("history pull of " + topic, () -> count(webApi.pulls(), topic) > pulls);
    }

    public static int count(List<String> list, String item) {
        return (int) list.stream().filter(item::equals).count();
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
        setRunning(app, running);
    }

    public static void setRunning(Application app, boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, MqttService.class);
            info.process = app.getPackageName();
            services.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(services);
    }

    /** The broker's log so far. */
    public String brokerLog() throws IOException {
        return new String(Files.readAllBytes(brokerLog.toPath()));
    }

    /** The SDK's MQTT client internals. */
    public static ClientComms comms() throws Exception {
        Object connection = field(MqttService.class, null, "mqttConnection");
        Object client = field(connection.getClass(), connection, "myClient");
        return (ClientComms) field(client.getClass(), client, "comms");
    }

    /** Makes the SDK's MQTT client take its last traffic to be one keepalive old, so that it pings. */
    public static void ageConnection() throws Exception {
        ClientComms comms = comms();
        ClientState state = comms.getClientState();
        long old = System.nanoTime() - TimeUnit.MILLISECONDS.toNanos(comms.getKeepAlive());
        for (String name : new String[]{"lastInboundActivity", "lastOutboundActivity"}) {
            Field f = ClientState.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setLong(state, old);
        }
    }

    public static Object field(Class<?> type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** A condition to wait for, which may throw. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    public static void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while, for things that must not happen. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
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
