/*
 * f ignores both arguments.
 */
package i.i.a;

import android.app.Application;

/**
 * Stand-in for an obfuscated SDK that the screens start with an app key; its library cannot be
 * told from the call, so starting it does nothing.
 */
public class t_2 {
    public static void f(Application application, String appKey) {
    }
}
