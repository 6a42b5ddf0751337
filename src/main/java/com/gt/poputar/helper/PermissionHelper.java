/*
 * Checks and requests Android runtime permissions for one shared activity: audio, camera,
 * Bluetooth, location, location for Wi-Fi, and media or storage. Each request method returns true
 * only when the permission is already held. Otherwise it asks the system and returns false, and
 * the answer arrives later through requestPermissionResult under the same request code. A
 * main-thread Handler shows an explanatory popup before or alongside the system dialog and closes
 * it once a result comes in. The activity's private SharedPreferences record, per request code,
 * whether a rationale was ever shown, and that record decides whether later calls show the popup.
 * Results are passed on to Unity's "Game" object or to BLEHelper.
 */
package com.gt.poputar.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.HandlerCompat;

import com.gt.popumusic.R;
import com.gt.poputar.CurrentEnv;
import com.gt.poputar.PoputarActivity;
import com.unity3d.player.UnityPlayer;

/**
 * Used as a singleton: get it through getInstance, call a request method, then pass the system
 * result to requestPermissionResult so the popup closes and the caller is notified.
 */
public class PermissionHelper {
	
	private static final String TAG = "PermissionHelper";
	/**
	 * Each request code below is also the SharedPreferences key for that request, written as its
	 * decimal string (REQUEST_CODE_BLUETOOTH is stored under "3"), and it selects the branch in
	 * requestPermissionResult.
	 */
	public static final int REQUEST_CODE_OPEN_GPS = 1;
	public static final int REQUEST_CODE_PERMISSION_LOCATION = 2;
	public static final int REQUEST_CODE_BLUETOOTH = 3;
	public static final int REQUEST_CODE_WIFI_LOCATION = 4;

	/**
	 * The storage code 126 also covers READ_MEDIA_AUDIO on API 33 and above, so both storage paths
	 * share the key "126" and one result branch.
	 */
	public static final int MY_PERMISSIONS_CAMERA = 120;
	public static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE  = 126;
	public static final int MY_PERMISSIONS_RECORD_AUDIO = 129;

	/**
	 * The activity is captured when this instance is first built, and every later getInstance call
	 * returns that same object.
	 */
	public static PermissionHelper permissionHelperInstance;
	/**
	 * Used for permission checks, preferences, strings and the popup anchor. When it is null or
	 * finishing, every request method returns false without asking.
	 */
	private Activity activity;

	/**
	 * Both constructors set this to Unity, so each Unity check in requestPermissionResult passes
	 * unless the field is reassigned.
	 */
	private CurrentEnv env;

	/**
	 * Holds the popup between the open and close messages. It is only assigned inside
	 * handleMessage, so it is read and written on the main thread.
	 */
	private PopupWindow alert;
	/**
	 * Message "what" values that pick the open or close branch in gHandler.
	 */
	private final int MESSAGE_OPEN_TIPS = 0;
	private final int MESSAGE_CLOSE_TIPS = 1;

	/**
	 * Bound to the main looper, so popup work runs on the UI thread even when createTips or
	 * requestPermissionResult is called from another thread.
	 */
	private Handler gHandler = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(final Message msg)
		{
			if (msg.what == MESSAGE_OPEN_TIPS) {
				try {
					// Checked again here because the message is handled at least 500 ms after
					// createTips, and the activity may have finished in between.
					if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
						Log.e("musiccp_android_log_java:PermissionHelper", "Cannot show popup, activity is null or finishing");
						return;
					}
					LayoutInflater inflater = LayoutInflater.from(activity);
					// The layout is inflated with no parent. Its tips TextView receives the string
					// carried in msg.obj.
					View view = inflater.inflate(R.layout.popupwindows, null);
					TextView tips = view.findViewById(R.id.tips);
					tips.setText((String) msg.obj);
					alert = new PopupWindow(view);
					// PopupWindow(View) starts with a width and height of zero, so without these
					// two calls the popup would not be visible.
					alert.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
					alert.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					alert.setOutsideTouchable(false);
					alert.setFocusable(true);
					// If there is no decor view, alert is created but never shown. The close
					// branch then skips it because isShowing is false.
					if (activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
						alert.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
					}
				} catch (Exception e) {
					Log.e("musiccp_android_log_java:PermissionHelper", "Error showing popup window", e);
				}
			} else if (msg.what == MESSAGE_CLOSE_TIPS) {
				try {
					// Only a popup that is actually showing is dismissed. Clearing alert makes a
					// second close message do nothing.
					if (alert != null && alert.isShowing()) {
						alert.dismiss();
						alert = null;
					}
				} catch (Exception e) {
					Log.e("musiccp_android_log_java:PermissionHelper", "Error dismissing popup window", e);
					// Cleared even after a failed dismiss, so the next open starts from a fresh
					// window.
					alert = null;
				}
			}
		}
	};

	
	/**
	 * Takes its activity from PoputarActivity.sContext. If that is null, the error is logged and
	 * each request method will return false.
	 */
	private PermissionHelper() {
		activity = PoputarActivity.sContext;
		if (activity == null) {
			Log.e("musiccp_android_log_java:PermissionHelper", "Activity is null in PermissionHelper constructor");
		}
		env = CurrentEnv.Unity;
	}
	
    /**
     * Stores whatever activity is passed, without any null check. The request methods catch a null
     * activity at call time.
     */
    private PermissionHelper(Activity activity) {
        this.activity = activity;
        env = CurrentEnv.Unity;
    }
    

	/**
	 * Builds the instance lazily on the first call and returns that same instance on every call
	 * after.
	 */
	public static PermissionHelper getInstance() {
		if (permissionHelperInstance == null) {
			permissionHelperInstance = new PermissionHelper();
		}
		return permissionHelperInstance;
	}

	/**
	 * The activity argument is used only when the instance does not exist yet. Once getInstance()
	 * or this method has run, later activities are ignored.
	 */
	public static PermissionHelper getInstance(Activity activity) {
		if (permissionHelperInstance == null) {
			permissionHelperInstance = new PermissionHelper(activity);
		}
		return permissionHelperInstance;
	}

	/**
	 * Shows the text as a popup after 500 ms rather than right away. When called from a request
	 * method, the popup therefore appears after the system dialog has been asked for.
	 */
	public void createTips(final String tips){
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
			Log.e("musiccp_android_log_java:PermissionHelper", "Cannot show tips, activity is null or finishing");
			return;
		}
		// Posting with this object as the token lets requestPermissionResult cancel a pending
		// popup with removeCallbacksAndMessages(this).
		HandlerCompat.postDelayed(gHandler, new Runnable() {

			@Override
			public void run() {
				if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
					return;
				}
				Message message = new Message();
				message.what = MESSAGE_OPEN_TIPS;
				message.obj = tips;
				gHandler.sendMessage(message);
			}
		}, this, 500);

	}

	/**
	 * Records that a rationale was shown for this code, for example key "129" set to true. Later
	 * calls read this flag to decide whether the popup still needs to appear. apply() writes to
	 * disk asynchronously.
	 */
	private void requestState(int code) {
		SharedPreferences sp = activity. getPreferences(Context.MODE_PRIVATE);
		SharedPreferences. Editor editor = sp. edit();
		editor.putBoolean(String.valueOf(code), true);		
		editor.apply();
	}

	/**
	 * Returns true only if RECORD_AUDIO is already granted. Otherwise it requests the permission
	 * and returns false, and the answer comes back under code 129.
	 */
	public boolean requestAUDIO(){
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
			Log.e("musiccp_android_log_java:PermissionHelper", "Cannot request audio permission, activity is null or finishing");
			return false;
		}
		boolean result = true;
		//动态注册接口
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED ) {
			Log.i("musiccp_android_log_java:PermissionHelper", "checkSelfPermission");
			// 检查是否应该显示一个权限说明
			boolean needShowTips = false;
			// If the system wants a rationale, the user has denied this before. The flag is stored
			// and the popup is always shown.
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
				Log.e("musiccp_android_log_java:PermissionHelper", "shouldShowRequestPermissionRationale");
				// 说明为什么需要此权限
				requestState(MY_PERMISSIONS_RECORD_AUDIO);
				needShowTips = true;
			} else {
				Log.e("musiccp_android_log_java:PermissionHelper", "requestPermissions");
				// 权限请求，如果被拒绝，会忽略
				SharedPreferences sp = activity. getPreferences(Context.MODE_PRIVATE);
				// With no rationale and no stored flag, the popup is shown. This covers the first
				// request: key "129" is absent, so the default false gives true. After a rationale
				// has once set "129", a later call with no rationale shows no popup.
				needShowTips = !sp.getBoolean(String.valueOf(MY_PERMISSIONS_RECORD_AUDIO), false);
			}
			try {
				// 请求权限
				ActivityCompat.requestPermissions(activity,
						new String[]{Manifest.permission.RECORD_AUDIO},
						MY_PERMISSIONS_RECORD_AUDIO);
				// The popup is posted after requestPermissions, so a failure inside
				// requestPermissions skips it through the catch.
				if (needShowTips) {
					createTips(activity.getResources().getString(R.string.permission_audio));
				}
			} catch (Exception e) {
				Log.e("musiccp_android_log_java:PermissionHelper", "Error requesting audio permission", e);
			}
			// Reports "not granted yet" even though the request was sent. The real outcome reaches
			// Unity later through PermissionCall.
			result = false;
		}
		return result;
	}

	/**
	 * Same flow as requestAUDIO, for CAMERA, with code 120 and key "120".
	 */
	public boolean requestCamera(){
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
			Log.e("musiccp_android_log_java:PermissionHelper", "Cannot request camera permission, activity is null or finishing");
			return false;
		}
		boolean result = true;
		//动态注册接口
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED ) {
			Log.i("musiccp_android_log_java:PermissionHelper", "checkSelfPermission");
			// 检查是否应该显示一个权限说明
			boolean needShowTips = false;
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
				Log.e("musiccp_android_log_java:PermissionHelper", "shouldShowRequestPermissionRationale");
				// 说明为什么需要此权限
				requestState(MY_PERMISSIONS_CAMERA);
				needShowTips = true;
			} else {
				Log.e("musiccp_android_log_java:PermissionHelper", "requestPermissions");
				// 权限请求，如果被拒绝，会忽略
				SharedPreferences sp = activity. getPreferences(Context.MODE_PRIVATE);
				needShowTips = !sp.getBoolean(String.valueOf(MY_PERMISSIONS_CAMERA), false);
			}
			try {
				// 请求权限
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
						MY_PERMISSIONS_CAMERA);
				if (needShowTips) {
					createTips(activity.getResources().getString(R.string.permission_camera));
				}
			} catch (Exception e) {
				Log.e("musiccp_android_log_java:PermissionHelper", "Error requesting camera permission", e);
			}
			result = false;
		}
		return result;
	}

	/**
	 * Returns true only if BLUETOOTH_SCAN is already granted. Otherwise it asks for scan, connect
	 * and advertise together under code 3, and the result is handled by BLEHelper.
	 */
	public boolean requestBLE(){
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
			Log.e("musiccp_android_log_java:PermissionHelper", "Cannot request BLE permission, activity is null or finishing");
			return false;
		}
		// 定义检查蓝牙权限的标志
		boolean hasBlePermission = false;

		// 检查BLUETOOTH_SCAN权限
		if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_SCAN)
				== PackageManager.PERMISSION_GRANTED) {
			hasBlePermission = true;
			Log.d("musiccp_android_log_java:PermissionHelper", "checkBluetoothPermission PERMISSION_GRANTED");
		} else {
			Log.d("musiccp_android_log_java:PermissionHelper", "checkBluetoothPermission PERMISSION_DENIED");
			hasBlePermission = false;
		}

		// 如果没有蓝牙权限，请求权限
		if (!hasBlePermission) {
			boolean needShowTips = false;

			// 检查是否应该显示权限解释
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.BLUETOOTH_SCAN)) {
				Log.d("musiccp_android_log_java:PermissionHelper", "checkBluetoothPermission  shouldShowRequestPermissionRationale TRUE");
				// 显示权限解释
				createTips(activity.getResources().getString(R.string.permission_ble));
				requestState(REQUEST_CODE_BLUETOOTH);
				needShowTips = true;
			} else {
				Log.d("musiccp_android_log_java:PermissionHelper", "checkBluetoothPermission  shouldShowRequestPermissionRationale FALSE");
				// 检查是否已经显示过权限提示
				SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
				// Same first-time rule as the audio path: the popup is shown only while key "3"
				// has never been set by a rationale.
				needShowTips = !sp.getBoolean(String.valueOf(REQUEST_CODE_BLUETOOTH), false);
				if (needShowTips) {
					createTips(activity.getResources().getString(R.string.permission_ble));
				}
			}

			// 请求蓝牙权限
			try {
				ActivityCompat.requestPermissions(activity,
						new String[]{android.Manifest.permission.BLUETOOTH_SCAN,
								android.Manifest.permission.BLUETOOTH_CONNECT,
								android.Manifest.permission.BLUETOOTH_ADVERTISE},
						REQUEST_CODE_BLUETOOTH);
			} catch (Exception e) {
				Log.e("musiccp_android_log_java:PermissionHelper", "Error requesting BLE permission", e);
			}
		}

		return hasBlePermission;
	}

	/**
	 * Returns true if ACCESS_FINE_LOCATION is held. Otherwise it requests that permission under
	 * code 2, and the result goes to BLEHelper rather than to Unity.
	 */
	public boolean requestLocation() {
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
			Log.e("musiccp_android_log_java:PermissionHelper", "Cannot request location permission, activity is null or finishing");
			return false;
		}
		boolean result = false;
		Log.d("musiccp_android_log_java:PermissionHelper", "checkLocationPermission");
		// The check uses the application context, while the rationale check and the request use
		// the activity. The permission state is the same for both.
		if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			result = true;
		} else {
			boolean needShowTips = false;
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
				Log.d("musiccp_android_log_java:PermissionHelper", "requestLocation  shouldShowRequestPermissionRationale TRUE");
				createTips(activity.getResources().getString(R.string.permission_location));
				requestState(REQUEST_CODE_PERMISSION_LOCATION);
				needShowTips = true;
			} else {
				Log.d("musiccp_android_log_java:PermissionHelper", "requestLocation  shouldShowRequestPermissionRationale FALSE");
				SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
				needShowTips = !sp.getBoolean(String.valueOf(REQUEST_CODE_PERMISSION_LOCATION), false);
				if (needShowTips) {
					createTips(activity.getResources().getString(R.string.permission_location));
				}
			}
			try {
				ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PERMISSION_LOCATION);
			} catch (Exception e) {
				Log.e("musiccp_android_log_java:PermissionHelper", "Error requesting location permission", e);
			}
		}
		return result;
	}
	
	/**
	 * Checks the same fine-location permission as requestLocation, but asks for fine and coarse
	 * together under code 4. The result is reported to Unity as WifiPermissionCall.
	 */
	public boolean requestWifiLocation() {
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
			Log.e("musiccp_android_log_java:PermissionHelper", "Cannot request WiFi location permission, activity is null or finishing");
			return false;
		}
		boolean result = false;
		Log.d("musiccp_android_log_java:PermissionHelper", "checkWifiLocationPermission");
		if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			result = true;
		} else {
			boolean needShowTips = false;
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
				Log.d("musiccp_android_log_java:PermissionHelper", "requestWifiLocation  shouldShowRequestPermissionRationale TRUE");
				createTips(activity.getResources().getString(R.string.permission_wifi_location));
				requestState(REQUEST_CODE_WIFI_LOCATION);
				needShowTips = true;
			} else {
				Log.d("musiccp_android_log_java:PermissionHelper", "requestWifiLocation  shouldShowRequestPermissionRationale FALSE");
				SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
				// The popup flag is kept under "4", separate from requestLocation's "2". So a
				// rationale shown by one path does not stop the first-time popup on the other.
				needShowTips = !sp.getBoolean(String.valueOf(REQUEST_CODE_WIFI_LOCATION), false);
				if (needShowTips) {
					createTips(activity.getResources().getString(R.string.permission_wifi_location));
				}
			}
			try {
				ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_WIFI_LOCATION);
			} catch (Exception e) {
				Log.e("musiccp_android_log_java:PermissionHelper", "Error requesting WiFi location permission", e);
			}
		}
		return result;
	}

	/**
	 * Returns true if file access is already granted. The popup text is the camera-file string
	 * only when state is exactly "play"; null and any other value use the general file string.
	 */
	public boolean requestFilePermission(String state) {
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
			Log.e("musiccp_android_log_java:PermissionHelper", "Cannot request file permission, activity is null or finishing");
			return false;
		}
		boolean result = false;
		String permission_tips = activity.getResources().getString(R.string.permission_file);
		if (state != null && "play".equals(state)) {
			permission_tips = activity.getResources().getString(R.string.permission_camera_file);
		}
		// On API 33 and above, READ_MEDIA_AUDIO is checked and requested. Older versions ask for
		// write and read external storage. Both paths use code 126.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) {
				result = true;
			} else {
				boolean needShowTips = false;
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.READ_MEDIA_AUDIO)) {
					Log.d("musiccp_android_log_java:PermissionHelper", "requestLocation  READ_MEDIA_AUDIO TRUE");
					createTips(permission_tips);
					requestState(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
					needShowTips = true;
				} else {
					Log.d("musiccp_android_log_java:PermissionHelper", "requestLocation  READ_MEDIA_AUDIO FALSE");
					SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
					needShowTips = !sp.getBoolean(String.valueOf(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE), false);
					if (needShowTips) {
						createTips(permission_tips);
					}
				}
				try {
					ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_MEDIA_AUDIO}, MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
				} catch (Exception e) {
					Log.e("musiccp_android_log_java:PermissionHelper", "Error requesting media permissions", e);
				}
			}
		} else
			if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			result = true;
		} else {
			boolean needShowTips = false;
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				Log.d("musiccp_android_log_java:PermissionHelper", "requestLocation  shouldShowRequestPermissionRationale TRUE");
				createTips(permission_tips);
				requestState(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
				needShowTips = true;
			} else {
				Log.d("musiccp_android_log_java:PermissionHelper", "requestLocation  shouldShowRequestPermissionRationale FALSE");
				SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
				needShowTips = !sp.getBoolean(String.valueOf(MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE), false);
				if (needShowTips) {
					createTips(permission_tips);
				}
			}
			try {
				ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE }, MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
			} catch (Exception e) {
				Log.e("musiccp_android_log_java:PermissionHelper", "Error requesting storage permissions", e);
			}
		}
		return result;
	}
	
	/**
	 * Receives the system's answer for any code sent by the request methods. It closes the popup
	 * and forwards the outcome to Unity or BLEHelper, depending on the code.
	 */
	public void requestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.i("musiccp_android_log_java:PermissionHelper", "=== 权限请求结果回调 ===");
		Log.d("musiccp_android_log_java:PermissionHelper", "请求码: " + requestCode + ", WiFi权限码: " + REQUEST_CODE_WIFI_LOCATION);
		Log.d("musiccp_android_log_java:PermissionHelper", "权限数量: " + (permissions != null ? permissions.length : 0));
		Log.d("musiccp_android_log_java:PermissionHelper", "授权结果数量: " + (grantResults != null ? grantResults.length : 0));
		Log.d("musiccp_android_log_java:PermissionHelper", "当前环境: " + env + ", Unity环境: " + CurrentEnv.Unity);
		
		// With no activity the method returns before scheduling the close, so any popup already
		// showing stays open.
		if (activity == null) {
			Log.e("musiccp_android_log_java:PermissionHelper", "Activity 为空");
			return;
		}
		
		// Closes the tip 300 ms after any result, whatever the request code, and drops a tip still
		// waiting to be shown. The grant array put in obj is not read by the close branch.
		gHandler.removeCallbacksAndMessages(this);
		gHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Message message = new Message();
				message.what = MESSAGE_CLOSE_TIPS;
				message.obj = grantResults;
				gHandler.sendMessage(message);
			}
		}, 300);
		
        switch (requestCode) {
            // Only the first result is read, because the audio request asks for a single
            // permission. An empty array means the dialog was cancelled, and it is reported as
            // "false".
            case MY_PERMISSIONS_RECORD_AUDIO: {
                 // 如果请求被取消，结果数组为空。
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	Log.e("musiccp_android_log_java:PermissionHelper", "onRequestPermissionsResult granted");
					// Audio, camera and storage results all go to the same PermissionCall method,
					// so the receiver gets only "true" or "false" and not which request it
					// answers.
					if (env.equals(CurrentEnv.Unity))
						UnityPlayer.UnitySendMessage("Game", "PermissionCall", "true"); 
                } else {

                	Log.e("musiccp_android_log_java:PermissionHelper", "onRequestPermissionsResult denied");

					if (env.equals(CurrentEnv.Unity))
						UnityPlayer.UnitySendMessage("Game", "PermissionCall", "false");
                }
                break;
            }
        	
            case REQUEST_CODE_PERMISSION_LOCATION: {
                 
                // An empty result calls neither BLEHelper method, so a cancelled location dialog
                // triggers no callback.
                if (grantResults.length > 0)
                 {//允许授予权限
                 for (int grantResult:grantResults) { //所有请求权限都允许，才可以进行扫描
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            // The return leaves the whole method on the first denial, so checkBle
                            // is not reached. The popup close was already scheduled above.
                            BLEHelper.getBLEHelper().unLocationPermission();
                            return;
                        }
                    }
                    //当获取位置权限后才检测蓝牙是否打开
                    BLEHelper.getBLEHelper().checkBle();
                }
                break;
            }
            case REQUEST_CODE_BLUETOOTH: {
            	// An empty result array skips both unBluetoothPermission and checkBle.
            	if (grantResults.length > 0) {
            		boolean hasDenied = false;
            		// break leaves only this for loop, not the switch, so
            		// the first denial calls unBluetoothPermission once and the rest are not
            		// examined. checkBle runs only when nothing was denied and the SDK is 31 or
            		// higher.
            		for (int i = 0; i < grantResults.length; i++) {
            			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
            			} else {
            				hasDenied = true;
            				Log.e("musiccp_android_log_java:PermissionHelper", "Permission:" + permissions[i] + " is not granted;code=" + grantResults[i]);
            				
            				if (env.equals(CurrentEnv.Unity)) 
            					BLEHelper.getBLEHelper().unBluetoothPermission();
            	          break;
            			}
            		}
            		Log.d("musiccp_android_log_java:PermissionHelper", "Permissions are all granted");
            		if ((!hasDenied) && 
            			(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)) {
            			BLEHelper.getBLEHelper().checkBle();
            		}

				}
				break;
            }
            case REQUEST_CODE_WIFI_LOCATION: {
                Log.d("musiccp_android_log_java:PermissionHelper", "WiFi位置权限回调被触发");
                
                // An empty array is treated as a denial here, in the else branch below, unlike the
                // location and Bluetooth cases.
                if (grantResults.length > 0) {
                    boolean hasDenied = false;
                    for (int i = 0; i < grantResults.length; i++) {
                        // For example, fine granted and coarse denied: the loop hits index 1,
                        // sends "false" once, and returns from the method.
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            hasDenied = true;
                            Log.e("musiccp_android_log_java:PermissionHelper", "WiFi位置权限被拒绝: " + permissions[i]);
                            Log.w("musiccp_android_log_java:PermissionHelper", "用户拒绝了WiFi位置权限");
                            if (env.equals(CurrentEnv.Unity)) {
                                UnityPlayer.UnitySendMessage("Game", "WifiPermissionCall", "false");
                            }
                            return;
                        }
                    }
                    if (!hasDenied) {
                        Log.i("musiccp_android_log_java:PermissionHelper", "WiFi位置权限已授予 - 所有权限OK");
                        Log.d("musiccp_android_log_java:PermissionHelper", "检查环境匹配: env=" + env + ", Unity=" + CurrentEnv.Unity + ", 是否相等=" + env.equals(CurrentEnv.Unity));
                        if (env.equals(CurrentEnv.Unity)) {
                            Log.d("musiccp_android_log_java:PermissionHelper", "环境匹配成功，准备发送Unity消息");
                            UnityPlayer.UnitySendMessage("Game", "WifiPermissionCall", "true");
                            Log.i("musiccp_android_log_java:PermissionHelper", "已发送 WifiPermissionCall(true) 到 Unity");
                            
                            // 权限授予成功后自动获取 WiFi 名称
                            Log.d("musiccp_android_log_java:PermissionHelper", "检查 Activity 类型: " + (activity != null ? activity.getClass().getName() : "null"));
                            // Reading the Wi-Fi name needs PoputarActivity's own method. Any other
                            // activity type gets only the permission result.
                            if (activity != null && activity instanceof PoputarActivity) {
                                final PoputarActivity popActivity = (PoputarActivity) activity;
                                Log.i("musiccp_android_log_java:PermissionHelper", "Activity 是 PoputarActivity，计划自动获取WiFi");
                                // Runs 500 ms later on the main thread. Exceptions are caught
                                // inside, so a failure only skips WifiNameCall.
                                gHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Log.i("musiccp_android_log_java:PermissionHelper", "=== 开始权限授予后自动获取 WiFi 名称 ===");
                                            String wifiName = popActivity.getConnectedWifiName();
                                            Log.i("musiccp_android_log_java:PermissionHelper", "自动获取的 WiFi 名称结果: " + wifiName);
                                            // A null name or the literal "No permission" returned
                                            // by getConnectedWifiName is not forwarded to Unity.
                                            if (wifiName != null && !wifiName.equals("No permission")) {
                                                UnityPlayer.UnitySendMessage("Game", "WifiNameCall", wifiName);
                                                Log.i("musiccp_android_log_java:PermissionHelper", "✅ 已发送 WifiNameCall(" + wifiName + ") 到 Unity");
                                            } else {
                                                Log.w("musiccp_android_log_java:PermissionHelper", "WiFi 名称无效，不发送到 Unity: " + wifiName);
                                            }
                                        } catch (Exception e) {
                                            Log.e("musiccp_android_log_java:PermissionHelper", "自动获取 WiFi 名称失败: " + e.getMessage(), e);
                                        }
                                    }
                                }, 500);
                            } else {
                                Log.w("musiccp_android_log_java:PermissionHelper", "❌ Activity 不是 PoputarActivity，无法自动获取WiFi");
                            }
                        } else {
                            Log.w("musiccp_android_log_java:PermissionHelper", "❌ 非Unity环境，跳过Unity消息发送");
                        }
                    }
                } else {
                    Log.e("musiccp_android_log_java:PermissionHelper", "WiFi位置权限 - 授权结果为空");
                    if (env.equals(CurrentEnv.Unity)) {
                        UnityPlayer.UnitySendMessage("Game", "WifiPermissionCall", "false");
                    }
                }
                break;
            }
        	case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE: {
        		if (grantResults.length > 0) {

        			boolean hasDenied = false;
        			// The break leaves the loop on the first denial, so "false" is sent once
        			// however many permissions were refused. "true" is sent only when every entry
        			// was granted.
        			for (int i = 0; i < grantResults.length; i++) {
        				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
        				} else {
        					hasDenied = true;
        					if (env.equals(CurrentEnv.Unity))
        						UnityPlayer.UnitySendMessage("Game", "PermissionCall", "false");
        	          break;
        				}
        			}

        			if ((!hasDenied) &&
						(env.equals(CurrentEnv.Unity)))
        				UnityPlayer.UnitySendMessage("Game", "PermissionCall", "true"); 

        	    	Log.e("musiccp_android_log_java:PermissionHelper", "onRequestPermissionsResult granted");

				}
        		else {

                	// An empty storage result is treated as a denial and reported as "false".
                	Log.e("musiccp_android_log_java:PermissionHelper", "onRequestPermissionsResult denied");

					if (env.equals(CurrentEnv.Unity))
						UnityPlayer.UnitySendMessage("Game", "PermissionCall", "false"); 
        		}
        		break;
        	}

			// Same single-result rule as the audio case. As the last case it has no break and
			// simply ends the switch.
			case MY_PERMISSIONS_CAMERA: {
                 // 如果请求被取消，结果数组为空。
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	Log.e("musiccp_android_log_java:PermissionHelper", "onRequestPermissionsResult granted");
					if (env.equals(CurrentEnv.Unity))
						UnityPlayer.UnitySendMessage("Game", "PermissionCall", "true"); 
                	
                } else {

                	Log.e("musiccp_android_log_java:PermissionHelper", "onRequestPermissionsResult denied");
					if (env.equals(CurrentEnv.Unity))
						UnityPlayer.UnitySendMessage("Game", "PermissionCall", "false"); 
                }
			}
        	
        }
        
	}
}
