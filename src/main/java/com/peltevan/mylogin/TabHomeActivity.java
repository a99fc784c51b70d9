/*
 * Hosts a four-tab home screen in which each tab page is a host fragment with its own stack of
 * content screens, and routes navigation, menus, titles and activity results among them.
 * openNewContentFragment turns a screen name into a fragment and pushes it onto the current tab's
 * stack, and it also sets at most one of three menu flags that onPrepareOptionsMenu reads after
 * invalidateOptionsMenu. Back presses and tab reselection pop that stack, except while tab 0 shows
 * the current-call screen during an active call. Each tab's title lives in its own field: the
 * setTitle override writes it and onTabSelected restores it. onActivityResult hands results, by
 * request code, to screen instances that openNewContentFragment kept in fields, or to restored
 * ones found by opened. onCreate sends the user to the login screen when the global string reads
 * "Unknown", and otherwise builds the tabs and fetches a push token if none is stored.
 */
package com.peltevan.mylogin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.peltevan.mylogin.common.AdvancedFragment;
import com.peltevan.mylogin.common.CheckrateFragment;
import com.peltevan.mylogin.common.ContactusFragment;
import com.peltevan.mylogin.common.ImageFragment;
import com.peltevan.mylogin.common.MessagedetailFragment;
import com.peltevan.mylogin.common.MessagelistFragment;
import com.peltevan.mylogin.common.PrivacyFragment;
import com.peltevan.mylogin.common.SMSFragment;
import com.peltevan.mylogin.common.VideoFragment;
import com.peltevan.mylogin.contacts.ContactaddFragment;
import com.peltevan.mylogin.contacts.ContacteditFragment;
import com.peltevan.mylogin.contacts.ContactinfoFragment;
import com.peltevan.mylogin.contacts.ContactlistFragment;
import com.peltevan.mylogin.numbers.ArealistFragment;
import com.peltevan.mylogin.numbers.CallblockFragment;
import com.peltevan.mylogin.numbers.CallforwardingFragment;
import com.peltevan.mylogin.numbers.CallusageFragment;
import com.peltevan.mylogin.numbers.CountrycodelistFragment;
import com.peltevan.mylogin.numbers.CountrylistFragment;
import com.peltevan.mylogin.numbers.DocumentFragment;
import com.peltevan.mylogin.numbers.FileuploadFragment;
import com.peltevan.mylogin.numbers.FilterFragment;
import com.peltevan.mylogin.numbers.MyNumberextendFragment;
import com.peltevan.mylogin.numbers.MyNumberinfoFragment;
import com.peltevan.mylogin.numbers.MyNumberlistFragment;
import com.peltevan.mylogin.numbers.MyPlaninfoFragment;
import com.peltevan.mylogin.numbers.NumberinfoFragment;
import com.peltevan.mylogin.numbers.NumberlistFragment;
import com.peltevan.mylogin.numbers.PlanlistFragment;
import com.peltevan.mylogin.settings.AutoprefixFragment;
import com.peltevan.mylogin.settings.FAQFragment;
import com.peltevan.mylogin.settings.LanguageFragment;
import com.peltevan.mylogin.settings.NotificationFAQFragment;
import com.peltevan.mylogin.settings.NotificationFragment;
import com.peltevan.mylogin.settings.ProfileFragment;
import com.peltevan.mylogin.settings.PurchaseFragment;
import com.peltevan.mylogin.settings.RateplanFragment;
import com.peltevan.mylogin.settings.RecordFragment;
import com.peltevan.mylogin.settings.RingtoneListFragment;
import com.peltevan.mylogin.settings.TransactionsFragment;
import com.peltevan.mylogin.settings.VoicemailFragment;
import com.peltevan.mylogin.settings.VoicemailListFragment;
import com.peltevan.mylogin.settings.VoicepromptFragment;
import com.peltevan.mylogin.util.PackageUtils;

/**
 * Registers itself as the tab listener in onCreate, so onTabSelected and onTabReselected run for
 * every tab change or repeated tap.
 */
public class TabHomeActivity extends LocalizationActivity implements TabLayout.OnTabSelectedListener{
    /**
     * Assigned only in onCreate's logged-in branch; setTitle and selectPage read it, so on the
     * path that sends the user back to login it stays null.
     */
    public TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Supplies the tab HostFragments through getItem and the four tab fragments through its
     * fragments list; openNewContentFragment, onBackAll and onBackPressed all reach the current
     * tab through it.
     */
    private CustomPagerAdapter customPagerAdapter;
    /**
     * The four tab fragments are taken from adapter positions 0 to 3 in onCreate, and
     * onTabSelected calls into them when their tab is chosen.
     */
    public KeypadFragment keypadFragment;
    public ContactsFragment contactsFragment;
    public RecentcallsFragment recentcallsFragment;
    /**
     * The screens held in this and the following five fields are set only when
     * openNewContentFragment opens that screen, so each points at the newest instance of its type;
     * onActivityResult and the filter menu item read them.
     */
    public SMSFragment smsFragment;
    private ContactusFragment contactusFragment;
    private DocumentFragment documentFragment;
    public ArealistFragment arealistFragment;
    private FileuploadFragment fileuploadFragment;
    private PurchaseFragment purchaseFragment;
    public SettingsFragment settingsFragment;
    /**
     * Titles kept per tab index 0 to 3; setTitle stores into the slot of the selected tab, and
     * onTabSelected applies the slot of the tab being shown.
     */
    private String firstTitle;
    private String secondTitle;
    private String thirdTitle;
    private String fourthTitle;

    /**
     * Each flag makes one options-menu item visible: country list shows the FAQ item, area list
     * the filter item, number list the hint item. openNewContentFragment leaves at most one of
     * them true.
     */
    public boolean isCountryListMenuVisible = false;
    public boolean isAreaListMenuVisible = false;
    public boolean isNumberListMenuVisible = false;

    public String sms_prefix;
    public String voice_language;

    /**
     * Set to true before finishing to log in, when the activity is shown over the lock screen, and
     * through setNoStopSIP.
     */
    public boolean noStopSIP = false;
    public String lastInterfaceName;

    /**
     * Counts live instances of this activity across the process: onCreate adds one and onDestroy
     * removes one.
     */
    static public int activityCounter = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Incremented before the login check, so an instance that finishes at once still counts
        // until its onDestroy runs.
        activityCounter++;

        // On this path no layout is set and no tabs are built, so the fields that depend on them
        // stay null while the activity finishes.
        if (Singleton.getInstance().getGblStr().equals("Unknown")) {
            noStopSIP = true;
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        }
        else {
            setContentView(R.layout.activity_tab_home);

            // When the intent carries the locked extra, the window flags let the screen show over
            // the keyguard, dismiss it, switch the screen on and keep it on.
            if (getIntent().getBooleanExtra(MyObject.EXTRA_LOCKED, false)) {
                noStopSIP = true;
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            viewPager = findViewById(R.id.viewpager);
            tabLayout = findViewById(R.id.tablayout);
            // Login details from the intent go into the bundle handed to the pager adapter; a
            // missing extra is stored as null.
            Bundle bundle = new Bundle();
            bundle.putString("EMAIL", getIntent().getStringExtra(MyObject.EXTRA_EMAIL));
            bundle.putString("USERNAME", getIntent().getStringExtra(MyObject.EXTRA_USERNAME));
            bundle.putString("PASSWORD", getIntent().getStringExtra(MyObject.EXTRA_PASSWORD));

            // The optional sound and number extras are added only when present and non-empty, so
            // the adapter never receives an empty value for them.
            if (getIntent().getStringExtra("sound") != null && getIntent().getStringExtra("sound").length() > 0) {
                bundle.putString("sound", getIntent().getStringExtra("sound"));
            }
            if (getIntent().getStringExtra("number") != null && getIntent().getStringExtra("number").length() > 0) {
                bundle.putString("number", getIntent().getStringExtra("number"));
            }
            // The adapter must exist and be attached to the pager before the tab layout is linked
            // to it, since setupWithViewPager builds its tabs from the pager's adapter.
            customPagerAdapter = new CustomPagerAdapter(getSupportFragmentManager(), bundle);
            // A limit of four keeps every page within four positions of the current one alive, so
            // with tabs 0 to 3 none of them is destroyed when the user swipes between them.
            viewPager.setOffscreenPageLimit(4);
            viewPager.setAdapter(customPagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
            // Set after setupWithViewPager so this activity receives tab events next to the
            // listener that the pager link installs.
            tabLayout.setOnTabSelectedListener(this);

            // The casts assume the adapter's list order keypad, contacts, recent calls, settings;
            // changing that order in the adapter breaks these casts.
            keypadFragment = (KeypadFragment)customPagerAdapter.fragments.get(0);
            contactsFragment = (ContactsFragment)customPagerAdapter.fragments.get(1);
            recentcallsFragment = (RecentcallsFragment) customPagerAdapter.fragments.get(2);
            settingsFragment = (SettingsFragment) customPagerAdapter.fragments.get(3);

            //if Activity is created, change TabName
            firstTitle = getString(R.string.phone_dialer);
            // Tab 0 starts with the dialer string here, but onBackAll and onBackPressed reset it
            // to the fixed "PelteVan" title.
            secondTitle = getString(R.string.contacts_refresh);
            thirdTitle = getString(R.string.recents_refresh);
            fourthTitle = getString(R.string.settings_refresh);

            // A token is requested only when none is stored yet; getMyToken repeats the same check
            // and request later.
            if (TextUtils.isEmpty(getSharedPreferences("com.peltevan.mylogin.keys", MODE_PRIVATE).getString("token", ""))) {
                // The Task result arrives asynchronously; because the listener is bound to this
                // activity, the Tasks library removes it when the activity stops, so a late result
                // after that is not saved.
                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String myToken = instanceIdResult.getToken();
                        // A null or empty token is ignored, leaving the stored value empty so the
                        // next check asks again.
                        if (myToken != null && myToken.length() > 0) {
                            SharedPreferences.Editor editor = getSharedPreferences("com.peltevan.mylogin.keys", MODE_PRIVATE).edit();
                            editor.putString("token", myToken);
                            editor.apply();
                        }
                    }
                });
            }
            // When the heartbeat fixer is already enabled it is set enabled again and the
            // network-state receiver component is switched on.
            if (HeartbeatFixerUtils.isHeartbeatFixerEnabled(MyApplication.getContext())) {
                HeartbeatFixerUtils.setHeartbeatFixerEnabled(MyApplication.getContext(), true);
                PackageUtils.setComponentEnabledSetting(MyApplication.getContext(), NetworkStateReceiver.class, true);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With a focused view, every touch on the window first hides the soft keyboard and then
        // goes through normal dispatch, so touches are never consumed here.
        View view = getCurrentFocus();
        if (view!=null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Runs after each invalidateOptionsMenu call; each of the three items is shown exactly when
     * its flag is true, and a null check covers a menu that lacks the item.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem1 = menu.findItem(R.id.action_faq);
        MenuItem menuItem2 = menu.findItem(R.id.action_filter);
        MenuItem menuItem3 = menu.findItem(R.id.action_hint);

        if (menuItem1 != null) {
            if (isCountryListMenuVisible)
                menuItem1.setVisible(true);
            else
                menuItem1.setVisible(false);
        }
        if (menuItem2 != null) {
            if (isAreaListMenuVisible)
                menuItem2.setVisible(true);
            else
                menuItem2.setVisible(false);
        }
        if (menuItem3 != null) {
            if (isNumberListMenuVisible)
                menuItem3.setVisible(true);
            else
                menuItem3.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All three items start hidden; onPrepareOptionsMenu runs after this and applies the
        // current flags.
        getMenuInflater().inflate(R.menu.right_menu_country, menu);
        MenuItem menuItem1 = menu.findItem(R.id.action_faq);
        MenuItem menuItem2 = menu.findItem(R.id.action_filter);
        MenuItem menuItem3 = menu.findItem(R.id.action_hint);

        if (menuItem1 != null)
            menuItem1.setVisible(false);
        if (menuItem2 != null)
            menuItem2.setVisible(false);
        if (menuItem3 != null)
            menuItem3.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the three items added by this activity's menu are handled here; every other id goes
        // to super.
        switch (item.getItemId()) {
            case R.id.action_hint:
                // The hint dialog lists symbol meanings and examples, built from string resources
                // joined with blank lines.
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();

                // Setting Dialog Title
                alertDialog.setTitle(getString(R.string.phone_number_hints));

                // Setting Dialog Message
                alertDialog.setMessage("" +
                        "\uD83D\uDCDE " + getString(R.string.voice_phone_call) + "\n\n" +
                        "\u24C2\uFE0F " + getString(R.string.sms_sending_receiving) + "\n\n" +
                        "\uD83C\uDD71\uFE0F " + getString(R.string.sms_receiving_only) + "\n\n" +
                        "\uD83D\uDCD1 " + getString(R.string.registration_required) + "\n\n" +
                        "====================\n" +
                        getString(R.string.some_examples_below) + "\n\n" +
                        "\uD83D\uDCDE\uD83D\uDCD1 " + getString(R.string.voice_call_only_with_registration_required) + "\n\n" +
                        "\uD83D\uDCDE\u24C2\uFE0F " + getString(R.string.voice_call_sms_without_registration_required) + "\n\n" +
                        "\uD83D\uDCDE\uD83C\uDD71\uFE0F\uD83D\uDCD1 " + getString(R.string.voice_call_sms_receiving_with_registration_required));

                // A single negative button labelled "OK" closes the dialog and does nothing else.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                        "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();
                // The button exists only after show(), so its colour has to be set after that call.
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);

                return true;
            case R.id.action_faq:
                // Opening the FAQ screen goes through the else branch of openNewContentFragment,
                // which clears all three flags and so hides this item.
                openNewContentFragment("faq", null);
                return true;
            case R.id.action_filter:
                // The filter screen gets the newest area list's pfunc, ptype and pdoc values, each
                // only when set and non-empty; if no area list was opened the bundle stays empty.
                Bundle filterArgs = new Bundle();

                // instanceof is false for null, so this also guards against no area list having
                // been opened.
                if (arealistFragment instanceof ArealistFragment) {
                    if (arealistFragment.pfunc != null && !arealistFragment.pfunc.isEmpty()) {
                        filterArgs.putString("pfunc", arealistFragment.pfunc);
                    }
                    if (arealistFragment.ptype != null && !arealistFragment.ptype.isEmpty()) {
                        filterArgs.putString("ptype", arealistFragment.ptype);
                    }
                    if (arealistFragment.pdoc != null && !arealistFragment.pdoc.isEmpty()) {
                        filterArgs.putString("pdoc", arealistFragment.pdoc);
                    }
                }
                openNewContentFragment("filter", filterArgs);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Logs every result, including those with codes that no branch below handles.
        Log.d("xuxuxu", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Results are routed by request code to the fragment instance last opened through
        // openNewContentFragment, or to its restored instance when this activity was recreated
        // since (see opened). Results that carry no data are dropped. Codes not listed here never
        // reach super.
        if (((requestCode == 11001) ||
             (requestCode == 11002) ||
             (requestCode == 11003)) &&
            (data != null)) {

            // Both groups of document codes reach the same handler, which receives the code and
            // can tell the groups apart.
            opened(documentFragment, DocumentFragment.class).handleActivityResult(requestCode, resultCode, data);
            return;

        } else if (((requestCode == 11011) ||
                    (requestCode == 11022) ||
                    (requestCode == 11033)) &&
                   (data != null)) {

            opened(documentFragment, DocumentFragment.class).handleActivityResult(requestCode, resultCode, data);
            return;

        } else if (((requestCode == 11101) ||
                    (requestCode == 11102)) &&
                   (data != null)) {

            // File picker results, codes 11101 and 11102, go to the file upload screen.
            opened(fileuploadFragment, FileuploadFragment.class).handleActivityResult(requestCode, resultCode, data);
            return;

        } else if (requestCode == 12001 && data != null) {

            // Code 12001 goes to the SMS screen; with null data it falls through every branch and
            // is dropped.
            opened(smsFragment, SMSFragment.class).handleActivityResult(requestCode, resultCode, data);
            return;

        } else if (requestCode == 13001 && data != null) {

            // Code 13001 goes to the contact-us screen, under the same rule about null data.
            opened(contactusFragment, ContactusFragment.class).handleActivityResult(requestCode, resultCode, data);
            return;

        }
        else if (requestCode == 10001) {

            // Unlike the other codes, 10001 is handled even when data is null; if no purchase
            // screen or helper exists, the result is dropped without reaching super.
            if (purchaseFragment != null && purchaseFragment.mHelper != null) {
                // Pass on the activity result to the helper for handling
                if (!purchaseFragment.mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    // not handled by the helper, so pass it on
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    // When the helper reports the result handled, super is skipped and only this
                    // log line records it.
                    Log.d("tabhome", "onActivityResult handled by IABUtil.");
                }
            }
        }
    }
    /**
     * The screen a result is for: the one openNewContentFragment kept, or, when this activity was
     * recreated (rotation, or the process ended while a picker was open) and so kept none, the
     * restored screen of that type in one of the tabs.
     */
    private <T extends Fragment> T opened(T kept, Class<T> type) {
        // The instance kept by openNewContentFragment wins even when a newer restored one exists.
        if (kept != null)
            return kept;
        // Walks each top-level fragment, such as a tab host, and then its child fragments in
        // manager order; the first instance of the type wins, so if two tabs hold one, the
        // earlier-listed tab's screen is used.
        for (Fragment tab : getSupportFragmentManager().getFragments()) {
            for (Fragment screen : tab.getChildFragmentManager().getFragments()) {
                if (type.isInstance(screen))
                    return type.cast(screen);
            }
        }
        // Reached when no tab holds a screen of the type; callers invoke a method on the result
        // directly.
        return null;
    }

    @Override
    public void onStart()
    {
        // A pending notice from the application object is shown once as a toast and then cleared,
        // so whichever of onStart and onResume runs first consumes it.
        super.onStart();
        MyApplication myApp = (MyApplication)super.getApplication();

        // Values 1, 2 and 3 select the call, SMS and message notices; any other positive value,
        // say 5, shows nothing but is still reset to 0.
        if (myApp.getDisplayNotice() > 0) {
            if (myApp.getDisplayNotice() == 1)
                Toast.makeText(this, getString(R.string.incoming_call_notice), Toast.LENGTH_LONG).show();
            else if (myApp.getDisplayNotice() == 2)
                Toast.makeText(this, getString(R.string.incoming_sms_notice), Toast.LENGTH_LONG).show();
            else if (myApp.getDisplayNotice() == 3)
                Toast.makeText(this, getString(R.string.incoming_msg_notice), Toast.LENGTH_LONG).show();

            // Clearing here stops onResume, which follows onStart, from showing the same notice
            // again.
            myApp.setDisplayNotice(0);
        }
    }
    @Override
    public void onResume() {
        // Repeats the check from onStart for resumes without a fresh start, such as returning from
        // a dialog-style activity, with the same value mapping.
        super.onResume();

        MyApplication myApp = (MyApplication)super.getApplication();

        if (myApp.getDisplayNotice() > 0) {
            if (myApp.getDisplayNotice() == 1)
                Toast.makeText(this, getString(R.string.incoming_call_notice), Toast.LENGTH_LONG).show();
            else if (myApp.getDisplayNotice() == 2)
                Toast.makeText(this, getString(R.string.incoming_sms_notice), Toast.LENGTH_LONG).show();
            else if (myApp.getDisplayNotice() == 3)
                Toast.makeText(this, getString(R.string.incoming_msg_notice), Toast.LENGTH_LONG).show();

            myApp.setDisplayNotice(0);
        }
    }

    /**
     * Shows a notice chosen by the caller without touching the application's stored notice; it can
     * be called from any thread because the toast is posted to the UI thread.
     */
    public void displayMessage(final int msgType) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 1, 2 and 3 match onStart's notices, and 100 adds the new-number notice; zero,
                // negative and other values show nothing.
                if (msgType > 0) {
                    if (msgType == 1)
                        Toast.makeText(MyApplication.getContext(), getString(R.string.incoming_call_notice), Toast.LENGTH_LONG).show();
                    else if (msgType == 2)
                        Toast.makeText(MyApplication.getContext(), getString(R.string.incoming_sms_notice), Toast.LENGTH_LONG).show();
                    else if (msgType == 3)
                        Toast.makeText(MyApplication.getContext(), getString(R.string.incoming_msg_notice), Toast.LENGTH_LONG).show();
                    else if (msgType == 100)
                        Toast.makeText(MyApplication.getContext(), getString(R.string.new_phone_number_notice), Toast.LENGTH_LONG).show();

                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Moves both the tab indicator and the pager, so the tab layout and the page stay in step.
     */
    public void selectPage(int pageIndex){
        tabLayout.setScrollPosition(pageIndex,0f,true);
        viewPager.setCurrentItem(pageIndex);
    }

    /**
     * Reads the pager rather than the tab layout, so it reflects the page currently shown.
     */
    public int getSelectPage(){
        return viewPager.getCurrentItem();
    }

    /**
     * Besides setting the window title, stores it in the slot of the selected tab; for example, a
     * screen in tab 2 calling setTitle("Rates") makes thirdTitle "Rates", and that title comes
     * back when tab 2 is selected again. Positions outside 0 to 3 store nothing.
     */
    @Override
    public void setTitle(CharSequence title){
        super.setTitle(title);
        int selectedTabPosition = tabLayout.getSelectedTabPosition();
        switch (selectedTabPosition){
            case 0:
                firstTitle = title.toString();
                break;
            case 1:
                secondTitle = title.toString();
                break;
            case 2:
                thirdTitle = title.toString();
                break;
            case 3:
                fourthTitle = title.toString();
                break;
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Switching tabs hides any list menu item, and the menu is invalidated only when a flag
        // actually changes.
        if (isCountryListMenuVisible || isAreaListMenuVisible || isNumberListMenuVisible) {
            isCountryListMenuVisible = false;
            isAreaListMenuVisible = false;
            isNumberListMenuVisible = false;
            invalidateOptionsMenu();
        }

        // When this runs, the new tab is already selected, so the setTitle calls below write the
        // same value back into its own slot; going to tab 3, for example, sets fourthTitle to
        // itself.
        int selectedTabPosition = tab.getPosition();
        switch (selectedTabPosition){
            case 0:
                setTitle(firstTitle);
                // Tab 0 always calls into the keypad fragment with no null check, unlike the other
                // tabs.
                keypadFragment.displayNotice();
                break;
            // Tabs 1 to 3 refresh their content only when the fragment exists and its is_update
            // flag is set.
            case 1:
                setTitle(secondTitle);
                if (null != contactsFragment && contactsFragment.is_update)
                    contactsFragment.refreshPhoneBooks();
                break;
            case 2:
                setTitle(thirdTitle);
                if (null != recentcallsFragment && recentcallsFragment.is_update)
                    recentcallsFragment.refreshRecentcalls();
                break;
            case 3:
                setTitle(fourthTitle);
                if (null != settingsFragment && settingsFragment.is_update)
                    settingsFragment.refreshSettings();
                break;
            default:
                // Any position beyond 3 falls back to the fixed "PelteVan" title.
                setTitle("PelteVan");
                break;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * Tapping the tab that is already selected clears the list menu flags and returns that tab to
     * its root screen.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {

        if (isCountryListMenuVisible || isAreaListMenuVisible || isNumberListMenuVisible) {
            isCountryListMenuVisible = false;
            isAreaListMenuVisible = false;
            isNumberListMenuVisible = false;
            invalidateOptionsMenu();
        }

        onBackAll();
    }

    /**
     * Empties the current tab's whole back stack, unlike onBackPressed, which pops a single
     * screen, and then resets the tab's title.
     */
    public void onBackAll() {
        Integer selectPage = getSelectPage();

        // getItem is called on the adapter for the visible page; the cast assumes every page is a
        // HostFragment.
        HostFragment fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());

        // If the host is not attached, no child manager can be used and the method ends before
        // resetting the title.
        if (fragment.isAdded() == false)
            return;

        FragmentManager childFragmentManager = fragment.getChildFragmentManager();
        Integer count = childFragmentManager.getBackStackEntryCount();
        if (count > 0) {
            // Compares Class.toString() with a fixed name, so only that exact class in that
            // package matches; moving or renaming CurrentcallFragment, or using a subclass,
            // removes this protection.
            if (selectPage == 0 && childFragmentManager.getFragments().get(0).getClass().toString().equals("class com.peltevan.mylogin.CurrentcallFragment")) {
                // While a call is active the current-call screen and the stack below it are kept.
                if (KeypadFragment.currentCall != null && KeypadFragment.currentCall.isActive()) {
                    // dont do anything
                }
                else {
                    // popBackStack is asynchronous, so the count does not fall inside the loop and
                    // one pop is queued per entry; with 3 entries, 3 pops are queued and the stack
                    // ends empty.
                    for(int i = 0; i < childFragmentManager.getBackStackEntryCount(); i++){
                        childFragmentManager.popBackStack();
                    }
                }
            }
            else {
                for(int i = 0; i < childFragmentManager.getBackStackEntryCount(); i++) {
                    childFragmentManager.popBackStack();
                }
            }

            // Menu flags are cleared only when something was popped, since the list screens that
            // set them live on the stack.
            if (isCountryListMenuVisible || isAreaListMenuVisible || isNumberListMenuVisible) {
                isCountryListMenuVisible = false;
                isAreaListMenuVisible = false;
                isNumberListMenuVisible = false;
                invalidateOptionsMenu();
            }
        }
        // Tab 0 is reset to the fixed "PelteVan" title, and the other tabs go back to their string
        // resources.
        if (selectPage == 0) {
            setTitle("PelteVan");
        } else if (selectPage == 1) {
            setTitle(getString(R.string.contacts_refresh));
        } else if (selectPage == 2) {
            setTitle(getString(R.string.recents_refresh));
        } else if (selectPage == 3) {
            setTitle(getString(R.string.settings_refresh));
        }
    }

    /**
     * Never calls super, so the Back key never closes this activity; it pops one screen from the
     * current tab or, at the root, shows a hint toast.
     */
    @Override
    public void onBackPressed() {

        Integer selectPage = getSelectPage();

        // Same host lookup and cast as onBackAll; an unattached host ends the method with no toast
        // and no title change.
        HostFragment fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());

        if (fragment.isAdded() == false)
            return;

            FragmentManager childFragmentManager = fragment.getChildFragmentManager();

            Integer count = childFragmentManager.getBackStackEntryCount();
            // With 2 entries, one press leaves 1; a further press leaves 0, and the press after
            // that shows the toast.
            if (count > 0) {
                // Same exact-class check as onBackAll, so an active call blocks Back on tab 0.
                if (selectPage == 0 && childFragmentManager.getFragments().get(0).getClass().toString().equals("class com.peltevan.mylogin.CurrentcallFragment")) {
                    if (KeypadFragment.currentCall != null && KeypadFragment.currentCall.isActive()) {
                        // dont do anything
                    } else {
                        childFragmentManager.popBackStack();
                    }
                }
                else {
                    childFragmentManager.popBackStack();
                }

                if (isCountryListMenuVisible || isAreaListMenuVisible || isNumberListMenuVisible) {
                    isCountryListMenuVisible = false;
                    isAreaListMenuVisible = false;
                    isNumberListMenuVisible = false;
                    invalidateOptionsMenu();
                }
            }
            else {
                // At the root of the tab nothing is popped; the toast points the user to the Home
                // key.
                Toast.makeText(this, getString(R.string.press_home_quit), Toast.LENGTH_SHORT).show();
            }

        // The title is reset even when nothing was popped, with tab 0 getting the fixed "PelteVan"
        // title.
        if (selectPage == 0) {
            setTitle("PelteVan");
        } else if (selectPage == 1) {
            setTitle(getString(R.string.contacts_refresh));
        } else if (selectPage == 2) {
            setTitle(getString(R.string.recents_refresh));
        } else if (selectPage == 3) {
            setTitle(getString(R.string.settings_refresh));
        }
    }

    /**
     * Sets the menu flags for the name, maps the name to a code and then pushes a new screen onto
     * the stack of the tab currently shown, so the same name opens in whichever tab is visible.
     */
    public void openNewContentFragment(final String fragmentName, final Bundle parameters) {

        // Each of the three list names turns its own flag on and the others off; every other name,
        // including unknown ones, clears all three; in every case the menu is invalidated.
        if (fragmentName.equals("countrylist")) {
            isCountryListMenuVisible = true;
            isAreaListMenuVisible = false;
            isNumberListMenuVisible = false;
            invalidateOptionsMenu();
        } else if (fragmentName.equals("arealist")) {
            isCountryListMenuVisible = false;
            isAreaListMenuVisible = true;
            isNumberListMenuVisible = false;
            invalidateOptionsMenu();
        }
        else if (fragmentName.equals("numberlist")) {
            isCountryListMenuVisible = false;
            isAreaListMenuVisible = false;
            isNumberListMenuVisible = true;
            invalidateOptionsMenu();
        }
        else {
            isCountryListMenuVisible = false;
            isAreaListMenuVisible = false;
            isNumberListMenuVisible = false;
            invalidateOptionsMenu();
        }

        Log.d("xuxuxu", "fragment is:" + fragmentName);

        // Stays -1 for names that match nothing, which leads to the default case where no screen
        // opens, although the flags above have already changed.
        int fragCode = -1;

        Fragment frag;
        HostFragment fragment;
        Bundle bundle = null;

        char ch;
        // An empty name gives '\0', which matches no case; a null name throws at the equals call
        // above before this point.
        ch = fragmentName.isEmpty() ? '\0' : fragmentName.charAt(0);
        // Dispatching on the first letter and then comparing whole strings yields one code per
        // name; the codes are not in alphabetical order, so a new name needs an unused code here
        // and a matching case below.
        switch (ch)
        {
            case 'a':
                if (fragmentName.equals("advanced"))
                    fragCode = 35;
                else if (fragmentName.equals("arealist"))
                    fragCode = 13;
                else if (fragmentName.equals("autoprefix"))
                    fragCode = 10;
                break;
            case 'c':
                if (fragmentName.equals("calldetail"))
                    fragCode = 0;
                else if (fragmentName.equals("currentcall"))
                    fragCode = 1;
                else if (fragmentName.equals("contactlist"))
                    fragCode = 2;
                else if (fragmentName.equals("contactinfo"))
                    fragCode = 3;
                else if (fragmentName.equals("contactupdate"))
                    fragCode = 4;
                else if (fragmentName.equals("contactadd"))
                    fragCode = 5;
                else if (fragmentName.equals("callforwarding"))
                    fragCode = 21;
                else if (fragmentName.equals("callblock"))
                    fragCode = 22;
                else if (fragmentName.equals("callusage"))
                    fragCode = 23;
                else if (fragmentName.equals("contactus"))
                    fragCode = 29;
                else if (fragmentName.equals("countrycodelist"))
                    fragCode = 11;
                else if (fragmentName.equals("countrylist"))
                    fragCode = 12;
                else if (fragmentName.equals("checkrate"))
                    fragCode = 33;
                break;
            case 'd':
                if (fragmentName.equals("document"))
                    fragCode = 16;
                break;
            case 'f':
                if (fragmentName.equals("fileupload"))
                    fragCode = 17;
                else if (fragmentName.equals("filter"))
                    fragCode = 44;
                else if (fragmentName.equals("faq"))
                    fragCode = 36;
                break;
            case 'i':
                if (fragmentName.equals("image"))
                    fragCode = 31;
                break;
            case 'l':
                if (fragmentName.equals("language"))
                    fragCode = 7;
                break;
            case 'm':
                if (fragmentName.equals("messagelist"))
                    fragCode = 27;
                else if (fragmentName.equals("messagedetail"))
                    fragCode = 28;
                else if (fragmentName.equals("mynumberlist"))
                    fragCode = 18;
                else if (fragmentName.equals("mynumberinfo"))
                    fragCode = 19;
                else if (fragmentName.equals("mynumberextend"))
                    fragCode = 20;
                else if (fragmentName.equals("myplaninfo"))
                    fragCode = 25;
                break;
            case 'n':
                if (fragmentName.equals("numberlist"))
                    fragCode = 14;
                else if (fragmentName.equals("numberinfo"))
                    fragCode = 15;
                else if (fragmentName.equals("notificationfaq"))
                    fragCode = 37;
                else if (fragmentName.equals("notification"))
                    fragCode = 34;
                break;
            case 'p':
                if (fragmentName.equals("privacy"))
                    fragCode = 38;
                else if (fragmentName.equals("profile"))
                    fragCode = 43;
                else if (fragmentName.equals("planlist"))
                    fragCode = 24;
                else if (fragmentName.equals("purchase"))
                    fragCode = 6;
                break;
            case 'r':
                if (fragmentName.equals("rateplan"))
                    fragCode = 8;
                else if (fragmentName.equals("record"))
                    fragCode = 39;
                else if (fragmentName.equals("ringtonelist"))
                    fragCode = 42;
                break;
            case 's':
                if (fragmentName.equals("sms"))
                    fragCode = 30;
                break;
            case 't':
                if (fragmentName.equals("translist"))
                    fragCode = 26;
                break;
            case 'v':
                if (fragmentName.equals("video"))
                    fragCode = 32;
                else if (fragmentName.equals("voiceprompt"))
                    fragCode = 9;
                else if (fragmentName.equals("voicemail"))
                    fragCode = 40;
                else if (fragmentName.equals("voicemaillist"))
                    fragCode = 41;
                break;
        }

        // Every case gets the current tab's host and pushes the new screen with the second
        // argument true; parameters may be null and are passed straight to newInstance.
        switch (fragCode)
        {
            // Unlike the other cases, calldetail passes parameters straight through without
            // copying them to bundle first.
            case 0:
                // calldetail
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = CalldetailFragment.newInstance(parameters);
                fragment.replaceFragment(frag, true);
                break;
            // The current-call screen is pushed with replaceLossFragment when Foreground reports
            // the app in the background, and with replaceFragment otherwise.
            case 1:
                // currentcall
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());

                if (Foreground.get().isBackground()) {
                    frag = CurrentcallFragment.newInstance(bundle);
                    fragment.replaceLossFragment(frag, true);
                }
                else {
                    frag = CurrentcallFragment.newInstance(bundle);
                    fragment.replaceFragment(frag, true);
                }

                break;
            // The contact list uses replaceLossFragment only when the bundle's "state" is
            // "changed"; its parameters are never passed to the new screen.
            case 2:
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());

                // A null bundle or a missing "state" key takes the normal replaceFragment path.
                if ((bundle != null) && (bundle.getString("state") != null) && bundle.getString("state").equals("changed")) {
                    frag = new ContactlistFragment();
                    fragment.replaceLossFragment(frag, true);
                }
                else {
                    frag = new ContactlistFragment();
                    fragment.replaceFragment(frag, true);
                }
                break;
            case 3:
                // contactinfo
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = ContactinfoFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 4:
                // contactupdate
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = ContacteditFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 5:
                // contactadd
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = ContactaddFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            // Kept in purchaseFragment so onActivityResult can pass code 10001 to its helper.
            case 6:
                // purchase
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                purchaseFragment = PurchaseFragment.newInstance(bundle);
                fragment.replaceFragment(purchaseFragment, true);
                break;
            case 7:
                // language
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = LanguageFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 8:
                // rateplan
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = RateplanFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 9:
                // voiceprompt
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = VoicepromptFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 10:
                // autoprefix
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = AutoprefixFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 11:
                // countrycodelist
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = CountrycodelistFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 12:
                // countrylist
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = CountrylistFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            // Kept in arealistFragment so the filter menu item can read its current filter values.
            case 13:
                // arealist
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                arealistFragment = ArealistFragment.newInstance(bundle);
                fragment.replaceFragment(arealistFragment, true);
                break;
            case 14:
                // numberlist
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = NumberlistFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 15:
                // numberinfo
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = NumberinfoFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            // Kept so onActivityResult can route the document codes to this instance.
            case 16:
                // document
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                documentFragment = DocumentFragment.newInstance(bundle);
                fragment.replaceFragment(documentFragment, true);
                break;
            // Kept for the file upload request codes 11101 and 11102.
            case 17:
                // fileupload
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                fileuploadFragment = FileuploadFragment.newInstance(bundle);
                fragment.replaceFragment(fileuploadFragment, true);
                break;
            case 18:
                // mynumberlist
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = MyNumberlistFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 19:
                // mynumberinfo
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = MyNumberinfoFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 20:
                // mynumberextend
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = MyNumberextendFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 21:
                // callforwarding
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = CallforwardingFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 22:
                // callblock
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = CallblockFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 23:
                // callusage
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = CallusageFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 24:
                // planlist
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = PlanlistFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 25:
                // myplaninfo
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = MyPlaninfoFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 26:
                // translist
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = TransactionsFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 27:
                // messagelist
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = MessagelistFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 28:
                // messagedetail
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = MessagedetailFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            // Kept for request code 13001.
            case 29:
                // contactus
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                contactusFragment = ContactusFragment.newInstance(bundle);
                fragment.replaceFragment(contactusFragment, true);
                break;
            // Kept for request code 12001.
            case 30:
                // sms
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                smsFragment = SMSFragment.newInstance(bundle);
                fragment.replaceFragment(smsFragment, true);
                break;
            case 31:
                // image
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = ImageFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 32:
                // video
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = VideoFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            // This case and the five after it build the screen with its constructor, so any
            // parameters passed in are not given to it.
            case 33:
                // checkrate
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = new CheckrateFragment();
                fragment.replaceFragment(frag, true);
                break;
            case 34:
                // notification
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = new NotificationFragment();
                fragment.replaceFragment(frag, true);
                break;
            case 35:
                // advanced
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = new AdvancedFragment();
                fragment.replaceFragment(frag, true);
                break;
            case 36:
                // faq
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = new FAQFragment();
                fragment.replaceFragment(frag, true);
                break;
            case 37:
                // notificationfaq
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = new NotificationFAQFragment();
                fragment.replaceFragment(frag, true);
                break;
            case 38:
                // privacy
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = new PrivacyFragment();
                fragment.replaceFragment(frag, true);
                break;
            case 39:
                // record
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = RecordFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 40:
                // voicemail
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = VoicemailFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 41:
                // voicemaillist
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = VoicemailListFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 42:
                // ringtonelist
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = RingtoneListFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 43:
                // profile
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = ProfileFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            case 44:
                // filter
                bundle = parameters;
                fragment = (HostFragment) this.customPagerAdapter.getItem(viewPager.getCurrentItem());
                frag = FilterFragment.newInstance(bundle);
                fragment.replaceFragment(frag, true);
                break;
            // Reached for code -1, so unknown names open nothing.
            default:
                break;
        }
    }

    /**
     * Returns the stored push token, or an empty string when none is stored; when empty it also
     * starts a fetch whose result is saved for later calls.
     */
    public String getMyToken() {
        String myToken = getSharedPreferences("com.peltevan.mylogin.keys", MODE_PRIVATE).getString("token", "");

        if (TextUtils.isEmpty(myToken)) {
            // The listener is bound to this activity and runs on the main thread after the Task
            // completes, so it cannot have stored anything before the re-read below runs in this
            // same call.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    String token = instanceIdResult.getToken();
                    if (token != null && token.length() > 0) {
                        SharedPreferences.Editor editor = getSharedPreferences("com.peltevan.mylogin.keys", MODE_PRIVATE).edit();
                        editor.putString("token", token);
                        editor.apply();
                    }
                }
            });
            // Re-reads the preferences; the result depends on what was stored at that moment, so
            // callers have to accept an empty string.
            myToken = getSharedPreferences("com.peltevan.mylogin.keys", MODE_PRIVATE).getString("token", "");
        }

        return myToken;
    }

    /**
     * Lets other code set the flag that onCreate sets itself on the login and locked-screen paths.
     */
    public void setNoStopSIP(boolean val) {
        noStopSIP = val;
    }

    /**
     * Signs out: stops SIP through the keypad tab, finishes this activity, clears the Foreground
     * reference to it and opens the login screen in a fresh task.
     */
    public void finishTranslation() {
        // Assumes the keypad fragment was set in onCreate; on the early login path it is null.
        keypadFragment.stopSIP();

        finish();
        // Clearing the reference after finish means code that reaches this activity through
        // Foreground no longer finds this instance.
        Foreground.get().tabHomeActivity = null;

        Intent intent = new Intent(this, LoginActivity.class);
        // The intent ends with the new-task and clear-task flags, as set by the second setFlags
        // and the addFlags call; new-task is needed because the activity is started from the
        // application context, and clear-task removes the old task's activities.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Log.d("xuxuxu", "ready before:" + hashCode());
        MyApplication.getContext().startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // Decremented before super, matching the increment in onCreate, including for instances
        // that finished at once.
        activityCounter--;
        super.onDestroy();
    }
}
