/*
 * Forces the broker to drop the SDK's connection, then checks that the SDK reports 10001,
 * reconnects (a second 10000) and binds again. The test unbinds first, so the binding list is
 * empty before the drop and any later binding must come from the reconnect.
 */
package com.ralvalor.pushsdk;

import android.app.Application;

import com.ralvalor.pushsdk.http.bean.RequestUnbindBean;
import com.ralvalor.pushsdk.npc.manager.PushRequestManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/** Job 13: a lost connection reports 10001, reconnects and binds again. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionLostTest {

    @Test
    public void lostConnectionReconnectsAndRebinds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (PushHosts hosts = new PushHosts(app)) {
            hosts.connect();
            // unbindNps must return true in its result data and remove the binding that connect
            // made.
            assertTrue(PushRequestManager.getInstance().unbindNps(app, new RequestUnbindBean()).getData().getValue());
            assertTrue(hosts.webApi.bindings().isEmpty());

            // a second client with the same id makes the broker drop the SDK's connection
            MqttClient twin = new MqttClient("tcp://127.0.0.1:" + hosts.brokerPort, "app1", new MemoryPersistence());
            // An MQTT broker closes the existing session when another client connects with the
            // same client id, so the SDK's app1 connection is lost.
            twin.connect();
            PushHosts.await("code 10001", () -> hosts.received.contains("10001"));
            PushHosts.await("reconnect", () -> PushHosts.count(hosts.received, "10000") == 2);
            PushHosts.await("bind again", () -> !hosts.webApi.bindings().isEmpty());
            // Closes the twin client at the end; the true argument forces the close.
            twin.close(true);
        }
    }
}
