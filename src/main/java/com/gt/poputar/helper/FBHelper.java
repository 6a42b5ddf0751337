/*
 * Wraps the Facebook SDK for login, logout and link sharing, and reports login and logout results
 * to Unity's "Game" object when running under Unity. Whichever getFBHelper overload runs first
 * creates the shared instance. Its constructor calls init, which configures the SDK and registers
 * the login and share callbacks on one CallbackManager. The host activity must pass its activity
 * results to onActivityResult, because that is how those callbacks get invoked. A successful login
 * starts an asynchronous Graph "me" request, and the user's id and name, a picture URL and the
 * access token then go to Unity as JSON.
 */
package com.gt.poputar.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.gt.poputar.CurrentEnv;
import com.gt.poputar.PoputarActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.json.JSONObject;

public class FBHelper {

    /**
     * Shared instance; it is public and static, so code outside the getters can read or replace
     * it.
     */
    public static FBHelper FBHelperInstance;
    static final String TAG = FBHelper.class.getName();
    private Activity activity;
    /**
     * Decides whether results are sent to Unity; it stays Unity unless the Activity constructor
     * sets it to Other.
     */
    private CurrentEnv env = CurrentEnv.Unity;
    private ShareDialog shareDialog;
    private CallbackManager callbackManager;


    private FBHelper(){
        super();
        // The activity comes from PoputarActivity.sContext, so that field must be set before the
        // first no-argument getFBHelper call.
        activity = (PoputarActivity.sContext);
        init();
    }

    private FBHelper(Activity _act){
        super();
        env = CurrentEnv.Other;
        activity = (_act);
        init();
    }

    public static FBHelper getFBHelper(){
        if(FBHelperInstance == null){
            // The first call of either overload fixes env and activity; later calls return the
            // same instance and ignore any Activity they are given.
            FBHelperInstance = new FBHelper();
        }
        return FBHelperInstance;
    }

    public static FBHelper getFBHelper(Activity _act){
        if(FBHelperInstance == null){
            FBHelperInstance = new FBHelper(_act);
        }
        return FBHelperInstance;
    }

    private void init(){
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();
        FacebookSdk.setAdvertiserIDCollectionEnabled(false);
        FacebookSdk.setAutoLogAppEventsEnabled(false);

        // One manager serves both the login and the share callbacks, so onActivityResult only has
        // to forward to this object.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("musiccp_android_log_java:FBHelper","onSuccess");
                        AccessToken accessToken = loginResult.getAccessToken();
                        String userId = accessToken.getUserId();
                        Log.d("musiccp_android_log_java:"+TAG, "User ID: "  + userId);
                        // The profile fetch is the only path that tells Unity about a successful
                        // login; onCancel and onError below only write to the log.
                        getUserProfile(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        Log.d("musiccp_android_log_java:FBHelper","onCancel");

                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d("musiccp_android_log_java:FBHelper","onError");

                    }
                });

        // The dialog is bound to the activity captured at construction.
        shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d("musiccp_android_log_java:FBHelper","Share onSuccess");
            }

            @Override
            public void onCancel() {
                Log.d("musiccp_android_log_java:FBHelper","Share onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("musiccp_android_log_java:FBHelper","Share onError：" + error.toString());
            }
        });
    }

    public void login() {
        // Asks only for public_profile; the outcome arrives through the callbacks registered in
        // init once onActivityResult forwards the result.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    public void logout(String str) {
        Log.v("musiccp_android_log_java:"+TAG, "Logout(" + str + ")");

        LoginManager.getInstance().logOut();
        // Under Unity, sends "true" after LoginManager.logOut returns; str appears only in the log
        // line.
        if(env.equals(CurrentEnv.Unity)){
            UnityPlayer.UnitySendMessage("Game","OnFacebookLogoutResult", "true");
        }
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must be called from the host activity's onActivityResult; without it neither the login
        // callbacks nor the share callbacks run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void getUserProfile(final AccessToken currentAccessToken) {
        GraphRequest request = GraphRequest.newMeRequest(
                currentAccessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject userJSON, GraphResponse response) {
                        Log.d("musiccp_android_log_java:"+TAG, response.toString() );
                        try {
                            // getString throws JSONException when a field is missing, and the
                            // catch below swallows it, so in that case Unity receives no login
                            // result.
                            String name = userJSON.getString("name");
                            String id = userJSON.getString("id");
                            // Builds the large profile picture address from the user id instead of
                            // asking Graph for a picture field.
                            String imageUrl = "https://graph.facebook.com/" + id + "/picture?type=large";
                            Log.d("musiccp_android_log_java:"+TAG, "User ID: " + id);
                            Log.d("musiccp_android_log_java:"+TAG, "User name: " + name);
                            Log.d("musiccp_android_log_java:"+TAG, "Auth imageUrl: " + imageUrl);

                            JSONObject json = new JSONObject();
                            json.put("id", id);
                            json.put("picture", imageUrl);
                            json.put("name", name);
                            // The token sent to Unity is the one from the login result captured by
                            // this method.
                            json.put("token",currentAccessToken.getToken());

                            if(env.equals(CurrentEnv.Unity)){
                                UnityPlayer.UnitySendMessage("Game","OnFacebookLoginResult", json.toString());

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Requests only id and name, the two fields the callback reads.
        parameters.putString("fields", "id,name");
        request.setParameters(parameters);
        request.executeAsync();
    }


    public void share(String url, String quote, String title, String shareText) {
        // If ShareDialog.canShow reports that link content can't be shown, the method returns
        // without showing anything.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .build();

            // AUTOMATIC mode lets the SDK choose how the dialog is displayed; the result reaches
            // the share callback from init through onActivityResult.
            shareDialog.show(linkContent, ShareDialog.Mode.AUTOMATIC);
        }
    }
}
