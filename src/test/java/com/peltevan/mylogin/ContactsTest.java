/*
 * Drives the Contacts tab of TabHomeActivity, signed in as the demo account, through listing,
 * details, calling and SMS, and through adding, editing, deleting and importing contacts. Before
 * each test, openContactsTab starts a server, signs in and selects tab 1. It then waits for the
 * account's two starting contacts. After each test, close ends the call and SIP, then stops the
 * server. The tab's screens are child fragments of host. ContactsTestSupport.screen waits until a
 * given class is on top of host. Some tests change the account on the server through
 * TestApi.request, as another device would. DeviceContacts serves an in-memory ContactsContract to
 * the import test.
 */
package com.peltevan.mylogin;

import static com.peltevan.mylogin.ContactsTestSupport.rows;
import static com.peltevan.mylogin.ContactsTestSupport.screen;
import static com.peltevan.mylogin.ContactsTestSupport.tap;
import static com.peltevan.mylogin.TestApi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peltevan.mylogin.common.SMSFragment;
import com.peltevan.mylogin.contacts.ContactEditAdapter;
import com.peltevan.mylogin.contacts.ContactaddFragment;
import com.peltevan.mylogin.contacts.ContacteditFragment;
import com.peltevan.mylogin.contacts.ContactinfoFragment;
import com.peltevan.mylogin.contacts.ContactlistFragment;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import apiserver.ApiServer;

/** The Contacts tab's jobs, from the launcher, against the API server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private ApiServer server;
    private TabHomeActivity home;
    /**
     * The parent of contactsFragment, whose child fragment manager holds whichever of the tab's
     * screens is showing; screen and top read from it.
     */
    private Fragment host;
    /**
     * Captured once in openContactsTab. A test that navigates back calls list(), which replaces it
     * with the list from the tab root's current view.
     */
    private ListView list;

    @Before
    public void openContactsTab() throws Exception {
        server = TestApi.start();
        home = ContactsTestSupport.signIn();
        // Tab index 1 is the Contacts tab, and later tests select tab 2 for Recents.
        home.tabLayout.getTabAt(1).select();
        host = home.contactsFragment.getParentFragment();
        list = home.contactsFragment.getView().findViewById(R.id.list);
        // Every test starts from exactly these two rows in this order, so a change to the
        // account's starting data breaks all of them here.
        waitFor(() -> rows(list).equals(Arrays.asList("Alice Brown", "Bay Plumbing")), 15000);
    }

    @After
    public void close() {
        // Home is closed before the server stops, so the call and the SIP session end while the
        // server is still running.
        ContactsTestSupport.close(home);
        TestApi.stop(server);
    }

    @Test
    public void phoneBookShowsNameOrCompanyAndPullToRefreshReloads() throws Exception {
        // Another device of the account adds a contact; pulling the list down shows it.
        TestApi.request("update_phonebook", new JSONObject().put("firstname", "Zoe").put("lastname", "Hart")
                .put("company", "").put("phone_list", "Mobile:4155550142:0").put("deviceid", "tablet").put("recordid", "7"));
        SwipeRefreshLayout swipe = home.contactsFragment.getView().findViewById(R.id.swipeContainer);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling it through
        // reflection runs the refresh without a drag gesture, but this depends on the library
        // keeping that field name.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // Zoe Hart appears only once the refresh has reloaded the list from the server, and she is
        // listed after the two starting contacts.
        waitFor(() -> rows(list).equals(Arrays.asList("Alice Brown", "Bay Plumbing", "Zoe Hart")), 15000);
    }

    @Test
    public void contactDetailsCallOrSmsANumber() throws Exception {
        // Row 0 is Alice Brown, per the baseline that openContactsTab waits for.
        shadowOf(list).performItemClick(0);
        ContactinfoFragment info = screen(host, ContactinfoFragment.class);
        RecyclerView numbers = info.getView().findViewById(R.id.my_recycler_view);
        // Each number sits on the row after its label, so the two numbers are at positions 3 and
        // 5, the rows tapped below.
        waitFor(() -> rows(numbers).equals(Arrays.asList("Contact Name", "Alice Brown",
                "Mobile", "+44 7700 900123", "Work", "+44 20 7946 0958")), 15000);

        // tap sends a real down and up touch pair, because the rows react through
        // RecyclerItemClickListener and not through performClick on the row itself.
        tap(numbers, 3).findViewById(R.id.value).performClick();
        // Placing a call switches home to page 0, where the keypad runs the call.
        assertEquals(0, home.getSelectPage());
        waitFor(() -> KeypadFragment.currentCall != null, 15000);
        // The dialled number has its spaces dropped and the plus replaced by 00, so +44 7700
        // 900123 becomes 00447700900123 in the SIP URI.
        assertEquals("sip:00447700900123@sip.voip.example", KeypadFragment.currentCall.getInfo().getRemoteUri());

        // The call moved home off the Contacts tab, and the tab is selected again before its
        // details rows can be tapped.
        home.tabLayout.getTabAt(1).select();
        tap(numbers, 5).findViewById(R.id.arrow).performClick();
        SMSFragment sms = screen(host, SMSFragment.class);
        // The SMS screen gets the number as digits only, so +44 20 7946 0958 arrives as
        // 442079460958.
        assertEquals("442079460958", sms.getArguments().getString("VALUE"));
    }

    @Test
    public void addContactFromFooterNeedsLastNameOrCompanyAndFiveCharacterNumbers() throws Exception {
        // The add button sits in the list's footer, which is why it is looked up inside the list.
        list.findViewById(R.id.btn_save).performClick();
        View add = screen(host, ContactaddFragment.class).getView();
        type(add, R.id.first_name, "Dan");
        type(add, R.id.main_number, "4155550100");
        // A first name with no last name and no company is refused with the name error, even
        // though a main number is given.
        assertEquals(home.getString(R.string.add_contact_name_error), save(add));
        type(add, R.id.last_name, "Ruiz");
        // Four characters is below the five-character minimum the test name states, so the number
        // error comes up.
        type(add, R.id.mobile_number, "5550");
        assertEquals(home.getString(R.string.add_contact_number_short), save(add));
        type(add, R.id.mobile_number, "4155550111");
        // Once both checks pass, saving opens the confirmation dialog instead of an error.
        assertEquals(home.getString(R.string.add_contact_confirm), save(add));
        // The positive button sends the new contact to the server.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Saving goes back to the list, and the list's view may be rebuilt on the way, so list()
        // reads it again on every check.
        waitFor(() -> rows(list()).equals(Arrays.asList("Alice Brown", "Bay Plumbing", "Dan Ruiz")), 15000);
        assertEquals(home.getString(R.string.add_contact_return), ShadowToast.getTextOfLatestToast());
        // Adding a contact marks Recents for reloading, so its records can show the new name.
        assertEquals(Boolean.TRUE, home.recentcallsFragment.is_update);
    }

    @Test
    public void saveCallRecordAsContactReturnsToRecentsAndContactsReload() throws Exception {
        home.tabLayout.getTabAt(2).select();
        Fragment recents = home.recentcallsFragment.getParentFragment();
        ListView calls = home.recentcallsFragment.getView().findViewById(R.id.list);
        // The account starts with five call records, and the first one is opened next.
        waitFor(() -> rows(calls).size() == 5, 15000);
        shadowOf(calls).performItemClick(0);
        ListView record = screen(recents, CalldetailFragment.class).getView().findViewById(R.id.list);
        // Row 1 of the record's details opens a choice dialog, and choosing position 2 in it leads
        // to ContactaddFragment, which is what the next screen call waits for.
        shadowOf(record).performItemClick(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);

        View add = screen(recents, ContactaddFragment.class).getView();
        // The add screen arrives with the record's number already filled in, in its formatted
        // form.
        assertEquals("(212) 555-0187", ((EditText) add.findViewById(R.id.main_number)).getText().toString());
        type(add, R.id.first_name, "Ray");
        type(add, R.id.last_name, "Stone");
        save(add);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Back at the Recents root, the record now shows the new contact's name.
        waitFor(() -> ContactsTestSupport.top(recents) == home.recentcallsFragment
                && rows(listOf(home.recentcallsFragment)).size() == 5
                && rows(listOf(home.recentcallsFragment)).get(0).equals("Ray Stone"), 15000);
        home.tabLayout.getTabAt(1).select();
        // The Contacts tab also picks up the contact saved from Recents.
        waitFor(() -> rows(list).equals(Arrays.asList("Alice Brown", "Bay Plumbing", "Ray Stone")), 15000);
    }

    @Test
    public void scrolledNumbersKeepTheirCallAndSmsButtons() throws Exception {
        StringBuilder phones = new StringBuilder("Mobile:+44 7700 900100:0");
        // Appends entries 1 to 19 after the first. For example, i = 1 gives Mobile:+44 7700
        // 900111:1, so the 20 numbers run from 900100 up to 900129.
        for (int i = 1; i < 20; i++) phones.append(",Mobile:+44 7700 9001").append(10 + i).append(':').append(i);
        // Replaces Alice's record (recordid 1) on the server with these 20 numbers before her
        // details are opened.
        TestApi.request("update_phonebook", new JSONObject().put("firstname", "Alice").put("lastname", "Brown")
                .put("company", "").put("phone_list", phones).put("deviceid", "5f3a9c21d04e7b18").put("recordid", "1"));
        shadowOf(list).performItemClick(0);
        RecyclerView numbers = screen(host, ContactinfoFragment.class).getView().findViewById(R.id.my_recycler_view);
        // Here 20 numbers give 23 rows, while the two-number contact gave six. That fits all 20
        // numbers sharing one Mobile label row after the two name rows.
        waitFor(() -> rows(numbers).size() == 23, 15000);
        // Fifty scrolls of 40 pixels recycle rows many times. At every step, each bound row of
        // view type 0, except position 1, must still show its value view, so a row that was hidden
        // must not pass its hidden state to a reused view.
        for (int step = 0; step < 50; step++) {
            numbers.scrollBy(0, 40);
            for (int i = 0; i < numbers.getChildCount(); i++) {
                RecyclerView.ViewHolder row = numbers.getChildViewHolder(numbers.getChildAt(i));
                if (row.getItemViewType() == 0 && row.getAdapterPosition() != 1) {
                    assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.value).getVisibility());
                }
            }
        }
    }

    @Test
    public void addContactOpenedWithoutArgumentsStaysAfterSaving() throws Exception {
        // Opens the add screen directly, with null arguments, instead of through the list footer.
        home.openNewContentFragment("contactadd", null);
        View add = screen(host, ContactaddFragment.class).getView();
        type(add, R.id.last_name, "Lee");
        type(add, R.id.main_number, "4155550177");
        save(add);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> home.getString(R.string.add_contact_return).equals(ShadowToast.getTextOfLatestToast()), 15000);
        // The same view is still on top after the toast, so a save opened without arguments does
        // not navigate away.
        assertEquals(add, screen(host, ContactaddFragment.class).getView());
    }

    @Test
    public void editContactNumberThenDetailsShowIt() throws Exception {
        shadowOf(list).performItemClick(0);
        // btn_save on the details screen opens the edit screen.
        screen(host, ContactinfoFragment.class).getView().findViewById(R.id.btn_save).performClick();
        View edit = screen(host, ContacteditFragment.class).getView();
        RecyclerView numbers = edit.findViewById(R.id.my_recycler_view);
        // Child 3 is edited next, so at least four rows must be bound, and child order follows
        // what is laid out on screen.
        waitFor(() -> numbers.getChildCount() > 3, 15000);
        ((EditText) numbers.getChildAt(3).findViewById(R.id.text)).setText("+44 7700 900999");
        edit.findViewById(R.id.btn_save).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The reply takes the screen back to the details, which load the changed number.
        ContactinfoFragment info = screen(host, ContactinfoFragment.class);
        RecyclerView shown = info.getView().findViewById(R.id.my_recycler_view);
        // The changed Mobile number and the untouched Work number must both appear once the
        // details reload.
        waitFor(() -> rows(shown).contains("+44 7700 900999") && rows(shown).contains("+44 20 7946 0958"), 15000);
    }

    @Test
    public void editARowThatShowsOnlyAfterScrolling() throws Exception {
        // Another device gives Alice a third number, which the edit screen lists below the fold.
        TestApi.request("update_phonebook", new JSONObject().put("firstname", "Alice").put("lastname", "Brown")
                .put("company", "").put("phone_list", "Mobile:+44 7700 900123:0,Work:+44 20 7946 0958:1,Home:+44 20 7946 0111:2")
                .put("deviceid", "5f3a9c21d04e7b18").put("recordid", "1"));
        // The update above gives Alice three numbers, so her record now carries a Home row as
        // well.
        shadowOf(list).performItemClick(0);
        screen(host, ContactinfoFragment.class).getView().findViewById(R.id.btn_save).performClick();
        View edit = screen(host, ContacteditFragment.class).getView();
        RecyclerView numbers = edit.findViewById(R.id.my_recycler_view);
        waitFor(() -> numbers.getAdapter() != null && numbers.getChildCount() > 0, 15000);
        int last = numbers.getAdapter().getItemCount() - 1;
        // A null view holder proves the last row is not laid out yet, so the edit below really
        // reaches a row that is shown only after scrolling.
        assertNull(numbers.findViewHolderForAdapterPosition(last));
        // Scrolling far past the end brings the last row into view and binds it.
        numbers.scrollBy(0, 10000);
        ((EditText) numbers.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.text)).setText("+44 20 7946 0999");
        edit.findViewById(R.id.btn_save).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The adapter item's value holds the server id of the edited number, which is used to
        // match it in the saved data.
        String id = ((ContactEditAdapter) numbers.getAdapter()).getItem(last).value;
        // Reads Alice's numbers from the account's saved data on the server, the first contact of
        // the account.
        JSONArray saved = server.account("demo@example.com").getJSONArray("contacts").getJSONObject(0).getJSONArray("numbers");
        waitFor(() -> saved.toString().contains("+44 20 7946 0999"), 15000);
        // For every saved number, its id matches the edited row's id exactly when its number is
        // the new one. So only that entry changed, and it kept its id.
        for (int i = 0; i < saved.length(); i++) {
            JSONObject n = saved.getJSONObject(i);
            assertEquals(n.getString("id").equals(id), n.getString("number").equals("+44 20 7946 0999"));
        }
    }

    @Test
    public void deleteContactThenTheListIsWithoutIt() throws Exception {
        // Row 1 is Bay Plumbing, so the rest of the test expects Alice Brown to remain alone.
        shadowOf(list).performItemClick(1);
        // btn_cancel on the details screen asks to delete the contact, and the positive button
        // confirms it.
        screen(host, ContactinfoFragment.class).getView().findViewById(R.id.btn_cancel).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits both for the tab to return to its root and for the reloaded list to drop the
        // deleted contact.
        waitFor(() -> ContactsTestSupport.top(host) == home.contactsFragment
                && rows(list()).equals(Arrays.asList("Alice Brown")), 15000);
    }

    @Test
    public void importDeviceContactAfterReadContactsIsGranted() throws Exception {
        ContentResolver device = home.getContentResolver();
        // Registers DeviceContacts under the ContactsContract authority, so the app's reads of
        // device contacts go to its SQLite tables.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // Sets the device id that is later used to fetch the imported contact from the server.
        Settings.Secure.putString(device, Settings.Secure.ANDROID_ID, "8d1e4a7f0c2b9e35");
        // Carol has a name row and two phone rows, one typed mobile and one typed home. Each data
        // row is four strings: mimetype, data1, data2, data3.
        DeviceContacts.add(device, 1, "Carol Diaz", StructuredName.CONTENT_ITEM_TYPE, "", "Carol", "Diaz",
                Phone.CONTENT_ITEM_TYPE, "+1 650-555-0110", "" + Phone.TYPE_MOBILE, "",
                Phone.CONTENT_ITEM_TYPE, "650-555-0111", "" + Phone.TYPE_HOME, "");
        // Evan has only a name row, so add stores him with HAS_PHONE_NUMBER 0.
        DeviceContacts.add(device, 2, "Evan Ng", StructuredName.CONTENT_ITEM_TYPE, "", "Evan", "Ng");

        // Asked once before, so the app explains first; OK brings the system prompt, which grants.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        // The footer's btn_cancel starts the import. Because the rationale flag is set, the app
        // shows a snackbar before it asks for the permission.
        list.findViewById(R.id.btn_cancel).performClick();
        // Idling the main looper lets the snackbar appear, so its action view can be found on the
        // next line.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS), Arrays.asList(asked.requestedPermissions));
        // Robolectric does not answer permission requests by itself, so the test grants the
        // permission and then delivers the result to home directly.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Only the device contacts that have numbers are listed; a tap sends one.
        ListView people = screen(host, ContactlistFragment.class).getView().findViewById(R.id.list);
        // A single entry proves that Evan, who has no phone number, is left out of the list.
        waitFor(() -> people.getAdapter().getCount() == 1, 15000);
        shadowOf(people).performItemClick(0);
        // Tapping Carol sends her to the server, and she then appears in the Contacts list.
        waitFor(() -> rows(list()).equals(Arrays.asList("Alice Brown", "Bay Plumbing", "Carol Diaz")), 15000);
        // Queries the server with the device id set above and Carol's contact id 1, to see how her
        // numbers were stored.
        JSONObject carol = new JSONObject(TestApi.request("phonebook",
                new JSONObject().put("deviceid", "8d1e4a7f0c2b9e35").put("recordid", "1"))).getJSONObject("list");
        // The numbers come back grouped under their type labels: Phone.TYPE_MOBILE is stored as
        // Mobile and Phone.TYPE_HOME as Home, each keeping its original formatting.
        assertEquals("+1 650-555-0110", carol.getJSONArray("Mobile").getJSONObject(0).getString("number"));
        assertEquals("650-555-0111", carol.getJSONArray("Home").getJSONObject(0).getString("number"));
    }

    /** The Contacts list; a screen that went back re-creates it. */
    private ListView list() {
        return list = listOf(home.contactsFragment);
    }

    private ListView listOf(Fragment tabRoot) {
        // When the root has no view, the last captured list is returned instead.
        return tabRoot.getView() == null ? list : tabRoot.getView().findViewById(R.id.list);
    }

    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps save and returns the message of the dialog it opens. */
    private static String save(View screen) {
        screen.findViewById(R.id.btn_save).performClick();
        // Expects the click to open an AlertDialog with a message, and a missing dialog or message
        // fails here.
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        // The cast fails if the latest dialog is not an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The device's contacts as ContactsContract serves them: contacts and their data rows, in SQLite. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * An in-memory database that onCreate creates; it lives only as long as this provider
         * instance.
         */
        private SQLiteDatabase db;

        /** A contact and its data rows, each given as mimetype, data1, data2, data3. */
        static void add(ContentResolver device, long id, String name, String... data) {
            ContentValues contact = new ContentValues();
            contact.put(ContactsContract.Contacts._ID, id);
            contact.put(ContactsContract.Contacts.LOOKUP_KEY, "lookup" + id);
            contact.put(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, name);
            // Checks every string in data, not just the mimetype slots, so any argument that
            // equals the phone mimetype sets the flag to 1.
            contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, Arrays.asList(data).contains(Phone.CONTENT_ITEM_TYPE) ? 1 : 0);
            device.insert(ContactsContract.Contacts.CONTENT_URI, contact);
            // Reads data four strings at a time, so a length that is not a multiple of four throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < data.length; i += 4) {
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.CONTACT_ID, id);
                row.put(ContactsContract.Data.MIMETYPE, data[i]);
                row.put(ContactsContract.Data.DATA1, data[i + 1]);
                row.put(ContactsContract.Data.DATA2, data[i + 2]);
                row.put(ContactsContract.Data.DATA3, data[i + 3]);
                device.insert(ContactsContract.Data.CONTENT_URI, row);
            }
        }

        @Override
        public boolean onCreate() {
            // Passing a null factory to SQLiteDatabase.create gives a database held in memory
            // only.
            db = SQLiteDatabase.create(null);
            // Table and column names match the last path segment of each CONTENT_URI and the
            // ContactsContract column constants, so query and insert can route by path alone.
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, has_phone_number INTEGER)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The table is chosen by the last segment of the URI, and the selection and arguments
            // pass straight to SQLite.
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row's id is appended to the URI, and a failed insert gives -1 from
            // db.insert.
            return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
