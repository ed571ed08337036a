/*
 * Shows, in a WebView with JavaScript enabled, the page whose URL arrives in the launching Intent
 * under REMOTE_URL. The activity closes at once if no URL was given. The chrome client feeds load
 * progress to the progress bar, and the view client shows the bar when a page starts loading and
 * hides it when the page finishes.
 */
package com.tordetec.nguard.liveviewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.tordetec.nguard.R;

public class RemoteSetup extends Activity {

	public static final String INTENT_KEY_URL = "REMOTE_URL";

	private WebView webview;
	private ProgressBar progressBar;

	private String url = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.remotesetup);

		Intent i = getIntent();
		String url = i.getExtras().getString(INTENT_KEY_URL);
		Log.i("remote_set", "INTENT_REMOTE_URL : " + url);
		// Without a URL the activity closes before any view is set up.
		if (url == null) {
			finish();
			return;
		}

		webview = (WebView) findViewById(R.id.WEB_VEIW);
		progressBar = (ProgressBar) findViewById(R.id.WEB_VIEW_PROGRESS);

		// Hides the built-in zoom buttons.
		webview.getZoomControls().setVisibility(View.GONE);

		webview.setWebChromeClient(new SmartWebViewChromeClient());

		webview.setWebViewClient(new SmartWebViewClient());
		webview.getSettings().setJavaScriptEnabled(true);
		// Lets page scripts open windows without a user gesture.
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.loadUrl(url);

	}

	private class SmartWebViewChromeClient extends WebChromeClient {

		public void onProgressChanged(WebView view, int newProgress) {

			super.onProgressChanged(view, newProgress);

			progressBar.setProgress(newProgress);
		}
	}

	private class SmartWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);

			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			super.onPageStarted(view, url, favicon);

			progressBar.setVisibility(View.VISIBLE);
		}

	}

}
