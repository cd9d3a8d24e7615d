/*
 * Checks that PermissionManager.areNotificationsEnabled follows the app's NotificationManager
 * setting. It is true by default under Robolectric and false after the shadow turns notifications
 * off. No context is passed in, so the call depends on the activity set up first.
 */
package com.jaldario.viroj.uniandroidnotification;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    @Test
    public void answersWhetherTheAppsNotificationsAreOn() {
        Activity activity = Robolectric.setupActivity(UnityPlayerActivity.class);

        assertTrue(PermissionManager.areNotificationsEnabled());
        // The same activity's NotificationManager is the one the plug-in asks.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(PermissionManager.areNotificationsEnabled());
    }
}
