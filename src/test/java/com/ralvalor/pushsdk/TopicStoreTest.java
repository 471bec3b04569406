/*
 * Exercises SharedPreUtils' topic storage directly, with no broker, across one Robolectric
 * application and a wrapper that reports another package name.
 */
package com.ralvalor.pushsdk;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import com.ralvalor.pushsdk.utils.SharedPreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The stored topics: merged without duplicates, deleted, kept per package, read back only with a key. */
@RunWith(RobolectricTestRunner.class)
public class TopicStoreTest {

    @Test
    public void topicStoreRules() {
        Application app = RuntimeEnvironment.getApplication();
        // No client id has been saved yet, so these topics are not read back.
        SharedPreUtils.saveTopics(app, Arrays.asList("a", "b"));
        assertTrue("no key saved yet", SharedPreUtils.getPushTopics(app).isEmpty());

        SharedPreUtils.savePushClientId(app, "app1", "user1", "key1");
        SharedPreUtils.saveTopics(app, Arrays.asList("a", "b"));
        // b is in both lists, so merging a,b with b,c gives three topics, not four.
        SharedPreUtils.saveTopics(app, Arrays.asList("b", "c"));
        assertEquals(3, SharedPreUtils.getPushTopics(app).size());
        // Compared as sets, so the stored order is not checked.
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), new HashSet<>(SharedPreUtils.getPushTopics(app)));

        // x was never stored, so deleting it is ignored while b is removed.
        SharedPreUtils.deleteTopics(app, Arrays.asList("b", "x"));
        assertEquals(new HashSet<>(Arrays.asList("a", "c")), new HashSet<>(SharedPreUtils.getPushTopics(app)));

        // Shares the application's storage but reports another package name, so the per-package
        // separation can be seen.
        Context other = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.other";
            }
        };
        // The other package has its own empty list, even though a key is saved for the
        // application.
        assertTrue(SharedPreUtils.getPushTopics(other).isEmpty());
        SharedPreUtils.saveTopics(other, Collections.singletonList("z"));
        assertEquals(Collections.singletonList("z"), SharedPreUtils.getPushTopics(other));
        // Saving for the other package left this app's two topics untouched.
        assertEquals(2, SharedPreUtils.getPushTopics(app).size());
    }
}
