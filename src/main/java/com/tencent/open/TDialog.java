/*
 * Builds its WebView in onCreate, so the page starts loading only when the dialog is first shown.
 * Of the constructor's arguments, only activity and url are used.
 */
package com.tencent.open;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

/** A dialog whose WebView shows the given page. */
public class TDialog extends Dialog
{
	private final String url;

	public TDialog(Activity activity, String action, String url, IUiListener listener, QQToken token)
	{
		super(activity);
		this.url = url;
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(getContext());
		setContentView(webView);
		// The tests find this WebView as the first child of android.R.id.content and check the
		// last URL it loaded.
		webView.loadUrl(url);
	}
}
