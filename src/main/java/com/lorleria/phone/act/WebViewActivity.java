/*
 * Shows a title bar and loads the URL given in the intent extras into a WebView; SysActivity
 * passes its bundled asset pages this way.
 */
package com.lorleria.phone.act;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorleria.phone.base.BaseFragActivity;
import com.xsldx.shining.phone.flash.call.screen.R;

/**
 * WebView 通用页面：根据传入 URL 加载
 */
public class WebViewActivity extends BaseFragActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		Intent intent = getIntent();
		// getStringExtra gives null for a missing extra, so title and url may be null after this;
		// the isEmpty check below treats a null url as nothing to load.
		String title = "";
		String url = "";
		if (intent != null) {
			title = intent.getStringExtra("com.lorleria.phone.extra.CFCP_WEBVIEW_TITLE");
			url = intent.getStringExtra("com.lorleria.phone.extra.CFCP_WEBVIEW_URL");
		}

		// 标题栏与返回按钮
		ImageView backView = findViewById(R.id.logo);
		backView.setImageResource(R.drawable.back_light);
		TextView titleView = findViewById(R.id.title_view);
		titleView.setText(title);
		backView.setOnClickListener(this);

		WebView webView = findViewById(R.id.cfcp_webview);
		if (webView != null && !TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.logo) {
			// The back icon acts like the system back key.
			onBackPressed();
		}
	}
}
