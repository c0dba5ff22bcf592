package app.api;

import com.loopj.android.http.JsonHttpResponseHandler;

/**
 * The handler the app passes to {@link BackendService} calls: a plain JSON response handler whose
 * callers override the onSuccess/onFailure overloads they need.
 */
public class ApiResponseHandler extends JsonHttpResponseHandler {

    public ApiResponseHandler() {
        super();
    }
}
