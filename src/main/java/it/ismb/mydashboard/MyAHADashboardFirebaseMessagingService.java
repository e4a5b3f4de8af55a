/*
 * Receives Firebase token refreshes and stores each new token under the same preference key
 * MainActivity reads. If a login auth header is already saved, it sends the new token to the
 * backend at once with a one-off Volley POST. With no user logged in nothing is sent, and
 * registration happens later, when MainActivity intercepts the page's profile request.
 */
package it.ismb.mydashboard;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.HashMap;
import java.util.Map;

public class MyAHADashboardFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * These keys must equal the strings in MainActivity, because both classes share the default
     * preferences file.
     */
    private static final String FIREBASE_TOKEN = "FirebaseToken";
    private static final String USER_AUTH = "auth_header";
    private static final String TAG = "FirebaseService";

    private NotificationManager notificationManager;

    /**
     * Firebase calls this when a token is created or rotated; it may run before MainActivity's own
     * fetch completes, and its write then spares that fetch.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferences.edit().putString(FIREBASE_TOKEN,refreshedToken).apply();

        String auth = preferences.getString(USER_AUTH, "");
        if(!auth.equals("")){
            // apply updates the in-memory preferences at once, so this reads back the
            // refreshedToken just stored.
            final String newToken = preferences.getString(FIREBASE_TOKEN, "");
            Log.d(TAG, "newToken " + newToken);
            // A new queue for this single request, stopped in either callback.
            final RequestQueue queue = Volley.newRequestQueue(this);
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
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", preferences.getString(USER_AUTH,""));
                    headers.put("firebase_id",newToken);
                    return headers;
                }

            };
            // Add the request to the RequestQueue.
            queue.add(stringRequest);
        }
    }
}
