/*
 * Robolectric tests launch MainActivity through its launcher intent, then reach its WebView,
 * WebViewClient and JavaScript interface through shadows to check the first URL, partner links,
 * login capture, logout and back/stop navigation; one test drives the messaging service directly.
 * A local HTTPS BackendServer on port 8445 is started before and stopped after each test. The app
 * and the assertions share state through the default SharedPreferences (auth_header,
 * FirebaseToken, instance_id). Backend answers arrive asynchronously, so tests that need them poll
 * the log with awaitLog.
 */
package it.ismb.mydashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import backend.BackendServer;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyDashboardTest {
    /**
     * The tests only pass this URL to shouldInterceptRequest; its port is the one startBackend
     * binds, so requests the app sends to this host reach the local server.
     */
    private static final String USER_GET = "https://backend.example:8445/api/rest/user/get";
    /**
     * Writes made by the activity and the service show up here, which is how most assertions
     * observe the app's state.
     */
    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private BackendServer backend;

    /** Started in the sandbox, where the app's HTTPS client takes its TLS provider from too. */
    @Before
    public void startBackend() throws Exception {
        // A fresh server per test; it must be listening before launch() so that requests the app
        // sends while starting get an answer.
        backend = new BackendServer(8445);
    }

    @After
    public void stopBackend() {
        // Releases port 8445; otherwise the next test's new BackendServer(8445) would fail to
        // bind.
        backend.stop();
    }

    /** Starts the app as the launcher does, through the manifest's MAIN/LAUNCHER activity. */
    private ActivityController<MainActivity> launch() {
        // Resolves the manifest's MAIN/LAUNCHER activity; if none were declared this would be null
        // and the next line would throw.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("it.ismb.mydashboard");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the first URL has been
        // loaded before any test reads it.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static WebViewClient client(MainActivity activity) {
        // The client the activity installed on its WebView, so tests can call its callbacks
        // directly instead of loading real pages.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /**
     * Registers a launchable activity for packageName, so the package manager reports the package
     * as installed and can build a launch intent for it.
     */
    private static void install(String packageName) throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    /**
     * A first launch with no stored login loads the portal root; a second launch after storing
     * auth_header loads /dashboard instead.
     */
    @Test
    public void startsOnThePortalOrTheDashboard() {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        assertNull(activity.getSupportActionBar());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
        assertEquals("https://portal.example", shadowOf(webView).getLastLoadedUrl());

        // apply() updates the in-memory preferences at once, so the second launch already sees the
        // header.
        preferences.edit().putString("auth_header", "Bearer a").apply();
        assertEquals("https://portal.example/dashboard", shadowOf(webView(launch().get())).getLastLoadedUrl());
    }

    @Test
    public void firstLaunchStoresTheFirebaseIds() {
        // Launching alone must store both ids; comparing with getInstance() works because the same
        // instance keeps its id until deleteInstanceId.
        launch();
        FirebaseInstanceId firebase = FirebaseInstanceId.getInstance();
        assertEquals(firebase.getToken(), preferences.getString("FirebaseToken", ""));
        assertEquals(firebase.getInstanceId().getResult().getId(), preferences.getString("instance_id", ""));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each assertion sees only what the
     * call just before it started.
     */
    @Test
    public void partnerLinksOpenTheirAppsOrTheStore() throws Exception {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        WebViewClient client = client(activity);

        // Partner not installed: the client returns true to stop the page load and sends the user
        // to the store entry for the package.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.fitbit.com/login"));
        assertEquals(Uri.parse("market://details?id=com.fitbit.FitbitMobile"),
                shadowOf(activity).getNextStartedActivity().getData());

        // Once installed, the same link returns false but also starts the partner app through its
        // launch intent.
        install("com.fitbit.FitbitMobile");
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.fitbit.com/login"));
        assertEquals("com.fitbit.FitbitMobile", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // The bot page still loads (false), and a VIEW intent for the bot link is started, limited
        // to the messaging app's package.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://portal.example/nutritionbot"));
        Intent telegram = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, telegram.getAction());
        assertEquals(Uri.parse("http://t.me/sample_nutritionbot"), telegram.getData());
        assertEquals("org.telegram.messenger", telegram.getPackage());

        // An ordinary portal page loads normally and starts no activity, hence the null.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://portal.example/news"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void firstLoginRegistersTheFirebaseIdOnce() throws InterruptedException {
        MainActivity activity = launch().get();
        WebView webView = webView(activity);
        WebViewClient client = client(activity);

        // A request without an Authorization header must leave auth_header unset.
        client.shouldInterceptRequest(webView, request(USER_GET, Collections.emptyMap()));
        assertEquals("", preferences.getString("auth_header", ""));

        Map<String, String> login = Collections.singletonMap("Authorization", "Bearer login");
        client.shouldInterceptRequest(webView, request(USER_GET, login));
        assertEquals("Bearer login", preferences.getString("auth_header", ""));
        // The server answers with the Authorization value, a space and the stored map, so this
        // expected text requires the app to have sent this login with the current token and
        // instance id.
        String response = awaitLog("MainApp", "Response is: ");
        assertEquals("Response is: Bearer login {firebase_id=" + preferences.getString("FirebaseToken", "")
                + ", device_id=" + preferences.getString("instance_id", "") + "}", response);

        // Repeating the login request must not register again: exactly one newToken log in total.
        client.shouldInterceptRequest(webView, request(USER_GET, login));
        assertEquals(1, ShadowLog.getLogsForTag("MainApp").stream().filter(item -> item.msg.startsWith("newToken")).count());
    }

    @Test
    public void logoutFromThePageClearsTheLogin() {
        preferences.edit().putString("auth_header", "Bearer a").apply();
        MainActivity activity = launch().get();
        String token = FirebaseInstanceId.getInstance().getToken();

        ((MainActivity.WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android")).logout();

        // The default "x" tells a value stored as empty apart from a missing key.
        assertEquals("", preferences.getString("auth_header", "x"));
        assertEquals("", preferences.getString("FirebaseToken", "x"));
        // Logout must drop the Firebase id, so a new token exists, and instance_id must then hold
        // the new id.
        assertNotEquals(token, FirebaseInstanceId.getInstance().getToken());
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getId(), preferences.getString("instance_id", ""));
    }

    /**
     * With two history entries, the first Back goes back one entry and keeps the activity; with no
     * earlier entry left, the second Back finishes it.
     */
    @Test
    public void backStepsThroughHistoryThenFinishes() {
        MainActivity activity = launch().get();
        ShadowWebView webView = shadowOf(webView(activity));
        webView.pushEntryToHistory("https://portal.example");
        webView.pushEntryToHistory("https://portal.example/news");

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopStepsBackFromAnInstalledPartnersPage() throws Exception {
        // Two rounds on fresh activities: partner app absent, then installed; the install stays in
        // effect for the second round.
        for (boolean installed : new boolean[] {false, true}) {
            if (installed) {
                install("com.positscience.brainhq.app");
            }
            ActivityController<MainActivity> controller = launch();
            ShadowWebView webView = shadowOf(webView(controller.get()));
            webView.pushEntryToHistory("https://portal.example");
            webView.pushEntryToHistory("https://portal.example/games");
            webView.pushEntryToHistory("https://www.brainhq.com/");

            // Stopping while on the partner's page must go back one step only when its app is
            // installed: 0 then 1 invocations.
            controller.pause().stop();
            assertEquals(installed ? 1 : 0, webView.getGoBackInvocations());
        }
    }

    @Test
    public void newTokenIsStoredAndSentWhileLoggedIn() throws InterruptedException {
        // Built and created through Robolectric so the service has a context, then called
        // directly.
        MyAHADashboardFirebaseMessagingService service =
                Robolectric.buildService(MyAHADashboardFirebaseMessagingService.class).create().get();
        String token = "refreshed token";

        service.onNewToken(token);
        assertEquals(token, preferences.getString("FirebaseToken", ""));
        // Logged out, the token is stored but not sent: no newToken log appears.
        assertTrue(ShadowLog.getLogsForTag("FirebaseService").stream().noneMatch(item -> item.msg.startsWith("newToken")));

        preferences.edit().putString("auth_header", "Bearer service").apply();
        service.onNewToken(token);
        // The request carries no device_id header, so the server's stored map holds only
        // firebase_id.
        assertEquals("Response is: Bearer service {firebase_id=" + token + "}", awaitLog("FirebaseService", "Response is: "));
    }

    /**
     * Minimal request: only the URL and headers vary; the other getters return fixed values.
     */
    private static WebResourceRequest request(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** Waits for the app's Volley answer, running the main looper that Volley delivers on. */
    private static String awaitLog(String tag, String prefix) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 seconds, before giving up.
        for (int i = 0; i < 200; i++) {
            // Runs tasks queued on the main looper, where the network library posts its callbacks;
            // sleeping alone would never deliver them.
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.startsWith(prefix)) {
                    return item.msg;
                }
            }
            Thread.sleep(50);
        }
        // Lists every log line for the tag, to show what did arrive.
        throw new AssertionError("no log " + prefix + " in " + ShadowLog.getLogsForTag(tag));
    }
}
