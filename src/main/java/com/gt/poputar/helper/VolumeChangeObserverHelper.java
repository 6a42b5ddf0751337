package com.gt.poputar.helper;

import android.app.Activity;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.lang.ref.WeakReference;

public class VolumeChangeObserverHelper {
	  private static final String ACTION_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";
	  private static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
	  public static VolumeChangeObserverHelper helper;
	  private AudioManager mAudioManager;
	  private Context mContext;
	  private OnHeadsetChangeListener mOnHeadsetChangeListener;
	  private OnVolumeChangeListener mOnVolumeChangeListener;
	  private VolumeReceiver mVolumeReceiver;
	  private HeadsetPlugReceiver mHeadsetPlugReceiver;

	  /**
	   * Keeps the application context, not the activity, so the shared helper outlives any one
	   * activity; the first caller's context wins.
	   */
	  public static com.gt.poputar.helper.VolumeChangeObserverHelper getHelper(Activity paramActivity)
	  {
	    if (helper == null)
	      helper = new com.gt.poputar.helper.VolumeChangeObserverHelper(paramActivity.getApplicationContext());

	    return helper;
	  }
	  public VolumeChangeObserverHelper(Context paramContext)
	  {
	    this.mContext = paramContext;

	    this.mAudioManager = ((AudioManager)this.mContext.getSystemService(Context.AUDIO_SERVICE));
	  }

	  public int getCurrentVolume()
	  {
	    // Stream type 3 is also the stream the volume receiver filters on and scales against.
	    return this.mAudioManager.getStreamVolume(3);
	  }

	  public void registerHeadsetPlugReceiver()
	  {
		IntentFilter localIntentFilter = new IntentFilter();
	    localIntentFilter.addAction("android.intent.action.HEADSET_PLUG");
	    mHeadsetPlugReceiver = new HeadsetPlugReceiver(this);
	    mContext.registerReceiver(mHeadsetPlugReceiver, localIntentFilter);
	    // The same receiver gets Bluetooth headset connection changes, but its onReceive forwards
	    // only wired plug events, so these are dropped.
	    IntentFilter btIndentFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
	    mContext.registerReceiver(mHeadsetPlugReceiver, btIndentFilter);
	  }

	  public void registerVolumeReceiver()
	  {
		  IntentFilter localIntentFilter = new IntentFilter();

	    localIntentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");

	    // Priority 1000 asks to see the broadcast before lower-priority receivers.
	    localIntentFilter.setPriority(1000);

	    this.mVolumeReceiver = new VolumeReceiver(this);
	    this.mContext.registerReceiver(this.mVolumeReceiver, localIntentFilter);
	  }

	  public void unregisterVolumeReceiver()
	  {
	    // Clearing the headset listener here also silences headset callbacks, though that receiver
	    // stays registered.
	    if (this.mVolumeReceiver != null) {
	      this.mContext.unregisterReceiver(this.mVolumeReceiver);
	      this.mVolumeReceiver = null;
	    }

	    this.mOnVolumeChangeListener = null;
	    this.mOnHeadsetChangeListener = null;
	  }

	  public void setOnVolumeChangeListener(OnVolumeChangeListener paramOnVolumeChangeListener)
	  {
	    this.mOnVolumeChangeListener = paramOnVolumeChangeListener;
	  }

	  public void setOnHeadsetChangeListener(OnHeadsetChangeListener paramOnHeadsetChangeListener)
	  {
	    this.mOnHeadsetChangeListener = paramOnHeadsetChangeListener;
	  }

	  private static class HeadsetPlugReceiver extends BroadcastReceiver
	  {
	    /**
	     * Held weakly so the receiver does not keep the helper alive.
	     */
	    private WeakReference<VolumeChangeObserverHelper> mObserver;

	    HeadsetPlugReceiver(VolumeChangeObserverHelper paramVolumeChangeObserverHelper)
	    {
	      this.mObserver = new WeakReference(paramVolumeChangeObserverHelper);
	    }

	    public void onReceive(Context paramContext, Intent paramIntent)
	    {
	      if (this.mObserver.get().mOnHeadsetChangeListener != null)
	      {
	        String str = paramIntent.getAction();
	            
	        // The state extra is 0 for unplugged and 1 for plugged; events without it are skipped.
	        if (str.equals(Intent.ACTION_HEADSET_PLUG) && paramIntent.hasExtra("state")) {
	          int i = paramIntent.getIntExtra("state", 0);
	          
	          this.mObserver.get().mOnHeadsetChangeListener.onHeadSetChange(i);
	        }
	      }
	    }
	  }

	  public static abstract interface OnHeadsetChangeListener
	  {
	    public abstract void onHeadSetChange(int paramInt);
	  }

	  public static abstract interface OnVolumeChangeListener
	  {
	    public abstract void onVolumeChange(int paramInt);
	  }

	  private static class VolumeReceiver extends BroadcastReceiver
	  {
	    private WeakReference<VolumeChangeObserverHelper> mObserver;

	    VolumeReceiver(VolumeChangeObserverHelper paramVolumeChangeObserverHelper)
	    {
	      this.mObserver = new WeakReference(paramVolumeChangeObserverHelper);
	    }

	    public void onReceive(Context paramContext, Intent paramIntent)
	    {
	      if (this.mObserver == null)
	        return;

	      int i = this.mObserver.get().getCurrentVolume();

	      int j = this.mObserver.get().mAudioManager.getStreamMaxVolume(3);

	      // Integer percent, divided before widening: volume 7 of max 15 gives 700 / 15 = 46.
	      long l = 100 * i / j;

	      if (isReceiveVolumeChange(paramIntent))
	      {
	        if (this.mObserver.get().mOnVolumeChangeListener != null) {
	          this.mObserver.get().mOnVolumeChangeListener.onVolumeChange((int)l);
	        }
	      }

	      // Runs on every delivery, whether or not a listener was told.
	      abortBroadcast();
	    }

	    private boolean isReceiveVolumeChange(Intent paramIntent)
	    {
	      boolean bool = false;
	      // Only volume changes on stream type 3 reach the listener; all others still reach
	      // abortBroadcast.
	      if ((paramIntent.getAction() != null) && (paramIntent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) && (paramIntent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == 3))
	      {
	        bool = true;
	      }

	      return bool;
	    }
	  }
	}
