/*
 * Checks CommsSendToutHandler against a live broker from PushHosts. A publish whose token is gone
 * from the client's token store when its 3000 ms check runs leaves the connection up. One whose
 * token is still stored fails its listener with reason code 32000, and the client disconnects. The
 * client's private comms and token store are reached by reflection. Time is moved with
 * ShadowSystemClock, and short real sleeps give the handler's thread a chance to run the checks
 * that have fallen due.
 */
package com.ralvalor.org.eclipse.paho.client.mqttv3.internal;

import com.ralvalor.pushsdk.PushHosts;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.eclipse.paho.client.mqttv3.internal.CommsTokenStore;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPublish;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 17: a sent message whose token is still stored 3 s later fails its listener and shuts the connection down. */
@RunWith(RobolectricTestRunner.class)
public class SendTimeoutTest {

    /**
     * Copy-on-write list, because listener callbacks add to it from the client's threads while the
     * test thread reads it.
     */
    private final List<Throwable> failures = new CopyOnWriteArrayList<>();

    /** A sent publish whose token stays in the store, as when the broker never answers. */
    private MqttPublish unanswered(CommsTokenStore store, int id) throws Exception {
        // The listener records only failures, since a timed-out send is expected to reach
        // onFailure.
        MqttToken token = new MqttToken("sender");
        token.setActionCallback(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                failures.add(exception);
            }
        });
        MqttPublish publish = new MqttPublish("t", new MqttMessage("b".getBytes()));
        publish.setMessageId(id);
        // saveToken is not public, so it is called by reflection; it stores the token under the
        // publish's message id, which makes the send look pending to the handler.
        Method save = CommsTokenStore.class.getDeclaredMethod("saveToken", MqttToken.class, MqttWireMessage.class);
        save.setAccessible(true);
        save.invoke(store, token, publish);
        return publish;
    }

    @Test
    public void unansweredSendFailsAndShutsDown() throws Exception {
        try (PushHosts hosts = new PushHosts(RuntimeEnvironment.getApplication())) {
            MqttAsyncClient client = new MqttAsyncClient("tcp://127.0.0.1:" + hosts.brokerPort, "sender", new MemoryPersistence());
            // Waits up to 10 s for the connection, so the comms and token store read below belong
            // to a connected client.
            client.connect().waitForCompletion(10000);
            ClientComms comms = (ClientComms) PushHosts.field(MqttAsyncClient.class, client, "comms");
            CommsTokenStore store = (CommsTokenStore) PushHosts.field(ClientComms.class, comms, "tokenStore");
            // The handler looks tokens up in this store and shuts the connection down through
            // these comms.
            CommsSendToutHandler handler = new CommsSendToutHandler(store, comms);

            // answered in time: its token is gone from the store
            MqttPublish answered = new MqttPublish("t", new MqttMessage("a".getBytes()));
            // Id 41 is never saved in the store, so when its check falls due after 3000 ms no
            // token is found and the client stays connected.
            answered.setMessageId(41);
            handler.addSendMonitNode(answered);
            ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
            Thread.sleep(300);
            assertTrue(client.isConnected());

            // a check still pending for cleared nodes must not fail a newer send early
            handler.addSendMonitNode(unanswered(store, 43));
            // clearQueue drops the node for 43, but the timer check already scheduled for it may
            // still fire.
            handler.clearQueue();
            ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
            // Node 42 is added at simulated 1500 ms, so its deadline is 4500 ms. Node 43's old
            // check fell due at 3000 ms, inside the next 2900 ms step, and must not fail 42 early.
            handler.addSendMonitNode(unanswered(store, 42));
            ShadowSystemClock.advanceBy(Duration.ofMillis(2900));
            Thread.sleep(300);
            assertTrue("not yet", failures.isEmpty());
            // These 100 ms reach 4500 ms, exactly 3000 ms after node 42, so its check now finds
            // the token still stored.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            PushHosts.await("failure", () -> !failures.isEmpty());
            // 32000 is Paho's client-timeout reason code,
            // MqttException.REASON_CODE_CLIENT_TIMEOUT.
            assertEquals(32000, ((MqttException) failures.get(0)).getReasonCode());
            PushHosts.await("shutdown", () -> !client.isConnected());
        }
    }
}
