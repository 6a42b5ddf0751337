/* Stand-in for Aliyun SLS's Configuration: which features SLSAndroid turns on. */
package com.aliyun.sls.android.core.configuration;

public class Configuration {
    public boolean enableNetworkDiagnosis;
}
