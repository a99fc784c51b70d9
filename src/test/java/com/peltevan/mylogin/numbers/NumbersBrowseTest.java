/*
 * Tests browsing numbers for sale from settings: the country list, its label row, areas, the
 * number lists and their feature marks, the menus of each list, and the filter. Each test signs in
 * against a local API server started before it and stopped after it. Rows are read as the text the
 * lists show and compared with the values the server supplies.
 */
package com.peltevan.mylogin.numbers;

import static com.peltevan.mylogin.NumbersTestSupport.click;
import static com.peltevan.mylogin.NumbersTestSupport.dialog;
import static com.peltevan.mylogin.NumbersTestSupport.message;
import static com.peltevan.mylogin.NumbersTestSupport.rows;
import static com.peltevan.mylogin.NumbersTestSupport.screen;
import static com.peltevan.mylogin.NumbersTestSupport.signIn;
import static com.peltevan.mylogin.NumbersTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.peltevan.mylogin.R;
import com.peltevan.mylogin.Singleton;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.TestApi;
import com.peltevan.mylogin.settings.FAQFragment;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

/** N1 and N2: countries, areas and numbers on offer, the menu items of each list, the filter. */
@RunWith(RobolectricTestRunner.class)
public class NumbersBrowseTest {
    private ApiServer server;

    @Before
    public void start() throws Exception {
        // A server per test, so the filter or other state of one test does not reach the other.
        server = TestApi.start();
    }

    @After
    public void stop() {
        TestApi.stop(server);
        // Resets the singleton's global string so the next test does not start with this test's
        // value.
        Singleton.getInstance().setGblStr("Unknown");
    }

    @Test
    public void countriesAreasAndNumbersOnOffer() throws Exception {
        TabHomeActivity home = signIn();
        click(home.settingsFragment, R.id.btn_buy_number);
        CountrylistFragment countries = screen(home, CountrylistFragment.class);
        List<String> rows = rows(countries, 5);
        // Row 0 is a label, not a country; rows 1 and on have the form "+code name | -code".
        assertEquals("Toledo, NW Ohio: numbers with no setup fee", rows.get(0));
        assertEquals("+44 United Kingdom | -44", rows.get(3));
        assertTrue(home.isCountryListMenuVisible);
        // The FAQ menu item opens FAQFragment; back returns to the country list, which the next
        // step finds again.
        shadowOf(home).clickMenuItem(R.id.action_faq);
        screen(home, FAQFragment.class);
        home.onBackPressed();

        // The first row is a label for the Toledo numbers.
        tap(screen(home, CountrylistFragment.class), 0);
        // The label row goes straight to a number list, and the second row there is the Toledo
        // number with no setup fee.
        assertTrue(rows(screen(home, NumberlistFragment.class), 2).get(1).startsWith("Phone Number:15672444102 | Setup Fee:0 Monthly Fee:2.95"));
        home.onBackPressed();

        tap(screen(home, CountrylistFragment.class), 1);
        ArealistFragment areas = screen(home, ArealistFragment.class);
        // Area rows read "code name | -code!name".
        assertEquals("1212 New York, NY | -1212!New York, NY", rows(areas, 4).get(0));
        // The area list turns on its own menu flag, which the filter test uses to open the filter.
        assertTrue(home.isAreaListMenuVisible);
        tap(areas, 0);
        NumberlistFragment numbers = screen(home, NumberlistFragment.class);
        // Marks from extra: voice and SMS for the first, voice only for the second.
        assertEquals(List.of("Phone Number:12125550140 | Setup Fee:0 Monthly Fee:4.95 Features: \uD83D\uDCDE  \u24C2\uFE0F  ",
                "Phone Number:12125550177 | Setup Fee:0 Monthly Fee:3.95 Features: \uD83D\uDCDE  "), rows(numbers, 2));
        // The hint menu item opens a dialog that includes the SMS-receiving-only note.
        shadowOf(home).clickMenuItem(R.id.action_hint);
        assertTrue(message(dialog(null)).contains(home.getString(R.string.sms_receiving_only)));
    }

    @Test
    public void filterNarrowsAreasAndNumbers() throws Exception {
        TabHomeActivity home = signIn();
        click(home.settingsFragment, R.id.btn_buy_number);
        tap(screen(home, CountrylistFragment.class), 1);
        rows(screen(home, ArealistFragment.class), 4);
        // The filter asks for SMS, local numbers and no registration requirement; saving returns
        // to the area list.
        shadowOf(home).clickMenuItem(R.id.action_filter);
        FilterFragment filter = screen(home, FilterFragment.class);
        click(filter, R.id.function_sms);
        click(filter, R.id.type_local);
        click(filter, R.id.registration_none);
        click(filter, R.id.btn_save);

        // Back on the area list, which asks again with the filter: the toll-free area has no such number.
        ArealistFragment areas = screen(home, ArealistFragment.class);
        // The function choice is kept in the area list's pfunc field.
        assertEquals("sms", areas.pfunc);
        // Three of the four areas remain; the toll-free area drops out.
        assertEquals(List.of("1212 New York, NY | -1212!New York, NY", "1415 San Francisco, CA | -1415!San Francisco, CA",
                "15672444 Toledo, NW Ohio | -15672444!Toledo, NW Ohio"), rows(areas, 3));
        tap(areas, 0);
        List<String> numbers = rows(screen(home, NumberlistFragment.class), 1);
        // Of New York's two numbers only 12125550140 remains, which the first test shows with both
        // the voice and the SMS mark.
        assertEquals(1, numbers.size());
        assertTrue(numbers.get(0).startsWith("Phone Number:12125550140"));
    }
}
