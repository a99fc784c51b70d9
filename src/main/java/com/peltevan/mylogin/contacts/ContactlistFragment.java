package com.peltevan.mylogin.contacts;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.peltevan.mylogin.GetResponse;
import com.peltevan.mylogin.MyNetwork;
import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the device contacts that have a phone number. Tapping one sends its name, company and
 * numbers to the server as "update_phonebook", and the screen goes back on success.
 */
public class ContactlistFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, GetResponse {

    // A UI Fragment must inflate its View
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the fragment layout
        View v = inflater.inflate(R.layout.fragment_sublist, container, false);

        getActivity().setTitle(getString(R.string.my_contacts));
        // Instantiates the adapter and points it to the cursor
        mCursorAdapter = new SimpleCursorAdapter(
                getActivity(),
                R.layout.fragment_contact_list,
                null,
                FROM_COLUMNS, TO_IDS,
                0);
        // Sets the ListView's adapter to be the cursor adapter that was just created.
        ListView mListView = (ListView) v.findViewById(R.id.list);
        mListView.setAdapter(mCursorAdapter);

        mListView.setOnItemClickListener(this);

        // Initializes the CursorLoader that reads the contacts data.
        getLoaderManager().initLoader(CONTACT_ID_INDEX, null, this);

        return v;
    }

    // Defines the asynchronous callback for the contacts data loader
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        mSelectionArgs[0] = "%" + "%";
        // Starts the query
        return new CursorLoader(
                getActivity(),
                ContactsContract.Contacts.CONTENT_URI,
                PROJECTION,
                SELECTION,
                null,
                null
        );
    }

    // The search criteria selection clause
    private static final String SELECTION =
            ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1'";

    // Instance variables
    private SimpleCursorAdapter mCursorAdapter;
    private String mSearchString;
    private String[] mSelectionArgs = { mSearchString };

    /*
     * Defines an array that contains column names to move from the Cursor to the ListView.
     */
    private final static String[] FROM_COLUMNS = {
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
    };
    /*
     * Defines an array that contains resource ids for the layout views
     * that get the Cursor column contents. The id is pre-defined in
     * the Android framework, so it is prefaced with "android.R.id"
     */
    private final static int[] TO_IDS = {
            android.R.id.text1
    };

    // The column index for the _ID column
    private static final int CONTACT_ID_INDEX = 0;
    // The column index for the LOOKUP_KEY column
    private static final int LOOKUP_KEY_INDEX = 1;

    /*
     * Defines a set of columns to retrieve from the Cursor through
     * the CursorLoader.
     */
    private static final String[] PROJECTION =
            {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.LOOKUP_KEY,
                    ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
            };

    /**
     * swapCursor does not close the old cursor. The loader owns the cursors it delivers.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swaps the new cursor into the adapter.
        mCursorAdapter.swapCursor(data);
    }

    /**
     * Drops the adapter's reference before the loader closes the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Sets the adapter's Cursor to null
        mCursorAdapter.swapCursor(null);
    }

    long mContactId;
    String mContactKey;
    // A content URI for the desired contact
    Uri mContactUri;
    private MyNetwork myNetwork;
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("item", "pos:" + position + "," + id);
        Cursor cursor = mCursorAdapter.getCursor();
        // The adapter maps list positions one-to-one to cursor rows, so position selects the
        // tapped contact.
        cursor.moveToPosition(position);
        this.mContactId = cursor.getLong(CONTACT_ID_INDEX);
        this.mContactKey = cursor.getString(LOOKUP_KEY_INDEX);
        this.mContactUri = ContactsContract.Contacts.getLookupUri(mContactId, mContactKey);

        // Only the contact id is passed as a bound argument. The MIME type constant is written
        // into the selection as a literal.
        Cursor c = getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Contacts.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'", new String[]{String.valueOf(mContactId)}, null);

        String firstName = "", lastName = "";
        // Only the first structured-name row is used. With no row, both names stay "". getString
        // may also return null, which the check below allows for.
        if (c.moveToNext()) {
            firstName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
            lastName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
        }
        c.close();
        String business_name = "";
        // The company is looked up only when both the given and family names are null or empty.
        if ((firstName == null || firstName.length() == 0) && (lastName == null || lastName.length() == 0)) {
            c = getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Contacts.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'", new String[]{String.valueOf(mContactId)}, null);
            if (c.moveToNext()) {
                business_name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
            }
            c.close();
        }

        String ANDROID_ID = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        final StringBuilder builder = new StringBuilder();
        c = getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Contacts.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'", new String[]{String.valueOf(mContactId)}, null);
        while (c.moveToNext()) {
            String phoneNumber = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            int type = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            // Get the label for a custom type
            String label = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
            // Each number becomes "type:number:row", joined by commas, for example
            // "T1:5550100:0,T2:5550199:1", where T is getContactType's result and row is the
            // cursor position starting at 0.
            builder.append((builder.length() == 0)?(MyObject.getContactType(type) + ":" + phoneNumber+":"+Integer.toString(c.getPosition())):("," + MyObject.getContactType(type) + ":" + phoneNumber+":"+Integer.toString(c.getPosition())));
        }
        c.close();

        // Creates a fresh MyNetwork before getObjectQ and execute use it.
        executeServerReq();
        JSONObject jsonParams = new JSONObject();
        try {
            // Add the name for the contact
            jsonParams.put("firstname", firstName);
            jsonParams.put("lastname", lastName);
            jsonParams.put("company", business_name);
            // The record id is the 1-based list position (position 0 gives "1"), so it depends on
            // the contact order at the time of the tap.
            jsonParams.put("recordid", Integer.toString(position+1));
            jsonParams.put("deviceid", ANDROID_ID);
            jsonParams.put("phone_list", builder.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        myNetwork.getObjectQ(jsonParams);

        myNetwork.execute();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    public void executeServerReq() {
        myNetwork = new MyNetwork("update_phonebook", true, getActivity());
        myNetwork.getResponse = ContactlistFragment.this;
    }


    /**
     * Handles the "update_phonebook" reply. If success is 0, it shows error_message; otherwise it
     * leaves this screen.
     */
    @Override
    public Void getData(String result) {
        try {
            JSONObject jsonObj = new JSONObject(result);

            if (jsonObj.getInt("success") == 0) {
                Log.d("item", jsonObj.getString("error_message"));
                Toast.makeText(getActivity(), jsonObj.getString("error_message"), Toast.LENGTH_LONG).show();
            } else {
                getActivity().onBackPressed();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
