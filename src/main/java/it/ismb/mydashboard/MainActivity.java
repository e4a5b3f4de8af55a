/*
 * Shows the web portal in a full-screen WebView and links it to the device. Links to certain
 * companion apps are sent to those apps instead. The first signed-in profile request the page
 * makes is saved, then sent to the backend along with the stored Firebase token and instance id.
 * Three preference keys hold the shared state: onCreate fills the token and instance id when they
 * are blank, shouldInterceptRequest fills the auth header, and the JavaScript logout clears it.
 * The back key walks the WebView history, and onStop replays a back press when the page being left
 * was handed to an installed app.
 */
package it.ismb.mydashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    /**
     * Preference keys; FIREBASE_TOKEN and USER_AUTH must match the strings in the messaging
     * service, which reads and writes the same default preferences.
     */
    private static final String FIREBASE_TOKEN = "FirebaseToken";
    private static final String TAG = "MainApp";
    private static final String INSTANCE_ID = "instance_id";
    private static final String USER_AUTH = "auth_header";
    private WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Final so that the anonymous listeners and the WebViewClient below can capture it; every
        // read and write in this activity goes through this one preferences file.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        myWebView = findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE sends every page load to the network, so portal changes show up at once.
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        Log.d(TAG, "enter firebase" + preferences.getString(FIREBASE_TOKEN, ""));

        // Fetched only when no token is stored yet. The listener runs asynchronously, so the token
        // may still be blank when the page first signs in; onNewToken in the messaging service is
        // the other path that fills it.
        if (preferences.getString(FIREBASE_TOKEN, "").equals("")) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    Log.d(TAG, "entered firebase");
                    String newToken = instanceIdResult.getToken();
                    preferences.edit().putString(FIREBASE_TOKEN, newToken).apply();
                    Log.d(TAG, "Updated Token" + newToken);
                }
            });
        }

        // A second, separate request for the same result, so each key is filled on its own. Bound
        // to this activity, the listener is dropped if the activity stops before the task
        // completes.
        if (preferences.getString(INSTANCE_ID, "").equals("")) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    Log.d(TAG, "entered firebase listener for InstanceID");
                    String instanceID = instanceIdResult.getId();
                    preferences.edit().putString(INSTANCE_ID, instanceID).apply();
                    Log.d(TAG, "getInstanceid" + instanceID);
                }
            });
        }

        // Kept for the Volley queue, because inside the WebViewClient "this" is the client, not a
        // Context.
        final Activity activity = this;

        // Returning true from shouldOverrideUrlLoading cancels the WebView load, and false lets it
        // proceed; the branches are tested in order and the first match decides.
        final WebViewClient checkCustomUrl = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Exact match on the game's store page. When that package is installed, its id
                // (everything after "id=") is cut out and launched. When it is not, control falls
                // through to return false and the store page opens inside the WebView.
                if (url.equals("https://play.google.com/store/apps/details?id=sanita.ismb.it.cognitivegame")) {
                    if (isPackageInstalled("sanita.ismb.it.cognitivegame")) {
                        String urlPackageName = url.replace("https://play.google.com/store/apps/details?id=", "");
                        return goToTheApp(urlPackageName);
                    }
                } else if (url.contains("fitbit")) {
                    //open app fitbit
                    return goToTheApp("com.fitbit.FitbitMobile");
                } else if (url.contains("brainhq")) {
                    //open app brainHQ
                    return goToTheApp("com.positscience.brainhq.app");
                } else if (url.contains("medisana")) {
                    //open app medisana
                    return goToTheApp("de.medisana.vitadockplus");
                } else if (url.contains("nutritionbot")) {
                    //open app Telegram for the nutrition bot
                    return goToTheApp("org.telegram.messenger");
                }
                // Any unmatched URL, or the game page when the game is missing, loads normally.
                return false;
            }

            // Called on a background thread for every resource. The request is only observed,
            // never replaced, because the super result is always returned.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Fires once per login: the profile request must carry an Authorization header and
                // none may be saved yet. After the put below, later profile requests skip this
                // block until logout clears the key.
                if (url.equals("https://backend.example:8445/api/rest/user/get")
                        && request.getRequestHeaders().get("Authorization") != null
                        && preferences.getString(USER_AUTH, "").equals("")) {
                    preferences.edit().putString(USER_AUTH,request.getRequestHeaders().get("Authorization")).apply();
                    Log.v(TAG, "Utente Loggato");

                    // Read at interception time; if the asynchronous fetch in onCreate has not
                    // finished, an empty firebase_id is sent.
                    final String newToken = preferences.getString(FIREBASE_TOKEN, "");
                    Log.d(TAG, "newToken " + newToken);
                    // A new queue for each registration, stopped in both callbacks once its single
                    // request has completed.
                    final RequestQueue queue = Volley.newRequestQueue(activity);
                    String urlPostFirebase ="https://backend.example:8445/api/rest/user/setFirebaseId";
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, urlPostFirebase,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.v(TAG,"Response is: "+ response);
                                    queue.stop();
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.v(TAG,"That didn't work!");
                            queue.stop();
                        }
                    }) {
                        // Volley calls this when sending, so the Authorization value is read again
                        // from the intercepted request, and device_id is read from preferences at
                        // that moment.
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = new HashMap<>();
                            headers.put("Authorization", request.getRequestHeaders().get("Authorization"));
                            headers.put("firebase_id",newToken);
                            headers.put("device_id", preferences.getString(INSTANCE_ID, ""));
                            return headers;
                        }

                    };
                    // Add the request to the RequestQueue.
                    queue.add(stringRequest);

                }
                return super.shouldInterceptRequest(view, request);
            }

        };

        myWebView.setWebViewClient(checkCustomUrl);
        // A saved auth header is taken to mean a live session, so the dashboard opens directly; a
        // blank one opens the start page.
        if (preferences.getString(USER_AUTH, "").equals(""))
            myWebView.loadUrl("https://portal.example");
        else
            myWebView.loadUrl("https://portal.example/dashboard");

        // Makes logout() callable from page JavaScript as Android.logout().
        myWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

    }

    /**
     * The result becomes shouldOverrideUrlLoading's answer: true drops the URL, false still loads
     * it in the WebView. For example, a URL containing "nutritionbot" maps to the messenger
     * package, gets a view intent for the bot link, launches it and returns false.
     */
    boolean goToTheApp(String packageName) {
        // An empty name launches nothing, and returning true keeps the WebView where it is.
        if (packageName.equals(""))
            return true;

        // The four fixed packages pass without an install check, so that a missing one can be sent
        // to its store page below; any other package must already be installed.
        if (packageName.contains("medisana") || packageName.contains("telegram") || packageName.contains("brainhq") || packageName.contains("fitbit") || isPackageInstalled(packageName)) {
            Intent myAppIntent;
            // The messenger package gets a view intent for the bot link, limited to that package.
            // The others use the launch intent, which is null when the package is absent or has no
            // launcher activity.
            if(packageName.contains("telegram")){
                myAppIntent = new Intent(Intent.ACTION_VIEW);
                myAppIntent.setData(Uri.parse("http://t.me/sample_nutritionbot"));
                myAppIntent.setPackage(packageName);
            }
            else
                myAppIntent = getPackageManager().getLaunchIntentForPackage(packageName);

            if (myAppIntent != null) {
                //find app and launch it
                startActivity(myAppIntent);
                // After launching, false lets the WebView also load the original URL; onStop
                // relies on that URL being the current history entry.
                return false;
            } else {
                // if app is not installed and are a custom app open play store
                if (packageName.contains("medisana") || packageName.contains("brainhq") || packageName.contains("fitbit") || packageName.contains("telegram"))
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            }
        }
        // Reached after a store redirect or for an uninstalled package outside the fixed four;
        // true leaves the WebView on its current page.
        return true;
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package; flag 0 asks for no extra
     * details.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            getPackageManager().getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down half of a back press is handled; any other key falls through to the
        // default handling.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (myWebView.canGoBack()) {
                myWebView.goBack();
            }
            else {
                // With no page to go back to, the activity finishes.
                finish();
            }
            // True consumes the key, so the default back handling does not run as well.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public class WebAppInterface {
        /**
         * Built from the outer activity's application context, so it is the same default
         * preferences file that onCreate uses.
         */
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Log the user out from the web page and reset the Firebase instance */
        @JavascriptInterface
        public void logout() {
            // Clearing the header makes the next profile request register the device again and the
            // next onCreate open the start page.
            preferences.edit().putString(USER_AUTH,"").apply();
            Log.d(TAG, "User log out");
            try {
                Log.d(TAG,"Your old token is: " + FirebaseInstanceId.getInstance().getToken());
                // deleteInstanceId blocks and throws IOException; running on the bridge thread
                // keeps it off the main thread.
                FirebaseInstanceId.getInstance().deleteInstanceId();
                // Clearing the stored token makes the next onCreate fetch a new one; the new
                // instance id is stored at once, so the next login sends it as device_id.
                preferences.edit().putString(FIREBASE_TOKEN, "").apply();
                preferences.edit().putString(INSTANCE_ID, FirebaseInstanceId.getInstance().getId()).apply();
                Log.d(TAG,"Your new token is: " + FirebaseInstanceId.getInstance().getToken());

            } catch (IOException e) {
                // On failure the auth header is already cleared, but the old token and instance id
                // stay stored.
                Log.d(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs when the activity leaves the screen, for example after goToTheApp starts another app.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (myWebView != null) {
            WebBackForwardList webBackForwardList = myWebView.copyBackForwardList();
            int size = webBackForwardList.getSize();

            // With two or fewer history entries nothing is done.
            if (size > 2) {
                // The current entry is the page showing when the activity stopped, which is the
                // diverted URL because goToTheApp returns false after launching.
                WebHistoryItem item = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex());
                String UrlPageClose = item.getUrl();
                // Each test matches a diversion above and also requires that the target package is
                // installed, so pages that were only sent to a store are left alone.
                if ((UrlPageClose.equals("https://play.google.com/store/apps/details?id=sanita.ismb.it.cognitivegame") && isPackageInstalled("sanita.ismb.it.cognitivegame"))
                        ||
                        ((UrlPageClose.contains("https://www.fitbit.com/")) && isPackageInstalled("com.fitbit.FitbitMobile"))
                        ||
                        (UrlPageClose.contains("medisana") && isPackageInstalled("de.medisana.vitadockplus"))
                        ||
                        (UrlPageClose.contains("brainhq") && isPackageInstalled("com.positscience.brainhq.app"))
                        ||
                        (UrlPageClose.contains("nutritionbot") && isPackageInstalled("org.telegram.messenger"))
                        ) {

                    // Dispatches a synthetic back-key press; handled by onKeyDown above, it steps
                    // the WebView back off the page that was handed to the app.
                    dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                }
            }
        }
    }
}
