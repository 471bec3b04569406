/*
 * Checks the keepalive on an LTE mobile network. After connecting, the client keepalive is 420 s
 * and an RTC_WAKEUP alarm is set about 420 s ahead. Firing that alarm sends a PINGREQ. The SDK
 * then publishes 480 on @SYS/change/keepalive and raises the client keepalive to 480 s.
 */
package com.ralvalor.pushsdk;

import android.app.AlarmManager;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the ping alarm is scheduled, pings, grows the keepalive on a mobile network and announces it. */
@RunWith(RobolectricTestRunner.class)
public class KeepaliveTest {

    @Test
    public void pingAlarmAdaptsAndAnnouncesTheKeepalive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An LTE mobile connection, which NetState labels 4G, so the SDK takes its mobile-network
        // keepalive handling.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        try (PushHosts hosts = new PushHosts(app)) {
            hosts.connect();
            // Comms reports the keepalive in milliseconds, so 420000 is 420 s.
            assertEquals(420000, PushHosts.comms().getKeepAlive());
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            long now = System.currentTimeMillis();
            // The trigger time must fall within 5 s of now plus 420 s, which allows for time spent
            // connecting.
            assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 420000) < 5000);

            BlockingQueue<String> announced = new LinkedBlockingQueue<>();
            // A separate client subscribes to the announcement topic so that the test sees what
            // the SDK publishes there.
            MqttClient listener = new MqttClient("tcp://127.0.0.1:" + hosts.brokerPort, "listener", new MemoryPersistence());
            listener.connect();
            listener.subscribe("@SYS/change/keepalive", (topic, m) -> announced.add(new String(m.getPayload())));

            PushHosts.ageConnection();
            alarms.fireAlarm(alarm);
            PushHosts.await("ping", () -> hosts.brokerLog().contains("Received PINGREQ from app1"));
            PushHosts.await("ping answered", () -> announced.size() > 0);
            // The announced value is in seconds, 60 more than the starting 420.
            assertEquals("480", announced.poll(1, TimeUnit.SECONDS));
            // Comms holds milliseconds, so the new 480 s keepalive reads as 480000.
            PushHosts.await("new keepalive", () -> PushHosts.comms().getKeepAlive() == 480000);
            listener.disconnect();
        }
    }
}
