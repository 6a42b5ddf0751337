/*
 * Watches media-volume and headset broadcasts and reports them to listeners set by the caller. The
 * caller sets listeners and calls the register methods. Each broadcast then reaches a static
 * receiver, which finds this helper through a weak reference and calls the matching listener.
 * Volume is reported as a percentage of the STREAM_MUSIC maximum, and headset events pass the
 * broadcast's "state" value. unregisterVolumeReceiver removes the volume receiver and clears both
 * listeners.
 */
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
	   * The first caller's application context is kept for the life of the singleton, and later
	   * activities get the same instance; keeping the application context means no activity is
	   * held past its life.
	   */
	  public static com.gt.poputar.helper.VolumeChangeObserverHelper getHelper(Activity activity)
	  {
	    if (helper == null)
	      helper = new com.gt.poputar.helper.VolumeChangeObserverHelper(activity.getApplicationContext());

	    return helper;
	  }
	  /**
	   * This constructor is public, so code can also build instances outside the singleton, each
	   * registering its own receivers.
	   */
	  public VolumeChangeObserverHelper(Context context)
	  {
	    this.mContext = context;

	    this.mAudioManager = ((AudioManager)this.mContext.getSystemService(Context.AUDIO_SERVICE));
	  }

	  public int getCurrentVolume()
	  {
	    // STREAM_MUSIC is also the stream the volume receiver filters on and scales against.
	    return this.mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	  }

	  public void registerHeadsetPlugReceiver()
	  {
		IntentFilter filter = new IntentFilter();
	    filter.addAction("android.intent.action.HEADSET_PLUG");
	    // One receiver is registered under two filters: the wired-plug action and the Bluetooth
	    // headset connection change.
	    mHeadsetPlugReceiver = new HeadsetPlugReceiver(this);
	    mContext.registerReceiver(mHeadsetPlugReceiver, filter);
	    IntentFilter btIndentFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
	    mContext.registerReceiver(mHeadsetPlugReceiver, btIndentFilter);
	  }

	  public void registerVolumeReceiver()
	  {
		  IntentFilter filter = new IntentFilter();

	    filter.addAction("android.media.VOLUME_CHANGED_ACTION");

	    // Priority 1000 places this receiver ahead of lower-priority ones when the broadcast is
	    // delivered in order, which is what lets abortBroadcast in onReceive stop them.
	    filter.setPriority(1000);

	    this.mVolumeReceiver = new VolumeReceiver(this);
	    this.mContext.registerReceiver(this.mVolumeReceiver, filter);
	  }

	  public void unregisterVolumeReceiver()
	  {
	    if (this.mVolumeReceiver != null) {
	      // Nulling the field makes a repeat call skip unregisterReceiver, which throws
	      // IllegalArgumentException for a receiver that is not registered.
	      this.mContext.unregisterReceiver(this.mVolumeReceiver);
	      this.mVolumeReceiver = null;
	    }

	    // Both listeners are cleared, so the headset receiver, which stays registered, forwards
	    // nothing until a listener is set again.
	    this.mOnVolumeChangeListener = null;
	    this.mOnHeadsetChangeListener = null;
	  }

	  public void setOnVolumeChangeListener(OnVolumeChangeListener listener)
	  {
	    this.mOnVolumeChangeListener = listener;
	  }

	  public void setOnHeadsetChangeListener(OnHeadsetChangeListener listener)
	  {
	    this.mOnHeadsetChangeListener = listener;
	  }

	  private static class HeadsetPlugReceiver extends BroadcastReceiver
	  {
	    private WeakReference<VolumeChangeObserverHelper> mObserver;

	    HeadsetPlugReceiver(VolumeChangeObserverHelper observer)
	    {
	      // The weak reference means the registered receiver does not by itself keep the helper
	      // alive.
	      this.mObserver = new WeakReference(observer);
	    }

	    public void onReceive(Context context, Intent intent)
	    {
	      if (this.mObserver.get().mOnHeadsetChangeListener != null)
	      {
	        String action = intent.getAction();
	            
	        // Only the wired-plug action carrying a "state" extra is forwarded; Bluetooth
	        // connection broadcasts also arrive here but fail this test and are dropped.
	        if (action.equals(Intent.ACTION_HEADSET_PLUG) && intent.hasExtra("state")) {
	          int state = intent.getIntExtra("state", 0);
	          
	          this.mObserver.get().mOnHeadsetChangeListener.onHeadSetChange(state);
	        }
	      }
	    }
	  }

	  public static abstract interface OnHeadsetChangeListener
	  {
	    public abstract void onHeadSetChange(int state);
	  }

	  public static abstract interface OnVolumeChangeListener
	  {
	    public abstract void onVolumeChange(int volumePercent);
	  }

	  private static class VolumeReceiver extends BroadcastReceiver
	  {
	    private WeakReference<VolumeChangeObserverHelper> mObserver;

	    VolumeReceiver(VolumeChangeObserverHelper observer)
	    {
	      this.mObserver = new WeakReference(observer);
	    }

	    public void onReceive(Context context, Intent intent)
	    {
	      if (this.mObserver == null)
	        return;

	      int volume = this.mObserver.get().getCurrentVolume();

	      int maxVolume = this.mObserver.get().mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

	      // Integer arithmetic truncates: volume 7 on a 15-step maximum gives 700 / 15 = 46. The
	      // percent is computed before the stream type is checked.
	      long percent = 100 * volume / maxVolume;

	      if (isReceiveVolumeChange(intent))
	      {
	        if (this.mObserver.get().mOnVolumeChangeListener != null) {
	          this.mObserver.get().mOnVolumeChangeListener.onVolumeChange((int)percent);
	        }
	      }

	      // Runs on every delivery, matching or not, so an ordered broadcast stops here for all
	      // lower-priority receivers.
	      abortBroadcast();
	    }

	    private boolean isReceiveVolumeChange(Intent intent)
	    {
	      boolean isVolumeChange = false;
	      // Only volume changes on STREAM_MUSIC reach the listener; all others still reach
	      // abortBroadcast.
	      if ((intent.getAction() != null) && (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) && (intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == AudioManager.STREAM_MUSIC))
	      {
	        isVolumeChange = true;
	      }

	      return isVolumeChange;
	    }
	  }
	}
