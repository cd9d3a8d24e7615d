/*
 * Reports through the shared checker activity whether notifications are enabled.
 */
package com.jaldario.viroj.uniandroidnotification;

public class PermissionManager {
    public static boolean areNotificationsEnabled() {
        return MainNotiCheckrActivity.getInstance().areNotificationsEnabled();
    }
}
