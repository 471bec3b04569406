/*
 * Tests how MessageManager and PushClientManager turn a topic and payload into NotifyBean entries
 * on their static queues. Each manager's static processNotifyManager field is replaced by
 * reflection with a subclass whose startProcessNotifyTask does nothing. That leaves the queue
 * undrained, so the test can inspect it. A return of 601 goes with a bean being queued, and 602
 * with a null or unparseable payload that queues nothing.
 */
package com.ralvalor.pushsdk;

import android.app.Application;
import android.content.Context;

import com.ralvalor.pushsdk.bean.NotifyBean;
import com.ralvalor.pushsdk.npc.manager.MessageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** How MessageManager and PushClientManager turn notifications into queued beans (601/602, the history marker, type 2). */
@RunWith(RobolectricTestRunner.class)
public class NotifyQueueTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Keeps the queue's reader from starting, so that the test sees what is queued. */
    static class NoReader extends com.ralvalor.pushsdk.npc.manager.ProcessNotifyManager {
        NoReader(Context context) {
            super(context);
        }

        /**
         * The empty body keeps the reader from ever starting, so queued beans stay in place.
         */
        @Override
        public void startProcessNotifyTask() {
        }
    }

    /**
     * Same as NoReader, but for the task package's ProcessNotifyManager, which PushClientManager
     * uses.
     */
    static class NoTaskReader extends com.ralvalor.pushsdk.task.ProcessNotifyManager {
        NoTaskReader(Context context) {
            super(context);
        }

        @Override
        public void startProcessNotifyTask() {
        }
    }

    /**
     * Sets a static field even when it is private; the null target is what selects the static
     * field.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Builds a bean with only the type and raw context set, which is the form MessageManager
     * parses.
     */
    private static com.ralvalor.pushsdk.http.bean.NotifyBean bean(int type, String context) {
        com.ralvalor.pushsdk.http.bean.NotifyBean bean = new com.ralvalor.pushsdk.http.bean.NotifyBean();
        bean.setType(type);
        bean.setContext(context);
        return bean;
    }

    @Test
    public void messageManagerQueuesParsedBeansAndType2ReplacesItsTopic() throws Exception {
        // Installed before the first getInstance call, so the manager's queue has no reader.
        setStatic(MessageManager.class, "processNotifyManager", new NoReader(app));
        MessageManager manager = MessageManager.getInstance(app);
        // The context is parsed as JSON: id 7 and con "hi" become the bean's id and context, the
        // app id app1 is the topic's first segment, and "pkg" becomes its package.
        assertEquals(601, manager.getNotifyStr("app1/news", bean(1, "{\"id\":7,\"con\":\"hi\"}"), "pkg"));
        // peek leaves the bean queued; it is removed later, when a history marker for the same
        // topic arrives.
        com.ralvalor.pushsdk.http.bean.NotifyBean queued = MessageManager.notifyLinkedBlockingQueue.peek();
        assertEquals("hi", queued.getContext());
        assertEquals(7, queued.getId());
        assertEquals("app1", queued.getAppId());
        assertEquals("pkg", queued.getPg());
        assertEquals(601, manager.getNotifyStr("app1/sport", bean(1, "{\"id\":8,\"con\":\"ho\"}"), "pkg"));

        // A null bean and a context that is not JSON both return 602 and add nothing to the queue.
        assertEquals(602, manager.getNotifyStr("app1/news", null, "pkg"));
        assertEquals(602, manager.getNotifyStr("app1/news", bean(1, "not json"), "pkg"));

        // The marker on APP1/NEWS removes the queued app1/news bean, so the topic match ignores
        // case, and it queues a type-2 bean in its place.
        assertEquals(601, manager.getNotifyStr("APP1/NEWS", bean(1, "PULL_HISTORY_MSG"), "pkg"));
        List<com.ralvalor.pushsdk.http.bean.NotifyBean> left = new ArrayList<>(MessageManager.notifyLinkedBlockingQueue);
        assertEquals(2, left.size());
        assertEquals("app1/sport", left.get(0).getTopic());
        assertEquals(2, left.get(1).getType());
        // The history bean has id 10000000 and goes to the tail of the queue, after app1/sport.
        assertEquals(10000000, left.get(1).getId());
    }

    @Test
    public void pushClientManagerQueuesParsedBeans() throws Exception {
        setStatic(PushClientManager.class, "processNotifyManager", new NoTaskReader(app));
        PushClientManager manager = PushClientManager.getInstance(app);
        // Here the payload is the whole wire message, with fields i, c and t, where c is escaped
        // inner JSON. The inner id 9 and con "hi" end up on the bean, and the topic is kept
        // exactly as given.
        assertEquals(601, manager.getNotifyStr("app1/news", "{\"i\":1,\"c\":\"{\\\"id\\\":9,\\\"con\\\":\\\"hi\\\"}\",\"t\":1}", "pkg"));
        NotifyBean queued = PushClientManager.notifyLinkedBlockingQueue.poll();
        assertEquals("hi", queued.getContext());
        assertEquals(9, queued.getId());
        assertEquals("app1/news", queued.getTopic());

        // The marker on its own queues a type-2 bean with id 10000000, just as in MessageManager.
        assertEquals(601, manager.getNotifyStr("app1/news", "PULL_HISTORY_MSG", "pkg"));
        queued = PushClientManager.notifyLinkedBlockingQueue.poll();
        assertEquals(2, queued.getType());
        assertEquals(10000000, queued.getId());

        // Empty and non-JSON payloads return 602; since both earlier beans were polled, the queue
        // must now be empty.
        assertEquals(602, manager.getNotifyStr("app1/news", "", "pkg"));
        assertEquals(602, manager.getNotifyStr("app1/news", "not json", "pkg"));
        assertEquals(0, PushClientManager.notifyLinkedBlockingQueue.size());
    }
}
