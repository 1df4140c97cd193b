package com.dratara.projetisima;

import android.os.Looper;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

// Keeps every url that the WebView is asked to load, in order (Robolectric keeps only the last),
// and refuses a call from another thread than the main one, as Android's WebView does
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

	final List<String> loads = new CopyOnWriteArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		mainThread();
		loads.add(url);
		super.loadUrl(url);
	}

	@Implementation
	@Override
	protected String getUrl() {
		mainThread();
		return super.getUrl();
	}

	static void mainThread() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new RuntimeException("A WebView method was called on thread '" + Thread.currentThread().getName() + "'");
		}
	}
}
