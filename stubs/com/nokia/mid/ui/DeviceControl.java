// Stand-in for the Nokia UI API class of the same name, which no package registry serves:
// the phone's backlight, kept as a level that nothing but this class sees.
package com.nokia.mid.ui;

public class DeviceControl {

    /** Last level set for each light, 0 (off) to 100. */
    public static int[] lights = {100};

    public static void setLights(int num, int level) {
        // Only records the level, unlike Nokia's DeviceControl, which sets the real backlight.
        lights[num] = level;
    }
}
