/*
 * Stand-in for Aliyun SLS's SLSAndroid (com.aliyun.sls.android.core): keeps the credentials and
 * the configuration. No SLS server is here to diagnose against or to send results to.
 */
package com.aliyun.sls.android.core;

import android.content.Context;
import android.util.Log;

import com.aliyun.sls.android.core.configuration.Configuration;
import com.aliyun.sls.android.core.configuration.Credentials;

public class SLSAndroid {
    private static final String TAG = "SLSAndroid";
    private static Credentials credentials;
    private static Configuration configuration;

    public interface OptionConfiguration {
        void apply(Configuration configuration);
    }

    /** Hands the configurator a fresh configuration and logs whether network diagnosis is on. */
    public static void initialize(Context context, Credentials newCredentials, OptionConfiguration configurator) {
        credentials = newCredentials;
        configuration = new Configuration();
        configurator.apply(configuration);
        Credentials.NetworkDiagnosisCredentials nd = credentials.getNetworkDiagnosisCredentials();
        if (configuration.enableNetworkDiagnosis) {
            Log.i(TAG, "network diagnosis on for project " + nd.project + " at endpoint " + nd.endpoint);
        }
    }
}
