/*
 * Holds the progress and error of one workspace page load and keeps late or out-of-order WebView
 * events from overwriting the outcome.
 */
package app.bribero.mobile;

import android.webkit.WebViewClient;

final class WorkspaceLoadState {
    int progress;
    boolean loading;
    String error;

    void start() { progress = 0; loading = true; error = null; }
    /**
     * Progress is clamped to 0..100 and never drops during a load: 40 then 30 keeps 40, and 150
     * becomes 100.
     */
    void update(int value) {
        if (loading) progress = Math.max(progress, Math.min(100, Math.max(0, value)));
    }
    void finish() {
        // A finish that arrives after fail leaves the error visible.
        if (error != null) return;
        progress = 100; loading = false;
    }
    void fail(String message) {
        // Only the first failure of a load is kept.
        if (!loading) return;
        loading = false; error = message;
    }

    static String networkError(int code) {
        switch (code) {
            case WebViewClient.ERROR_CONNECT:
                return "无法连接电脑，请确认电脑未休眠、Hmag 正在运行且网络通道已开启。";
            case WebViewClient.ERROR_TIMEOUT:
                return "连接电脑超时，请检查网络后重试。";
            case WebViewClient.ERROR_HOST_LOOKUP:
                return "找不到电脑地址，请检查网络；临时公网地址可能已变化，需要重新扫码。";
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                return "安全连接校验失败，请检查手机时间和电脑连接地址后重试。";
            default:
                return "工作台加载失败（网络错误 " + code + "），请检查网络后重试。";
        }
    }
}
