package com.peltevan.mylogin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** The numbers screens from the launcher: sign in, the Settings tab's screens, their rows and dialogs. */
public final class NumbersTestSupport {
    private NumbersTestSupport() {}

    /** Signs in as the demo account (TestApp.signIn); returns home on the Settings tab, loaded. */
    public static TabHomeActivity signIn() throws Exception {
        TabHomeActivity home = TestApp.signIn();
        home.tabLayout.getTabAt(3).select();
        waitFor(() -> home.settingsFragment.getView() != null && ((android.widget.TextView)
                home.settingsFragment.getView().findViewById(R.id.balance)).getText().toString().startsWith("$"));
        return home;
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        TestApi.waitFor(done, 15000);
    }

    /** The screen the Settings tab shows now. */
    public static Fragment shown(TabHomeActivity home) {
        return TestApp.shown(home.settingsFragment);
    }

    /** Waits until the Settings tab shows a screen of this class. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T screen(TabHomeActivity home, Class<T> type) throws InterruptedException {
        waitFor(() -> type.isInstance(shown(home)) && shown(home).getView() != null);
        return (T) shown(home);
    }

    /** The screen's list (the first ListView in its views). */
    private static ListView list(android.view.View view) {
        if (view instanceof ListView) return (ListView) view;
        if (!(view instanceof android.view.ViewGroup)) return null;
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            ListView found = list(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The rows of a screen's list ("label | value"), header rows included, once it has at least min rows. */
    public static List<String> rows(Fragment screen, int min) throws InterruptedException {
        ListView list = list(screen.getView());
        android.widget.ListAdapter shown = list.getAdapter();
        SettingsAdapter adapter = (SettingsAdapter) (shown instanceof android.widget.HeaderViewListAdapter
                ? ((android.widget.HeaderViewListAdapter) shown).getWrappedAdapter() : shown);
        waitFor(() -> adapter.getCount() >= min);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            MyObject.SettingItem item = adapter.getItem(i);
            rows.add(item.value == null ? item.label : item.label + " | " + item.value);
        }
        return rows;
    }

    /** The footer view under a screen's list. */
    public static android.view.View footer(Fragment screen) {
        ListView list = list(screen.getView());
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** Taps a row of a screen's list, once the row is there. */
    public static void tap(Fragment screen, int position) throws InterruptedException {
        rows(screen, position + 1);
        ListView list = list(screen.getView());
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a view of a screen by id. */
    public static void click(Fragment screen, int id) {
        screen.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a new alert dialog (not the request spinner) to show. */
    public static AlertDialog dialog(Dialog before) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The message a dialog shows. */
    public static String message(AlertDialog dialog) {
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button of a dialog (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a click that sends a request of the Settings tab and goes back at once, then waits its reply out. */
    public static void leaveAtOnce(TabHomeActivity home, Runnable click) throws InterruptedException {
        androidx.fragment.app.FragmentManager tab = home.settingsFragment.getParentFragment().getChildFragmentManager();
        click.run();
        tab.executePendingTransactions();
        home.onBackPressed();
        tab.executePendingTransactions();
        TestApp.settle();
    }
}
