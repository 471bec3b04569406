/*
 * Points PushRequestManager and HttpHelper at a CannedWebApi that answers every request with the
 * reply field, then checks the Result each call builds. The tests cover which of value and error
 * wins, how value strings turn into numbers and booleans, what shape a pulled page must have, and
 * how HTTP status, empty bodies and refused connections become result codes. bindBean and
 * getMsgBean build the requests through HttpManager, from ids stored in SharedPreUtils or from a
 * NotifyBean.
 */
package com.ralvalor.pushsdk;

import android.app.Application;

import com.ralvalor.pushsdk.http.HttpHelper;
import com.ralvalor.pushsdk.http.HttpManager;
import com.ralvalor.pushsdk.http.bean.NotifyBean;
import com.ralvalor.pushsdk.http.bean.RequestBean;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** PushRequestManager's parsers and HttpHelper's error mapping, fed with replies the test gives. */
@RunWith(RobolectricTestRunner.class)
public class ResponseParsingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PushRequestManager manager = PushRequestManager.getInstance();
    /**
     * The test sets this while the web API's handler reads it, so it is volatile.
     */
    private volatile String reply;

    private RequestBean bindBean() {
        SharedPreUtils.savePushClientId(app, "app1", "user1", "key1");
        SharedPreUtils.savePushConnid(app, "c1");
        return HttpManager.getRequestBindBean(app);
    }

    private RequestBean getMsgBean() {
        NotifyBean bean = new NotifyBean();
        bean.setTopic("app1/news");
        bean.setAppId("app1");
        return HttpManager.getRequestGetMsgBean(bean);
    }

    @Test
    public void errorWinsForBindAndUnbindResultWinsElsewhere() throws Exception {
        try (CannedWebApi api = new CannedWebApi((request, body) -> reply)) {
            // When both value and error are present, bind and unbind report error code 7 and its
            // message, while delMsg returns value 1.
            reply = "{\"value\":1,\"error\":{\"code\":7,\"message\":\"refused\"}}";
            Result<?> bind = manager.bindNps(app, bindBean());
            assertEquals(7, bind.getResultCode());
            assertEquals("refused", bind.getMessage());
            assertEquals(7, manager.unbindNps(app, new RequestUnbindBean()).getResultCode());
            assertEquals(1, manager.delMsg(app, HttpManager.getRequestDelMsgBean("app1/news", "1", "app1")).getData().getValue());
            // getConnid also takes the value over the error and returns the cid.
            reply = "{\"value\":{\"cid\":\"c9\"},\"error\":{\"code\":7,\"message\":\"refused\"}}";
            assertEquals("c9", manager.getConnid(app, HttpManager.getRequestMosBean("app1", "ad")).getData().getCid());
            // An empty object gives bindNps the result code 33566731.
            reply = "{}";
            assertEquals(33566731, manager.bindNps(app, bindBean()).getResultCode());
        }
    }

    @Test
    public void numbersAndBooleans() throws Exception {
        try (CannedWebApi api = new CannedWebApi((request, body) -> reply)) {
            // The string "2.7" is read as 2 by both bindNps and delMsg, so the fraction is dropped
            // rather than rounded up.
            reply = "{\"value\":\"2.7\"}";
            assertEquals(2, manager.bindNps(app, bindBean()).getData().getValue());
            assertEquals(2, manager.delMsg(app, HttpManager.getRequestDelMsgBean("app1/news", "1", "app1")).getData().getValue());
            reply = "{\"value\":1}";
            // The number 1 does not count as true for unbind, but the capitalised string "TRUE"
            // does.
            assertFalse(manager.unbindNps(app, new RequestUnbindBean()).getData().getValue());
            reply = "{\"value\":\"TRUE\"}";
            assertTrue(manager.unbindNps(app, new RequestUnbindBean()).getData().getValue());
            reply = "{\"value\":\"many\"}";
            // A value that is not a number gives 33566823.
            assertEquals(33566823, manager.delMsg(app, HttpManager.getRequestDelMsgBean("app1/news", "1", "app1")).getResultCode());
        }
    }

    @Test
    public void pulledMessagesMustBeAnArrayOfJsonStrings() throws Exception {
        try (CannedWebApi api = new CannedWebApi((request, body) -> reply)) {
            reply = "{\"value\":[\"{\\\"id\\\":4,\\\"con\\\":\\\"x\\\"}\"]}";
            Result<com.ralvalor.pushsdk.http.bean.RequestMsgResult> ok = manager.getMsg(app, getMsgBean());
            assertEquals(4, ok.getData().getData()[0].getId());
            assertEquals("x", ok.getData().getData()[0].getCon());
            // A single object, or an array of objects instead of strings, both fail with 33566823.
            reply = "{\"value\":{\"id\":4}}";
            assertEquals(33566823, manager.getMsg(app, getMsgBean()).getResultCode());
            reply = "{\"value\":[{\"id\":4}]}";
            assertEquals(33566823, manager.getMsg(app, getMsgBean()).getResultCode());
            reply = "{}";
            // An empty object is not an error and yields null data, so callers must check for
            // null.
            Result<?> empty = manager.getMsg(app, getMsgBean());
            assertFalse(empty.isError());
            assertNull(empty.getData());
        }
    }

    @Test
    public void httpErrorsBecomeResultCodes() throws Exception {
        try (CannedWebApi api = new CannedWebApi((request, body) -> reply)) {
            api.status = 500;
            // On status 500, the code and message in the body become the Result's code and
            // message.
            reply = "{\"code\":42,\"message\":\"broken\"}";
            Result<?> failed = manager.bindNps(app, bindBean());
            assertEquals(42, failed.getResultCode());
            assertEquals("broken", failed.getMessage());

            // an error reply with an empty body gives no response, not the previous call's
            HttpHelper helper = new HttpHelper("http://127.0.0.1:18080/");
            api.status = 200;
            reply = "{\"value\":1}";
            // Through HttpHelper directly, the JSON number comes back as the double 1.0.
            assertEquals(1.0, helper.request(bindBean()).getResult());
            api.status = 500;
            reply = "";
            assertNull(helper.request(bindBean()));
        }
        // nothing listens any more
        assertEquals(33566822, manager.bindNps(app, bindBean()).getResultCode());
    }
}
