// Stand-in for the provider's API server: the messages group (support messages, contact us, SMS
// sending, file uploads). Support messages are the account's "messages" (data/accounts.json, plus
// the seeds of data/messages.json); sent SMS become "cdr" records; prices come from data/messages.json.
package apiserver;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

class MessagesApi {
    private static final String DATE = "yyyy-MM-dd HH:mm:ss";

    static void register(ApiServer s) {
        JSONObject data = ApiServer.data("messages");
        byte[] photo;
        try (InputStream in = ApiServer.class.getResourceAsStream("data/support-photo.png")) {
            photo = in.readAllBytes();
            JSONObject seeds = data.getJSONObject("accounts");
            for (Iterator<String> it = seeds.keys(); it.hasNext(); ) {
                String email = it.next();
                JSONArray list = seeds.getJSONObject(email).getJSONArray("messages");
                for (int i = 0; i < list.length(); i++) {
                    messages(s.account(email)).put(new JSONObject(list.getJSONObject(i).toString()));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("data/messages.json", e);
        }
        s.on("message_list", MessagesApi::messageList);
        s.on("message_update", MessagesApi::messageUpdate);
        s.on("message_detail", r -> messageDetail(r, photo));
        s.on("message_send", r -> messageSend(r, data.getJSONObject("support_reply")));
        s.on("fromlist", MessagesApi::fromList);
        s.on("sendsms", r -> sendSms(r, data));
        s.on("upload_document", MessagesApi::uploadDocument);
    }

    /** The account's support messages, newest first, publish_date in the caller's zone. */
    static JSONObject messageList(ApiRequest r) throws JSONException, ParseException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray messages = messages(r.account);
        for (int i = 0; i < messages.length(); i++) list.add(messages.getJSONObject(i));
        list.sort((x, y) -> {
            int c = y.optString("publish_date").compareTo(x.optString("publish_date"));
            return c != 0 ? c : Integer.compare(y.optInt("message_id"), x.optInt("message_id"));
        });
        JSONArray lists = new JSONArray();
        for (JSONObject m : list) {
            lists.put(new JSONObject().put("message_id", m.getString("message_id")).put("topic", m.getString("topic"))
                    .put("body", m.getString("body")).put("is_read", m.getString("is_read"))
                    .put("publish_date", localDate(m.getString("publish_date"), r)));
        }
        return ApiServer.ok().put("lists", lists);
    }

    /** Marks every message read. */
    static JSONObject messageUpdate(ApiRequest r) throws JSONException {
        JSONArray messages = messages(r.account);
        for (int i = 0; i < messages.length(); i++) messages.getJSONObject(i).put("is_read", "Y");
        return ApiServer.ok().put("is_update", "Y");
    }

    /** One message; reading an unread one marks it read and says so (is_update "Y"). */
    static JSONObject messageDetail(ApiRequest r, byte[] photo) throws JSONException, ParseException {
        JSONObject m = find(messages(r.account), r.str("message_id"));
        if (m == null) return ApiServer.fail("This message is no longer available");
        JSONObject reply = ApiServer.ok().put("topic", m.getString("topic")).put("body", m.getString("body"))
                .put("publish_date", localDate(m.getString("publish_date"), r))
                .put("link_type", m.getString("link_type")).put("extra_data", m.optString("extra_data"))
                .put("imgurl", m.optBoolean("photo") ? r.server.serve("messages/support-photo.png", "image/png", photo)
                        : m.optString("imgurl"));
        if (m.getString("is_read").equals("N")) {
            m.put("is_read", "Y");
            reply.put("is_update", "Y");
        }
        return reply;
    }

    /** Stores the customer's message (with its photo) and support's unread acknowledgement. */
    static JSONObject messageSend(ApiRequest r, JSONObject supportReply) throws JSONException {
        String topic = r.str("topic").trim();
        String body = r.str("body").trim();
        if (topic.isEmpty() || body.isEmpty()) return ApiServer.fail("Please enter a topic and a message");
        if (topic.length() > 50 || body.length() > 300) return ApiServer.fail("The topic or the message is too long");
        if (topic.matches("[0-9]+")) return ApiServer.fail("The topic cannot be only digits");
        JSONArray messages = messages(r.account);
        int id = 1;
        for (int i = 0; i < messages.length(); i++) id = Math.max(id, messages.getJSONObject(i).optInt("message_id") + 1);
        String now = utcDate(new Date());
        JSONObject sent = new JSONObject().put("message_id", Integer.toString(id)).put("topic", topic).put("body", body)
                .put("publish_date", now).put("link_type", "").put("is_read", "Y");
        if (!r.str("image").isEmpty()) {
            byte[] image = Base64.getMimeDecoder().decode(r.str("image"));
            if (!isImage(image)) return ApiServer.fail("The photo is not an image");
            sent.put("imgurl", r.server.serve(path(r, "messages", id + ".jpg"),
                    "image/jpeg", image));
        }
        messages.put(sent);
        messages.put(new JSONObject().put("message_id", Integer.toString(id + 1))
                .put("topic", supportReply.getString("topic") + topic).put("body", supportReply.getString("body"))
                .put("publish_date", now).put("link_type", supportReply.getString("link_type")).put("is_read", "N"));
        return ApiServer.ok();
    }

    /** Senders: the account's numbers ("+" number to its country code), then Unknown (the account's calling code). */
    static JSONObject fromList(ApiRequest r) throws JSONException {
        JSONObject from = new JSONObject();
        JSONArray numbers = r.account.getJSONArray("numbers");
        for (int i = 0; i < numbers.length(); i++) {
            String number = numbers.getJSONObject(i).getString("name");
            from.put("+" + number, countryCode(number));
        }
        return ApiServer.ok().put("from_list", from.put("Unknown", r.account.getString("callingcode")));
    }

    /**
     * Sends from one of the account's numbers (a photo only from +1 numbers) or, when plan is given,
     * from the Unknown sender (plan 2, or 3 premium); charges the credit and records an outgoing SMS.
     */
    static JSONObject sendSms(ApiRequest r, JSONObject data) throws JSONException {
        String from = r.str("from");
        String to = r.str("mobilenumber");
        String text = r.str("smscontent");
        String plan = r.str("plan");
        boolean own = false;
        JSONArray numbers = r.account.getJSONArray("numbers");
        for (int i = 0; i < numbers.length(); i++) {
            if (from.equals("+" + numbers.getJSONObject(i).getString("name"))) own = true;
        }
        if (!own && !plan.equals("2") && !plan.equals("3")) return ApiServer.fail("You cannot send from " + from);
        if (!to.matches("\\+\\d{6,18}")) return ApiServer.fail("Please enter a valid mobile number");
        if (text.isEmpty() || text.length() > (own ? 918 : 160)) return ApiServer.fail("The message is empty or too long");
        byte[] image = r.str("image").isEmpty() ? null : Base64.getMimeDecoder().decode(r.str("image"));
        if (image != null && (!own || !from.startsWith("+1") || !isImage(image))) {
            return ApiServer.fail("A photo can only be sent from a +1 number");
        }

        JSONObject prices = data.getJSONObject("prices");
        int parts = (text.length() + data.getInt("sms_part") - 1) / data.getInt("sms_part");
        BigDecimal price = image != null ? new BigDecimal(prices.getString("mms"))
                : new BigDecimal(prices.getString(plan.equals("3") ? "premium" : "sms")).multiply(BigDecimal.valueOf(parts));
        BigDecimal credit = SettingsApi.credit(r.account);
        if (credit.compareTo(price) < 0) {
            return new JSONObject().put("success", 2).put("message", "Your credit of " + money(credit)
                    + " is not enough for this message (" + money(price) + "). Please buy more credit.");
        }
        SettingsApi.changeCredit(r.account, price.negate(), (image != null ? "MMS to " : "SMS to ") + to);

        JSONArray cdr = r.account.getJSONArray("cdr");
        int extra = 1;
        for (int i = 0; i < cdr.length(); i++) extra = Math.max(extra, cdr.getJSONObject(i).optInt("extra") + 1);
        JSONArray medias = new JSONArray();
        if (image != null) {
            medias.put(new JSONObject().put("type", "image/jpeg").put("uri",
                    r.server.serve(path(r, "sms", extra + ".jpg"), "image/jpeg", image)));
        }
        cdr.put(new JSONObject().put("extra", Integer.toString(extra)).put("cdr_type", "2")
                .put("type", image != null ? "mms" : "sms").put("location", "outgoing sms")
                .put("dest", to.substring(1)).put("destname", "").put("other", own ? from.substring(1) : "Unknown")
                .put("time", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()).put("duration", "Delivered").put("charge", money(price))
                .put("addon", "").put("voicemail", "no").put("message", text).put("medias", medias));
        return ApiServer.ok();
    }

    /** Keeps an image or a PDF for a number (the account's "uploads"), served at its own address. */
    static JSONObject uploadDocument(ApiRequest r) throws JSONException {
        String number = r.str("number");
        String type = r.str("file_type");
        if (!number.matches("\\d{4,20}")) return ApiServer.fail("Unknown number");
        byte[] file = Base64.getMimeDecoder().decode(r.str("file"));
        boolean pdf = file.length > 4 && new String(file, 0, 4).equals("%PDF");
        if (!(type.equals("pdf") ? pdf : type.equals("image") && isImage(file))) {
            return ApiServer.fail("Please choose an image or a PDF file");
        }
        JSONArray uploads = r.account.optJSONArray("uploads");
        if (uploads == null) r.account.put("uploads", uploads = new JSONArray());
        String uri = r.server.serve(path(r, "uploads", number + "-" + (uploads.length() + 1) + (pdf ? ".pdf" : ".jpg")),
                pdf ? "application/pdf" : "image/jpeg", file);
        uploads.put(new JSONObject().put("number", number).put("file_type", type).put("uri", uri)
                .put("time", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()));
        return ApiServer.ok();
    }

    static JSONArray messages(JSONObject account) throws JSONException {
        if (!account.has("messages")) account.put("messages", new JSONArray());
        return account.getJSONArray("messages");
    }

    private static JSONObject find(JSONArray messages, String id) throws JSONException {
        for (int i = 0; i < messages.length(); i++) {
            if (messages.getJSONObject(i).getString("message_id").equals(id)) return messages.getJSONObject(i);
        }
        return null;
    }

    /** dir/ACCOUNT/name, where ACCOUNT is the email with only letters and digits kept. */
    private static String path(ApiRequest r, String dir, String name) throws JSONException {
        return dir + "/" + r.account.getString("email").replaceAll("[^A-Za-z0-9]", "") + "/" + name;
    }

    /** JPEG, PNG or GIF, by the first bytes. */
    private static boolean isImage(byte[] b) {
        return b.length > 4 && ((b[0] == (byte) 0xFF && b[1] == (byte) 0xD8)
                || (b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
                || (b[0] == 'G' && b[1] == 'I' && b[2] == 'F'));
    }

    private static String countryCode(String number) {
        try {
            return Integer.toString(PhoneNumberUtil.getInstance().parse("+" + number, "").getCountryCode());
        } catch (NumberParseException e) {
            return "";
        }
    }

    private static String money(BigDecimal amount) {
        return "$" + amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String utcDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** A UTC date of the data in the caller's zone (timezone_seconds). */
    private static String localDate(String utc, ApiRequest r) throws ParseException {
        SimpleDateFormat in = new SimpleDateFormat(DATE);
        in.setTimeZone(TimeZone.getTimeZone("UTC"));
        String seconds = r.str("timezone_seconds");
        SimpleDateFormat out = new SimpleDateFormat(DATE);
        out.setTimeZone(new SimpleTimeZone(seconds.matches("-?\\d+") ? Integer.parseInt(seconds) * 1000 : 0, "caller"));
        return out.format(in.parse(utc));
    }
}
