package com.dratara.model;

import android.webkit.WebView;

import java.util.Map;

import org.json.JSONObject;

// Echange entre les threads de travail et la WebView : chargement d'url sur le thread de la vue,
// et remise d'une valeur calculee par un thread a celui qui l'attend.
public class ThreadUtility {

	private String result;
	private boolean resultSet = false;
	private Map<String, String> map;
	private boolean mapSet = false;

	// Ecrit une valeur texte sous forme de litteral de chaine javascript
	public static String jsString(String value) {
		return JSONObject.quote(value).replace("%", "\\u0025")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}

	public void loadUrl(final WebView webView, final String url) {
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
	}

	// Affiche la reponse de createUser sur la page d'inscription
	public void loadUrlByBtnSubmitInscriptionClick(WebView webView, Map<String, String> map) {
		loadUrl(webView, "javascript:printInscription(" + jsString(new JSONObject(map).toString()) + ")");
	}

	public void loadUpdateMarkersOnMap(WebView webView, String users, String meeting, String idUser) {
		loadUrl(webView, "javascript:updateMarkersOnMap(" + jsString(users) + "," + jsString(meeting) + ","
				+ jsString(idUser) + ")");
	}

	public void loadPrintRoadOfMeeting(WebView webView, String users, String meeting, String email) {
		loadUrl(webView, "javascript:printRoadOfMeeting(" + jsString(users) + "," + jsString(meeting) + ","
				+ jsString(email) + ")");
	}

	public synchronized void setResult(String result) {
		this.result = result;
		resultSet = true;
		notifyAll();
	}

	// Attend que le thread de travail ait donne le resultat
	public synchronized String getResult() {
		while (!resultSet) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return result;
			}
		}
		return result;
	}

	public synchronized void setMap(Map<String, String> map) {
		this.map = map;
		mapSet = true;
		notifyAll();
	}

	// Attend que le thread de travail ait donne la map
	public synchronized Map<String, String> getMap() {
		while (!mapSet) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return map;
			}
		}
		return map;
	}
}
