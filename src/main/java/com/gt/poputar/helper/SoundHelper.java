/*
 * Forwards sound-effect calls to one shared PoputarSound kept in a static field. The instance
 * method onCreate must run before any static call, because each static call uses that field.
 */
package com.gt.poputar.helper;

import android.content.Context;

import com.gt.poputar.PoputarSound;

public class SoundHelper {

    private static SoundHelper helper;
    private static PoputarSound  pSound;
    private SoundHelper(){
    }

    public static SoundHelper getHelper(){
        if( helper == null){
            helper = new SoundHelper();
        }

        return helper;
    }

    /**
     * Replaces any earlier engine, so a second call makes every later effect call go to the new
     * one.
     */
    public void onCreate(Context ctx){
        pSound = new PoputarSound(ctx);
    }

    public static void preloadEffect(String path){
        pSound.preloadEffect( path );
    }

    public static int   playEffect(String path, boolean loop, float pitch, float pan, float gain){
        return pSound.playEffect( path, loop, pitch, pan, gain );
    }
    public static void setEffectsVolume(float volume){
        pSound.setEffectsVolume( volume );
    }
}
