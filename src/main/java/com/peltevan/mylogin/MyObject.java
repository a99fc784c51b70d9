/*
 * Static helpers shared across the app: label maps with a reverse lookup, JSON merging, HMAC
 * signing, stream reading, form encoding, HTTP request setup, and phone-number rewriting for
 * dialing, SMS and display. The label maps and the HMAC key are static, so every caller sees the
 * same entries. The phone conversions read the region code from
 * Singleton.getInstance().getRegStr(), so that shared value decides which rewrite rule applies,
 * and it must be non-null. makeRequest hands back an open connection, leaving reading the response
 * and disconnecting to the caller.
 */
package com.peltevan.mylogin;

import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyObject {
    // HMAC key used by GenKey
    private static String secret = "HMAC_SECRET_PLACEHOLDER";

    public final static String EXTRA_USERNAME = "com.peltevan.mylogin.USERNAME";
    public final static String EXTRA_PASSWORD = "com.peltevan.mylogin.PASSWORD";
    public final static String EXTRA_EMAIL = "com.peltevan.mylogin.EMAIL";
    public static final String EXTRA_LOCKED = "com.peltevan.mylogin.LOCKED";

    /**
     * A missing key gives "N/A", but a key present with a null value gives null, because
     * containsKey is checked instead of the value.
     */
    public static String getValueMap(HashMap<String, String> map, String key) {
        if (map.containsKey(key)) return map.get(key);
        else return "N/A";
    }

    /**
     * The constructor stores from as dest and to as destname; the fields are final, so an item
     * cannot change after construction.
     */
    public static class CallItem {
        public final String dest;
        public final String destname;
        public final String calltime;
        public final String location;
        public CallItem(String from, String to, String time, String loc) {
            dest = from;
            destname = to;
            calltime = time;
            location = loc;
        }
    }

    /**
     * Holds four strings in the constructor's order label, value, arrow, sid; unlike CallItem the
     * fields are public and mutable.
     */
    public static class SettingItem {
        public String label;
        public String value;
        public String arrow;
        public String sid;
        public SettingItem(String l, String v, String a, String s){
            label = l;
            value = v;
            arrow = a;
            sid = s;
        }
    }

    /**
     * This map and the five below start empty, so getObjectKey returns null for them until entries
     * are put.
     */
    public static LinkedHashMap<String, String> purchaseMap = new LinkedHashMap<String, String>() {};

    public static LinkedHashMap<String, String> languageMap = new LinkedHashMap<String, String>() {};

    public static LinkedHashMap<String, String> rateplanMap = new LinkedHashMap<String, String>() {};

    public static LinkedHashMap<String, String> phoneplanMap = new LinkedHashMap<String, String>() {};

    public static LinkedHashMap<String, String> voicepromptMap = new LinkedHashMap<String, String>() {};

    public static LinkedHashMap<String, String> extendMap = new LinkedHashMap<String, String>() {};

    /**
     * Iteration follows insertion order: US, CA, then 00.
     */
    public static LinkedHashMap<String, String> autoprefixMap = new LinkedHashMap<String, String>() {{
        put("US", "+1 United States (US)");
        put("CA", "+1 Canada (CA)");
        put("00", "No Prefix for All Calls");
    }};

    /**
     * Maps "1" to "10" onto circled-digit characters; getObjectKey has no case for it.
     */
    public static LinkedHashMap<String, String> numberMap = new LinkedHashMap<String, String>() {{
        put("1", "❶");
        put("2", "❷");
        put("3", "❸");
        put("4", "❹");
        put("5", "❺");
        put("6", "❻");
        put("7", "❼");
        put("8", "❽");
        put("9", "❾");
        put("10", "❿");
    }};

    /**
     * The initializer runs when MyObject is first loaded and calls MyApplication.getResourses(),
     * so resources must be reachable by then; keys run "1" to "15", each value being the number, a
     * space and the minutes string.
     */
    public static LinkedHashMap<String, String> wifiNetworkMap = new LinkedHashMap<String, String>() {{
        for(Integer i = 1; i <= 15; i++)
            put(i.toString(), i.toString() + " " + MyApplication.getResourses().getString(R.string.minutes));
    }};

    /**
     * Same shape as wifiNetworkMap, with keys "1" to "28".
     */
    public static LinkedHashMap<String, String> mobileNetworkMap = new LinkedHashMap<String, String>() {{
        for(Integer i = 1; i <= 28; i++)
            put(i.toString(), i.toString() + " " + MyApplication.getResourses().getString(R.string.minutes));
    }};

    /**
     * Reverse lookup: scans the named map in insertion order and returns the key of the first
     * entry whose value equals valueKey. For example getObjectKey("autoprefix", "+1 Canada (CA)")
     * returns "CA". An unknown name or an unmatched value falls through to null, and a null map
     * value would throw in equals.
     */
    public static String getObjectKey(String name, String valueKey) {
        switch (name) {
            case "purchase":
                for (Map.Entry<String, String> entry : purchaseMap.entrySet()) {
                    if (entry.getValue().equals(valueKey))
                        return entry.getKey();
                }
                break;
            case "language":
                for (Map.Entry<String, String> entry : languageMap.entrySet()) {
                    if (entry.getValue().equals(valueKey))
                        return entry.getKey();
                }
                break;
            case "extend":
                for (Map.Entry<String, String> entry : extendMap.entrySet()) {
                    if (entry.getValue().equals(valueKey))
                        return entry.getKey();
                }
                break;
            case "rateplan":
                for (Map.Entry<String, String> entry : rateplanMap.entrySet()) {
                    if (entry.getValue().equals(valueKey))
                        return entry.getKey();
                }
                break;
            case "voiceprompt":
                for (Map.Entry<String, String> entry : voicepromptMap.entrySet()) {
                    if (entry.getValue().equals(valueKey))
                        return entry.getKey();
                }
                break;
            case "autoprefix":
                for (Map.Entry<String, String> entry : autoprefixMap.entrySet()) {
                    if (entry.getValue().equals(valueKey))
                        return entry.getKey();
                }
                break;
            case "phoneplan":
                for (Map.Entry<String, String> entry : phoneplanMap.entrySet()) {
                    if (entry.getValue().equals(valueKey))
                        return entry.getKey();
                }
                break;
            case "wifinetwork":
                for (Map.Entry<String, String> entry : wifiNetworkMap.entrySet()) {
                    if (entry.getValue().equals(valueKey))
                        return entry.getKey();
                }
                break;
            case "mobilenetwork":
                for (Map.Entry<String, String> entry : mobileNetworkMap.entrySet()) {
                    if (entry.getValue().equals(valueKey))
                        return entry.getKey();
                }
                break;
        }
        return null;
    }

    /**
     * Copies every key of each argument into a new object in argument order, so on a duplicate key
     * the later object's value wins: merging {a:1} and {a:2,b:3} gives {a:2,b:3}. No arguments
     * give an empty object; a null element throws.
     */
    public static JSONObject merge(JSONObject... jsons) throws JSONException {
        JSONObject finalJson = new JSONObject();
        for (JSONObject json : jsons) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                finalJson.put(key, json.get(key));
            }
        }

        return finalJson;
    }

    /**
     * Builds a string from one Unicode code point; a code point above U+FFFF, such as 0x1F600,
     * yields a two-char surrogate pair, and an invalid code point makes Character.toChars throw.
     */
    public static String getEmijoByUnicode(int unicode){
        return new String(Character.toChars(unicode));
    }

    /**
     * Signs data with HMAC-SHA256 under the static secret, both turned into bytes with the
     * platform default charset. The 32-byte digest is Base64-encoded without line breaks, giving
     * 44 characters ending in one "=". Any of the caught errors is printed and yields null.
     */
    public static String GenKey(String data) {
        try {
            Mac sha256_HMAC;
            sha256_HMAC = Mac.getInstance("HmacSHA256");

            SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);

            return Base64.encodeToString(sha256_HMAC.doFinal(data.getBytes()),Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) { e.printStackTrace();
            } catch (InvalidKeyException e) { e.printStackTrace();
            } catch(IllegalStateException e) { e.printStackTrace(); }
        return null;
    }

    public static String getCurrentTimezoneOffset() {
        TimeZone cttz = TimeZone.getTimeZone("America/Los_Angeles");
        Date today = new Date();
        // Returns the current Unix time in seconds minus the Los Angeles offset in seconds, not an
        // offset; getOffset reports milliseconds, hence the division. While that zone is at -8
        // hours the offset is -28800 seconds, so the result is 28800 seconds ahead of the epoch
        // time.
        return Long.toString(today.getTime()/1000 - cttz.getOffset(today.getTime())/1000);
    }

    /**
     * Reads a stream to its end and closes it; the uploads send a file's bytes as they are.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // The loop ends at end of stream, when read returns -1.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Reads a stream to its end, closes it and returns how many bytes it held. The picked-image
     * size checks use it: available() gives only the bytes readable without blocking.
     */
    public static long countBytes(InputStream in) throws IOException {
        long count = 0;
        byte[] buffer = new byte[8192];
        // Counts bytes as they are read instead of keeping them, so memory use stays at one
        // buffer.
        for (int n; (n = in.read(buffer)) != -1; )
            count += n;
        in.close();
        return count;
    }

    /**
     * Strings and JSON values are sent as their toString text. A Map must in fact be a HashMap
     * because of the cast; it is encoded as a query string such as "a=1&b=x%20y". Any other type,
     * or null, gives null.
     */
    public static String buildPostParameters(Object content) {
        String output = null;
        if ((content instanceof String) ||
                (content instanceof JSONObject) ||
                (content instanceof JSONArray)) {
            output = content.toString();
        } else if (content instanceof Map) {
            Uri.Builder builder = new Uri.Builder();
            HashMap<String,String> hashMap = (HashMap<String,String>)content;
            if (hashMap != null) {
                Iterator entries = hashMap.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry entry = (Map.Entry) entries.next();
                    builder.appendQueryParameter(entry.getKey().toString(), entry.getValue().toString());
                    // Each entry is removed after it is appended, so the caller's map is empty
                    // once this returns.
                    entries.remove();
                }
                output = builder.build().getEncodedQuery();
            }
        }
        return output;
    }

    /**
     * Makes at most two attempts, one second apart, each with 10-second connect and read timeouts.
     * The body is written before connect (a GET sends none) and the open connection is returned.
     * A failed attempt's connection is disconnected. After two failures the result is null.
     */
    public static URLConnection makeRequest(String method, String url, String token, String contentType, String postdata) {
        boolean shouldWait = false; int retry = 0;
        int timeoutConnection = 10000, timeoutSocket = 10000;
        while (true) {
            // An interrupted sleep is ignored and the retry goes ahead at once.
            if (shouldWait) try {
                Thread.sleep(1000); // sleep for 1 second
            } catch (InterruptedException ie) { }
            HttpURLConnection conn = null;
            try {
                URL requestUrl = new URL(url);
                conn = (HttpURLConnection) requestUrl.openConnection();
                conn.setConnectTimeout(timeoutConnection);
                conn.setReadTimeout(timeoutSocket);
                conn.setDoInput(true);
                // Only GET leaves output off; every other method writes postdata, so postdata must
                // be non-null then or the write throws and the attempt counts as failed.
                conn.setDoOutput(!method.equals("GET"));
                conn.setRequestMethod(method);
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", contentType);
                if (conn.getDoOutput()) {
                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "utf-8"));
                    writer.write(postdata);
                    writer.flush();
                    writer.close();
                    os.close();
                }
                conn.connect();
                // The connection stays open; the caller reads the response and must disconnect it.
                return conn;
            } catch (Exception e) {
                Log.d("xuxuxu", e.toString());
                e.printStackTrace();
                if (conn != null) conn.disconnect();
            }

            // After the first failure retry becomes 1, so a second attempt runs after the pause;
            // after the second it becomes 2 and the loop ends.
            if (++retry < 2) {
                shouldWait = true;
                continue;
            }
            break;
        }

        return null;
    }

    /**
     * Null or empty input gives false before the pattern is tried.
     */
    public static boolean isEmailValid(String email) {
        return (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }

    /**
     * dest is a number with its country code but without "+". callingCode is compared to the
     * numeric calling code. When they match the number is shown in national format, otherwise in
     * international format. For example, with dest "14155552671", callingCode "1" gives "(415)
     * 555-2671" and callingCode "44" gives "+1 415-555-2671". If parsing fails, dest is returned
     * unchanged.
     */
    public static String dest_to_display(String dest, String callingCode) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber;
        try {
            // The "+" carries the country code, so no default region is needed for this first
            // parse.
            phoneNumber = phoneUtil.parse("+" + dest, "");
            int countryCode = phoneNumber.getCountryCode();

            if (callingCode.equals(Integer.toString(countryCode))) {
                String nationalNumber = Long.toString(phoneNumber.getNationalNumber());
                phoneNumber = phoneUtil.parse(nationalNumber, phoneUtil.getRegionCodeForCountryCode(countryCode));
                return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            } else {
                phoneNumber = phoneUtil.parse(dest, phoneUtil.getRegionCodeForCountryCode(countryCode));
                return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }
        } catch (NumberParseException ex) {
            return dest;
        }
    }

    /**
     * Rewrites a number for dialing. With no region set, "00" or "011" is stripped:
     * "00442071234567" becomes "442071234567". With a region, international forms stay in "00" or
     * "011" form and "+" turns into "00", so "+442071234567" becomes "00442071234567". For US or
     * CA a leading "1" is dropped: "14155552671" becomes "4155552671". Anything else is returned
     * unchanged; null or empty gives "".
     */
    public static String convertPhoneNumber(String dst) {
        if (dst == null || dst.length()==0)
            return "";
        String output;
        if (Singleton.getInstance().getRegStr().isEmpty()) {
            if (dst.startsWith("00")) {
                output = dst.substring(2);
            } else if (dst.startsWith("011")) {
                output = dst.substring(3);
            } else {
                output = dst;
            }
        } else if (dst.startsWith("00") ||
                dst.startsWith("011") ||
                dst.startsWith("+")) {
            if (dst.startsWith("+")) {
                output = "00" + dst.substring(1);
            } else {
                output = dst;
            }
        } else if ((Singleton.getInstance().getRegStr().equals("US") ||
                Singleton.getInstance().getRegStr().equals("CA")) &&
                dst.startsWith("1")) {
            output = dst.substring(1);
        } else {
            output = dst;
        }

        return output;
    }

    /**
     * The result always starts with "+". "0044..." becomes "+44...". For US or CA, a leading "1"
     * is kept, giving "+1...". Otherwise the region's calling code is added in front: with region
     * GB, "2071234567" becomes "+442071234567". Null input gives "", as in convertPhoneNumber.
     */
    public static String convertSMSNumber(String dst) {
        if (dst == null)
            return "";
        String output;
        // "00" and "011" are stripped before the region is read, so those numbers end as "+" plus
        // the rest whatever the region.
        if (dst.startsWith("00")) {
            output = dst.substring(2);
        } else if (dst.startsWith("011")) {
            output = dst.substring(3);
        } else if (dst.startsWith("+") ||
                Singleton.getInstance().getRegStr().isEmpty()) {
            output = dst;
        } else if ((Singleton.getInstance().getRegStr().equals("US") ||
                Singleton.getInstance().getRegStr().equals("CA")) &&
                dst.startsWith("1")) {
            output = dst;
        } else {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // For a region code the library does not recognize, getCountryCodeForRegion returns 0,
            // so the result would start with "+0".
            output = phoneUtil.getCountryCodeForRegion(Singleton.getInstance().getRegStr()) + dst;
        }
        if (output.startsWith("+"))
            return output;
        else
            return "+" + output;
    }

    /**
     * Maps a contacts phone type constant to an English label; any type not listed, including
     * assistant or car types, gives "".
     */
    public static String getContactType(int type) {
        String typeStr = "";
        switch(type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM: typeStr = "Custom"; break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN: typeStr = "Main"; break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: typeStr = "Home"; break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: typeStr = "Mobile"; break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: typeStr = "Work"; break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK: typeStr = "Work Fax"; break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME: typeStr = "Home Fax"; break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER: typeStr = "Pager"; break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER: typeStr = "Other"; break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE: typeStr = "Work Mobile"; break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER: typeStr = "Work Pager"; break;
        }
        return typeStr;
    }
}
