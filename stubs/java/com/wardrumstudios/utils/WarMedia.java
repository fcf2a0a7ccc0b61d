/*
 * Both service commands ignore their arguments, answering false and 0.
 */
package com.wardrumstudios.utils;

import com.nvidia.devtech.NvEventQueueActivity;

/**
 * Stand-in for the game engine's media activity (not rebuilt here): the flags and service commands
 * that the game activity sets and overrides.
 */
public class WarMedia extends NvEventQueueActivity {
    public boolean wantsMultitouch = false;
    public boolean wantsAccelerometer = false;

    public boolean ServiceAppCommand(String command, String parameter) {
        return false;
    }

    public int ServiceAppCommandValue(String command, String parameter) {
        return 0;
    }
}
