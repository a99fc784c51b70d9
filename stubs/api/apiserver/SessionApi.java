// Stand-in for the provider's API server: the session group (sign-in, account summary, tab badges,
// call and SMS records, languages, rates). Rates come from data/rates.json, accounts from data/accounts.json.
package apiserver;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SessionApi {
    /** The languages the settings screen offers (MyObject.languageMap keys). */
    static final List<String> LANGUAGES = Arrays.asList("en", "es", "zh", "zh-Hant", "fr", "ar", "ru", "de",
            "ja", "pt", "hi", "in", "ms", "ko", "it", "tr", "th", "vi", "nl", "el", "pl", "ro", "sv", "uk");

    static void register(ApiServer s) {
        JSONArray rates = ApiServer.data("rates").optJSONArray("rates");
        s.onAnonymous("login", SessionApi::login);
        s.on("autologin", SessionApi::autologin);
        s.on("profile", SessionApi::profile);
        s.on("mytabbar", SessionApi::mytabbar);
        s.on("cdr", SessionApi::cdr);
        s.onAnonymous("forgot_password", SessionApi::forgotPassword);
        s.onAnonymous("rate_list", r -> rateList(r, rates));
        s.onAnonymous("get_rate", r -> getRate(r, rates));
        s.on("update_language", SessionApi::updateLanguage);
    }

    /** email + password: the SIP account of an active account; status for one without service. */
    static JSONObject login(ApiRequest r) throws JSONException {
        JSONObject a = r.server.account(r.str("email"));
        if (a == null || !a.getString("password").equals(r.str("password"))) {
            return ApiServer.fail("Wrong email or password");
        }
        return signedIn(a);
    }

    /** username + tdata, where tdata is the account's key (MyObject.GenKey(email)). */
    static JSONObject autologin(ApiRequest r) throws JSONException {
        if (!ApiServer.sign(r.username).equals(r.str("tdata"))) {
            return ApiServer.fail("Please sign in again");
        }
        return signedIn(r.account);
    }

    private static JSONObject signedIn(JSONObject a) throws JSONException {
        if (!a.getString("status").equals("active")) {
            return new JSONObject().put("success", 2).put("email", a.getString("email"))
                    .put("status", unread(a) > 0 ? "NewMessage" : "Processing");
        }
        return ApiServer.ok().put("email", a.getString("email")).put("username", a.getString("sip_username"))
                .put("password", a.getString("sip_password")).put("regioncode", a.getString("regioncode"));
    }

    /** The account summary the settings screen shows; keeps the device token it sends. */
    static JSONObject profile(ApiRequest r) throws JSONException {
        JSONObject a = r.account;
        if (r.body.has("device")) a.put("device", r.str("device"));
        int unread = unread(a);
        int prompt = a.optInt("prompt", 0);
        JSONObject reply = ApiServer.ok().put("email", a.getString("email"))
                .put("credit", a.getString("credit"))
                .put("full_did", NumbersApi.fullDid(a))
                .put("plan_name", a.getString("plan_name"))
                .put("language", a.getString("language"))
                .put("tariff", a.getString("tariff"))
                .put("context", a.getString("context"))
                .put("auto_prefix", a.getString("auto_prefix"))
                .put("country_name", a.getString("country_name"))
                .put("country_code", a.getString("country_code"))
                .put("new_message", prompt > 0 ? prompt : (unread > 0 ? 1 : 0));
        int voicemail = 0;
        for (JSONObject c : records(a)) {
            if (c.getString("voicemail").equals("yes") && !c.getString("addon").equals("listen")) voicemail++;
        }
        return reply.put("voicemail", Integer.toString(voicemail));
    }

    /** badge_2: unseen call and SMS records; badge_3: unread support messages. */
    static JSONObject mytabbar(ApiRequest r) throws JSONException {
        int unseen = 0;
        for (JSONObject c : records(r.account)) {
            if (c.getString("addon").equals("new")) unseen++;
        }
        return ApiServer.ok().put("badge_2", Integer.toString(unseen))
                .put("badge_3", Integer.toString(unread(r.account)));
    }

    /**
     * The account's records, newest first, calltime in the caller's zone (timezone_seconds).
     * cdr_type "1" calls, "2" SMS, "4" voicemail, anything else all records.
     */
    static JSONObject cdr(ApiRequest r) throws JSONException {
        String type = r.str("cdr_type");
        int offset = r.str("timezone_seconds").matches("-?\\d+") ? Integer.parseInt(r.str("timezone_seconds")) : 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(new SimpleTimeZone(offset * 1000, "caller"));
        List<JSONObject> list = records(r.account);
        list.sort((x, y) -> y.optString("time").compareTo(x.optString("time")));
        JSONArray calls = new JSONArray();
        for (JSONObject c : list) {
            boolean wanted = type.equals("4") ? c.getString("voicemail").equals("yes")
                    : !(type.equals("1") || type.equals("2")) || c.getString("cdr_type").equals(type);
            if (!wanted) continue;
            JSONObject row = new JSONObject(c.toString());
            row.remove("time");
            row.put("calltime", format.format(Date.from(Instant.parse(c.getString("time")))));
            row.put("destname", ContactsApi.nameFor(r.account, c.getString("dest"), c.getString("destname")));
            calls.put(row);
        }
        return ApiServer.ok().put("callingcode", r.account.getString("callingcode")).put("calls", calls);
    }

    static JSONObject forgotPassword(ApiRequest r) throws JSONException {
        JSONObject a = r.server.account(r.str("email"));
        if (a == null) return ApiServer.fail("No account uses this email");
        return ApiServer.ok().put("email", a.getString("email"))
                .put("message", "Password reset instructions were sent to " + a.getString("email"));
    }

    /** Popular destinations at the caller's plan (standard for the anonymous user). */
    static JSONObject rateList(ApiRequest r, JSONArray rates) throws JSONException {
        int tariff = r.account == null ? 1 : r.account.optInt("tariff", 1);
        int plan = tariff >= 1 && tariff <= 3 ? tariff : 1;
        JSONArray lists = new JSONArray();
        for (int i = 0; i < rates.length(); i++) {
            JSONObject rate = rates.getJSONObject(i);
            if (rate.optBoolean("popular")) {
                lists.put(new JSONObject().put("name", rate.getString("name"))
                        .put("rate", rate.getJSONArray("rate").getString(plan - 1)));
            }
        }
        return ApiServer.ok().put("lists", lists);
    }

    /** The rate of the longest matching prefix of number (8 to 20 digits; an 00 or 011 exit code is dropped) at plan 1, 2 or 3. */
    static JSONObject getRate(ApiRequest r, JSONArray rates) throws JSONException {
        if (!r.str("number").matches("\\d{8,20}")) return ApiServer.fail("Please enter a valid number");
        String number = r.str("number").replaceFirst("^(00|011)", "");
        int plan = r.body.optInt("plan", 0);
        if (plan < 1 || plan > 3) return ApiServer.fail("Unknown plan");
        JSONObject best = null;
        for (int i = 0; i < rates.length(); i++) {
            JSONObject rate = rates.getJSONObject(i);
            if (number.startsWith(rate.getString("prefix"))
                    && (best == null || rate.getString("prefix").length() > best.getString("prefix").length())) {
                best = rate;
            }
        }
        if (best == null) return ApiServer.fail("No rate for this number");
        return ApiServer.ok().put("name", best.getString("name")).put("rate", best.getJSONArray("rate").getString(plan - 1));
    }

    static JSONObject updateLanguage(ApiRequest r) throws JSONException {
        String language = r.str("language");
        if (!LANGUAGES.contains(language)) return ApiServer.fail("Please choose a language");
        r.account.put("language", language);
        return ApiServer.ok().put("language", language);
    }

    static List<JSONObject> records(JSONObject account) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray cdr = account.getJSONArray("cdr");
        for (int i = 0; i < cdr.length(); i++) list.add(cdr.getJSONObject(i));
        return list;
    }

    static int unread(JSONObject account) throws JSONException {
        int n = 0;
        JSONArray messages = account.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getString("is_read").equals("N")) n++;
        }
        return n;
    }
}
