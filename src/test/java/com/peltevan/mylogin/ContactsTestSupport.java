package com.peltevan.mylogin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.peltevan.mylogin.contacts.ContactAdapter;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Starts the app from its launcher signed in as the demo account, and reads the Contacts tab's screens. */
final class ContactsTestSupport {
    private ContactsTestSupport() {}

    /** Signs in through LoginActivity's form and builds the TabHomeActivity it starts. */
    static TabHomeActivity signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.USE_SIP);
        return TestApp.signIn();
    }

    /** Ends the SIP session and the call the test left, so the next test starts clean. */
    static void close(TabHomeActivity home) {
        if (KeypadFragment.currentCall != null) {
            KeypadFragment.currentCall.delete();
            KeypadFragment.currentCall = null;
        }
        home.keypadFragment.stopSIP();
        Singleton.getInstance().setGblStr("Unknown");
    }

    /** Waits until the tab whose root is tabRoot shows a screen of the given class with its view. */
    static <T extends Fragment> T screen(Fragment host, Class<T> type) throws InterruptedException {
        TestApi.waitFor(() -> type.isInstance(top(host)) && top(host).getView() != null, 15000);
        return type.cast(top(host));
    }

    static Fragment top(Fragment host) {
        return host.getChildFragmentManager().findFragmentById(R.id.hosted_fragment);
    }

    /** The row labels of a list (without its footer). */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            rows.add(((MyObject.SettingItem) list.getAdapter().getItem(i)).label);
        }
        return rows;
    }

    /** The row labels of a contact's details screen. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        ContactAdapter adapter = (ContactAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) rows.add(adapter.getItem(i).label);
        return rows;
    }

    /** A finger tap on a RecyclerView row, as RecyclerItemClickListener sees it. */
    static View tap(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        return row;
    }
}
