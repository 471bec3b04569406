/*
 * These tests call PushClient's static entry points and NPCManager under Robolectric with no
 * broker running. They check the returned codes and what each call leaves in SharedPreUtils, the
 * started-service queue and the sent broadcasts. PushHosts.setRunning tells the shadow
 * ActivityManager whether MqttService runs, and that decides between the codes for a running and a
 * missing service.
 */
package com.ralvalor.pushsdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralvalor.pushsdk.npc.service.MqttService;
import com.ralvalor.pushsdk.utils.SharedPreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1 and the argument checks and codes of PushClient and NPCManager that need no connection. */
@RunWith(RobolectricTestRunner.class)
public class PushClientTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initCodes() {
        // A null app id, an empty user id or a null context each give 30012, and no service is
        // started.
        assertEquals(30012, PushClient.init(app, null, "user1", "key1"));
        assertEquals(30012, PushClient.init(app, "app1", "", "key1"));
        assertEquals(30012, PushClient.init(null, "app1", "user1", "key1"));
        assertEquals(30011, PushClient.init(app, "app1"));
        assertNull(shadowOf(app).getNextStartedService());

        // A null key still gives 30010 and starts the push service by action and package, which
        // must resolve to MqttService.
        assertEquals(30010, PushClient.init(app, "app1", "user1", null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.ralvalor.PushService", started.getAction());
        assertEquals(app.getPackageName(), started.getPackage());
        assertEquals(MqttService.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
        assertEquals("user1", SharedPreUtils.getUserid(app));
        // an empty key falls back to the app id
        assertEquals("app1", SharedPreUtils.getKey(app));

        // With the service reported running, init returns 30013, starts nothing and keeps app1's
        // stored id instead of app2.
        PushHosts.setRunning(app, true);
        assertEquals(30013, PushClient.init(app, "app2", "user2", "key2"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("app1", SharedPreUtils.getAppid(app));
    }

    @Test
    public void rebindThatKeepsFailingReportsNotBound() throws Exception {
        List<String> codes = new CopyOnWriteArrayList<>();
        // This records the pushcode extra of each state broadcast so the test can wait for a given
        // code.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getStringExtra("pushcode"));
            }
        }, new IntentFilter("com.ralvalor.npcs.PUSHSTATE"));
        // a service that is not connected: every bind attempt fails
        Robolectric.buildService(MqttService.class).create();
        PushHosts.setRunning(app, true);
        assertEquals(30013, PushClient.init(app, "app1", "user1", "key1"));
        PushHosts.await("code 10005 after six failed binds", () -> codes.contains("10005"));
    }

    @Test
    public void subTopicChecksArgumentsPushStateServiceAndBind() {
        // A null topic, a list containing an empty topic, an empty list or a null context each
        // give 30022.
        assertEquals(30022, PushClient.subTopic(app, (String) null));
        assertEquals(30022, PushClient.subTopic(app, Arrays.asList("app1/a", "")));
        assertEquals(30022, PushClient.subTopic(app, new ArrayList<String>()));
        assertEquals(30022, PushClient.subTopic(null, "app1/a"));

        SharedPreUtils.savePushClientId(app, "app1", "user1", "key1");
        // With the stored push state at -1, subTopic returns 30023 and stores no topic.
        SharedPreUtils.savePushState(app, -1);
        assertEquals(30023, PushClient.subTopic(app, "app1/a"));
        assertTrue(SharedPreUtils.getPushTopics(app).isEmpty());

        SharedPreUtils.savePushState(app, 0);
        // With push state 0 but no running service, the result is 500.
        assertEquals(500, PushClient.subTopic(app, "app1/a"));
        // the topic is stored even though no service runs
        assertEquals(Collections.singletonList("app1/a"), SharedPreUtils.getPushTopics(app));

        PushHosts.setRunning(app, true);
        // With the service running and bind state 1, subTopic gives 501 and getPushBindState
        // reports false.
        SharedPreUtils.savePushBindState(app, 1);
        assertEquals(501, PushClient.subTopic(app, "app1/b"));
        assertFalse(PushClient.getPushBindState(app));
    }

    @Test
    public void unsubscribeChecksArgumentsAndService() {
        // A null topic or an empty list gives 30032 before any stored state is read.
        assertEquals(30032, PushClient.unsubscribe(app, (String) null));
        assertEquals(30032, PushClient.unsubscribe(app, new ArrayList<String>()));
        SharedPreUtils.savePushClientId(app, "app1", "user1", "key1");
        SharedPreUtils.saveTopics(app, Collections.singletonList("app1/a"));
        assertEquals(500, PushClient.unsubscribe(app, "app1/a"));
        // without a service the stored topic stays
        assertEquals(Collections.singletonList("app1/a"), SharedPreUtils.getPushTopics(app));
    }

    @Test
    public void otherVersionsManagerTakesAnyListOfTopics() {
        PushHosts.setRunning(app, true);
        // NPCManager accepts a list that PushClient's checks would pass, returns 30020 and 30030,
        // and sends one broadcast per call.
        assertEquals(30020, com.ralvalor.pushsdk.npc.npcs.util.NPCManager.subscribeTopic(Arrays.asList("app1/a"), "pkg", app));
        assertEquals(30030, com.ralvalor.pushsdk.npc.npcs.util.NPCManager.unsubscribeTopic(Collections.singletonList("app1/a"), "pkg", app));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.ralvalor.npcs.SUBTOPIC", sent.get(0).getAction());
        // The second broadcast, the unsubscribe, carries the topics as a string array list extra
        // named topic.
        assertEquals(Collections.singletonList("app1/a"), sent.get(1).getStringArrayListExtra("topic"));
    }

    @Test
    public void stateCallsWithoutContextOrTopics() {
        // Without a context, each state call returns 30100 and each query returns false.
        assertEquals(30100, PushClient.release(null));
        assertEquals(30100, PushClient.startPush(null));
        assertEquals(30100, PushClient.stopPush(null));
        assertFalse(PushClient.getPushState(null));
        assertFalse(PushClient.getPushBindState(null));

        SharedPreUtils.savePushState(app, -1);
        assertFalse(PushClient.getPushState(app));
        // After a stored state of -1, startPush returns 30052 and getPushState then reports true.
        assertEquals(30052, PushClient.startPush(app));
        assertTrue(PushClient.getPushState(app));
    }

    @Test
    public void releaseClearsStateEvenWhenTheServiceCannotBeReached() {
        SharedPreUtils.savePushClientId(app, "app1", "user1", "key1");
        // a package whose providers do not exist: the stop call fails
        Context other = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.other";
            }
        };
        // The stop call fails with 30041, yet the app id in the application's preferences is still
        // reset to "0".
        assertEquals(30041, PushClient.release(other));
        assertEquals("0", SharedPreUtils.getAppid(app));
    }
}
