/*
 * Stand-in for Facebook's CallbackManager: routes an activity result to the callback registered for
 * its request code. Nobody signs in or shares here, so every routed result answers onCancel.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    private final Map<Integer, FacebookCallback<?>> callbacks = new HashMap<>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Called by LoginManager and ShareDialog with the request code their activity uses. */
    public void registerCallback(int requestCode, FacebookCallback<?> callback) {
        callbacks.put(requestCode, callback);
    }

    /** Returns false for a request code no callback is registered for. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<?> callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        callback.onCancel();
        return true;
    }
}
