/* Stand-in for Facebook's GraphRequest: no Graph API server is here, so every request fails. */
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class GraphRequest {
    private final GraphJSONObjectCallback callback;
    private Bundle parameters;

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers the callback with no object and a response saying the server can't be reached. */
    public void executeAsync() {
        callback.onCompleted(null, new GraphResponse("no Graph API server for /me?fields=" + parameters.getString("fields")));
    }
}
