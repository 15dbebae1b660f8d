package app.bribero.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TaskMonitorServiceTest {
    private final AtomicInteger turns = new AtomicInteger();
    private final AtomicInteger polls = new AtomicInteger();
    private HttpServer host;
    private String origin;

    // A host with id "desk-0001", signed in by the cookie hmag_session=s1.
    @Before public void startHost() throws Exception {
        host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/api/task-completion", exchange -> {
            polls.incrementAndGet();
            byte[] body = ("{\"hostId\":\"desk-0001\",\"instanceId\":\"i1\",\"completedTurns\":" + turns + "}").getBytes();
            boolean signedIn = "hmag_session=s1".equals(exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.sendResponseHeaders(signedIn ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        host.start();
        origin = "http://127.0.0.1:" + host.getAddress().getPort();
    }

    @After public void stopHost() { host.stop(0); }

    private ServiceController<TaskMonitorService> watch(String cookie, String hostId) {
        CookieManager.getInstance().setCookie(origin, cookie);
        Intent start = new Intent().putExtra("origin", origin + "/workspace").putExtra("hostId", hostId);
        return Robolectric.buildService(TaskMonitorService.class, start).create().startCommand(0, 1);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @Test public void watchNotifiesFinishedTurnsUntilStopped() throws Exception {
        ServiceController<TaskMonitorService> service = watch("hmag_session=s1", "desk-0001");
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Hmag 正在监听任务", ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(TaskMonitorService.isWatching(origin, "desk-0001"));
        NotificationManager manager = service.get().getSystemService(NotificationManager.class);
        await(() -> polls.get() > 0);
        turns.set(2);
        await(() -> shadowOf(manager).getNotification(615) != null);
        Notification done = shadowOf(manager).getNotification(615);
        assertEquals("Hmag · Codex 任务已完成", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("已完成 2 轮，点击查看对话。", done.extras.getString(Notification.EXTRA_TEXT));
        turns.set(3);
        await(() -> shadowOf(manager).getNotification(615).extras.getString(Notification.EXTRA_TEXT).equals("点击查看对话。"));

        // The tap reopens the host's workspace, which keeps the running watch.
        Intent tap = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals("desk-0001", tap.getStringExtra("hostId"));
        Robolectric.buildActivity(HostWorkspaceActivity.class, tap).setup();
        assertNull(shadowOf(service.get().getApplication()).getNextStartedService());

        assertEquals("停止监听", ongoing.actions[0].title.toString());
        service.withIntent(shadowOf(ongoing.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertEquals(2, shadowOf(service.get()).getStopSelfId());
        service.destroy();
        assertFalse(TaskMonitorService.isWatching(origin, "desk-0001"));
    }

    @Test public void signedOutHostOrBadHostIdStopsWithoutNotifying() throws Exception {
        ServiceController<TaskMonitorService> signedOut = watch("hmag_session=old", "desk-0001");
        await(() -> shadowOf(signedOut.get()).isStoppedBySelf());
        signedOut.destroy();
        ServiceController<TaskMonitorService> badId = watch("hmag_session=s1", "short");
        assertTrue(shadowOf(badId.get()).isStoppedBySelf());
        assertNull(shadowOf(badId.get()).getLastForegroundNotification());
        assertEquals(0, shadowOf(badId.get().getSystemService(NotificationManager.class)).size());
    }
}
