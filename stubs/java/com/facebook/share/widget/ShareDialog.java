/*
 * Stand-in for Facebook's ShareDialog: starts the share activity for a result. Nobody shares here;
 * the result comes back through CallbackManager.onActivityResult as a cancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.SHARE";
    public static final int REQUEST_CODE = 0xface + 1;
    private final Activity activity;

    public enum Mode { AUTOMATIC }

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** Link content can always be shown. */
    public static boolean canShow(Class<? extends ShareLinkContent> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, callback);
    }

    /** Starts the share activity with the link as its data. */
    public void show(ShareLinkContent content, Mode mode) {
        activity.startActivityForResult(new Intent(ACTION_SHARE, content.getContentUrl()), REQUEST_CODE);
    }
}
