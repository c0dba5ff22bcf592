/*
 * Reads three settings by key from the given parameter object after passing it to a_2.h: a manager
 * timeout that falls back to c_2.a when the key is absent, and redirect and authentication flags
 * queried with a second argument of true.
 */
package app.net;

import wa.c_2;
import wa.e_2;
import za.a_2;

@Deprecated
public class HttpClientParams {
    public static long a(e_2 params) {
        a_2.h(params, "HTTP parameters");
        Long timeout = (Long) params.h("http.conn-manager.timeout");
        return timeout != null ? timeout : c_2.a(params);
    }

    public static boolean c(e_2 params) {
        a_2.h(params, "HTTP parameters");
        return params.g("http.protocol.handle-redirects", true);
    }

    public static boolean b(e_2 params) {
        a_2.h(params, "HTTP parameters");
        return params.g("http.protocol.handle-authentication", true);
    }
}
