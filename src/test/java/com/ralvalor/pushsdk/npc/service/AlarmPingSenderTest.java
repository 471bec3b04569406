/*
 * Checks AlarmPingSender's keepalive. getLastPingTime is set from the active network's type and
 * subtype, and keeps its value when no network is active. The private getNextPingTime moves a
 * value in steps and stops at a ceiling and a floor.
 */
package com.ralvalor.pushsdk.npc.service;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** AlarmPingSender's keepalive: the start value per network type, and its steps and bounds. */
@RunWith(RobolectricTestRunner.class)
public class AlarmPingSenderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A negative type clears the active network and leaves it null; any other type installs a
     * connected NetworkInfo with the given subtype.
     */
    private void network(int type, int subtype) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void keepaliveStartsPerNetworkTypeAndMovesInBoundedSteps() throws Exception {
        // The service is built but not created, so only the sender's own logic runs.
        AlarmPingSender sender = new AlarmPingSender(Robolectric.buildService(MqttService.class).get());
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals(120, sender.getLastPingTime());
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
        assertEquals(300, sender.getLastPingTime());
        network(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals(240, sender.getLastPingTime());
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(420, sender.getLastPingTime());
        network(-1, 0);
        assertEquals("no network keeps the value", 420, sender.getLastPingTime());

        Method next = AlarmPingSender.class.getDeclaredMethod("getNextPingTime", long.class, boolean.class);
        next.setAccessible(true);
        // A step is 60000: true raises 420000 to 480000, false lowers 180000 to 120000. 600000
        // stays put when raised and 120000 stays put when lowered, so these are the bounds.
        assertEquals(480000L, next.invoke(sender, 420000L, true));
        assertEquals(600000L, next.invoke(sender, 600000L, true));
        assertEquals(120000L, next.invoke(sender, 180000L, false));
        assertEquals(120000L, next.invoke(sender, 120000L, false));
    }
}
