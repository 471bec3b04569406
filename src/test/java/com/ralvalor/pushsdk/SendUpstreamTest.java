/*
 * Binds to the push work binder of a connected host, sends a message upstream, and checks that a
 * separate MQTT client on the same broker receives it with its text unchanged.
 */
package com.ralvalor.pushsdk;

import android.app.Application;

import com.ralvalor.pushsdk.utils.ProviderUtil;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/** Job 11: the push work binder's sendMessage publishes on the broker. */
@RunWith(RobolectricTestRunner.class)
public class SendUpstreamTest {

    @Test
    public void sendMessagePublishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // try-with-resources closes the hosts, including the broker and the web API, even when an
        // assertion fails.
        try (PushHosts hosts = new PushHosts(app)) {
            hosts.connect();
            BlockingQueue<String> got = new LinkedBlockingQueue<>();
            // The listener subscribes before the send, because a client gets a message that is not
            // retained only if it was already subscribed when that message was published.
            MqttClient listener = new MqttClient("tcp://127.0.0.1:" + hosts.brokerPort, "listener", new MemoryPersistence());
            listener.connect();
            listener.subscribe("app1/up", (topic, m) -> got.add(new String(m.getPayload())));

            ProviderUtil.getPushWorkBinder(app, app.getPackageName()).sendMessage("app1/up", "from the device");
            // poll waits up to ten seconds and returns null on timeout, which makes the equals
            // fail.
            assertEquals("from the device", got.poll(10, TimeUnit.SECONDS));
            listener.disconnect();
        }
    }
}
