package app.bribero.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HostWorkspaceActivity extends Activity {
    private final WorkspaceLoadState state = new WorkspaceLoadState();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String origin;
        // An address that PairingTarget refuses closes the screen before anything loads.
        try { origin = PairingTarget.origin(getIntent().getStringExtra("origin")); }
        catch (IllegalArgumentException refused) { finish(); return; }
        String hostId = getIntent().getStringExtra("hostId");
        // The up arrow leads back to the host list.
        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        WorkspaceLoadingView loading = new WorkspaceLoadingView(this, webView::reload);
        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                state.start(); loading.render(state);
            }
            @Override public void onPageFinished(WebView view, String url) {
                state.finish(); loading.render(state);
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!request.isForMainFrame()) return;
                state.fail(WorkspaceLoadState.networkError(error.getErrorCode())); loading.render(state);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int progress) {
                state.update(progress); loading.render(state);
            }
        });
        setContentView(webView);
        addContentView(loading, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A screen reopened from the notification keeps the running watch and its count.
        if (!TaskMonitorService.isWatching(origin, hostId)) {
            Intent watch = new Intent(this, TaskMonitorService.class)
                    .putExtra("origin", origin).putExtra("hostId", hostId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(watch); else startService(watch);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
        webView.loadUrl(origin);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) return super.onOptionsItemSelected(item);
        finish();
        return true;
    }
}
