package com.dratara.projetisima;

import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

// Keeps every url that the WebView is asked to load, in order (Robolectric keeps only the last)
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

	final List<String> loads = new CopyOnWriteArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		loads.add(url);
		super.loadUrl(url);
	}
}
