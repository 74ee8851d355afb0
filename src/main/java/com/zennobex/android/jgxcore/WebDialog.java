/*
 * Shows a web page in a dialog, with a loading text over it that hides once the page has finished
 * loading.
 */
package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A dialog that shows a web page, with the loading text over it until the page has loaded.
 */
public class WebDialog extends Dialog {
	public WebDialog(Activity activity, String url, String loadingText) {
		super(activity);
		FrameLayout layout = new FrameLayout(activity);
		WebView webView = new WebView(activity);
		final TextView loading = new TextView(activity);
		loading.setText(loadingText);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String pageUrl) {
				// Runs on each page finish, including pages reached through links; once hidden,
				// the text stays gone.
				loading.setVisibility(View.GONE);
			}
		});
		layout.addView(webView, new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// It is added after the WebView, so the FrameLayout draws it on top.
		layout.addView(loading);
		setContentView(layout);
		// The load starts only after the client is set, so the first page's finish reaches the
		// listener.
		webView.loadUrl(url);
	}
}
