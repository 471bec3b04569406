/*
 * The test drives the history pulls and signals of MessageManager and PushClientManager against a
 * CannedWebApi whose replies the test builds. It then checks the recorded requests and what a
 * registered NPCNotifyReceiver got. reply() answers MessageManager's GET and DELETE requests from
 * 51 stored messages, and rpcReply() answers the older pipeline's POSTed JSON-RPC calls. The
 * deleted field sets the count each DELETE reply reports. Each test starts a pull and then polls
 * with PushHosts.await until the expected request or delivery shows up.
 */
package com.ralvalor.pushsdk;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;

import com.ralvalor.pushsdk.http.bean.NotifyBean;
import com.ralvalor.pushsdk.npc.manager.MessageManager;
import com.ralvalor.pushsdk.receiver.NPCNotifyReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The pulls of both ProcessNotifyManagers: a full page fetches the next one, a failed page ends the
 * pull, a signal that comes too soon is pulled after the wait; messages reach the app only once
 * the delete removed some.
 */
@RunWith(RobolectricTestRunner.class)
public class PullPagingTest {

    /**
     * The test thread sets this and reply() reads it when a DELETE arrives, so it is volatile to
     * make each new value visible across threads.
     */
    private volatile int deleted;
    private final Application app = RuntimeEnvironment.getApplication();
    /** The bodies of the older pipeline's JSON-RPC calls. */
    private final List<String> rpcCalls = new CopyOnWriteArrayList<>();

    /** 51 stored messages: a page is at most 50, starting after startId. */
    private String reply(String request) {
        if (request.startsWith("DELETE")) {
            return "{\"value\":" + deleted + "}";
        }
        // A GET whose query carries startId=50 gets the second page, and any other request gets
        // the first.
        int start = request.contains("startId=50") ? 50 : 0;
        List<String> page = new ArrayList<>();
        // Tracing the loop, start 0 gives ids 1 to 50, a full page that makes the manager ask
        // again. Start 50 gives only id 51, since min(100, 51) is 51.
        for (int id = start + 1; id <= Math.min(start + 50, 51); id++) {
            // Each message is a JSON string that holds an object with id and con, which is why the
            // quotes are escaped twice.
            page.add("\"{\\\"id\\\":" + id + ",\\\"con\\\":\\\"m" + id + "\\\"}\"");
        }
        return "{\"value\":[" + String.join(",", page) + "]}";
    }

    private static NotifyBean marker() {
        NotifyBean bean = new NotifyBean();
        bean.setContext("PULL_HISTORY_MSG");
        return bean;
    }

    @Test
    public void pagesAndDeliversOnlyAfterTheDelete() throws Exception {
        List<String> received = new ArrayList<>();
        try (CannedWebApi api = new CannedWebApi((request, body) -> reply(request))) {
            app.registerReceiver(new NPCNotifyReceiver() {
                @Override
                protected void onNotificationArrived(Context context, String txt, String topic, long msgId) {
                    received.add(txt);
                }

                @Override
                protected void onPushStateListener(Context context, String code) {
                }
            }, new IntentFilter("com.ralvalor.apushsdk"));

            MessageManager manager = MessageManager.getInstance(app);
            deleted = 0;
            // In the first round, deleted is 0, so the DELETE reply reports nothing removed.
            manager.getNotifyStr("app1/news", marker(), app.getPackageName());
            PushHosts.await("delete", () -> api.requests.stream().anyMatch(r -> r.startsWith("DELETE")));
            // Two GETs are expected: the full first page of 50, then the page after startId=50
            // holding message 51.
            assertEquals(2, api.requests.stream().filter(r -> r.startsWith("GET")).count());
            assertTrue(api.requests.get(1).contains("startId=50"));
            // Delivery would come asynchronously, so the looper runs for a while before the test
            // checks that nothing arrived.
            PushHosts.settle();
            assertTrue("nothing deleted, nothing delivered", received.isEmpty());

            // Once the DELETE reports 51 removed, all 51 messages from both pages must reach the
            // receiver.
            deleted = 51;
            manager.getNotifyStr("app1/news", marker(), app.getPackageName());
            PushHosts.await("delivery", () -> received.size() == 51);
            assertTrue(received.contains("m51"));
        }
    }

    /** The older pipeline's JSON-RPC replies: a full first page, a broken second one. */
    private String rpcReply(String request, String body) {
        // Requests that are not POSTs fall through to reply(), so MessageManager still gets its
        // REST pages.
        if (!request.startsWith("POST")) {
            return reply(request);
        }
        rpcCalls.add(body);
        if (body.contains("delpsmsg")) {
            return "{\"value\":{\"value\":50}}";
        }
        List<String> page = new ArrayList<>();
        for (int id = 1; id <= 50; id++) {
            page.add("{\"id\":" + id + ",\"con\":\"m" + id + "\"}");
        }
        // The first page holds 50 entries, so the older pipeline asks again from startid 50, and
        // that call gets "broken", which is not JSON.
        return body.contains("\"startid\":\"50\"") ? "broken" : "{\"value\":{\"value\":1,\"data\":[" + String.join(",", page) + "]}}";
    }

    @Test
    public void aFailedPageEndsThePull() throws Exception {
        // MessageManager's second page is broken too, so both pipelines hit a failed page.
        try (CannedWebApi api = new CannedWebApi((request, body) -> request.contains("startId=50") ? "broken" : rpcReply(request, body))) {
            deleted = 50;
            MessageManager.getInstance(app).getNotifyStr("app1/news", marker(), app.getPackageName());
            PushClientManager.getInstance(app).getNotifyStr("app1/news", "PULL_HISTORY_MSG", app.getPackageName());
            PushHosts.await("delete", () -> api.requests.stream().anyMatch(r -> r.startsWith("DELETE")));
            PushHosts.await("older pipeline's delete", () -> rpcCalls.stream().anyMatch(b -> b.contains("delpsmsg")));
            PushHosts.settle();
            // One GET is for the first page and one for the broken second page, and no third page
            // is asked for.
            assertEquals(2, api.requests.stream().filter(r -> r.startsWith("GET")).count());
            // The three calls are the first page, the broken page and delpsmsg.
            assertEquals(3, rpcCalls.size());
        }
    }

    @Test
    public void aSignalForATopicNeverPulledIsPulledAfterTheWait() throws Exception {
        try (CannedWebApi api = new CannedWebApi(this::rpcReply)) {
            NotifyBean signal = new NotifyBean();
            // Type 2 marks the bean as a signal, sent for a topic that has never been pulled.
            signal.setType(2);
            MessageManager.getInstance(app).getNotifyStr("app1/fresh", signal, app.getPackageName());
            PushClientManager.getInstance(app).getNotifyStr("app1/fresh", "{\"i\":1,\"t\":2}", app.getPackageName());
            PushHosts.await("pull", () -> api.requests.stream().anyMatch(r -> r.startsWith("GET")));
            PushHosts.await("older pipeline's pull", () -> rpcCalls.stream().anyMatch(b -> b.contains("app1/fresh")));
        }
    }
}
