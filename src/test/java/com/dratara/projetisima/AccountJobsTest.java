/*
 * Drives the account flows against the stub service by calling the activity's JavaScript interface
 * as the pages would: start page, packaged pages, sign-up, activation, login and profile edits.
 * After each call, await waits for the url the WebView is asked to load. await takes loads in
 * order and skips those already matched, so each test must await the loads in the order the app
 * makes them.
 */
package com.dratara.projetisima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends JobTest {

	@Test
	public void startOpensLoginPageWithInterface() throws Exception {
		// The first load under the asset folder must be exactly the login page.
		assertEquals("file:///android_asset/index.html", await("file:///android_asset/"));
		assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof MainActivity.JavaScriptInterface);
	}

	// Every page that the activity loads is packaged, with its message area and common script
	@Test
	public void everyPageExists() throws Exception {
		// Each page url is cut down to its asset name so it can be opened from the packaged
		// assets.
		String[] pages = {activity.indexPage, activity.inscriptionPage, activity.verificationPage, activity.homePage,
				activity.mongroupe, activity.modifiernom, activity.addgroupe, activity.groups, activity.demande,
				activity.deleteami, activity.listegroupe, activity.amigroupe, activity.detail};
		for (String page : pages) {
			String html = asset(page.substring("file:///android_asset/".length()));
			assertTrue(page, html.contains("<div id=\"info\"></div>") && html.contains("<script src=\"commun.js\">"));
		}
		assertTrue(asset("commun.js").contains("function afficherInfo(html)"));
	}

	/**
	 * Reads an asset whole as UTF-8 and closes it even when reading fails.
	 */
	String asset(String name) throws Exception {
		InputStream in = activity.getAssets().open(name);
		try {
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			in.close();
		}
	}

	@Test
	public void signUpShowsAnswerThenVerificationPage() throws Exception {
		js.onBtnInscriptionClick();
		await("file:///android_asset/inscription.html");
		String email = newEmail("inscrit");
		js.byBtnSubmitInscriptionClick(email, "0601", PASSWORD, "Nom", "Prenom");
		String answer = await("javascript:printInscription(");
		// The answer map reaches the page as JSON text inside a JavaScript string literal, so its
		// quotes show escaped, as activate\":\"1, in the url.
		assertTrue(answer, answer.contains("activate\\\":\\\"1") && answer.contains(email));
		await("file:///android_asset/verification.html");
		js.btnRetourPageLogin();
		await("file:///android_asset/index.html");
	}

	@Test
	public void signUpWithEmptyFieldIsRefused() throws Exception {
		js.byBtnSubmitInscriptionClick(newEmail("vide"), "", PASSWORD, "Nom", "Prenom");
		// An empty phone must end in this input error, not in the verification page.
		await("javascript:afficherInfo('erreur de saisie')");
	}

	@Test
	public void activationChecksTheCode() throws Exception {
		String email = newEmail("actif");
		js.byBtnSubmitInscriptionClick(email, "0601", PASSWORD, "Nom", "Prenom");
		await("file:///android_asset/verification.html");
		String code = code(email);
		// Picks a six-digit code sure to differ from the real one: "000001" when the real code is
		// "000000", else "000000".
		js.onBtnVerificationClick(code.equals("000000") ? "000001" : "000000");
		await("javascript:afficherInfo('Code faux')");
		js.onBtnVerificationClick(code);
		await("file:///android_asset/htmlMap.html");
	}

	@Test
	public void loginShowsVerificationUntilActivatedThenMap() throws Exception {
		String email = newEmail("login");
		js.byBtnSubmitInscriptionClick(email, "0601", PASSWORD, "Nom", "Prenom");
		await("file:///android_asset/verification.html");
		// Before activation a correct login leads back to the verification page; after activation
		// it leads to the map, and a wrong password gives the error message.
		js.onbtnAuthentificationClick(email, PASSWORD);
		await("file:///android_asset/verification.html");
		js.onBtnVerificationClick(code(email));
		await("file:///android_asset/htmlMap.html");
		js.onbtnAuthentificationClick(email, PASSWORD);
		await("file:///android_asset/htmlMap.html");
		js.onbtnAuthentificationClick(email, "faux");
		await("javascript:afficherInfo('Email ou mot de passe incorrect')");
	}

	@Test
	public void profileShowsAndEditsTheUser() throws Exception {
		// appUser signs up and activates through the app, so the session holds this user for
		// getInfoUser.
		String email = appUser("profil");
		js.getInfoUser();
		String info = await("javascript:getMesInfo(");
		assertTrue(info, info.contains(email) && info.contains("0601"));
		js.modificationUser("nouveauTel", "0799");
		await("javascript:afficherInfo('<span style=\"color:#0000ee;\">Modification effectuee</span>')");
		js.getInfoUser();
		assertTrue(await("javascript:getMesInfo(").contains("0799"));
		// otherUser's email already belongs to another account, so taking it must be refused.
		js.modificationUser("nouveauEmail", otherUser("pris"));
		await("javascript:afficherInfo('Modification refusee')");
	}
}
