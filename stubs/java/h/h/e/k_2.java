/*
 * b ignores its Context and makes a new instance on each call.
 */
package h.h.e;

import android.content.Context;

/**
 * Stand-in for an obfuscated library class used as b(Context).a() when the load screen leaves;
 * the library cannot be told from the call, so a() does nothing.
 */
public class k_2 {
    public static k_2 b(Context context) {
        return new k_2();
    }

    public void a() {
    }
}
