/* Stand-in for the game engine's native library libGTASA.so: not rebuilt here. It only has to load,
   so that com.aries.core.GTASA's static block goes on to load samp. */
