/*
 * Displays the web page at time_table_url in a WebView under a title taken from the launching
 * intent, and reports an analytics screen view whenever it resumes. onCreate builds the layout,
 * stores the tracker that onResume later uses, and attaches a WebViewClient that keeps navigation
 * inside the view. That client injects jQuery calls to hide header buttons and removes the loading
 * indicator when a page finishes.
 */
package tw.renlevik.hsrc.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.asdfghjkl20203.android.utils.MyLog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import tw.renlevik.hsrc.AppCtx;
import tw.renlevik.hsrc.R;

public class ThsrTimeTableActivity extends BaseActivity {
    private static final String TAG = ThsrTimeTableActivity.class.getSimpleName();
    private Tracker mTracker;

    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after the base class setup, the layout, tracker and
        // WebView are not set up at all.
        if (isFinishing())
            return;

        setContentView(R.layout.thsr_time_table__activity);

        AppCtx app = (AppCtx) getApplication();
        mTracker = app.getDefaultTracker();

        findViewById(R.id.tv_back_front).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));

        final WebView webView = (WebView) findViewById(R.id.wv);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.requestFocus();
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false makes this WebView load every link itself instead of handing it
                // to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                MyLog.i("finished...() " + url);
                // The left button is hidden only on the starting page, while the right button is
                // hidden on every page. onPageStarted runs the same calls, so both the start and
                // the end of each load apply them.
                if (url.equals(getString(R.string.time_table_url))) {
                    webView.loadUrl("javascript:$('.ui-btn-left').hide()");
                }
                
                webView.loadUrl("javascript:$('.ui-btn-right').hide()");

                // hide loading image
                ((LinearLayout) findViewById(R.id.ll_loading))
                        .setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                MyLog.i("started...() " + url);
                if (url.equals(getString(R.string.time_table_url))) {
                    webView.loadUrl("javascript:$('.ui-btn-left').hide()");
                }
                webView.loadUrl("javascript:$('.ui-btn-right').hide()");
            }

        });
        webView.loadUrl(getString(R.string.time_table_url));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name comes from the same title extra shown in tv_title, and a screen view is
        // sent on every resume, not only the first.
        mTracker.setScreenName(getIntent().getStringExtra("title"));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
