/*
 * Holds five notification choices as plain int codes, with no checks on their values.
 */
package com.landavo.base.v5.common;

/**
 * The user's notification choices, as codes: all zero until they are first set.
 */
public class NotificationSetting {
    public int notificationSwitch;
    public int notificationSound;
    public int notificationVibrate;
    public int notificationLight;
    public int notificationPopup;

    /**
     * Arguments go in field order: switch, sound, vibrate, light, popup. Swapping two of them
     * still compiles but stores the wrong choice.
     */
    public NotificationSetting(int notificationSwitch, int notificationSound, int notificationVibrate, int notificationLight, int notificationPopup) {
        this.notificationSwitch = notificationSwitch;
        this.notificationSound = notificationSound;
        this.notificationVibrate = notificationVibrate;
        this.notificationLight = notificationLight;
        this.notificationPopup = notificationPopup;
    }
}
