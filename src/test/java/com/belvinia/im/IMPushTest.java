/*
 * Runs the push path end to end. Before each test, the server is started with one known token, and
 * its address is published through the im.master.url system property. The test registers a
 * receiver, sets the token and starts the service Robolectric recorded. It then has the server
 * push, waits for an ack and checks the receiver's copy. Teardown closes the client, shuts the
 * server down and clears the property.
 */
package com.belvinia.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.belvinia.im.base.ClusterInfo;
import com.belvinia.im.receiver.PushReceiver;
import com.belvinia.im.service.IMService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.jaldavan.stub.im.ImServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The IM push channel against the IM server stand-in: the app hands IMPush a token, IMService connects
 * with it, and a push the server sends reaches the app's PushReceiver and is acknowledged.
 */
@RunWith(RobolectricTestRunner.class)
public class IMPushTest {
    private static final String TOKEN = "im-token-1";

    private ImServer server;

    @Before
    public void startServer() throws Exception {
        server = ImServer.start();
        server.addToken(TOKEN);
        System.setProperty("im.master.url", server.masterUrl());
    }

    @After
    public void stopServer() throws Exception {
        IMClient.getInstance().close();
        server.shutdown();
        System.clearProperty("im.master.url");
    }

    @Test
    public void aPushReachesTheReceiverAndIsAcknowledged() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Uses a thread-safe list because its size is polled in the loop below.
        final List<String> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter(Constact.ACTION_RECEVIER_MSG);
        filter.addAction(Constact.ACTION_CLIENT_STATE_CHANGE);
        // The subclass still runs PushReceiver's own handling and also records each message for
        // the assertions.
        app.registerReceiver(new PushReceiver() {
            @Override
            public void receiveMsg(String msg, Context context) {
                super.receiveMsg(msg, context);
                received.add(msg);
            }
        }, filter);

        IMPush.getInstance(app).setToken(TOKEN);
        // Robolectric records startService calls instead of running them. The test checks that the
        // intent targets IMService, then drives create and onStartCommand itself.
        Intent start = shadowOf((Application) app).getNextStartedService();
        assertEquals(IMService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(IMService.class, start).create().startCommand(0, 1);
        // Waits up to 20 s for the server to see a connection using TOKEN.
        assertTrue("client connected", server.awaitConnection(TOKEN, 20000));

        String payload = "{\"type\":2,\"content\":{\"content\":\"你好\"}}";
        String id = server.push(TOKEN, payload);
        assertNotNull(id);
        assertTrue("push acknowledged", server.awaitAck(id, 20000));

        long end = System.currentTimeMillis() + 5000;
        // Idles the main looper every 20 ms, for up to 5 s, so that queued broadcasts reach the
        // receiver.
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Expects exactly one delivery, with the payload unchanged.
        assertEquals(1, received.size());
        assertEquals(payload, received.get(0));

        // A reload, as after a change in the cluster, lists the message server once.
        ClusterInfo.getInstance().reloadClusterInfo();
        assertEquals(1, ClusterInfo.getInstance().getMessageHosts().size());
    }
}
