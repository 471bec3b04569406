package com.ralvalor.pushsdk;

import android.app.Application;

import com.ralvalor.pushsdk.npc.service.MqttService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** Job 4: a direct message reaches the app with its text, topic and id; type 1 is then deleted on the web API. */
@RunWith(RobolectricTestRunner.class)
public class DirectMessageTest {

    @Test
    public void directMessagesReachTheAppAndType1IsDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (PushHosts hosts = new PushHosts(app)) {
            hosts.connect();
            hosts.subscribe("app1/news");
            long kept = hosts.webApi.push("app1/news", "cached", 4);
            PushHosts.await("type 4", () -> hosts.received.contains("cached"));
            long id = hosts.webApi.push("app1/news", "direct", 1);
            PushHosts.await("type 1", () -> hosts.received.contains("direct"));
            assertEquals(Long.valueOf(id), hosts.ids.get(hosts.ids.size() - 1));
            // type 1 is deleted from its id on, type 4 stays
            PushHosts.await("delete", () -> !hosts.webApi.stored("app1/news").contains(id));
            assertEquals(Collections.singletonList(kept), hosts.webApi.stored("app1/news"));

            // with a key from the lookup the payload is XOR-encrypted byte by byte
            Object connection = PushHosts.field(MqttService.class, null, "mqttConnection");
            Field key = connection.getClass().getDeclaredField("key");
            key.setAccessible(true);
            key.set(connection, "\u0003");
            byte[] bytes = "{\"i\":9,\"c\":\"{\\\"id\\\":9,\\\"con\\\":\\\"你好\\\"}\",\"t\":5}".getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] ^= 3;
            }
            hosts.webApi.publish("app1/news", new String(bytes, StandardCharsets.UTF_8));
            PushHosts.await("decrypted", () -> hosts.received.contains("你好"));
        }
    }

}
