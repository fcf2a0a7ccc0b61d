/*
 * The constructor ignores its Context.
 */
package i.g.a;

import android.content.Context;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Stand-in for an obfuscated OkHttp interceptor made from a Context, whose library cannot be told
 * from the call: it passes each request on unchanged.
 */
public class a implements Interceptor {
    public a(Context context) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
