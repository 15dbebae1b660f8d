/*
 * Keeps a foreground service that polls one host's task-completion endpoint over HTTP, reusing the
 * WebView session cookie for that origin, and posts an alert when new turns complete.
 * onStartCommand checks the extras, creates the channels, shows the ongoing notification with open
 * and stop actions, and then replaces any earlier poller with a fresh single-thread executor. The
 * static watching key is shared state: other code asks isWatching whether an origin and host pair
 * is the current target, and onDestroy clears it.
 */
package app.bribero.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TaskMonitorService extends Service {
    private static final String WATCH_CHANNEL = "hmag-task-watch";
    private static final String DONE_CHANNEL = "hmag-task-done";
    // Key of the currently watched host, formatted as origin + "#" + hostId.
    private static volatile String watching;
    private ScheduledExecutorService executor;

    /**
     * The concatenation is never null, so after onDestroy sets watching to null this returns false
     * for every input.
     */
    public static boolean isWatching(String origin, String hostId) {
        return (origin + "#" + hostId).equals(watching);
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The "stop" action is what the notification's stop button sends, so that button ends the
        // service through this branch.
        if (intent == null || "stop".equals(intent.getAction())) {
            stopSelf(startId); return START_NOT_STICKY;
        }
        String origin;
        // Any exception from parsing the origin rejects the request before the service goes
        // foreground.
        try { origin = PairingTarget.origin(intent.getStringExtra("origin")); }
        catch (Exception ignored) { stopSelf(startId); return START_NOT_STICKY; }
        String hostId = intent.getStringExtra("hostId");
        // hostId must be 8 to 80 letters, digits, underscores or hyphens, so "abc" is rejected as
        // too short; it is later compared with the hostId the server returns.
        if (hostId == null || !hostId.matches("[A-Za-z0-9_-]{8,80}")) {
            stopSelf(startId); return START_NOT_STICKY;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(WATCH_CHANNEL, "后台监听", NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(DONE_CHANNEL, "任务完成", NotificationManager.IMPORTANCE_HIGH));
        }
        // Copies the incoming intent, keeping its origin and hostId extras, and retargets it to
        // HostWorkspaceActivity; FLAG_UPDATE_CURRENT replaces the extras of an earlier pending
        // intent with request code 0.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(intent).setClass(this, HostWorkspaceActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, TaskMonitorService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE);
        // The ongoing notification uses id 614 and the completion alert uses 615, so an alert
        // never replaces the watch notification.
        startForeground(614, new NotificationCompat.Builder(this, WATCH_CHANNEL)
                .setSmallIcon(R.drawable.hmag_icon).setContentTitle("Hmag 正在监听任务")
                .setContentText("可切换到其他应用，任务完成时会提醒。")
                .setContentIntent(open).setOngoing(true)
                .addAction(0, "停止监听", stop).build());
        // A repeated start replaces the old poller; shutdownNow interrupts its thread, which is
        // why the task checks for interruption after the network call.
        if (executor != null) executor.shutdownNow();
        watching = origin + "#" + hostId;
        executor = Executors.newSingleThreadScheduledExecutor();
        // A new cursor per start means completion counting begins again for each watch.
        CompletionCursor cursor = new CompletionCursor();
        // Poll the host every 3 seconds; stop once it is gone or a different host answers.
        executor.scheduleWithFixedDelay(() -> {
            try {
                JSONObject data = readCompletion(origin);
                // A poller that was replaced while its request was in flight must not stop the
                // service or notify for the new watch.
                if (Thread.currentThread().isInterrupted()) return;
                // stopSelf(startId) only stops the service if startId is still the latest start,
                // so a poller from an older start cannot end a newer watch.
                if (data == null || !hostId.equals(data.optString("hostId"))) {
                    stopSelf(startId);
                    return;
                }
                // A missing instanceId or completedTurns field throws; the catch below swallows it
                // and the next tick tries again.
                int completed = cursor.advance(data.getString("instanceId"), data.getInt("completedTurns"));
                if (completed <= 0) return;
                // Reusing id 615 makes a later alert replace the earlier one; a count of 3 shows
                // "已完成 3 轮".
                manager.notify(615, new NotificationCompat.Builder(this, DONE_CHANNEL)
                        .setSmallIcon(R.drawable.hmag_icon).setContentTitle("Hmag · Codex 任务已完成")
                        .setContentText(completed == 1 ? "点击查看对话。" : "已完成 " + completed + " 轮，点击查看对话。")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .setContentIntent(open).setAutoCancel(true).build());
            } catch (Exception ignored) {}
        }, 0, 3, TimeUnit.SECONDS);
        return START_NOT_STICKY;
    }

    // Returns null when there is no session cookie or the host rejects or redirects the request.
    private JSONObject readCompletion(String origin) throws Exception {
        String endpoint = origin + "/api/task-completion";
        String token = CookieManager.getInstance().getCookie(endpoint);
        if (token == null || token.isEmpty()) return null;
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            // Without this, a redirect would be followed and a 3xx status would never reach the
            // check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Cookie", token);
            int status = connection.getResponseCode();
            // These statuses end the watch. Any other non-200 status throws instead, and the
            // poller's catch turns that into a retry on the next tick.
            if (status == 401 || status == 403 || status == 404 || (status >= 300 && status < 400)) return null;
            if (status != 200) throw new IllegalStateException();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                char[] buffer = new char[1024];
                StringBuilder body = new StringBuilder();
                int size;
                while ((size = reader.read(buffer)) != -1) {
                    // The size is checked before appending, so with 4000 characters already read,
                    // a 1024-character chunk throws.
                    if (body.length() + size > 4096) throw new IllegalStateException();
                    body.append(buffer, 0, size);
                }
                return new JSONObject(body.toString());
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Stops this start request when the system reports that the foreground service has timed out.
     */
    @Override public void onTimeout(int startId, int foregroundServiceType) { stopSelf(startId); }

    @Override public void onDestroy() {
        // watching is cleared first so that isWatching turns false even while the executor is
        // still shutting down.
        watching = null;
        if (executor != null) executor.shutdownNow();
        super.onDestroy();
    }
}
