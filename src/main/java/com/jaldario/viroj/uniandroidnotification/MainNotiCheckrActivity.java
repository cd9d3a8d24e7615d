package com.jaldario.viroj.uniandroidnotification;

import android.app.Activity;
import android.support.v4.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

public class MainNotiCheckrActivity extends Activity{

    private static MainNotiCheckrActivity _instance;
    /**
     * Synchronized, so concurrent first calls create one shared instance; later calls return that
     * same object.
     */
    public static synchronized MainNotiCheckrActivity getInstance() {
        if(_instance == null) {
            _instance = new MainNotiCheckrActivity();
            // Never started by Android: it works through the running Unity activity's context.
            _instance.attachBaseContext(UnityPlayer.currentActivity);
        }
        return _instance;
    }

    /**
     * Android noti permission handle
     */
    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

}
