package com.peltevan.mylogin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.peltevan.mylogin.newuser.UserActivity;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Plumbing for the Settings tab tests: start from the launcher, find the shown screen, tap rows, answer dialogs. */
public final class SettingsTestSupport {
    private SettingsTestSupport() {}

    /** Signs in and selects the Settings tab once the summary shows the account's credit. */
    static TabHomeActivity settingsTab(String email, String password, String credit) throws Exception {
        TabHomeActivity home = TestApp.signIn(email, password);
        home.tabLayout.getTabAt(3).select();
        waitForText(home.settingsFragment.getView(), R.id.balance, credit);
        return home;
    }

    /** Builds the activity that a has started. */
    @SuppressWarnings("unchecked")
    static Activity next(Activity a) throws Exception {
        TestApi.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 15000);
        Intent intent = shadowOf(a).getNextStartedActivity();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The screen on top of the Settings tab of home, or of the new-user screen's first tab. */
    static Fragment shown(FragmentActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment root = a instanceof TabHomeActivity ? ((TabHomeActivity) a).settingsFragment : ((UserActivity) a).userFragment;
        return root.getParentFragment().getChildFragmentManager().findFragmentById(R.id.hosted_fragment);
    }

    static void click(Fragment screen, int id) {
        screen.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitForText(View root, int id, String text) throws InterruptedException {
        TestApi.waitFor(() -> ((TextView) root.findViewById(id)).getText().toString().equals(text), 15000);
    }

    /** Taps the row of the screen's list whose label starts with label. */
    public static void tapRow(Fragment screen, String label) {
        ListView list = screen.getView().findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof MyObject.SettingItem && ((MyObject.SettingItem) item).label.startsWith(label)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The rows of the screen's list, as "label|arrow". */
    static String rows(Fragment screen) {
        ListAdapter adapter = ((ListView) screen.getView().findViewById(R.id.list)).getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof MyObject.SettingItem) {
                rows.append(((MyObject.SettingItem) item).label).append('|').append(((MyObject.SettingItem) item).arrow).append('\n');
            }
        }
        return rows.toString();
    }

    /** The view of the screen's list at position (a header, row or footer; negative counts from the end). */
    public static View part(Fragment screen, int position) {
        ListView list = screen.getView().findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        return adapter.getView(position < 0 ? adapter.getCount() + position : position, null, list);
    }

    /** Taps the part of the screen's list at position (a header, row or footer; negative counts from the end) as the list does. */
    static void tapPart(Fragment screen, int position) {
        ListView list = screen.getView().findViewById(R.id.list);
        int at = position < 0 ? list.getAdapter().getCount() + position : position;
        list.performItemClick(part(screen, position), at, list.getAdapter().getItemId(at));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Fragment screen, int id, String text) {
        ((TextView) screen.getView().findViewById(id)).setText(text);
    }

    /** Continues without an account from the launcher. */
    static UserActivity newUser() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_no_account).performClick();
        return (UserActivity) next(login);
    }

    /** Picks an item of the latest list dialog. */
    static void pickItem(int position) {
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog that is not a request's wait dialog. */
    static Dialog latestDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; ; i--) {
            if (!(shown.get(i) instanceof ProgressDialog)) return shown.get(i);
        }
    }

    static String dialogMessage() {
        TextView message = latestDialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest dialog. */
    static void answer(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogTitle() {
        return shadowOf(latestDialog()).getTitle().toString();
    }

    static final int YES = DialogInterface.BUTTON_POSITIVE;
}
