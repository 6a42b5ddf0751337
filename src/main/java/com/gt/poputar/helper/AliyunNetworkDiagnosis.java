/*
 * Starts Aliyun SLS logging with network diagnosis enabled, for one lazily created singleton. The
 * no-argument factory takes its activity from PoputarActivity.getAppActivity() when the instance
 * is built. The other factory uses the activity it is given. Whichever factory runs first fixes
 * the stored activity, and later arguments are ignored. startDiagnosis fills the diagnosis
 * credentials from its arguments plus fixed key fields, then initializes the SDK with the stored
 * activity.
 */
package com.gt.poputar.helper;

import android.app.Activity;

import com.aliyun.sls.android.core.SLSAndroid;
import com.aliyun.sls.android.core.configuration.Credentials;
import com.gt.poputar.PoputarActivity;

public class AliyunNetworkDiagnosis {
    public static AliyunNetworkDiagnosis aliyunNetworkDiagnosisInstance;
    private Activity activity;

    /**
     * The activity is read once here and never refreshed afterwards.
     */
    private AliyunNetworkDiagnosis() {
        activity = PoputarActivity.getAppActivity();
    }

    private AliyunNetworkDiagnosis(Activity activity) {
        this.activity = activity;
    }

    public static AliyunNetworkDiagnosis getAliyunNetworkDiagnosisInstance() {
        if (aliyunNetworkDiagnosisInstance == null) {
            aliyunNetworkDiagnosisInstance = new AliyunNetworkDiagnosis();
        }
        return aliyunNetworkDiagnosisInstance;
    }

    public static AliyunNetworkDiagnosis getAliyunNetworkDiagnosisInstance(Activity activity) {
        if (aliyunNetworkDiagnosisInstance == null) {
            aliyunNetworkDiagnosisInstance = new AliyunNetworkDiagnosis(activity);
        }
        return aliyunNetworkDiagnosisInstance;
    }

    public void startDiagnosis(String secretKey, String endpoint, String project) {
        Credentials credentials = new Credentials();
        Credentials.NetworkDiagnosisCredentials networkDiagnosisCredentials = credentials.getNetworkDiagnosisCredentials();
        networkDiagnosisCredentials.secretKey = secretKey;
        networkDiagnosisCredentials.endpoint = endpoint;
        networkDiagnosisCredentials.project = project;
        networkDiagnosisCredentials.accessKeyId = "YOUR_ACCESS_KEY_ID";
        networkDiagnosisCredentials.accessKeySecret = "YOUR_ACCESS_KEY_SECRET";
        // The callback sets enableNetworkDiagnosis on the configuration the SDK passes in.
        SLSAndroid.initialize(activity, credentials, (configuration) -> {
            configuration.enableNetworkDiagnosis = true;
        });
    }
}
