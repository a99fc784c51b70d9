// Stand-in for the provider's API server: the settings group (auto prefix, voice prompt, rate plan,
// voicemail, greeting, notifications, profile changes, account removal, transactions, credit purchase,
// a number's tones). Per-account settings come from data/settings.json and are attached to the
// account object at its first use here.
package apiserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SettingsApi {
    private static final JSONObject SEED = ApiServer.data("settings");
    /** MyObject.voicepromptMap keys. */
    static final List<String> VOICE_PROMPTS = Arrays.asList("a2billing-noprompt", "en", "es", "zh", "fr", "ru",
            "br", "de", "a2billing-disable");
    /** The client's rule (ProfileFragment.isPasswordValid): 6-15 letters and digits, at least one of each. */
    private static final String PASSWORD_RULE = "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{6,15}$";
    private static final Pattern AUTOPREFIX = Pattern.compile("\\+(\\d+) .* \\(([A-Z]{2})\\)");

    static void register(ApiServer s) {
        s.on("update_autoprefix", SettingsApi::updateAutoprefix);
        s.on("update_voiceprompt", SettingsApi::updateVoiceprompt);
        s.on("update_rateplan", SettingsApi::updateRateplan);
        s.on("count_vm", SettingsApi::countVm);
        s.on("update_voicemail", SettingsApi::updateVoicemail);
        s.on("update_vm", SettingsApi::updateVm);
        s.on("delete_vm", SettingsApi::deleteVm);
        s.on("upload_greeting", SettingsApi::uploadGreeting);
        s.on("get_notif", SettingsApi::getNotif);
        s.on("update_notif", SettingsApi::updateNotif);
        s.on("send_test_notif", SettingsApi::sendTestNotif);
        s.onAnonymous("changeprofile", SettingsApi::changeProfile);
        s.on("removeaccount", SettingsApi::removeAccount);
        s.on("trans_list", SettingsApi::transList);
        s.onAnonymous("buy_android_credit", SettingsApi::buyAndroidCredit);
        s.on("update_did", SettingsApi::updateDid);
    }

    /**
     * The shared way to change an account's credit: every change leaves a transaction.
     * amount is in dollars, negative for a charge.
     */
    static void changeCredit(JSONObject account, BigDecimal amount, String description) throws JSONException {
        own(account);
        BigDecimal credit = credit(account).add(amount).setScale(2, RoundingMode.HALF_UP);
        account.put("credit", "$" + credit.toPlainString());
        account.getJSONArray("transactions").put(new JSONObject()
                .put("time", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
                .put("description", description)
                .put("amount", amount.setScale(2, RoundingMode.HALF_UP).toPlainString()));
    }

    /** The account's credit in dollars (its "credit" is text like "$12.50"). */
    static BigDecimal credit(JSONObject account) throws JSONException {
        return new BigDecimal(account.getString("credit").replace("$", ""));
    }

    /** Attaches the account's settings from data/settings.json (new_account when it has none). */
    static JSONObject own(JSONObject account) throws JSONException {
        if (!account.has("notif")) {
            JSONObject seed = SEED.getJSONObject("accounts").optJSONObject(account.getString("email").toLowerCase());
            copyInto(account, seed != null ? seed : SEED.getJSONObject("new_account"));
        }
        return account;
    }

    private static void copyInto(JSONObject target, JSONObject source) throws JSONException {
        JSONObject copy = new JSONObject(source.toString());
        for (Iterator<String> keys = copy.keys(); keys.hasNext(); ) {
            String key = keys.next();
            target.put(key, copy.get(key));
        }
    }

    /** autoprefix "No Prefix Mode" or "+44 United Kingdom (GB)"; replies the region as countrycode. */
    static JSONObject updateAutoprefix(ApiRequest r) throws JSONException {
        JSONObject a = r.account;
        String region = "";
        String code = "";
        if (!r.str("autoprefix").equals("No Prefix Mode")) {
            Matcher m = AUTOPREFIX.matcher(r.str("autoprefix"));
            if (!m.matches()) return ApiServer.fail("Please choose a country");
            region = m.group(2);
            code = m.group(1);
            if (!code.equals(Integer.toString(PhoneNumberUtil.getInstance().getCountryCodeForRegion(region)))) {
                return ApiServer.fail("Please choose a country");
            }
        }
        a.put("auto_prefix", code).put("callingcode", code).put("country_code", region).put("regioncode", region)
                .put("country_name", region.isEmpty() ? "" : new Locale("en", region).getDisplayCountry(Locale.ENGLISH));
        return ApiServer.ok().put("countrycode", region);
    }

    static JSONObject updateVoiceprompt(ApiRequest r) throws JSONException {
        if (!VOICE_PROMPTS.contains(r.str("voiceprompt"))) return ApiServer.fail("Please choose a voice prompt");
        r.account.put("context", r.str("voiceprompt"));
        return ApiServer.ok();
    }

    /** rateplan "1" standard, "2" premium, "3" gold; a special plan is not changed here. */
    static JSONObject updateRateplan(ApiRequest r) throws JSONException {
        if (!r.str("rateplan").matches("[123]")) return ApiServer.fail("Please choose a rate plan");
        if (!r.account.getString("tariff").matches("[123]")) return ApiServer.fail("A special plan cannot be changed");
        r.account.put("tariff", r.str("rateplan"));
        return ApiServer.ok().put("tariff", r.str("rateplan"));
    }

    /** voicemail 1 when on; new (unheard) and old (heard) voicemail counts. */
    static JSONObject countVm(ApiRequest r) throws JSONException {
        int newCount = 0;
        int oldCount = 0;
        for (JSONObject c : SessionApi.records(r.account)) {
            if (!c.getString("voicemail").equals("yes")) continue;
            if (c.getString("addon").equals("listen")) oldCount++;
            else newCount++;
        }
        return ApiServer.ok().put("voicemail", own(r.account).getInt("voicemail_enabled"))
                .put("newcount", newCount).put("oldcount", oldCount);
    }

    static JSONObject updateVoicemail(ApiRequest r) throws JSONException {
        if (!r.str("enable").matches("[YN]")) return ApiServer.fail("Please turn voicemail on or off");
        own(r.account).put("voicemail_enabled", r.str("enable").equals("Y") ? 1 : 0);
        return ApiServer.ok().put("enable", r.str("enable"));
    }

    /** Marks the voicemail with record id extra heard. */
    static JSONObject updateVm(ApiRequest r) throws JSONException {
        JSONObject c = voicemail(r);
        if (c == null) return ApiServer.fail("No such voicemail");
        c.put("addon", "listen");
        return ApiServer.ok().put("is_update", 1).put("update_id", r.str("extra"));
    }

    /** Deletes the message of the voicemail with record id extra; the call record stays. */
    static JSONObject deleteVm(ApiRequest r) throws JSONException {
        JSONObject c = voicemail(r);
        if (c == null) return ApiServer.fail("No such voicemail");
        c.put("voicemail", "no");
        return ApiServer.ok().put("update_id", r.str("extra"));
    }

    private static JSONObject voicemail(ApiRequest r) throws JSONException {
        for (JSONObject c : SessionApi.records(r.account)) {
            if (c.getString("extra").equals(r.str("extra")) && c.getString("voicemail").equals("yes")) return c;
        }
        return null;
    }

    /** greeting: the recorded file, Base64 (Android's DEFAULT flags: with line breaks). */
    static JSONObject uploadGreeting(ApiRequest r) throws JSONException {
        byte[] greeting;
        try {
            greeting = Base64.getMimeDecoder().decode(r.str("greeting"));
        } catch (IllegalArgumentException e) {
            greeting = new byte[0];
        }
        if (greeting.length == 0) return ApiServer.fail("Please record a greeting first");
        r.account.put("greeting", Base64.getEncoder().encodeToString(greeting));
        return ApiServer.ok();
    }

    static JSONObject getNotif(ApiRequest r) throws JSONException {
        JSONObject notif = own(r.account).getJSONObject("notif");
        JSONObject reply = ApiServer.ok();
        for (Iterator<String> keys = notif.keys(); keys.hasNext(); ) {
            String key = keys.next();
            reply.put(key, notif.getInt(key));
        }
        return reply;
    }

    /** message_support, did_due, plan_due, voicemail: each 0 or 1. */
    static JSONObject updateNotif(ApiRequest r) throws JSONException {
        JSONObject notif = own(r.account).getJSONObject("notif");
        JSONObject next = new JSONObject();
        for (Iterator<String> keys = notif.keys(); keys.hasNext(); ) {
            String key = keys.next();
            int value = r.body.optInt(key, -1);
            if (value != 0 && value != 1) return ApiServer.fail("Please set every notification");
            next.put(key, value);
        }
        r.account.put("notif", next);
        return ApiServer.ok().put("update", 1);
    }

    /** Records a test push to the account's device, due duration seconds from now. */
    static JSONObject sendTestNotif(ApiRequest r) throws JSONException {
        if (!Arrays.asList("10", "30", "120", "300").contains(r.str("duration"))) {
            return ApiServer.fail("Please choose when to send the test");
        }
        JSONArray sent = r.account.optJSONArray("test_notifs");
        if (sent == null) r.account.put("test_notifs", sent = new JSONArray());
        sent.put(new JSONObject().put("platform", r.str("platform")).put("device", r.account.optString("device"))
                .put("due", Instant.now().plusSeconds(Long.parseLong(r.str("duration")))
                        .truncatedTo(ChronoUnit.SECONDS).toString()));
        return ApiServer.ok().put("test_notif", r.str("duration"));
    }

    /**
     * type no_email (the anonymous user: a new account with newemail and password), fake_email (newemail and
     * the new password), pass_change (oldpassword, new password), email_change (newemail, current password).
     */
    static JSONObject changeProfile(ApiRequest r) throws JSONException {
        String type = r.str("type");
        JSONObject a = r.account;
        if ((a == null) != type.equals("no_email")) return ApiServer.fail("Please sign in again");
        String newEmail = r.str("newemail");
        boolean emailTypes = !type.equals("pass_change");
        if (emailTypes && !newEmail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return ApiServer.fail("Please enter a valid email");
        if (emailTypes && r.server.account(newEmail) != null) return ApiServer.fail("This email is already used");
        switch (type) {
            case "no_email":
                if (!r.str("password").matches(PASSWORD_RULE)) return ApiServer.fail("Please choose a valid password");
                a = new JSONObject(SEED.getJSONObject("created_account").toString())
                        .put("email", newEmail).put("password", r.str("password"))
                        .put("sip_username", "").put("sip_password", "");
                r.server.addAccount(own(a));
                return ApiServer.ok().put("email", newEmail);
            case "fake_email":
                if (!r.str("password").matches(PASSWORD_RULE)) return ApiServer.fail("Please choose a valid password");
                a.put("password", r.str("password"));
                return ApiServer.ok().put("email", rekey(r, a, newEmail));
            case "pass_change":
                if (!a.getString("password").equals(r.str("oldpassword"))) return ApiServer.fail("Wrong current password");
                if (!r.str("password").matches(PASSWORD_RULE)) return ApiServer.fail("Please choose a valid password");
                a.put("password", r.str("password"));
                return ApiServer.ok().put("email", a.getString("email"));
            case "email_change":
                if (!a.getString("password").equals(r.str("password"))) return ApiServer.fail("Wrong current password");
                return ApiServer.ok().put("email", rekey(r, a, newEmail));
            default:
                return ApiServer.fail("Unknown change");
        }
    }

    private static String rekey(ApiRequest r, JSONObject a, String newEmail) throws JSONException {
        own(a);
        r.server.accounts.remove(a.getString("email").toLowerCase());
        r.server.addAccount(a.put("email", newEmail));
        return newEmail;
    }

    static JSONObject removeAccount(ApiRequest r) throws JSONException {
        r.server.accounts.remove(r.account.getString("email").toLowerCase());
        return ApiServer.ok().put("remove", r.account.getString("email"));
    }

    /** The account's transactions, newest first, trans_date in the caller's zone (timezone_seconds). */
    static JSONObject transList(ApiRequest r) throws JSONException {
        int offset = r.str("timezone_seconds").matches("-?\\d+") ? Integer.parseInt(r.str("timezone_seconds")) : 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(new SimpleTimeZone(offset * 1000, "caller"));
        JSONArray transactions = own(r.account).getJSONArray("transactions");
        JSONArray lists = new JSONArray();
        for (int i = transactions.length() - 1; i >= 0; i--) {
            JSONObject t = transactions.getJSONObject(i);
            lists.put(new JSONObject().put("trans_date", format.format(Date.from(Instant.parse(t.getString("time")))))
                    .put("description", t.getString("description")).put("amount", t.getString("amount")));
        }
        return ApiServer.ok().put("lists", lists);
    }

    /**
     * Credits the amount of product_id once the app has consumed the purchase. For the anonymous user
     * (payload "Unknown") it creates an active account first and replies its sign-in. With a number
     * (the purchase paid for it) that number is bought too.
     */
    static JSONObject buyAndroidCredit(ApiRequest r) throws Exception {
        String amount = SEED.getJSONObject("products").optString(r.str("product_id"), "");
        if (amount.isEmpty()) return ApiServer.fail("Unknown product");
        if (r.str("token").isEmpty() || r.body.optInt("state", -1) != 0) return ApiServer.fail("The purchase is not complete");
        JSONObject a = r.account;
        if (a != null) {
            changeCredit(a, new BigDecimal(amount), "Credit purchase");
            // bought to pay for a number: that number is bought now, and named when it is the account's
            String number = r.str("number").isEmpty() ? "" : r.server.call("buy_number", r).optString("did");
            return ApiServer.ok().put("number", number);
        }
        int n = 1000001;
        while (r.server.account("u" + n + "@vx.example") != null) n++;
        String region = r.str("regioncode");
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region);
        a = new JSONObject(SEED.getJSONObject("created_account").toString())
                .put("email", "u" + n + "@vx.example").put("password", "pw" + n)
                .put("sip_username", "70" + n).put("sip_password", "sip" + n).put("status", "active")
                .put("regioncode", code == 0 ? "" : region).put("country_code", code == 0 ? "" : region)
                .put("callingcode", code == 0 ? "" : Integer.toString(code))
                .put("auto_prefix", code == 0 ? "" : Integer.toString(code))
                .put("country_name", code == 0 ? "" : new Locale("en", region).getDisplayCountry(Locale.ENGLISH));
        r.server.addAccount(own(a));
        changeCredit(a, new BigDecimal(amount), "Credit purchase");
        return ApiServer.ok().put("payment_status", "Completed").put("email", a.getString("email"))
                .put("username", a.getString("sip_username")).put("password", a.getString("sip_password"))
                .put("regioncode", a.getString("regioncode")).put("number", "");
    }

    /** A number's switches and tones: receive_calls and ringtone_calls Y or N, voicetone, smstone. */
    static JSONObject updateDid(ApiRequest r) throws JSONException {
        JSONArray numbers = r.account.getJSONArray("numbers");
        for (int i = 0; i < numbers.length(); i++) {
            JSONObject number = numbers.getJSONObject(i);
            if (!number.getString("name").equals(r.str("number"))) continue;
            if (!r.str("receive_calls").matches("[YN]") || !r.str("ringtone_calls").matches("[YN]")) {
                return ApiServer.fail("Please set the number's switches");
            }
            number.put("receive_calls", r.str("receive_calls")).put("ringtone_calls", r.str("ringtone_calls"))
                    .put("voicetone", r.str("voicetone")).put("smstone", r.str("smstone"))
                    .put("device", r.str("device"));
            return ApiServer.ok().put("did_update", r.str("number"));
        }
        return ApiServer.fail("No such number");
    }
}
