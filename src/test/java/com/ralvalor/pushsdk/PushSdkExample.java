package com.ralvalor.pushsdk;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;

import com.ralvalor.pushsdk.receiver.NPCNotifyReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example host app: an app that embeds the SDK, run under Robolectric against mosquitto and
 * the push web API stand-in. Start it with {@code mvn -q test -Dtest=PushSdkExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class PushSdkExample {

    /** The app's receiver: prints every message and state code the SDK hands it. */
    public static class ExampleReceiver extends NPCNotifyReceiver {
        final List<String> received = new CopyOnWriteArrayList<>();

        @Override
        protected void onNotificationArrived(Context context, String txt, String topic, long msgId) {
            System.out.println("message: " + txt + " (topic " + topic + ", id " + msgId + ")");
            received.add(txt);
        }

        @Override
        protected void onPushStateListener(Context context, String code) {
            System.out.println("state code: " + code);
            received.add(code);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ExampleReceiver receiver = new ExampleReceiver();
        IntentFilter filter = new IntentFilter("com.ralvalor.apushsdk");
        filter.addAction("com.ralvalor.npcs.PUSHSTATE");
        app.registerReceiver(receiver, filter);

        try (PushHosts hosts = new PushHosts(app)) {
            System.out.println("init: " + PushClient.init(app, "app1", "user1", "key1"));
            hosts.startRequestedService();
            PushHosts.await("connection", () -> receiver.received.contains("10000"));
            PushHosts.await("bind", () -> !hosts.webApi.bindings().isEmpty());
            System.out.println("bound: " + hosts.webApi.bindings());

            System.out.println("subTopic: " + PushClient.subTopic(app, "app1/news"));
            // the subscription is acknowledged when the history pull that follows it arrives
            PushHosts.await("history pull", () -> hosts.webApi.pulls().contains("app1/news"));
            hosts.webApi.push("app1/news", "hello, direct", 1);
            PushHosts.await("direct message", () -> receiver.received.contains("hello, direct"));
            // the SDK pulls a topic at most once in 100 ms
            Thread.sleep(200);
            hosts.webApi.push("app1/news", "hello, stored", 2);
            PushHosts.await("stored message", () -> receiver.received.contains("hello, stored"));

            System.out.println("stopPush: " + PushClient.stopPush(app));
        }
    }
}
