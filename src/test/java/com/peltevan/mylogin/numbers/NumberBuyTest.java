/*
 * Walks the number store from Settings, country to area to number to its details, and buys the
 * number, checking both the screens and the account the local server stores. Other tests cover a
 * number priced above the credit, which leads to the purchase screen and then to the number being
 * bought, a number that needs an identity document and whose request can be cancelled, and a buy
 * from the new-user storefront. Each test starts its own server and resets the shared Singleton
 * string afterwards.
 */
package com.peltevan.mylogin.numbers;

import static com.peltevan.mylogin.NumbersTestSupport.click;
import static com.peltevan.mylogin.NumbersTestSupport.dialog;
import static com.peltevan.mylogin.NumbersTestSupport.footer;
import static com.peltevan.mylogin.NumbersTestSupport.message;
import static com.peltevan.mylogin.NumbersTestSupport.press;
import static com.peltevan.mylogin.NumbersTestSupport.rows;
import static com.peltevan.mylogin.NumbersTestSupport.screen;
import static com.peltevan.mylogin.NumbersTestSupport.signIn;
import static com.peltevan.mylogin.NumbersTestSupport.tap;
import static com.peltevan.mylogin.NumbersTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsTestSupport;
import com.peltevan.mylogin.Singleton;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.TestApi;
import com.peltevan.mylogin.TestApp;
import com.peltevan.mylogin.newuser.UserActivity;
import com.peltevan.mylogin.settings.PurchaseFragment;
import com.peltevan.mylogin.util.ShadowPaidIabHelper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** N3: a number's details and buying it; too little credit; registration needed; cancelling the request. */
@RunWith(RobolectricTestRunner.class)
public class NumberBuyTest {
    private ApiServer server;

    @Before
    public void start() throws Exception {
        server = TestApi.start();
    }

    @After
    public void stop() {
        TestApi.stop(server);
        Singleton.getInstance().setGblStr("Unknown");
    }

    /** Opens the United States area at row areaRow and the number at row numberRow of its list. */
    private static NumberinfoFragment offered(TabHomeActivity home, int areaRow, int numberRow) throws Exception {
        click(home.settingsFragment, R.id.btn_buy_number);
        // Country row 1 is the United States; the area and number rows choose which offer opens.
        tap(screen(home, CountrylistFragment.class), 1);
        tap(screen(home, ArealistFragment.class), areaRow);
        tap(screen(home, NumberlistFragment.class), numberRow);
        return screen(home, NumberinfoFragment.class);
    }

    @Test
    public void buyANumber() throws Exception {
        TabHomeActivity home = signIn();
        NumberinfoFragment info = offered(home, 0, 0);
        // The details are read at a count of 10 rows and must include the area line.
        assertTrue(rows(info, 10).contains("United States - New York, NY"));
        Button buy = footer(info).findViewById(R.id.btn_save);
        assertEquals(home.getString(R.string.buy_this_number), buy.getText().toString());
        buy.performClick();
        // Accepting the confirmation buys the number, shows buy_number_return and moves to my
        // numbers, where it is listed with its area; credit ends at $7.55.
        press(dialog(null), AlertDialog.BUTTON_POSITIVE);

        MyNumberlistFragment mine = screen(home, MyNumberlistFragment.class);
        assertEquals(home.getString(R.string.buy_number_return), ShadowToast.getTextOfLatestToast());
        assertTrue(rows(mine, 3).contains("12125550140 | New York, NY"));
        assertEquals("$7.55", server.account("demo@example.com").getString("credit"));
    }

    @Test
    @Config(shadows = ShadowPaidIabHelper.class)
    public void tooLittleCreditLeadsToPurchase() throws Exception {
        TabHomeActivity home = signIn();
        // Area row 3 offers a number that the demo credit cannot pay for, so accepting the buy
        // brings the no_enough_buy_number dialog.
        NumberinfoFragment info = offered(home, 3, 0);
        rows(info, 10);
        footer(info).findViewById(R.id.btn_save).performClick();
        press(dialog(null), AlertDialog.BUTTON_POSITIVE);
        AlertDialog credit = dialog(null);
        assertEquals(home.getString(R.string.no_enough_buy_number), message(credit));
        // Its positive button opens the purchase screen.
        press(credit, AlertDialog.BUTTON_POSITIVE);

        // The purchase screen's arguments carry the amounts the number needs and the number
        // itself, and the credit is still $12.50, so nothing was charged yet.
        Bundle args = screen(home, PurchaseFragment.class).getArguments();
        assertEquals("5.00", args.getString("sm"));
        assertEquals("9.95", args.getString("mm"));
        assertEquals("2.45", args.getString("diff"));
        assertEquals("$12.50", server.account("demo@example.com").getString("credit"));

        // Credit bought there pays for the number, which the server then buys.
        PurchaseFragment purchase = screen(home, PurchaseFragment.class);
        // Buying the $10 row goes through ShadowPaidIabHelper, set by Config; the wait ends once
        // the server lists the number from the arguments, and credit then stands at $7.55.
        SettingsTestSupport.tapRow(purchase, "PelteVan $10 ");
        SettingsTestSupport.part(purchase, -1).findViewById(R.id.btn_save).performClick();
        waitFor(() -> server.account("demo@example.com").optJSONArray("numbers").toString().contains(args.getString("number")));
        assertEquals("$7.55", server.account("demo@example.com").getString("credit"));
    }

    @Test
    public void registrationOpensTheFormAndTheRequestCanBeCancelled() throws Exception {
        TabHomeActivity home = signIn();
        click(home.settingsFragment, R.id.btn_buy_number);
        // Country row 3, area row 1 offers a number whose footer button reads upload_document
        // rather than the buy label.
        tap(screen(home, CountrylistFragment.class), 3);
        tap(screen(home, ArealistFragment.class), 1);
        tap(screen(home, NumberlistFragment.class), 0);
        NumberinfoFragment info = screen(home, NumberinfoFragment.class);
        rows(info, 10);
        // An identity document is needed: the button sends the request at once and the form opens.
        Button upload = footer(info).findViewById(R.id.btn_save);
        assertEquals(home.getString(R.string.upload_document), upload.getText().toString());
        upload.performClick();
        // The request is sent on the click, so the server already holds it as the second request,
        // "DID Requested", while the document form opens for 447700900055.
        assertEquals("447700900055", screen(home, DocumentFragment.class).getArguments().getString("number"));
        JSONArray requests = server.account("demo@example.com").getJSONArray("requests");
        assertEquals("DID Requested", requests.getJSONObject(1).getString("status"));

        home.onBackPressed();
        info = screen(home, NumberinfoFragment.class);
        Button cancel = footer(info).findViewById(R.id.btn_cancel);
        // Back on the details, the cancel button's text turns to cancel_request only once the
        // request state is known, hence the wait.
        waitFor(() -> cancel.getText().toString().equals(home.getString(R.string.cancel_request)));
        cancel.performClick();
        press(dialog(null), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, rows(screen(home, NumberlistFragment.class), 1).size());
        // Cancelling returns to the number list and removes the request, leaving the requests
        // array at its earlier length of 1.
        assertEquals(1, requests.length());
    }

    @Test
    public void theStorefrontBuysANumberToo() throws Exception {
        // The new user signs in through UserActivity and is given $20.00 on the server so the buy
        // can go through.
        UserActivity user = TestApp.signIn("newuser@example.com", "newuser1");
        server.account("newuser@example.com").put("credit", "$20.00");
        Bundle number = new Bundle();
        number.putString("VALUE", "12125550140");
        // The details open directly from the numberinfo content key with the number in VALUE,
        // skipping the store's lists.
        user.openNewContentFragment("numberinfo", number);
        NumberinfoFragment info = (NumberinfoFragment) TestApp.shown(user.userFragment);
        rows(info, 10);
        footer(info).findViewById(R.id.btn_save).performClick();
        press(dialog(null), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> user.getString(R.string.buy_number_return).equals(ShadowToast.getTextOfLatestToast()));
        // The bought number becomes the new user's first number on the server.
        assertEquals("12125550140", server.account("newuser@example.com").getJSONArray("numbers").getJSONObject(0).getString("name"));
    }
}
