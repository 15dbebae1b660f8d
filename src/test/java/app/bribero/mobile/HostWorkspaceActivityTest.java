package app.bribero.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostWorkspaceActivityTest {
    private static String shown(ViewGroup loading, int child) {
        return ((TextView) loading.getChildAt(child)).getText().toString();
    }

    @Test public void opensWorkspaceWatchesHostShowsItsLoadAndRefusesBadOrigins() {
        HostWorkspaceActivity activity = WorkspaceLauncher.open("HTTP://Desk.Example:8080/pair?code=1", "desk-0001");
        WebView web = WorkspaceLauncher.webView(activity);
        String origin = "http://desk.example:8080";
        assertEquals(origin, shadowOf(web).getLastLoadedUrl());
        Intent watch = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(TaskMonitorService.class.getName(), watch.getComponent().getClassName());
        assertEquals(origin, watch.getStringExtra("origin"));
        assertEquals("desk-0001", watch.getStringExtra("hostId"));

        ViewGroup loading = WorkspaceLauncher.loading(activity);
        shadowOf(web).getWebViewClient().onPageStarted(web, origin, null);
        assertEquals("正在连接电脑", shown(loading, 0));
        assertEquals("正在建立连接，请稍候…", shown(loading, 1));
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 45);
        assertEquals("正在加载工作台资源 · 45%", shown(loading, 1));
        assertEquals(View.GONE, loading.getChildAt(3).getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, origin);
        assertEquals(View.GONE, loading.getVisibility());

        shadowOf(web).getWebViewClient().onPageStarted(web, origin, null);
        WorkspaceLauncher.mainFrameError(web, WebViewClient.ERROR_HOST_LOOKUP);
        assertEquals("暂时无法打开工作台", shown(loading, 0));
        assertEquals(WorkspaceLoadState.networkError(WebViewClient.ERROR_HOST_LOOKUP) + "\n可点左上角返回电脑列表。", shown(loading, 1));
        loading.getChildAt(3).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertTrue(WorkspaceLauncher.open("ftp://x", "desk-0001").isFinishing());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }
}
