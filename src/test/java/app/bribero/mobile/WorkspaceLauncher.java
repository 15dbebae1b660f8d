package app.bribero.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// The README's start (see there), left out of the test run by Surefire's default test names.
@RunWith(RobolectricTestRunner.class)
public class WorkspaceLauncher {
    @Test public void run() throws Exception {
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        HostWorkspaceActivity activity = open(System.getProperty("origin"), System.getProperty("hostId"));
        if (activity.isFinishing()) { System.out.println("screen closed"); return; }
        WebView web = webView(activity);
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        print(activity);
        try {
            URLConnection page = new URL(url).openConnection();
            page.getInputStream().readAllBytes();
            String cookie = page.getHeaderField("Set-Cookie");
            if (cookie != null) CookieManager.getInstance().setCookie(url, cookie);
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
        } catch (IOException e) {
            mainFrameError(web, e instanceof UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP : WebViewClient.ERROR_CONNECT);
        }
        print(activity);
        Intent watch = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<TaskMonitorService> service = Robolectric.buildService(TaskMonitorService.class, watch).create().startCommand(0, 1);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        List<Notification> posted = new ArrayList<>();
        while (System.currentTimeMillis() < end && !shadowOf(service.get()).isStoppedBySelf()) {
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                if (posted.contains(notification)) continue;
                posted.add(notification);
                System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            Thread.sleep(200);
        }
        System.out.println("watch stopped by itself: " + shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    /** Opens the workspace screen as the host list does. */
    static HostWorkspaceActivity open(String origin, String hostId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostWorkspaceActivity.class)
                .putExtra("origin", origin).putExtra("hostId", hostId);
        return Robolectric.buildActivity(HostWorkspaceActivity.class, intent).setup().get();
    }

    static WebView webView(HostWorkspaceActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static ViewGroup loading(HostWorkspaceActivity activity) {
        return activity.getWindow().getDecorView().findViewWithTag("workspace-loading");
    }

    /** What the engine does when the main frame can't load. */
    static void mainFrameError(WebView web, int code) {
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame"));
        shadowOf(web).getWebViewClient().onReceivedError(web, mainFrame, new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "net error " + code; }
        });
    }

    private static void print(HostWorkspaceActivity activity) {
        ViewGroup loading = loading(activity);
        View retry = loading.getChildAt(3);
        System.out.println(loading.getVisibility() != View.VISIBLE ? "screen: workspace" : "screen: "
                + ((TextView) loading.getChildAt(0)).getText() + " | " + ((TextView) loading.getChildAt(1)).getText()
                + (retry.getVisibility() == View.VISIBLE ? " [" + ((TextView) retry).getText() + "]" : ""));
    }
}
