/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the phone's vibra and
 * backlight. The emulator has neither device, so both calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }

    public static void setLights(int light, int level) {
    }
}
