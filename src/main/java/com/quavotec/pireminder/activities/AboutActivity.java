package com.quavotec.pireminder.activities;

import app.support.StringUtils;
import app.ui.BaseActivity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavotec.pireminder.R;

/**
 * A web page: the "URL" extra under the "TITLE" extra (support, privacy policy, links no browser
 * opens). Without a URL it shows the app's name and version.
 */
public class AboutActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        showHomeUp();

        String url = getIntent().getStringExtra("URL");
        String title = getIntent().getStringExtra("TITLE");
        setTitle(StringUtils.hasText(title) ? title : getString(R.string.title_about));

        final View progress = findViewById(R.id.progress);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this view; the bar hides once a page is loaded.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });

        if (StringUtils.hasText(url)) {
            webView.loadUrl(url);
        } else {
            String version = "";
            try {
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            String html = "<html><body style=\"text-align:center;padding-top:48px\"><h2>"
                    + TextUtils.htmlEncode(getString(R.string.app_name)) + "</h2><p>"
                    + TextUtils.htmlEncode(version != null ? version : "") + "</p></body></html>";
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
