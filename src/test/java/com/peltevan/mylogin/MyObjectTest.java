/*
 * Pins MyObject's static helpers: merging JSON objects, the request key, display formatting of a
 * destination, and number conversion for dialling and SMS. The dialling and SMS conversions read
 * the region string in the Singleton. Tests change that region partway through, and the @After
 * clears it to empty for the next test.
 */
package com.peltevan.mylogin;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The MyObject rules that requests, dialling and SMS rest on. */
@RunWith(RobolectricTestRunner.class)
public class MyObjectTest {
    @After
    public void resetRegion() {
        // Region back to empty, the state that the first conversion in the region test runs under.
        Singleton.getInstance().setRegStr("");
    }

    @Test
    public void mergeLetsLaterObjectsOverride() throws Exception {
        JSONObject merged = MyObject.merge(new JSONObject("{\"sign\":\"s\",\"lc\":\"\"}"),
                new JSONObject("{\"sign\":\"x\",\"plan\":2}"));
        // Keys of the first object keep their order. "sign" takes the second object's "x", and
        // "plan", which only the second has, goes last.
        assertEquals("{\"sign\":\"x\",\"lc\":\"\",\"plan\":2}", merged.toString());
    }

    @Test
    public void genKeyIsBase64HmacSha256WithoutLineBreak() {
        // The input is a timestamp followed by the email; the key must be 44 Base64 characters
        // with no trailing line break.
        assertEquals("thjrtaxCATgPXSZUaS8iZyHtk6NVMcXqIAaFosSvQTQ=", MyObject.GenKey("1700000000demo@example.com"));
    }

    @Test
    public void destToDisplayIsNationalOnlyInTheCallersCountry() {
        // The second argument is the caller's country code. With "1" the number is shown in
        // national format, with "44" in international format, and text that is not a number comes
        // back unchanged.
        assertEquals("(415) 555-2671", MyObject.dest_to_display("14155552671", "1"));
        assertEquals("+1 415-555-2671", MyObject.dest_to_display("14155552671", "44"));
        assertEquals("abc", MyObject.dest_to_display("abc", "1"));
    }

    @Test
    public void dialAndSmsNumbersFollowTheRegion() {
        // With an empty region the 011 prefix is dropped, leaving the number from its country code
        // onward.
        assertEquals("442071234567", MyObject.convertPhoneNumber("011442071234567"));
        Singleton.getInstance().setRegStr("US");
        // In the US region a leading + becomes 00 and a 1 before ten digits is dropped. SMS
        // numbers go the other way, to + and the country code.
        assertEquals("00442071234567", MyObject.convertPhoneNumber("+442071234567"));
        assertEquals("4155552671", MyObject.convertPhoneNumber("14155552671"));
        assertEquals("+14155552671", MyObject.convertSMSNumber("14155552671"));
        assertEquals("+442071234567", MyObject.convertSMSNumber("00442071234567"));
        Singleton.getInstance().setRegStr("GB");
        // In GB a national number dials as typed with its 0, while a bare national number for SMS
        // gets +44.
        assertEquals("02071234567", MyObject.convertPhoneNumber("02071234567"));
        assertEquals("+442071234567", MyObject.convertSMSNumber("2071234567"));
    }

    @Test
    public void shortCodesDialAsTyped() {
        // Numbers of one or two digits come back as typed, even a lone 0.
        assertEquals("0", MyObject.convertPhoneNumber("0"));
        assertEquals("12", MyObject.convertPhoneNumber("12"));
    }

    @Test
    public void shortCodesTextAsTyped() {
        // For SMS even a short code gets a leading +, and null gives the empty string rather than
        // an exception.
        assertEquals("+12", MyObject.convertSMSNumber("12"));
        assertEquals("", MyObject.convertSMSNumber(null));
    }
}
