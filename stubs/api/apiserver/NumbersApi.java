// Stand-in for the provider's API server: the numbers group (numbers on offer, buying them, the
// registration form, an account's numbers and requests, forwarding, blocks, usage, phone plans).
// The offer and the seed of each account come from data/numbers.json; an account's state is kept
// on its account object: numbers (the profile's full_did rows, with each number's settings),
// requests, blocks (number -> blocked numbers), callerid, phone_plan and plan_name. Credit changes go
// through SettingsApi.changeCredit (a transaction each); a number's switches and tones are saved by
// SettingsApi's update_did.
package apiserver;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NumbersApi {
    static final List<String> PERIODS = Arrays.asList("1", "2", "3", "6", "9", "12");

    private final JSONObject seed = ApiServer.data("numbers");
    /** Numbers on offer; a bought or requested number leaves it, a cancelled request comes back. */
    private final JSONArray offer;

    private NumbersApi(ApiServer s) throws JSONException {
        offer = seed.getJSONArray("numbers");
        for (JSONObject a : s.accounts.values()) {
            attach(a, seed.getJSONObject("accounts").optJSONObject(a.optString("email").toLowerCase()));
        }
    }

    static void register(ApiServer s) {
        NumbersApi n;
        try {
            n = new NumbersApi(s);
        } catch (JSONException e) {
            throw new IllegalStateException("data/numbers.json", e);
        }
        s.onAnonymous("country_list", n::countryList);
        s.onAnonymous("area_list", n::areaList);
        s.onAnonymous("number_list", n::numberList);
        s.onAnonymous("number_info", r -> n.numberInfo(state(r)));
        on(s, "buy_number", n::buyNumber);
        on(s, "cancel_request", n::cancelRequest);
        on(s, "form_fetch", n::formFetch);
        on(s, "form_update", n::formUpdate);
        on(s, "buy_plan", n::buyPlan);
        on(s, "get_plan", NumbersApi::getPlan);
        on(s, "mynumber_info", NumbersApi::mynumberInfo);
        on(s, "set_callerid", NumbersApi::setCallerid);
        on(s, "cancel_number", NumbersApi::cancelNumber);
        on(s, "update_callforward", NumbersApi::updateCallforward);
        on(s, "mynumber_blocklist", NumbersApi::blocklist);
        on(s, "mynumber_removeblock", NumbersApi::removeblock);
        on(s, "mynumber_usage", NumbersApi::usage);
        on(s, "extend_number", NumbersApi::extendNumber);
    }

    /** Adds an endpoint for signed-in accounts whose account has this group's state. */
    private static void on(ApiServer s, String name, ApiServer.Endpoint e) {
        s.on(name, r -> e.answer(state(r)));
    }

    /** The request, its account (if any) given this group's state first: an account added later starts empty. */
    private static ApiRequest state(ApiRequest r) throws JSONException {
        if (r.account != null && !r.account.has("requests")) attach(r.account, null);
        return r;
    }

    /** Adds this group's seed to an account: settings of its numbers, requests, blocks, caller ID. */
    private static void attach(JSONObject a, JSONObject mine) throws JSONException {
        if (mine == null) mine = new JSONObject();
        JSONArray numbers = a.optJSONArray("numbers");
        if (numbers == null) a.put("numbers", numbers = new JSONArray());
        JSONObject settings = mine.optJSONObject("numbers");
        for (int i = 0; i < numbers.length(); i++) {
            JSONObject number = numbers.getJSONObject(i);
            JSONObject extra = settings == null ? null : settings.optJSONObject(number.getString("name"));
            if (extra == null) extra = newNumber("0", "Yes", "No");
            for (Iterator<String> k = extra.keys(); k.hasNext(); ) {
                String key = k.next();
                number.put(key, extra.get(key));
            }
        }
        a.put("requests", mine.optJSONArray("requests") == null ? new JSONArray() : mine.getJSONArray("requests"));
        if (!a.has("blocks")) a.put("blocks", mine.optJSONObject("blocks") == null ? new JSONObject() : mine.getJSONObject("blocks"));
        a.put("callerid", mine.optString("callerid", ""));
    }

    /** The profile's full_did: active numbers, then requests as "number (DID status)". */
    static JSONArray fullDid(JSONObject a) throws JSONException {
        if (!a.has("requests")) attach(a, null);
        JSONArray rows = new JSONArray();
        JSONArray numbers = a.getJSONArray("numbers");
        for (int i = 0; i < numbers.length(); i++) {
            JSONObject n = numbers.getJSONObject(i);
            rows.put(new JSONObject().put("name", n.getString("name")).put("detail", n.getString("detail")));
        }
        JSONArray requests = a.optJSONArray("requests");
        for (int i = 0; requests != null && i < requests.length(); i++) {
            JSONObject q = requests.getJSONObject(i);
            rows.put(new JSONObject().put("name", q.getString("phone_number") + " (" + q.getString("status") + ")")
                    .put("detail", String.join("!", q.getString("phone_number"), q.getString("from"),
                            q.getString("iso2"), q.getString("area_code"), q.getString("area_name"))));
        }
        return rows;
    }

    JSONObject countryList(ApiRequest r) throws JSONException {
        return ApiServer.ok().put("lists", seed.getJSONArray("countries"));
    }

    /** The country's areas that have a number matching the filter. */
    JSONObject areaList(ApiRequest r) throws JSONException {
        String did = r.str("did");
        JSONArray areas = seed.getJSONObject("areas").optJSONArray(did);
        if (areas == null || did.equals("plan")) return ApiServer.fail("Unknown country");
        JSONArray lists = new JSONArray();
        for (int i = 0; i < areas.length(); i++) {
            JSONObject area = areas.getJSONObject(i);
            if (offered(did, area.getString("area_code"), r).length() > 0) lists.put(area);
        }
        return ApiServer.ok().put("did", did).put("lists", lists);
    }

    /** The area's numbers that match the filter; a plan key as did lists the plan's numbers. */
    JSONObject numberList(ApiRequest r) throws JSONException {
        String did = r.str("did");
        if (seed.getJSONObject("plans").has(did)) did = "plan";
        JSONArray lists = new JSONArray();
        JSONArray found = offered(did, r.str("area_code"), r);
        for (int i = 0; i < found.length(); i++) {
            JSONObject n = found.getJSONObject(i);
            lists.put(new JSONObject().put("phone_number", n.getString("phone_number")).put("from", n.getString("from"))
                    .put("setup_amount", n.getString("setup_amount")).put("monthly_amount", n.getString("monthly_amount"))
                    .put("extra", extra(n)));
        }
        return ApiServer.ok().put("lists", lists);
    }

    /** An offered number's details, or the state of the account's request for it. */
    JSONObject numberInfo(ApiRequest r) throws JSONException {
        String number = r.str("number");
        JSONObject q = r.account == null ? null : find(r.account.getJSONArray("requests"), "phone_number", number);
        if (q != null) {
            JSONObject reply = details(q).put("status", q.getString("status"));
            if (q.optString("extra").length() > 0) reply.put("extra", q.getString("extra"));
            return reply;
        }
        JSONObject n = find(offer, "phone_number", number);
        if (n == null || n.getString("did").equals("plan")) return unavailable();
        return details(n).put("status", "available");
    }

    /**
     * Buys an offered number when the credit covers setup and first month (success 2), or opens a
     * request for a number that needs registration (success 3). A request still waiting for its
     * documents answers success 2 with a message: the form is next.
     */
    JSONObject buyNumber(ApiRequest r) throws JSONException {
        String number = r.str("number");
        JSONObject a = r.account;
        if (find(a.getJSONArray("numbers"), "name", number) != null) return ApiServer.fail("This number is already yours");
        JSONObject q = find(a.getJSONArray("requests"), "phone_number", number);
        if (q != null) {
            if (!q.getString("status").equals("DID Requested")) return ApiServer.fail("Your request is being processed");
            return new JSONObject().put("success", 2)
                    .put("error_message", seed.getJSONObject("document_messages").getString(q.getString("document")));
        }
        JSONObject n = find(offer, "phone_number", number);
        if (n == null || n.getString("did").equals("plan")) return unavailable();
        BigDecimal price = money(n.getString("setup_amount")).add(money(n.getString("monthly_amount")));
        BigDecimal credit = SettingsApi.credit(a);
        if (credit.compareTo(price) < 0) {
            return ApiServer.fail("no_enough_credit").put("diff", price.subtract(credit).setScale(2).toPlainString());
        }
        remove(offer, n);
        if (!n.getString("document").equals("No")) {
            JSONObject request = new JSONObject(n.toString()).put("status", "DID Requested")
                    .put("iso2", find(seed.getJSONArray("countries"), "did", n.getString("did")).getString("iso2"))
                    .put("area_name", areaName(n))
                    .put("form", new JSONObject());
            a.getJSONArray("requests").put(request);
            return new JSONObject().put("success", 3).put("request", "DID Requested");
        }
        SettingsApi.changeCredit(a, price.negate(), "Number " + number + ", setup and 1 month");
        a.getJSONArray("numbers").put(newNumber(n.getString("monthly_amount"), n.getBoolean("voice") ? "Yes" : "No",
                smsText(n)).put("name", number).put("detail", areaName(n)));
        if (r.body.has("device")) a.put("device", r.str("device"));
        return new JSONObject().put("success", 2).put("did", number);
    }

    /** Withdraws the account's request for the number; the number is offered again. */
    JSONObject cancelRequest(ApiRequest r) throws JSONException {
        JSONObject q = find(r.account.getJSONArray("requests"), "phone_number", r.str("number"));
        if (q == null) return ApiServer.ok().put("request", "none");
        remove(r.account.getJSONArray("requests"), q);
        JSONObject n = new JSONObject(q.toString());
        for (String key : new String[]{"status", "extra", "iso2", "area_name", "form"}) n.remove(key);
        offer.put(n);
        return ApiServer.ok().put("request", "cancelled");
    }

    /** The request's form; stored documents as addresses this server serves. */
    JSONObject formFetch(ApiRequest r) throws JSONException {
        JSONObject q = find(r.account.getJSONArray("requests"), "phone_number", r.str("number"));
        if (q == null) return ApiServer.fail("There is no request for this number");
        JSONObject form = q.getJSONObject("form");
        JSONObject reply = ApiServer.ok();
        for (String key : new String[]{"name", "phone", "address", "city", "state", "country", "postal", "usage_desc"}) {
            reply.put(key, form.optString(key));
        }
        JSONObject images = seed.getJSONObject("images");
        for (String key : new String[]{"doc1", "doc2", "doc3"}) {
            String file = form.optString(key);
            // Seed documents are served once the server runs; uploaded ones are served on upload.
            if (images.has(file)) r.server.serve("numbers/" + file, "image/png", Base64.getDecoder().decode(images.getString(file)));
            reply.put(key, file.isEmpty() ? "" : r.server.baseUrl() + "numbers/" + file);
        }
        return reply;
    }

    /** Stores the form and its documents (JPEG in Base64); the request goes to review. */
    JSONObject formUpdate(ApiRequest r) throws JSONException {
        String number = r.str("number");
        JSONObject q = find(r.account.getJSONArray("requests"), "phone_number", number);
        if (q == null) return ApiServer.fail("There is no request for this number");
        if (q.getString("status").equals("DID Processed")) return ApiServer.fail("Your documents have been approved");
        if (r.str("name").isEmpty() || r.str("phone").isEmpty() || r.str("address").isEmpty()) {
            return ApiServer.fail("Please fill in the form");
        }
        JSONObject form = new JSONObject();
        for (String key : new String[]{"name", "phone", "address", "city", "state", "country", "postal", "usage_desc"}) {
            form.put(key, r.str(key));
        }
        for (String key : new String[]{"doc1", "doc2", "doc3"}) {
            String file = "";
            if (!r.str(key).isEmpty()) {
                file = number + "-" + key + ".jpg";
                r.server.serve("numbers/" + file, "image/jpeg", Base64.getMimeDecoder().decode(r.str(key)));
            }
            form.put(key, file);
        }
        q.put("form", form).put("status", "DID Submitted").remove("extra");
        return ApiServer.ok().put("request", "DID Submitted");
    }

    /** Buys a phone plan with one of the plan's numbers, paid from the credit. */
    JSONObject buyPlan(ApiRequest r) throws JSONException {
        JSONObject plan = seed.getJSONObject("plans").optJSONObject(r.str("plan"));
        JSONObject a = r.account;
        if (plan == null) return ApiServer.fail("Unknown plan");
        if (a.has("phone_plan")) return ApiServer.fail("You already have a phone plan");
        JSONObject n = find(offer, "phone_number", r.str("number"));
        if (n == null || !n.getString("did").equals("plan")) return ApiServer.fail("This number is no longer available");
        BigDecimal price = money(plan.getString("price"));
        if (SettingsApi.credit(a).compareTo(price) < 0) return ApiServer.fail("No enough credit to buy this plan");
        remove(offer, n);
        SettingsApi.changeCredit(a, price.negate(), plan.getString("name"));
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        a.getJSONArray("numbers").put(newNumber("0", "Yes", smsText(n)).put("name", n.getString("phone_number"))
                .put("detail", areaName(n)).put("due", today.plusMonths(1).toString()));
        a.put("phone_plan", new JSONObject().put("plan", r.str("plan")).put("number", n.getString("phone_number"))
                .put("status", "Plan Done").put("startdate", today.toString()).put("stopdate", today.plusMonths(1).toString()));
        a.put("plan_name", plan.getString("name"));
        return ApiServer.ok().put("plan", r.str("plan"));
    }

    static JSONObject getPlan(ApiRequest r) throws JSONException {
        JSONObject plan = r.account.optJSONObject("phone_plan");
        if (plan == null) return ApiServer.fail("You have no phone plan");
        return ApiServer.ok().put("plan", plan.getString("plan")).put("number", plan.getString("number"))
                .put("status", plan.getString("status")).put("startdate", plan.getString("startdate"))
                .put("stopdate", plan.getString("stopdate"));
    }

    static JSONObject mynumberInfo(ApiRequest r) throws JSONException {
        JSONObject n = mine(r);
        if (n == null) return ApiServer.fail("This number is not on your account");
        String forward = n.getString("forward");
        // A connected number with calls on record has a usage report (status U).
        String status = n.getString("status").equals("C") && !calls(r.account, n).isEmpty() ? "U" : n.getString("status");
        return ApiServer.ok().put("did", n.getString("name")).put("status", status)
                .put("fee", n.getString("fee")).put("v_rate", forward.isEmpty() ? n.getString("voice") : "To " + forward)
                .put("s_rate", n.getString("sms")).put("due", n.getString("due"))
                .put("voicetone", n.getString("voicetone")).put("smstone", n.getString("smstone"))
                .put("receive_calls", n.getString("receive_calls")).put("ringtone_calls", n.getString("ringtone_calls"))
                .put("voicemail", SettingsApi.own(r.account).getInt("voicemail_enabled") == 1 ? "yes" : "no");
    }

    static JSONObject setCallerid(ApiRequest r) throws JSONException {
        JSONObject n = mine(r);
        if (n == null) return ApiServer.fail("This number is not on your account");
        r.account.put("callerid", n.getString("name"));
        return ApiServer.ok().put("callerid", n.getString("name"));
    }

    /** Gives up a number: it leaves the account with its blocks (and the caller ID if it was that). */
    static JSONObject cancelNumber(ApiRequest r) throws JSONException {
        JSONObject n = mine(r);
        if (n == null) return ApiServer.fail("This number is not on your account");
        remove(r.account.getJSONArray("numbers"), n);
        r.account.getJSONObject("blocks").remove(n.getString("name"));
        if (r.account.optString("callerid").equals(n.getString("name"))) r.account.put("callerid", "");
        return ApiServer.ok().put("cancel_number", n.getString("name"));
    }

    /** forward: 8 to 15 digits (an optional +), not the number itself; "none" removes it. */
    static JSONObject updateCallforward(ApiRequest r) throws JSONException {
        JSONObject n = mine(r);
        if (n == null) return ApiServer.fail("This number is not on your account");
        String forward = r.str("forward");
        if (forward.equals("none")) {
            n.put("forward", "");
        } else if (!forward.matches("\\+?\\d{8,15}") || forward.replace("+", "").equals(n.getString("name"))) {
            return ApiServer.fail("Please enter a valid number to forward to");
        } else {
            n.put("forward", forward);
        }
        return ApiServer.ok().put("forward", n.getString("forward"));
    }

    /** The number's blocked callers; bid is "number/blocked". */
    static JSONObject blocklist(ApiRequest r) throws JSONException {
        JSONObject n = mine(r);
        if (n == null) return ApiServer.fail("This number is not on your account");
        JSONArray blocked = r.account.getJSONObject("blocks").optJSONArray(n.getString("name"));
        JSONArray lists = new JSONArray();
        for (int i = 0; blocked != null && i < blocked.length(); i++) {
            lists.put(new JSONObject().put("number", blocked.getString(i)).put("bid", n.getString("name") + "/" + blocked.getString(i)));
        }
        return ApiServer.ok().put("lists", lists);
    }

    static JSONObject removeblock(ApiRequest r) throws JSONException {
        String[] bid = r.str("bid").split("/", 2);
        JSONArray blocked = r.account.getJSONObject("blocks").optJSONArray(bid[0]);
        for (int i = 0; blocked != null && bid.length == 2 && i < blocked.length(); i++) {
            if (blocked.getString(i).equals(bid[1])) {
                blocked.remove(i);
                return ApiServer.ok().put("remove_block", bid[1]);
            }
        }
        return ApiServer.fail("This caller is not blocked");
    }

    /**
     * The number's calls by day (UTC) from the account's call records: minutes rounded up, the
     * cost, and status "paid" when the day cost anything ("" otherwise).
     */
    static JSONObject usage(ApiRequest r) throws JSONException {
        JSONObject n = mine(r);
        if (n == null) return ApiServer.fail("This number is not on your account");
        Map<String, long[]> days = new TreeMap<>();
        for (JSONObject c : calls(r.account, n)) {
            long[] day = days.computeIfAbsent(c.getString("time").substring(0, 10), k -> new long[2]);
            String[] mmss = c.getString("duration").split(":");
            if (mmss.length == 2) day[0] += Long.parseLong(mmss[0]) * 60 + Long.parseLong(mmss[1]);
            day[1] += money(c.getString("charge")).movePointRight(2).longValue();
        }
        JSONArray lists = new JSONArray();
        for (Map.Entry<String, long[]> day : days.entrySet()) {
            lists.put(new JSONObject().put("date", day.getKey()).put("minutes", Long.toString((day.getValue()[0] + 59) / 60))
                    .put("cost", BigDecimal.valueOf(day.getValue()[1], 2).toPlainString())
                    .put("status", day.getValue()[1] > 0 ? "paid" : ""));
        }
        return ApiServer.ok().put("lists", lists);
    }

    /** The account's call records (not SMS) on the number. */
    private static List<JSONObject> calls(JSONObject a, JSONObject n) throws JSONException {
        List<JSONObject> calls = SessionApi.records(a);
        calls.removeIf(c -> !c.optString("cdr_type").equals("1") || !c.optString("other").equals(n.optString("name")));
        return calls;
    }

    /** Moves the due date by the period's months; the monthly fee of each month is charged. */
    static JSONObject extendNumber(ApiRequest r) throws JSONException {
        JSONObject n = mine(r);
        if (n == null) return ApiServer.fail("This number is not on your account");
        if (!PERIODS.contains(r.str("period"))) return ApiServer.fail("Please choose a period");
        int months = Integer.parseInt(r.str("period"));
        BigDecimal price = money(n.getString("fee")).multiply(BigDecimal.valueOf(months));
        if (SettingsApi.credit(r.account).compareTo(price) < 0) {
            return ApiServer.fail("Your credit is too low to extend this number");
        }
        SettingsApi.changeCredit(r.account, price.negate(), "Number " + n.getString("name") + ", " + months + (months == 1 ? " month" : " months"));
        LocalDate due = n.getString("due").isEmpty() ? LocalDate.now(ZoneOffset.UTC) : LocalDate.parse(n.getString("due"));
        n.put("due", due.plusMonths(months).toString());
        return ApiServer.ok().put("due", n.getString("due"));
    }

    private static JSONObject newNumber(String fee, String voice, String sms) throws JSONException {
        return new JSONObject().put("status", "C").put("fee", fee).put("voice", voice).put("sms", sms)
                .put("due", LocalDate.now(ZoneOffset.UTC).plusMonths(1).toString()).put("voicetone", "default")
                .put("smstone", "default").put("receive_calls", "Y").put("ringtone_calls", "N")
                .put("forward", "");
    }

    /** The number_info keys of an offered or requested number. */
    private JSONObject details(JSONObject n) throws JSONException {
        String document = n.getString("document");
        return ApiServer.ok().put("phone_number", n.getString("phone_number"))
                .put("country_area", countryName(n.getString("did")) + " - " + areaName(n))
                .put("setup_amount", n.getString("setup_amount")).put("monthly_amount", n.getString("monthly_amount"))
                .put("v_rate", n.getBoolean("voice") ? "Yes" : "No").put("s_rate", smsText(n))
                .put("document", document)
                .put("document_message", seed.getJSONObject("document_messages").optString(document, ""));
    }

    /** Offered numbers of the country and area that match pfunc, ptype and pdoc ("" or "any": all). */
    private JSONArray offered(String did, String areaCode, ApiRequest r) throws JSONException {
        String func = r.str("pfunc"), type = r.str("ptype"), doc = r.str("pdoc");
        JSONArray found = new JSONArray();
        for (int i = 0; i < offer.length(); i++) {
            JSONObject n = offer.getJSONObject(i);
            if (!n.getString("did").equals(did) || !n.getString("area_code").equals(areaCode)) continue;
            boolean funcOk = func.isEmpty() || func.equals("any") || (func.equals("voice") && n.getBoolean("voice"))
                    || (func.equals("sms") && !n.getString("sms").equals("n")) || (func.equals("mms") && n.getBoolean("mms"));
            boolean typeOk = type.isEmpty() || type.equals("any") || type.equals(n.getString("type"));
            String document = n.getString("document");
            boolean docOk = doc.isEmpty() || doc.equals("any") || (doc.equals("none") && document.equals("No"))
                    || (doc.equals("address") && document.equals("Address")) || (doc.equals("document") && document.equals("Yes"));
            if (funcOk && typeOk && docOk) found.put(n);
        }
        return found;
    }

    /** Voice, SMS (y send and receive, b receive only) and registration marks, e.g. "yyn". */
    private static String extra(JSONObject n) throws JSONException {
        return (n.getBoolean("voice") ? "y" : "n") + n.getString("sms") + (n.getString("document").equals("No") ? "n" : "y");
    }

    private static String smsText(JSONObject n) throws JSONException {
        switch (n.getString("sms")) {
            case "y": return "Yes";
            case "b": return "Beta: receive only";
            default: return "No";
        }
    }

    private String areaName(JSONObject n) throws JSONException {
        JSONObject area = find(seed.getJSONObject("areas").getJSONArray(n.getString("did")), "area_code", n.getString("area_code"));
        return area.getString("area_name");
    }

    private String countryName(String did) throws JSONException {
        JSONObject country = find(seed.getJSONArray("countries"), "did", did);
        return country == null ? "United States" : country.getString("region");
    }

    private static JSONObject unavailable() throws JSONException {
        return ApiServer.fail("This number is no longer available").put("unavailable", "yes");
    }

    /** The signed-in account's active number named by the request's "number". */
    private static JSONObject mine(ApiRequest r) throws JSONException {
        return find(r.account.getJSONArray("numbers"), "name", r.str("number"));
    }

    static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && o.optString(key).equals(value)) return o;
        }
        return null;
    }

    private static void remove(JSONArray list, JSONObject item) {
        for (int i = 0; i < list.length(); i++) {
            if (list.opt(i) == item) {
                list.remove(i);
                return;
            }
        }
    }

    /** "$12.50", "12.50" or "0" as an amount. */
    static BigDecimal money(String text) {
        return new BigDecimal(text.replace("$", "").trim());
    }
}
