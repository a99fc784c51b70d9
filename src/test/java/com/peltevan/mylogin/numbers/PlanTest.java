/*
 * Tests phone plans from settings: the plan list, the numbers of a plan, and buying one. A
 * purchase with too little credit is refused first, then an affordable plan is bought and shown as
 * my plan. The server account's credit and plan are checked. A second test seeds the account with
 * a plan and leaves the screen before the reply, expecting settings to remain shown.
 */
package com.peltevan.mylogin.numbers;

import static com.peltevan.mylogin.NumbersTestSupport.click;
import static com.peltevan.mylogin.NumbersTestSupport.dialog;
import static com.peltevan.mylogin.NumbersTestSupport.footer;
import static com.peltevan.mylogin.NumbersTestSupport.leaveAtOnce;
import static com.peltevan.mylogin.NumbersTestSupport.message;
import static com.peltevan.mylogin.NumbersTestSupport.press;
import static com.peltevan.mylogin.NumbersTestSupport.rows;
import static com.peltevan.mylogin.NumbersTestSupport.screen;
import static com.peltevan.mylogin.NumbersTestSupport.shown;
import static com.peltevan.mylogin.NumbersTestSupport.signIn;
import static com.peltevan.mylogin.NumbersTestSupport.tap;
import static com.peltevan.mylogin.NumbersTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.peltevan.mylogin.R;
import com.peltevan.mylogin.SettingsFragment;
import com.peltevan.mylogin.Singleton;
import com.peltevan.mylogin.TabHomeActivity;
import com.peltevan.mylogin.TestApi;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

/** N10: the three phone plans, a plan's numbers, buying one (too little credit first), then my plan. */
@RunWith(RobolectricTestRunner.class)
public class PlanTest {
    private ApiServer server;

    @Before
    public void start() throws Exception {
        // A server per test, so the purchase, which lowers the credit and sets the plan, does not
        // reach the other test.
        server = TestApi.start();
    }

    @After
    public void stop() {
        TestApi.stop(server);
        // Resets the singleton's global string so this test's value does not carry over.
        Singleton.getInstance().setGblStr("Unknown");
    }

    /** From the plan list, the plan at row plan and its first number: the buy button. */
    private static Button planNumber(TabHomeActivity home, int plan) throws Exception {
        // Opens the plan at that row, requires its number list to have two rows, and opens the
        // first number. The returned button is left for the caller to press.
        tap(screen(home, PlanlistFragment.class), plan);
        NumberlistFragment numbers = screen(home, NumberlistFragment.class);
        assertEquals(2, rows(numbers, 2).size());
        tap(numbers, 0);
        NumberinfoFragment info = screen(home, NumberinfoFragment.class);
        return footer(info).findViewById(R.id.btn_save);
    }

    @Test
    public void buyAPlanThenMyPlan() throws Exception {
        TabHomeActivity home = signIn();
        click(home.settingsFragment, R.id.line_phone_plan);
        // The plan list has exactly three rows.
        assertEquals(3, rows(screen(home, PlanlistFragment.class), 3).size());

        // Row 2's plan costs more than the demo credit, so pressing buy shows the
        // not-enough-credit dialog. The negative button closes it, and two backs leave number info
        // and the number list.
        planNumber(home, 2).performClick();
        AlertDialog tooLittle = dialog(null);
        assertEquals(home.getString(R.string.no_enough_buy_plan), message(tooLittle));
        press(tooLittle, AlertDialog.BUTTON_NEGATIVE);
        home.onBackPressed();
        home.onBackPressed();

        // Row 0's plan is affordable, and its button is labelled buy_this_plan.
        Button buy = planNumber(home, 0);
        assertEquals(home.getString(R.string.buy_this_plan), buy.getText().toString());
        buy.performClick();
        // After purchase the button text turns to plan_done, and the server credit is reduced to
        // $2.55.
        waitFor(() -> buy.getText().toString().equals(home.getString(R.string.plan_done)));
        assertEquals("$2.55", server.account("demo@example.com").getString("credit"));

        // Settings, refreshed, now show the plan; its row opens my plan.
        home.onBackAll();
        // Settings must be refreshed for the phone_plan field to show the new plan name.
        screen(home, SettingsFragment.class).refreshSettings();
        TextView plan = home.settingsFragment.getView().findViewById(R.id.phone_plan);
        waitFor(() -> plan.getText().toString().equals("$9.95 USA/Canada Plan"));
        click(home.settingsFragment, R.id.line_phone_plan);
        // The period is expected to start today in UTC and end one month later, so the check
        // depends on the UTC date when the test runs.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        assertEquals(List.of(home.getString(R.string.plan_name), "$9.95 " + home.getString(R.string.usa_canada_plan),
                home.getString(R.string.phone_number), "15672480111", home.getString(R.string.time_period),
                today + " to " + today.plusMonths(1)), rows(screen(home, MyPlaninfoFragment.class), 6));
    }

    @Test
    public void myPlanLeftBeforeItsReply() throws Exception {
        // Seeds the account with an existing plan so the settings row leads to my plan without a
        // purchase.
        server.account("demo@example.com").put("plan_name", "$9.95 USA/Canada Plan").put("phone_plan", new JSONObject()
                .put("plan", "us_canada").put("number", "15672480111").put("status", "Plan Done")
                .put("startdate", "2025-03-01").put("stopdate", "2025-04-01"));
        TabHomeActivity home = signIn();
        // The plan row is clicked and the screen left at once; settings must still be what is
        // shown after the late reply.
        leaveAtOnce(home, () -> home.settingsFragment.getView().findViewById(R.id.line_phone_plan).performClick());
        assertEquals(home.settingsFragment, shown(home));
    }
}
