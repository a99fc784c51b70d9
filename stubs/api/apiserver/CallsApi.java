// Stand-in for the provider's API server: the calls group (an SMS record's text and media, the history
// with a number, removing a record, blocking a caller). Records are the account's "cdr"; seeded SMS
// records take their text and media from data/calls.json (one with media is an MMS; a medium is served
// at its first lookup).
// Blocks are the account's "blocks" (own number -> array of blocked numbers); the numbers group's
// block list reads and edits the same object.
package apiserver;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CallsApi {
    static void register(ApiServer s) {
        JSONObject seed = ApiServer.data("calls").optJSONObject("accounts");
        try {
            for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
                String email = it.next();
                JSONObject texts = seed.getJSONObject(email);
                for (JSONObject c : SessionApi.records(s.account(email))) {
                    JSONObject text = texts.optJSONObject(c.getString("extra"));
                    if (text == null) continue;
                    c.put("message", text.getString("message")).put("medias", new JSONArray(text.getJSONArray("medias").toString()));
                    if (text.getJSONArray("medias").length() > 0) c.put("type", "mms");
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("data/calls.json", e);
        }
        s.on("lookupsms", CallsApi::lookupSms);
        s.on("history", CallsApi::history);
        s.on("remove", CallsApi::remove);
        s.on("mynumber_addblock", CallsApi::addBlock);
    }

    /** extra: the record's text and media; a new record is seen from now on (is_update "Y"). */
    static JSONObject lookupSms(ApiRequest r) throws JSONException, IOException {
        JSONObject c = record(r.account, r.str("extra"));
        if (c == null) return ApiServer.fail("This record is no longer there");
        JSONArray medias = c.has("medias") ? c.getJSONArray("medias") : new JSONArray();
        for (int i = 0; i < medias.length(); i++) {
            JSONObject m = medias.getJSONObject(i);
            if (!m.has("file")) continue;
            String file = m.getString("file");
            m.put("uri", r.server.serve("sms/" + r.username + "/" + c.getString("extra") + "-" + (i + 1)
                    + file.substring(file.lastIndexOf('.')), m.getString("type"), file(file))).remove("file");
        }
        JSONObject reply = ApiServer.ok().put("message", c.optString("message")).put("medias", medias);
        if (c.getString("addon").equals("new")) {
            c.put("addon", "");
            reply.put("is_update", "Y");
        }
        return reply;
    }

    /** number: every record with that number, newest first, calltime in the caller's zone (timezone_seconds). */
    static JSONObject history(ApiRequest r) throws JSONException {
        int offset = r.str("timezone_seconds").matches("-?\\d+") ? Integer.parseInt(r.str("timezone_seconds")) : 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(new SimpleTimeZone(offset * 1000, "caller"));
        List<JSONObject> list = SessionApi.records(r.account);
        list.sort((x, y) -> y.optString("time").compareTo(x.optString("time")));
        JSONArray calls = new JSONArray();
        for (JSONObject c : list) {
            if (!c.getString("dest").equals(r.str("number"))) continue;
            calls.put(new JSONObject().put("calltime", format.format(Date.from(Instant.parse(c.getString("time")))))
                    .put("location", c.getString("location")).put("duration", c.getString("duration")));
        }
        return ApiServer.ok().put("calls", calls);
    }

    /** extra: deletes the record. */
    static JSONObject remove(ApiRequest r) throws JSONException {
        JSONArray cdr = r.account.getJSONArray("cdr");
        for (int i = 0; i < cdr.length(); i++) {
            if (cdr.getJSONObject(i).getString("extra").equals(r.str("extra"))) {
                cdr.remove(i);
                return ApiServer.ok().put("update_id", r.str("extra"));
            }
        }
        return ApiServer.fail("This record is no longer there");
    }

    /** cid: the record whose caller is blocked on the account's number that took it (did). */
    static JSONObject addBlock(ApiRequest r) throws JSONException {
        JSONObject c = record(r.account, r.str("cid"));
        if (c == null || !c.getString("location").startsWith("incoming")) {
            return ApiServer.fail("Only the caller of an incoming record can be blocked");
        }
        String did = c.getString("other");
        if (!r.account.has("blocks")) r.account.put("blocks", new JSONObject());
        JSONObject blocks = r.account.getJSONObject("blocks");
        if (!blocks.has(did)) blocks.put(did, new JSONArray());
        JSONArray list = blocks.getJSONArray(did);
        boolean known = false;
        for (int i = 0; i < list.length(); i++) known |= list.getString(i).equals(c.getString("dest"));
        if (!known) list.put(c.getString("dest"));
        return ApiServer.ok().put("add_block", "Y").put("did", did);
    }

    static JSONObject record(JSONObject account, String extra) throws JSONException {
        for (JSONObject c : SessionApi.records(account)) {
            if (c.getString("extra").equals(extra)) return c;
        }
        return null;
    }

    private static byte[] file(String name) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("data/" + name)) {
            return in.readAllBytes();
        }
    }
}
