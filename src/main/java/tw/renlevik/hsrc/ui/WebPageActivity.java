/*
 * A back control returns to the previous screen, and the loading view is hidden once a page has
 * finished.
 */
package tw.renlevik.hsrc.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import tw.renlevik.hsrc.R;

/** Shows the page at the "url" extra under the "title" extra, in the timetable's layout. */
public class WebPageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class's onCreate has already finished the activity, no view is set up.
        if (isFinishing())
            return;

        setContentView(R.layout.thsr_time_table__activity);

        findViewById(R.id.tv_back_front).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));

        WebView webView = (WebView) findViewById(R.id.wv);
        // With a WebViewClient set, links open inside this view rather than in another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every page load, including pages reached by links; hiding an already
                // hidden view changes nothing.
                findViewById(R.id.ll_loading).setVisibility(View.GONE);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
