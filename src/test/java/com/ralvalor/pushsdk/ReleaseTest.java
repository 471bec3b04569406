/*
 * Runs the full release path against a live broker. After connecting and subscribing through
 * PushHosts, it installs a SecurityManager that records and blocks System.exit, calls
 * PushClient.release and waits for the exit attempt. It then checks that the exit status was 0 and
 * that MqttService stopped itself. It also checks that the provider's work binder reports no
 * connection and that the stored app id, topics and PUSH_BIND_STATE preferences are cleared.
 */
package com.ralvalor.pushsdk;

import android.app.Application;

import com.ralvalor.pushsdk.utils.ProviderUtil;
import com.ralvalor.pushsdk.utils.SharedPreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: release clears the stored state, disconnects, stops the service and ends the process. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseTest {

    @Test
    public void releaseClearsStateAndStopsTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (PushHosts hosts = new PushHosts(app)) {
            hosts.connect();
            hosts.subscribe("app1/news");
            List<Integer> exits = new CopyOnWriteArrayList<>();
            // The previous manager is restored in the finally block, so tests that run later in
            // this JVM get the original back.
            SecurityManager previous = System.getSecurityManager();
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    exits.add(status);
                    // Throwing here keeps the JVM alive so that the assertions after release can
                    // run.
                    throw new SecurityException("exit blocked in the test");
                }
            });
            try {
                assertEquals(30040, PushClient.release(app));
                PushHosts.await("process exit", () -> !exits.isEmpty());
            } finally {
                System.setSecurityManager(previous);
            }
            assertEquals(Integer.valueOf(0), exits.get(0));
            assertTrue(shadowOf(hosts.service.get()).isStoppedBySelf());
            assertFalse(ProviderUtil.getPushWorkBinder(app, app.getPackageName()).getConnState());
            assertEquals("0", SharedPreUtils.getAppid(app));
            assertTrue(SharedPreUtils.getPushTopics(app).isEmpty());
            assertTrue(app.getSharedPreferences("PUSH_BIND_STATE", 0).getAll().isEmpty());
        }
    }
}
