/*
 * Shows a web page inside the app: the address comes from the launching intent's "web_url_" extra,
 * the page loads in the layout's WebView with JavaScript turned on, and link clicks are loaded
 * into that same view by WebviewClient. The back key steps back through the page history before
 * leaving, and the image button closes the screen.
 */
package com.raldefen.unity.lwp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.raldefen.unity.lwp.R;

public class WebViewActivity extends Activity {
    public WebView mView;
    public ImageView mButton;
    /**
     * Points at the most recently created instance; it is set in onCreate and never cleared here.
     */
    public static WebViewActivity webViewActivity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_view);
        webViewActivity = this;
        mView = this.findViewById(R.id.webview);
        mButton = this.findViewById(R.id.back_btn);

        String webUrl = getIntent().getStringExtra("web_url_");
        Log.e("qqqqqurl:","url:" + webUrl);

        Log.e("qqqqq","showWebView5");
        mView.loadUrl(webUrl);
        Log.e("qqqqq","showWebView6");
        mView.getSettings().setJavaScriptEnabled(true);
        Log.e("qqqqq","showWebView7");
        mView.setWebViewClient(new WebviewClient());
        Log.e("qqqqq","showWebView8");

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("qqqqq","showWebViewClose");
                finish();
            }
        });

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e("qqqqq","showWebViewClose1");
        // Only a back press with history behind it is consumed; other keys, and back on the first
        // page, go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mView.canGoBack()) {
            mView.goBack();

            Log.e("qqqqq","showWebViewClose2");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    private class WebviewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return super.shouldOverrideUrlLoading(view, url);
        }
    }


}
