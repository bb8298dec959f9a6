package br.evvotec.gisagri.services;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MSGraphRequestService {
    /**
     * Not prefixed to url in this class; callers pass the full address.
     */
    public static final String MS_GRAPH_ROOT_ENDPOINT = "https://graph.microsoft.com/";
    private static final String TAG = "MSGraphRequestService";
    private static RequestQueue sQueue;

    private static synchronized RequestQueue getQueue(Context context) {
        if (sQueue == null) {
            sQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sQueue;
    }

    /**
     * Reuses a single Volley request queue across calls. Volley delivers both listeners
     * on the main thread.
     */
    public static void callGraphAPIUsingVolley(final Context context, String url, final String accessToken, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        // With a null or empty token, no request is sent and neither listener is called.
        if (accessToken == null || accessToken.length() == 0) {
            return;
        }

        // Get the shared volley request queue
        RequestQueue queue = getQueue(context);
        // Build the JSON object passed with the request
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("key", "value");
        } catch (Exception ex) {
            Log.d(TAG, "Failed to put parameters: " + ex.toString());
        }

        // Build our HTTP request
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url, parameters, responseListener, errorListener) {

            /*
                Override getHeaders() and attach the
                access token
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String auth = "Bearer "
                        + accessToken;
                // The token is sent as an OAuth bearer header in the standard Authorization form.
                headers.put("Authorization", auth);
                return headers;
            }
        };

        // Sets the timeout policy of the request
        request.setRetryPolicy(new DefaultRetryPolicy(
                3000, // 3 second timeout for response
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, // default max retries
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the newly created request to the request queue
        queue.add(request);
    }
}
