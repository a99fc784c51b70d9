/*
 * Exercises MyNetwork's request path against the in-process API server. It covers a signed login,
 * a signed follow-up request, a forged signature, a plain GET of a served file, and the fixed
 * failure body when nothing is listening. TestApi.request sends a named call with optional extra
 * keys and returns the reply as a string, which the tests parse as JSON. Teardown resets the
 * Singleton's global string so an email set in one test does not sign another's requests.
 */
package com.peltevan.mylogin;

import static org.junit.Assert.assertEquals;

import java.net.URLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

/** MyNetwork against the API server replacement: signing, the reply, the failure body. */
@RunWith(RobolectricTestRunner.class)
public class MyNetworkTest {
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = TestApi.start();
    }

    @After
    public void stopServer() {
        TestApi.stop(server);
        Singleton.getInstance().setGblStr("Unknown");
    }

    @Test
    public void signedRequestsReplyReachesGetData() throws Exception {
        JSONObject login = new JSONObject(TestApi.request("login",
                new JSONObject().put("email", "demo@example.com").put("password", "demo1234")));
        // Here success is a number, unlike the string "0" in the failure body further down.
        assertEquals(1, login.getInt("success"));
        assertEquals("7001001", login.getString("username"));

        // Without extra keys the request is signed for the signed-in email.
        Singleton.getInstance().setGblStr("demo@example.com");
        JSONObject badges = new JSONObject(TestApi.request("mytabbar", null));
        // The badge comes back as the string "2" from the demo account's data.
        assertEquals("2", badges.getString("badge_2"));
    }

    @Test
    public void wrongSignatureComesBackAsFailure() throws Exception {
        // An extra key overrides the envelope's, so this sends a forged signature.
        JSONObject reply = new JSONObject(TestApi.request("rate_list", new JSONObject().put("sign", "forged")));
        // The server rejects the forged signature with success 0 and its own message, so this is a
        // refused reply, not a transport failure.
        assertEquals(0, reply.getInt("success"));
        assertEquals("Wrong signature", reply.getString("error_message"));
    }

    @Test
    public void getRequestReadsAServedFile() throws Exception {
        String url = server.serve("hello.txt", "text/plain", "hello".getBytes("UTF-8"));
        // The GET has no body; readAll drains the stream into bytes, which are decoded here as
        // UTF-8.
        URLConnection conn = MyObject.makeRequest("GET", url, null, "text/plain", null);
        assertEquals("hello", new String(MyObject.readAll(conn.getInputStream()), "UTF-8"));
    }

    @Test
    public void noServerGivesTheFailureBody() throws Exception {
        // With the server stopped the connection fails, and the client must return its fixed JSON
        // with success as the string "0".
        server.stop();
        assertEquals("{\"success\":\"0\",\"error_message\":\"Sorry something went wrong try1 again\"}",
                TestApi.request("rate_list", null));
    }
}
