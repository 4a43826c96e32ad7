/*
 * Shows a web page with a back button that closes the activity. A bundled loading page is loaded
 * first and then the address from the "webShowUrl" intent extra, and links followed in the page
 * open in the same view.
 */
package com.quavador.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.quavador.evcs.R;

public class ShowWebInfo extends SherlockFragmentActivity implements View.OnClickListener {
	private View.OnTouchListener _TouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
		@Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.getBackground().setAlpha(150);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.getBackground().setAlpha(5);
            }
            return false;
        }
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evcs_showinfo);
		
		View back = findViewById(R.id.showWeb_back);
		back.setOnClickListener(this);
		// Alpha 5 is the resting look; _TouchListener raises it to 150 on press and returns it to
		// 5 on release.
		back.getBackground().setAlpha(5);
		back.setOnTouchListener(_TouchListener);
		   
		WebView _webview = (ProgressWebView) findViewById(R.id.show_info);
		_webview.getSettings().setDefaultTextEncodingName("UTF-8");
		_webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		_webview.loadUrl("file:///android_asset/loading.html");
		String url = getIntent().getStringExtra("webShowUrl");
		// The intent must carry webShowUrl; an empty value leaves the loading page showing.
		if (!url.isEmpty())
			_webview.loadUrl(url);
		_webview.setWebViewClient(new WebViewClient() {
			/**
			 * 在当前webview中打开链接
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this WebView
				// instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}
		});
	}
	@Override
	public void onClick(View v) {
		finish();
	}
}
