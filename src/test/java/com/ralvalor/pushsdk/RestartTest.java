/*
 * Checks under Robolectric when the push service is started again. GuardService.onUnbind and the
 * system broadcasts both restart it once a client id is stored and it is not marked running. A
 * live, connected service is pinged instead of restarted. Every result is read from the
 * started-service intents and the callbacks that the shadow application records, so the order of
 * the steps decides what each assertion sees.
 */
package com.ralvalor.pushsdk;

import android.app.Application;
import android.content.Intent;

import com.ralvalor.pushsdk.npc.service.GuardService;
import com.ralvalor.pushsdk.npc.service.MqttConnectCallback;
import com.ralvalor.pushsdk.npc.service.MqttService;
import com.ralvalor.pushsdk.npc.service.MqttServiceReceiver;
import com.ralvalor.pushsdk.utils.SharedPreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14 and the restart half of job 13: the guard service and the system broadcasts keep the push service alive. */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {

    /**
     * JUnit makes a new instance for each test method, so this is read inside that test's own
     * Robolectric environment.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void guardServiceIsBoundOnSubscribeAndRestartsThePushService() throws Exception {
        GuardService guard = Robolectric.buildService(GuardService.class).create().get();
        // Set up before the push service exists, so that the bind made by subTopic reaches this
        // guard instance; the field check below shows that it did.
        PushHosts.answerGuardBind(app, guard, app.getPackageName());
        // created without init, the service finds no app id and stops itself; binding still works
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        assertTrue(service.subTopic(Collections.singletonList("app1/news"), app.getPackageName()));
        // The bind completes through the main looper, so queued work has to run before the guard's
        // field is read.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getPackageName(), PushHosts.field(GuardService.class, guard, "pg"));
        // Drops any start made during setup, so the assertions below see only the starts caused by
        // onUnbind.
        shadowOf(app).clearStartedServices();

        // getNextStartedService removes what it returns. Each of the three unbinds is therefore
        // judged only on the start it caused: no id gives no start, an id gives one start, and an
        // id while running gives none.
        guard.onUnbind(new Intent());
        assertNull("no app id stored: no restart", shadowOf(app).getNextStartedService());
        SharedPreUtils.savePushClientId(app, "app1", "user1", "key1");
        guard.onUnbind(new Intent());
        assertEquals("com.ralvalor.PushService", shadowOf(app).getNextStartedService().getAction());
        PushHosts.setRunning(app, true);
        guard.onUnbind(new Intent());
        assertNull("already running: no restart", shadowOf(app).getNextStartedService());
    }

    @Test
    public void systemBroadcastRestartsAMissingServiceAndPingsALiveOne() throws Exception {
        SharedPreUtils.savePushClientId(app, "app1", "user1", "key1");
        // With an id stored and nothing marked running, a power-connected broadcast has to start
        // the service. peek leaves the intent in place while await polls.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        PushHosts.await("restart", () -> {
            Intent started = shadowOf(app).peekNextStartedService();
            return started != null && "com.ralvalor.PushService".equals(started.getAction());
        });

        AtomicInteger pings = new AtomicInteger();
        // The callback reports a connection and counts pings, so a user-present broadcast to a
        // running service shows up as a ping rather than a start. The wait is for exactly one
        // ping.
        MqttServiceReceiver.setMqttConnectCallBack(new MqttConnectCallback() {
            @Override
            public void checkPing() {
                pings.incrementAndGet();
            }

            @Override
            public boolean isConnected() {
                return true;
            }

            @Override
            public void bindNpcFail() {
            }
        });
        PushHosts.setRunning(app, true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        PushHosts.await("ping", () -> pings.get() == 1);
    }
}
