// Stand-in for the provider's API server: one checked request, as an endpoint sees it.
package apiserver;

import org.json.JSONObject;

public class ApiRequest {
    public final ApiServer server;
    public final String name;
    /** The whole body: envelope (username, time, sign, lc) plus the screen's keys. */
    public final JSONObject body;
    public final String username;
    /** The signed-in account, or null for the anonymous user. */
    public final JSONObject account;

    ApiRequest(ApiServer server, String name, JSONObject body, String username, JSONObject account) {
        this.server = server;
        this.name = name;
        this.body = body;
        this.username = username;
        this.account = account;
    }

    /** The body's value as text, "" when absent. */
    public String str(String key) {
        return body.optString(key, "");
    }
}
