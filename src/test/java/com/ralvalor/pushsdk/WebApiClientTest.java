/*
 * Calls PushClientManager and PushRequestManager against the running web API, and checks replies
 * against the state that PushWebApi keeps. That state is the broker address, the bindings, and a
 * per-topic store ordered by increasing message ids. Types 1, 2 and 4 are stored by push, so
 * pushing with type 2 or 4 leaves messages to pull and delete.
 */
package com.ralvalor.pushsdk;

import android.app.Application;

import com.ralvalor.pushsdk.bean.DelMsgBean;
import com.ralvalor.pushsdk.bean.Mosquitto;
import com.ralvalor.pushsdk.bean.RequestMsgBean;
import com.ralvalor.pushsdk.bean.RequestMsgResult;
import com.ralvalor.pushsdk.http.HttpManager;
import com.ralvalor.pushsdk.http.bean.Mosquito;
import com.ralvalor.pushsdk.http.bean.MsgBean;
import com.ralvalor.pushsdk.http.bean.NotifyBean;
import com.ralvalor.pushsdk.http.bean.RequestUnbindBean;
import com.ralvalor.pushsdk.npc.manager.PushRequestManager;
import com.ralvalor.pushsdk.utils.Result;
import com.ralvalor.pushsdk.utils.SharedPreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 15 and 16: PushClientManager's and PushRequestManager's calls against the web API. */
@RunWith(RobolectricTestRunner.class)
public class WebApiClientTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pushClientManagerLooksUpPullsAndDeletes() throws Exception {
        try (PushHosts hosts = new PushHosts(app)) {
            PushClientManager manager = PushClientManager.getInstance(app);
            // The lookup for client id app1 returns the broker host and port that the hosts
            // started.
            Result<Mosquitto> nps = manager.getNpsInfo(app, "app1");
            assertFalse(nps.isError());
            assertEquals("127.0.0.1", nps.getData().getHost());
            assertEquals(hosts.brokerPort, nps.getData().getPort());
            assertEquals("app1", nps.getData().getClientID());

            // Type 2 is stored by PushWebApi.push, so both messages can be pulled; first keeps the
            // lower id for the delete below.
            long first = hosts.webApi.push("app1/news", "one", 2);
            hosts.webApi.push("app1/news", "two", 2);
            RequestMsgBean request = new RequestMsgBean();
            request.setUser("app1/news");
            // The page holds messages after id 0, up to 50, so both stored messages come back in
            // ascending id order, one before two.
            request.setMsgStartId("0");
            request.setMsgSize("50");
            Result<RequestMsgResult> pulled = manager.getpsMsg(app, request);
            assertEquals(2, pulled.getData().getData().length);
            assertEquals("one", pulled.getData().getData()[0].getCon());

            DelMsgBean delete = new DelMsgBean();
            delete.setUser("app1/news");
            delete.setMsgStartId(String.valueOf(first));
            // A negative size deletes every message from the start id on, so the topic's store
            // ends up empty.
            delete.setDelMsgSize("-1");
            assertFalse(manager.delpsMsg(app, delete).isError());
            assertTrue(hosts.webApi.stored("app1/news").isEmpty());

            // No NPC is reported until the hosts are marked running.
            assertFalse(manager.isHaveAvailableNPC(app));
            hosts.setRunning(true);
            assertTrue(manager.isHaveAvailableNPC(app));
        }
    }

    @Test
    public void pushClientManagerHandsNotificationsToThePackage() throws Exception {
        try (PushHosts hosts = new PushHosts(app)) {
            PushClientManager manager = PushClientManager.getInstance(app);
            // Built the way PushWebApi.push builds a type 4 notify: an id, the message as JSON
            // text, and the type.
            String direct = "{\"i\":5,\"c\":\"{\\\"id\\\":5,\\\"con\\\":\\\"direct\\\"}\",\"t\":4}";
            // A direct notification and the PULL_HISTORY_MSG signal both return 601.
            assertEquals(601, manager.getNotifyStr("app1/news", direct, app.getPackageName()));
            PushHosts.await("direct notification", () -> hosts.received.contains("direct"));

            hosts.webApi.push("app1/news", "stored", 2);
            // The bare signal, not a JSON payload, makes the manager pull the stored message,
            // deliver it, and then delete it from the store, as the next two checks show.
            assertEquals(601, manager.getNotifyStr("app1/news", "PULL_HISTORY_MSG", app.getPackageName()));
            PushHosts.await("pulled notification", () -> hosts.received.contains("stored"));
            assertTrue(hosts.webApi.stored("app1/news").isEmpty());

            // a notify thread that has ended is started anew by the next notification
            ((com.ralvalor.pushsdk.task.ProcessNotifyManager) PushHosts.field(PushClientManager.class, null, "processNotifyManager")).stopProcessNotifyTask();
            Thread thread = (Thread) PushHosts.field(com.ralvalor.pushsdk.task.ProcessNotifyManager.class, null, "processNotifythread");
            PushHosts.await("thread ended", () -> !thread.isAlive());
            for (String text : new String[]{"again", "once more"}) {
                manager.getNotifyStr("app1/news", direct.replace("direct", text), app.getPackageName());
                PushHosts.await(text, () -> hosts.received.contains(text));
            }
        }
    }

    @Test
    public void pushRequestManagerCallsTheWebApi() throws Exception {
        try (PushHosts hosts = new PushHosts(app)) {
            PushRequestManager manager = PushRequestManager.getInstance();
            // The connection-id reply carries the broker port as pi; its cid is kept for the
            // binding below.
            Result<Mosquito> connection = manager.getConnid(app, HttpManager.getRequestMosBean("app1", "ad"));
            assertEquals(hosts.brokerPort, connection.getData().getPi());
            String connId = connection.getData().getCid();

            // The client id and connId are saved first; the bind request is built from app and
            // carries this connId, as the check on the first binding shows.
            SharedPreUtils.savePushClientId(app, "app1", "user1", "key1");
            SharedPreUtils.savePushConnid(app, connId);
            // PushWebApi answers a successful bind with value 1.
            assertEquals(1, manager.bindNps(app, HttpManager.getRequestBindBean(app)).getData().getValue());
            assertEquals(connId, hosts.webApi.bindings().get(0).get("connId"));

            long first = hosts.webApi.push("app1/news", "one", 2);
            hosts.webApi.push("app1/news", "two", 2);
            NotifyBean topic = new NotifyBean();
            topic.setTopic("app1/news");
            topic.setAppId("app1");
            MsgBean[] msgs = manager.getMsg(app, HttpManager.getRequestGetMsgBean(topic)).getData().getData();
            assertEquals(2, msgs.length);
            // Messages come back in ascending id order, so the second pushed is last.
            assertEquals("two", msgs[1].getCon());
            // Deleting from first counts first itself, so both messages are removed.
            assertEquals(2, manager.delMsg(app, HttpManager.getRequestDelMsgBean("app1/news", first + "", "app1")).getData().getValue());

            // The empty bindings list afterwards shows that the unbind removed the binding made
            // above.
            assertTrue(manager.unbindNps(app, new RequestUnbindBean()).getData().getValue());
            assertTrue(hosts.webApi.bindings().isEmpty());
        }
    }
}
