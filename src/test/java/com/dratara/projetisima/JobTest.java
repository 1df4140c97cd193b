package com.dratara.projetisima;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.dratara.model.WsFunctions;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

// Starts the stub service of stubs/ and MainActivity, and drives the activity's JavaScriptInterface
// as the pages do, reading what the WebView is asked to load.
@Config(shadows = RecordingWebView.class)
public abstract class JobTest {

	static final String PASSWORD = "pw";
	static Process stub;
	static final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	static int count = 0;

	MainActivity activity;
	WebView webView;
	MainActivity.JavaScriptInterface js;
	int cursor = 0;

	@BeforeClass
	public static void startStub() throws Exception {
		stub = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"stubs/WsServer.java").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		final CountDownLatch listening = new CountDownLatch(1);
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), "UTF-8"));
					for (String line; (line = out.readLine()) != null;) {
						if (line.startsWith("activation code for ")) {
							String[] words = line.substring("activation code for ".length()).split(": ");
							codes.put(words[0], words[1]);
						}
						listening.countDown();
					}
				} catch (Exception e) {
					// the stub is gone
				}
			}
		});
		reader.setDaemon(true);
		reader.start();
		assertTrue("stub service did not start", listening.await(60, TimeUnit.SECONDS));
	}

	@AfterClass
	public static void stopStub() throws Exception {
		stub.destroy();
		stub.waitFor();
	}

	@Before
	public void startActivity() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = activity.findViewById(R.id.webView1);
		js = (MainActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android");
	}

	static String newEmail(String name) {
		return name + (++count) + "." + System.nanoTime() + "@test.fr";
	}

	static String code(String email) throws InterruptedException {
		for (int i = 0; i < 500 && !codes.containsKey(email); i++) {
			Thread.sleep(20);
		}
		return codes.get(email);
	}

	// Waits until the WebView is asked to load an url starting with prefix, after those already seen
	String await(String prefix) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			List<String> loads = ((RecordingWebView) Shadow.extract(webView)).loads;
			for (int i = cursor; i < loads.size(); i++) {
				String url = loads.get(i);
				if (url.startsWith(prefix)) {
					cursor = i + 1;
					return url;
				}
			}
		}
		fail("never loaded: " + prefix);
		return null;
	}

	// Waits until a change that shows nothing on the page is seen in the stub service
	static void eventually(Callable<Boolean> seen) throws Exception {
		for (int i = 0; i < 400 && !seen.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue("never seen", seen.call());
	}

	// A direct call of the stub service: op, then name, value, name, value...
	static String soap(String op, String... params) throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		WsFunctions ws = new WsFunctions();
		return ws.callWebService(ws.callFunction(op, map));
	}

	SharedPreferences session() {
		return activity.getSharedPreferences(MainActivity.PREFS_NAME, 0);
	}

	// A call of the stub service in the name of a user
	static String soapAs(String email, String secretCode, String op, String... params) throws Exception {
		String[] all = new String[params.length + 4];
		System.arraycopy(params, 0, all, 4, params.length);
		all[0] = "email";
		all[1] = email;
		all[2] = "secretCode";
		all[3] = secretCode;
		return soap(op, all);
	}

	// ... of the app's user
	String mine(String op, String... params) throws Exception {
		return soapAs(session().getString("email", null), session().getString("secretCode", null), op, params);
	}

	// ... of a user made by otherUser
	static String as(String email, String op, String... params) throws Exception {
		return soapAs(email, "sc-" + email, op, params);
	}

	// An activated user made outside the app; his secretCode is "sc-" + email
	static String otherUser(String name) throws Exception {
		String email = newEmail(name);
		soap("createUser", "email", email, "phone", "0600", "password", PASSWORD, "name", name, "prenom", "P",
				"secretCode", "sc-" + email);
		soap("activateAccount", "email", email, "secretCode", "sc-" + email, "generatedCode", code(email));
		return email;
	}

	// Signs up and activates a user through the app, which then shows the map page
	String appUser(String name) throws Exception {
		String email = newEmail(name);
		js.byBtnSubmitInscriptionClick(email, "0601", PASSWORD, name, "Prenom");
		await("file:///android_asset/verification.html");
		js.onBtnVerificationClick(code(email));
		await("file:///android_asset/htmlMap.html");
		return email;
	}
}
