// Stand-in for the provider's API server: the phone book group. Each account keeps its contacts under
// "contacts", keyed by deviceid and recordid, seeded from data/contacts.json.
package apiserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ContactsApi {
    /** The keys MyNetwork adds to every request; update_phonenumber reads all others as number ids. */
    static final List<String> ENVELOPE = Arrays.asList("username", "time", "sign", "lc");

    static void register(ApiServer s) {
        JSONObject seed = ApiServer.data("contacts").optJSONObject("contacts");
        try {
            for (JSONObject a : s.accounts.values()) {
                JSONArray book = seed.optJSONArray(a.getString("email"));
                if (book == null) continue;
                a.put("contacts", new JSONArray(book.toString()));
                for (JSONObject c : contacts(a)) {
                    for (JSONObject n : numbers(c)) n.put("id", nextId(a));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("data/contacts.json", e);
        }
        s.on("phonebooks", ContactsApi::phonebooks);
        s.on("phonebook", ContactsApi::phonebook);
        s.on("update_phonebook", ContactsApi::updatePhonebook);
        s.on("update_phonenumber", ContactsApi::updatePhonenumber);
        s.on("delete_phonebook", ContactsApi::deletePhonebook);
    }

    /** Every contact's names and keys, in the order the list shows them (name, or company without one). */
    static JSONObject phonebooks(ApiRequest r) throws JSONException {
        List<JSONObject> list = contacts(r.account);
        list.sort((x, y) -> shown(x).compareToIgnoreCase(shown(y)));
        JSONArray lists = new JSONArray();
        for (JSONObject c : list) {
            lists.put(new JSONObject().put("firstName", c.getString("firstName")).put("lastName", c.getString("lastName"))
                    .put("company", c.getString("company")).put("deviceid", c.getString("deviceid"))
                    .put("recordid", c.getString("recordid")));
        }
        return ApiServer.ok().put("callingcode", r.account.optString("callingcode")).put("lists", lists);
    }

    /** One contact: names, the next free position, and one array of {id, number} per label. */
    static JSONObject phonebook(ApiRequest r) throws JSONException {
        JSONObject c = find(r);
        if (c == null) return ApiServer.fail("This contact is no longer in your phone book");
        JSONObject list = new JSONObject().put("firstName", c.getString("firstName"))
                .put("lastName", c.getString("lastName")).put("company", c.getString("company"));
        int pos = 0;
        for (JSONObject n : numbers(c)) {
            pos = Math.max(pos, n.getInt("pos") + 1);
            if (!list.has(n.getString("label"))) list.put(n.getString("label"), new JSONArray());
            list.getJSONArray(n.getString("label")).put(new JSONObject().put("id", n.getString("id"))
                    .put("number", n.getString("number")));
        }
        return ApiServer.ok().put("list", list.put("pos", pos));
    }

    /** Creates the contact (deviceid, recordid) or replaces it; phone_list is "Label:number:pos,...". */
    static JSONObject updatePhonebook(ApiRequest r) throws JSONException {
        if (r.str("deviceid").isEmpty() || r.str("recordid").isEmpty()) return ApiServer.fail("Unknown contact");
        if ((r.str("firstname") + r.str("lastname") + r.str("company")).trim().isEmpty()) {
            return ApiServer.fail("Please enter a name or a company");
        }
        JSONArray numbers = new JSONArray();
        for (String entry : r.str("phone_list").split(",")) {
            int first = entry.indexOf(':');
            int last = entry.lastIndexOf(':');
            if (first < 0 || last == first || !entry.substring(last + 1).matches("\\d+")) continue;
            String number = entry.substring(first + 1, last).trim();
            if (number.isEmpty()) continue;
            numbers.put(new JSONObject().put("id", nextId(r.account)).put("label", entry.substring(0, first))
                    .put("number", number).put("pos", Integer.parseInt(entry.substring(last + 1))));
        }
        if (numbers.length() == 0) return ApiServer.fail("Please enter a phone number");
        JSONObject c = new JSONObject().put("deviceid", r.str("deviceid")).put("recordid", r.str("recordid"))
                .put("firstName", r.str("firstname")).put("lastName", r.str("lastname"))
                .put("company", r.str("company")).put("numbers", numbers);
        JSONArray book = book(r.account);
        int i = index(book, r.str("deviceid"), r.str("recordid"));
        book.put(i < 0 ? book.length() : i, c);
        return ApiServer.ok();
    }

    /** Every key but the envelope is a number id, its value the new number; all are checked before any change. */
    static JSONObject updatePhonenumber(ApiRequest r) throws JSONException {
        List<JSONObject> changed = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (Iterator<String> keys = r.body.keys(); keys.hasNext(); ) {
            String id = keys.next();
            if (ENVELOPE.contains(id)) continue;
            JSONObject n = null;
            for (JSONObject c : contacts(r.account)) {
                for (JSONObject m : numbers(c)) if (m.getString("id").equals(id)) n = m;
            }
            if (n == null) return ApiServer.fail("This number is no longer in your phone book");
            if (r.str(id).trim().isEmpty()) return ApiServer.fail("Please enter a phone number");
            changed.add(n);
            values.add(r.str(id).trim());
        }
        for (int i = 0; i < changed.size(); i++) changed.get(i).put("number", values.get(i));
        return ApiServer.ok();
    }

    static JSONObject deletePhonebook(ApiRequest r) throws JSONException {
        JSONArray book = book(r.account);
        int i = index(book, r.str("deviceid"), r.str("recordid"));
        if (i < 0) return ApiServer.fail("This contact is no longer in your phone book");
        book.remove(i);
        return ApiServer.ok().put("done", "delete");
    }

    /** The account's phone book, attached empty at first use for an account the seed does not name. */
    static JSONArray book(JSONObject account) throws JSONException {
        if (!account.has("contacts")) account.put("contacts", new JSONArray());
        return account.getJSONArray("contacts");
    }

    static List<JSONObject> contacts(JSONObject account) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray book = book(account);
        for (int i = 0; i < book.length(); i++) list.add(book.getJSONObject(i));
        return list;
    }

    /** A contact's numbers in position order. */
    static List<JSONObject> numbers(JSONObject contact) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray numbers = contact.getJSONArray("numbers");
        for (int i = 0; i < numbers.length(); i++) list.add(numbers.getJSONObject(i));
        list.sort((x, y) -> Integer.compare(x.optInt("pos"), y.optInt("pos")));
        return list;
    }

    static JSONObject find(ApiRequest r) throws JSONException {
        JSONArray book = book(r.account);
        int i = index(book, r.str("deviceid"), r.str("recordid"));
        return i < 0 ? null : book.getJSONObject(i);
    }

    static int index(JSONArray book, String deviceid, String recordid) throws JSONException {
        for (int i = 0; i < book.length(); i++) {
            JSONObject c = book.getJSONObject(i);
            if (c.getString("deviceid").equals(deviceid) && c.getString("recordid").equals(recordid)) return i;
        }
        return -1;
    }

    /** The name a record shows for dest (country code and number): its contact's, else the record's own. */
    static String nameFor(JSONObject account, String dest, String recorded) throws JSONException {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        for (JSONObject c : contacts(account)) {
            for (JSONObject n : numbers(c)) {
                try {
                    String e164 = util.format(util.parse(n.getString("number"), account.optString("regioncode")),
                            PhoneNumberUtil.PhoneNumberFormat.E164);
                    if (e164.equals("+" + dest)) return shown(c);
                } catch (NumberParseException e) {
                    // a number the phone book keeps as typed, which no record can match
                }
            }
        }
        return recorded;
    }

    /** Number ids are unique within an account, since update_phonenumber names numbers by id alone. */
    static String nextId(JSONObject account) throws JSONException {
        int id = account.optInt("next_number_id", 1);
        account.put("next_number_id", id + 1);
        return Integer.toString(id);
    }

    private static String shown(JSONObject c) {
        String name = c.optString("firstName") + c.optString("lastName");
        return name.isEmpty() ? c.optString("company") : c.optString("firstName") + " " + c.optString("lastName");
    }
}
