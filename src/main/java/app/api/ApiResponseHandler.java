package app.api;

import android.os.Looper;

import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * The handler the app passes to {@link BackendService} calls: a plain JSON response handler whose
 * callers override the onSuccess/onFailure overloads they need.
 */
public class ApiResponseHandler extends JsonHttpResponseHandler {

    public ApiResponseHandler() {
        super(withLooper());
    }

    // loopj refuses handlers made on a thread without a Looper. Such threads (services, sync and
    // merge threads) get one that never loops: ApiClient sends their requests through its blocking
    // client, which answers on the calling thread.
    private static String withLooper() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        return DEFAULT_CHARSET;
    }
}
