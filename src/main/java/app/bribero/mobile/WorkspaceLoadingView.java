/*
 * Draws a full-screen overlay from a WorkspaceLoadState. It hides itself once a load has finished
 * without error, shows a title, a detail line and a progress bar while loading, and on failure
 * swaps the bar for a retry button that runs the supplied reload callback.
 */
package app.bribero.mobile;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class WorkspaceLoadingView extends LinearLayout {
    private final ProgressBar progress;
    private final TextView title;
    private final TextView detail;
    private final Button retry;

    WorkspaceLoadingView(Context context, Runnable reload) {
        super(context);
        setTag("workspace-loading");
        setOrientation(VERTICAL); setGravity(Gravity.CENTER); setBackgroundColor(Color.rgb(247, 248, 245));
        // Converts 28 dp to pixels, so a density of 3 gives 84 px; the same value is also used as
        // the detail text's vertical padding.
        int padding = Math.round(getResources().getDisplayMetrics().density * 28);
        setPadding(padding, padding, padding, padding);
        title = new TextView(context); title.setTextColor(Color.rgb(24, 62, 53));
        // A polite live region lets screen readers announce the title when it changes between
        // connecting and failure.
        title.setTextSize(20); title.setGravity(Gravity.CENTER); title.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        detail = new TextView(context); detail.setTextColor(Color.rgb(83, 102, 92));
        detail.setTextSize(14); detail.setGravity(Gravity.CENTER); detail.setPadding(0, padding, 0, padding);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        retry = new Button(context); retry.setText("重新连接");
        retry.setOnClickListener(view -> reload.run());
        addView(title); addView(detail); addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); addView(retry);
    }

    void render(WorkspaceLoadState state) {
        // Not loading and no error means the load finished, so the overlay is removed from layout.
        if (!state.loading && state.error == null) { setVisibility(GONE); return; }
        setVisibility(VISIBLE);
        boolean failure = state.error != null;
        title.setText(failure ? "暂时无法打开工作台" : "正在连接电脑");
        detail.setText(failure ? state.error + "\n可点左上角返回电脑列表。"
                : (state.progress < 10 ? "正在建立连接，请稍候…" : "正在加载工作台资源 · " + state.progress + "%"));
        // Below 10% the bar is indeterminate and the detail shows the connecting text, so a load
        // starting at 0 never shows an empty bar or "0%".
        progress.setVisibility(failure ? GONE : VISIBLE); progress.setIndeterminate(state.progress < 10);
        progress.setProgress(state.progress); retry.setVisibility(failure ? VISIBLE : GONE);
    }
}
