/*
 * The Toast is only made, not shown.
 */
package k.a.a;

import android.content.Context;
import android.widget.Toast;

/**
 * Stand-in for an obfuscated toast helper: b(Context, CharSequence, int) gives a plain Toast.
 */
public class e {
    public static Toast b(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
