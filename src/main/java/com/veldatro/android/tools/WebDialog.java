/*
 * Shows a web page inside the app's Dialog, loading the url only when show() runs. init inflates
 * the layout, configures the WebView with JavaScript on and scroll bars off, and adds a chrome
 * client that toggles the progress indicator as the page loads. The inner client sends followed
 * links either to an external app through the stored activity or keeps them in the WebView. It
 * also reveals the WebView once a page finishes.
 */
package com.veldatro.android.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldatro.android.ndr.R;

@SuppressLint("SetJavaScriptEnabled")
public class WebDialog extends Dialog{

	/**
	 * The three-argument constructor leaves this false and activity null; only the five-argument
	 * one sets both.
	 */
	private boolean openLinksExternally = false;
	private Activity activity;
	public WebView webView;
	private String url;

	public WebDialog(String title, int image, String url){
		super(title, image);
		init(title, image, url);
	}

	public WebDialog(String title, int image, String url, boolean openLinksExternally, Activity activity) {
		super(title, image);
		this.activity = activity;
		this.openLinksExternally = openLinksExternally;
		init(title, image, url);
	}
	
	private void init(String title, int image, String url) {		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.layout_webdialog);
		
		webView = ui.id(R.id.WebView).getWebView();

		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new LocalWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Below 100 the indicator is shown only if it is currently GONE, so repeated
                // progress events don't keep toggling it. Reaching 100 hides it.
                if ( progress < 100 && ui.id(R.id.Progress).getView().getVisibility() == View.GONE){
                    ui.id(R.id.Progress).visible();
                }
                if (progress == 100) {
                    ui.id(R.id.Progress).gone();
                }
            }
        });
		
		this.url = url;
	}	

	/**
	 * Loading is deferred until the dialog is shown, so the url is fetched only then.
	 */
	@Override
	public void show() {
		super.show();

		webView.loadUrl(url);
	}
	
	private class LocalWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (openLinksExternally) {				
				Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					activity.startActivity(webIntent);
				} catch (ActivityNotFoundException e) {
					Exceptions.handle(e);
				}
				return true;
			} else {
				return false;
			}
		}	
		
		@Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            ui.id(R.id.Progress).gone();
            ui.id(R.id.WebView).visible();
        }
	}
}
