/*
 * Sends the app's REST calls through the loopj HTTP clients. Each public request method first
 * clears and refills the headers of the client picked for the calling thread by addHeaders. It
 * then turns a sub-path or absolute URL into a full address with buildUrl and passes the body and
 * handler to that same client. Header state lives on the client, so one call's header setup must
 * be followed by its own request on the same thread. The main thread shares one async client, and
 * each other thread gets its own blocking client.
 */
package app.api;

import app.support.StringUtils;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;
import com.quavotec.pireminder.PiReminderApp;

import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class ApiClient  {
    /**
     * Serves every call made on the main thread, and each such call replaces its headers.
     */
    private static AsyncHttpClient foregroundClient = new AsyncHttpClient();
    // Used off the main thread, where the async client cannot deliver callbacks; one per thread,
    // as each call sets its headers on the client
    private static ThreadLocal<AsyncHttpClient> backgroundClient = new ThreadLocal<AsyncHttpClient>() {
        @Override
        protected AsyncHttpClient initialValue() {
            AsyncHttpClient client = new SyncHttpClient();
            // loopj takes milliseconds, so connections and reads wait up to 60 seconds.
            client.setTimeout(60000);
            return client;
        }
    };

    static {
        foregroundClient.setTimeout(60000);
    }

    private static void addHeaders(Context activityContext, String subPath, String accessToken) {
        getClient().removeAllHeaders();

        // Absolute URLs to foreign hosts get no app headers
        if (subPath.startsWith("http")) {
            if (subPath.startsWith("https://service.example/") || subPath.startsWith(serviceRoot() + "/")) {

            } else {
                return;
            }
        }

        getClient().addHeader("Device-Type", "android");
        getClient().addHeader("Device-Id", PiReminderApp.getAndroidId(activityContext));
        getClient().addHeader("App-Version", String.valueOf(PiReminderApp.getAppVersionCode(activityContext)));
        // Methods given an explicit token add another Authorization header after this one.
        getClient().addHeader("Authorization", accessToken);
    }


    // Cancels all pending requests on both clients
    public static void cancelAllRequests() {
        // backgroundClient.get() reaches only the calling thread's blocking client, creating it if
        // this thread has none yet.
        backgroundClient.get().cancelAllRequests(true);
        foregroundClient.cancelAllRequests(true);
    }

    // Cancels the pending requests started with the given context on both clients
    public static void cancelRequests(Context context) {
        // As with cancelAllRequests, only the calling thread's background client is reached.
        backgroundClient.get().cancelRequests(context, true);
        foregroundClient.cancelRequests(context, true);
    }

    public static RequestHandle postJson(String url, String json, ResponseHandlerInterface responseHandler, Context context) {
        addHeaders(context, url, PiReminderApp.currentUser.getApiKey());
        getClient().addHeader("Content-Type", "application/json");

        // If building the entity throws, se stays null and the request is still sent, with a null
        // body.
        StringEntity se=null;
        try {
            se = new StringEntity(json, "UTF-8");
            se.setContentType(new BasicHeader("Content-Type","application/json"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return getClient().post(context, buildUrl(url), se, "application/json", responseHandler);
    }

    public static RequestHandle get(String subPath, ResponseHandlerInterface responseHandler, Context activityContext) {
        addHeaders(activityContext, subPath, PiReminderApp.currentUser.getApiKey());
        return getClient().get(activityContext, buildUrl(subPath), responseHandler);
    }

    /**
     * The API key wins when it is not blank, otherwise the token goes into the header. For
     * example, key "" and token "t" sends "t" twice (once here, once below), while key "k" and
     * token null sends only "k".
     */
    public static RequestHandle getWithToken(String url, RequestParams params, String token, ResponseHandlerInterface responseHandler, Context context) {
        String auth;
        if(StringUtils.isNotBlank(PiReminderApp.currentUser.getApiKey()))
        {
            auth=PiReminderApp.currentUser.getApiKey();
        }else{
            auth=token;
        }

        addHeaders(context, url, auth);
        if(StringUtils.isNotBlank(token)) {
            getClient().addHeader("Authorization", token);
        }
        return getClient().get(context, buildUrl(url), params, responseHandler);
    }

    private static String buildUrl(String subPath) {
        if (subPath.startsWith("http")) {
            if (subPath.startsWith("https://service.example/"))
                return serviceRoot() + subPath.substring("https://service.example".length());
            return subPath;
        }
        return baseUrl() + subPath;
    }

    /**
     * The service base URL. The system property pireminder.api.base points the app at another
     * server (a local stand-in for the start command and the tests).
     */
    public static String baseUrl() {
        return System.getProperty("pireminder.api.base", "https://service.example/v1/index.php");
    }

    // Scheme and host of baseUrl(); they stand in for https://service.example in absolute URLs
    static String serviceRoot() {
        return baseUrl().replaceFirst("^(https?://[^/]+).*$", "$1");
    }

    /**
     * Chosen per call from the calling thread, so the header setup and the request of one call
     * must run on the same thread to reach the same client. Only the main thread's Looper runs, so
     * every other thread takes the blocking client (see ApiResponseHandler).
     */
    private static AsyncHttpClient getClient() {
        return Looper.myLooper() != Looper.getMainLooper() ? backgroundClient.get() : foregroundClient;
    }

    /**
     * Same flow as postJson, but sent as PUT.
     */
    public static RequestHandle putJson(String url, String json, ResponseHandlerInterface responseHandler, Context context) {
        addHeaders(context, url, PiReminderApp.currentUser.getApiKey());
        getClient().addHeader("Content-Type", "application/json");

        StringEntity se=null;
        try {
            se = new StringEntity(json, "UTF-8");
            se.setContentType(new BasicHeader("Content-Type","application/json"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return getClient().put(context, buildUrl(url), se, "application/json", responseHandler);
    }

    /**
     * The token serves both as the Authorization value inside addHeaders and as a second
     * Authorization header. Unlike postJson, the entity is built without an explicit charset, so
     * the library default applies.
     */
    public static RequestHandle putJsonWithAuth(String url, JSONObject json, String token, ResponseHandlerInterface responseHandler, Context context) {
        addHeaders(context, url, token);
        getClient().addHeader("Authorization", token);
        getClient().addHeader("Content-Type", "application/json");

        StringEntity se=null;
        try {
            se = new StringEntity(json.toString());
            se.setContentType(new BasicHeader("Content-Type","application/json"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return getClient().put(context, buildUrl(url), se, "application/json", responseHandler);
    }

    /**
     * Sends the object's toString() form, again without an explicit charset.
     */
    public static RequestHandle postJsonObject(String url, JSONObject json, ResponseHandlerInterface responseHandler, Context context) {
        addHeaders(context, url, PiReminderApp.currentUser.getApiKey());
        getClient().addHeader("Content-Type", "application/json");

        StringEntity se=null;
        try {
            se = new StringEntity(json.toString());
            se.setContentType(new BasicHeader("Content-Type","application/json"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return getClient().post(context, buildUrl(url), se, "application/json", responseHandler);
    }

    /**
     * The API key is set by addHeaders; a non-blank auth adds a further Authorization header. A
     * blank contentType leaves no Content-Type header from this class.
     */
    public static RequestHandle postFormWithHeaders(String url, RequestParams params, String contentType, String auth,ResponseHandlerInterface responseHandler, Context context) {
        addHeaders(context, url, PiReminderApp.currentUser.getApiKey());

        if(StringUtils.isNotBlank(auth)) {
            getClient().addHeader("Authorization", auth);
        }

        if(StringUtils.isNotBlank(contentType))
            getClient().addHeader("Content-Type", contentType);

        return getClient().post(context, buildUrl(url), params, responseHandler);
    }

    /**
     * Same as postFormWithHeaders with no extra Authorization header.
     */
    public static RequestHandle postFormWithType(String url, RequestParams params, String contentType,  ResponseHandlerInterface responseHandler, Context context) {
        addHeaders(context, url, PiReminderApp.currentUser.getApiKey());


        if(StringUtils.isNotBlank(contentType))
            getClient().addHeader("Content-Type", contentType);

        return getClient().post(context, buildUrl(url), params, responseHandler);
    }

    public static RequestHandle postForm(String url, RequestParams params, ResponseHandlerInterface responseHandler, Context context) {
        addHeaders(context, url, PiReminderApp.currentUser.getApiKey());
        // Sets the form Content-Type as a header while the params go out through loopj's form
        // post.
        getClient().addHeader("Content-Type", "application/x-www-form-urlencoded");

        return getClient().post(context, buildUrl(url), params, responseHandler);
    }

    /**
     * Same flow as postJson, but sent as PATCH.
     */
    public static RequestHandle patchJson(String url, String json, ResponseHandlerInterface responseHandler, Context context) {
        addHeaders(context, url, PiReminderApp.currentUser.getApiKey());
        getClient().addHeader("Content-Type", "application/json");

        StringEntity se=null;
        try {
            se = new StringEntity(json, "UTF-8");
            se.setContentType(new BasicHeader("Content-Type","application/json"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return getClient().patch(context, buildUrl(url), se, "application/json", responseHandler);
    }


    /**
     * Form counterpart of patchJson, with the form Content-Type header.
     */
    public static RequestHandle patchForm(String url,RequestParams params, ResponseHandlerInterface responseHandler, Context context) {
        addHeaders(context, url, PiReminderApp.currentUser.getApiKey());
        getClient().addHeader("Content-Type", "application/x-www-form-urlencoded");

        return getClient().patch(context, buildUrl(url), params, responseHandler);
    }

    public static RequestHandle getWithParams(String url, RequestParams params, ResponseHandlerInterface responseHandler, Context context) {

        // A null token means the API key is used when it is not blank, else null, and no second
        // Authorization header is added.
        return getWithToken(url, params, null, responseHandler, context);
    }

    // POST of a JSON body with the given Authorization value (a bearer token for Google Drive)
    public static RequestHandle postJsonWithAuth(String url, JSONObject json, String token, ResponseHandlerInterface responseHandler, Context context) {
        // Unlike the other JSON senders, no Content-Type header is set on the client here; only
        // the entity and the post call carry the JSON type.
        addHeaders(context, url, token);
        getClient().addHeader("Authorization", token);

        StringEntity se = new StringEntity(json.toString(), "UTF-8");
        se.setContentType(new BasicHeader("Content-Type", "application/json"));
        return getClient().post(context, buildUrl(url), se, "application/json", responseHandler);
    }

    public static RequestHandle delete(String url, ResponseHandlerInterface responseHandler, Context context) {
        // Sends no body and no Content-Type.
        addHeaders(context, url, PiReminderApp.currentUser.getApiKey());
        return getClient().delete(context, buildUrl(url), responseHandler);
    }

    // Cancels the pending requests started with the given context (used before a new search)
    public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
        // Same as the static two-argument cancelRequests, but the caller picks whether running
        // requests may be interrupted.
        backgroundClient.get().cancelRequests(context, mayInterruptIfRunning);
        foregroundClient.cancelRequests(context, mayInterruptIfRunning);
    }

    // GET of an absolute or service URL with query params; blocking when called off a Looper thread
    public RequestHandle get(Context context, String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        // Reorders its arguments into getWithParams, so the current user's API key supplies
        // Authorization.
        return getWithParams(url, params, responseHandler, context);
    }
}
