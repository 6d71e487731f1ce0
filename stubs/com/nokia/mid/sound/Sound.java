/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's speaker. It plays
 * no audio; it only keeps the state a real sound reports, 0 while playing and 1 once stopped.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private int state = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public int getState() {
        return state;
    }
}
