// Stand-in for the Nokia UI API class of the same name, which no package registry serves:
// a speaker that plays nothing.
package com.nokia.mid.sound;

public class Sound {

    public Sound(int freq, long duration) {
    }

    /**
     * Sounds nothing here, unlike Nokia's Sound, which plays the tone.
     */
    public void play(int loop) {
    }

    public void release() {
    }
}
