/*
 * Hosts the signed-in user's single-tab screen: a ViewPager with a TabLayout, whose only page is a
 * host fragment wrapping a UserFragment. Content screens are opened by label through
 * openNewContentFragment, which pushes a new fragment into the current host's child back stack.
 * Three boolean flags record which list screen is showing; each change calls
 * invalidateOptionsMenu, which reruns onPrepareOptionsMenu to show the matching toolbar item. Back
 * presses and tab reselection pop that child back stack and clear the flags. Resumes after the
 * first one refresh the home UserFragment.
 */
package com.peltevan.mylogin.newuser;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.google.android.material.tabs.TabLayout;
import com.peltevan.mylogin.R;
import com.peltevan.mylogin.common.CheckrateFragment;
import com.peltevan.mylogin.common.ContactusFragment;
import com.peltevan.mylogin.common.MessagedetailFragment;
import com.peltevan.mylogin.common.MessagelistFragment;
import com.peltevan.mylogin.numbers.ArealistFragment;
import com.peltevan.mylogin.numbers.CountrylistFragment;
import com.peltevan.mylogin.numbers.FilterFragment;
import com.peltevan.mylogin.numbers.NumberinfoFragment;
import com.peltevan.mylogin.numbers.NumberlistFragment;
import com.peltevan.mylogin.numbers.PlanlistFragment;
import com.peltevan.mylogin.settings.FAQFragment;
import com.peltevan.mylogin.settings.ProfileFragment;
import com.peltevan.mylogin.settings.PurchaseFragment;

public class UserActivity extends LocalizationActivity implements TabLayout.OnTabSelectedListener {
    private ViewPager viewPager;
    private UserPagerAdapter userPagerAdapter;
    /**
     * Most recent ArealistFragment opened through openNewContentFragment; the filter action reads
     * its pfunc, ptype and pdoc values from here.
     */
    public ArealistFragment arealistFragment;
    public UserFragment userFragment;
    /**
     * Most recent PurchaseFragment opened; onActivityResult forwards purchase results to its
     * mHelper, so it stays null until the purchase screen has been opened once.
     */
    private PurchaseFragment purchaseFragment;
    public TabLayout tabLayout;

    /**
     * False until the first onResume has run, so that resume, which follows onCreate, does not
     * trigger a refresh.
     */
    boolean shouldExecuteOnResume;

    /**
     * Each of these three flags makes one options item visible: country list shows FAQ, area list
     * shows filter, number list shows hint. openNewContentFragment sets at most one of them at a
     * time.
     */
    public boolean isCountryListMenuVisible = false;
    public boolean isAreaListMenuVisible = false;
    public boolean isNumberListMenuVisible = false;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        shouldExecuteOnResume = false;

        setContentView(R.layout.activity_tab_home);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tablayout);

        Bundle bundle = new Bundle();
        // Forwards the launching intent's "VALUE" extra to UserFragment; when the extra is absent
        // the stored value is null, and UserFragment then falls back to its default text.
        bundle.putString("VALUE", getIntent().getStringExtra("VALUE"));

        userPagerAdapter = new UserPagerAdapter(getSupportFragmentManager(), bundle);


        // Keeps one page on each side of the current page alive; with a single tab this has no
        // visible effect.
        viewPager.setOffscreenPageLimit(1);

        // Set up the ViewPager with the UserPagerAdapter.
        viewPager.setAdapter(userPagerAdapter);

        // This registers the tab and view together so that clicking one selects the other.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener(this);

        // The same UserFragment instance the adapter wrapped in the host fragment, kept so
        // onResume can call refresh on it directly.
        userFragment = (UserFragment) userPagerAdapter.fragments.get(0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs on every touch before normal dispatch, so tapping anywhere closes the soft keyboard
        // whenever some view holds focus.
        if(getCurrentFocus()!=null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);

        MenuItem faqItem = menu.findItem(R.id.action_faq);
        MenuItem filterItem = menu.findItem(R.id.action_filter);
        MenuItem hintItem = menu.findItem(R.id.action_hint);


        if (faqItem != null) {
            if (isCountryListMenuVisible) {
                faqItem.setVisible(true);
            } else {
                faqItem.setVisible(false);
            }
        }

        if (filterItem != null) {
            if (isAreaListMenuVisible) {
                filterItem.setVisible(true);
            } else {
                filterItem.setVisible(false);
            }
        }

        if (hintItem != null) {
            if (isNumberListMenuVisible) {
                hintItem.setVisible(true);
            } else {
                hintItem.setVisible(false);
            }
        }
        return true;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.right_menu_country, menu);

        MenuItem faqItem = menu.findItem(R.id.action_faq);
        MenuItem filterItem = menu.findItem(R.id.action_filter);
        MenuItem hintItem = menu.findItem(R.id.action_hint);


        if (faqItem != null) {
            faqItem.setVisible(false);
        }

        if (filterItem != null) {
            filterItem.setVisible(false);
        }

        if (hintItem != null) {
            hintItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_faq:
                openNewContentFragment("faq",null);
                return true;
            
            case R.id.action_filter:
                // Copies only non-empty filter values from the last area list into the bundle, so
                // FilterFragment receives no key for a blank value; the instanceof test is false
                // when arealistFragment is still null, giving an empty bundle.
                Bundle bundle = new Bundle();

                if (arealistFragment instanceof ArealistFragment) {
                    if (arealistFragment.pfunc != null && !arealistFragment.pfunc.isEmpty()) {
                        bundle.putString("pfunc",arealistFragment.pfunc);
                    }

                    if (arealistFragment.ptype != null && !arealistFragment.ptype.isEmpty()) {
                        bundle.putString("ptype",arealistFragment.ptype);
                    }

                    if (arealistFragment.pdoc != null && !arealistFragment.pdoc.isEmpty()) {
                        bundle.putString("pdoc",arealistFragment.pdoc);
                    }
                }


                openNewContentFragment("filter",bundle);
                return true;

            case R.id.action_hint:
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(getString(R.string.phone_number_hints));
                // Builds the hint text as pairs of a symbol prefix and a localized description,
                // separated by blank lines, then a divider and combined examples.
                alertDialog.setMessage("\ud83d\udcde " + getString(R.string.voice_phone_call) + "\n\n" +
                        "\u24c2\ufe0f " + getString(R.string.sms_sending_receiving) + "\n\n" +
                        "\ud83c\udd71\ufe0f " + getString(R.string.sms_receiving_only) + "\n\n" +
                        "\ud83d\udcd1 " + getString(R.string.registration_required) + "\n\n" +
                        "====================" +
                        "\n" + getString(R.string.some_examples_below) + "\n\n" +
                        "\ud83d\udcde\ud83d\udcd1 " + getString(R.string.voice_call_only_with_registration_required) + "\n\n" +
                        "\ud83d\udcde\u24c2\ufe0f " + getString(R.string.voice_call_sms_without_registration_required) + "\n\n" +
                        "\ud83d\udcde\ud83c\udd71\ufe0f\ud83d\udcd1 " + getString(R.string.voice_call_sms_receiving_with_registration_required));
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                    }
                });
                alertDialog.show();
                // The dialog's buttons exist only after show(), so the gray text color must be set
                // after that call.
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("tabhome", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Only request code 10001 is handled; the result goes to the last purchase screen's
        // helper, and super is called only when that helper reports it did not handle the result.
        if (requestCode == 10001) {
            // Pass on the activity result to the helper for handling
            if (purchaseFragment != null && purchaseFragment.mHelper != null) {
                if (!purchaseFragment.mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    // not handled by the helper, so pass it on
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    Log.d("tabhome", "onActivityResult handled by IABUtil.");
                }
            }
        }
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onResume(){
        super.onResume();

        // First resume after onCreate just arms the flag; every later resume, for example
        // returning from another activity, asks the home fragment to refresh.
        if (shouldExecuteOnResume) {
            if (userFragment != null) {
                userFragment.refresh();
            }            
        } else {
            shouldExecuteOnResume = true;
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }


    /**
     * Moves the tab indicator and the pager together so both show the same page index.
     */
    public void selectPage(int pageIndex) {
        tabLayout.setScrollPosition(pageIndex, 0f, true);
        viewPager.setCurrentItem(pageIndex);
    }

    public int getSelectPage(){
        return viewPager.getCurrentItem();
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Leaving a content screen by switching tabs clears any list flag and hides its menu item;
        // the menu is invalidated only when a flag was actually set.
        if (isCountryListMenuVisible || isAreaListMenuVisible || isNumberListMenuVisible) {
            isCountryListMenuVisible = false;
            isAreaListMenuVisible = false;
            isNumberListMenuVisible = false;
            invalidateOptionsMenu();
        }

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Reselecting the current tab clears the list flags and then returns the tab to its root
        // screen through onBackAll.
        if (isCountryListMenuVisible || isAreaListMenuVisible || isNumberListMenuVisible) {
            isCountryListMenuVisible = false;
            isAreaListMenuVisible = false;
            isNumberListMenuVisible = false;
            invalidateOptionsMenu();
        }

        onBackAll();
    }

    public void onBackAll() {
        // getItem returns the adapter's stored host fragment for the current position; the method
        // returns early if that fragment is not yet attached, since its child manager would not be
        // usable.
        UserHostFragment currentFragment = (UserHostFragment)userPagerAdapter.getItem(viewPager.getCurrentItem());

        if (!currentFragment.isAdded()) return;

        FragmentManager fm = currentFragment.getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Count is read once before the loop, so popBackStack is issued once per entry; for
            // example three pushed screens give three pops, leaving the root UserFragment.
            int popcount = fm.getBackStackEntryCount();
            for (int i = 0; i < popcount; i++){
                fm.popBackStack();
            }

            if (isCountryListMenuVisible || isAreaListMenuVisible || isNumberListMenuVisible) {
                isCountryListMenuVisible = false;
                isAreaListMenuVisible = false;
                isNumberListMenuVisible = false;
                invalidateOptionsMenu();

            }
        }

        // Title is reset even when the back stack was already empty, matching the title
        // UserFragment sets.
        setTitle (getString(R.string.welcome_to_peltevan));

    }



    @Override
    public void onBackPressed() {
        // Back pops one screen from the current host's child stack; super is never called, so back
        // never closes this activity and at the root only a toast is shown.
        UserHostFragment currentFragment = (UserHostFragment)userPagerAdapter.getItem(viewPager.getCurrentItem());

        if (!currentFragment.isAdded()) return;

        FragmentManager fm = currentFragment.getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();

            // Any popped screen clears all list flags, so after going back from an area list to a
            // country list no list item is shown until that screen reopens itself through
            // openNewContentFragment.
            if (isCountryListMenuVisible || isAreaListMenuVisible || isNumberListMenuVisible) {
                isCountryListMenuVisible = false;
                isAreaListMenuVisible = false;
                isNumberListMenuVisible = false;
                invalidateOptionsMenu();
            }
        } else {
            Toast.makeText(this, getString(R.string.press_home_quit), Toast.LENGTH_SHORT).show();
        }

    }



    public void openNewContentFragment(String newContentLabel, Bundle bundle) {

        // First sets the menu flags from the label: "countrylist", "arealist" and "numberlist"
        // each turn on their own flag, and any other label clears all three.
        if (newContentLabel.equals("countrylist")) {
            isCountryListMenuVisible = true;
            isAreaListMenuVisible = false;
            isNumberListMenuVisible = false;
            invalidateOptionsMenu();
        } else if (newContentLabel.equals("arealist")) {
            isCountryListMenuVisible = false;
            isAreaListMenuVisible = true;
            isNumberListMenuVisible = false;
            invalidateOptionsMenu();
        } else if (newContentLabel.equals("numberlist")) {
            isCountryListMenuVisible = false;
            isAreaListMenuVisible = false;
            isNumberListMenuVisible = true;
            invalidateOptionsMenu();
        } else {
            isCountryListMenuVisible = false;
            isAreaListMenuVisible = false;
            isNumberListMenuVisible = false;
            invalidateOptionsMenu();
        }

        // Content is always pushed into the host of the page currently shown in the pager.
        UserHostFragment currentFragment = (UserHostFragment)userPagerAdapter.getItem(viewPager.getCurrentItem());

        // An unknown label leaves contentIndex at -1, so no switch case matches and no fragment is
        // pushed, although the flags above were already cleared.
        int contentIndex = -1;
        switch (newContentLabel) {
            case "purchase":
                contentIndex = 0;
                break;
            case "countrylist":
                contentIndex = 1;
                break;
            case "arealist":
                contentIndex = 2;
                break;
            case "numberlist":
                contentIndex = 3;
                break;
            case "numberinfo":
                contentIndex = 4;
                break;
            case "planlist":
                contentIndex = 5;
                break;
            case "messagelist":
                contentIndex = 6;
                break;
            case "messagedetail":
                contentIndex = 7;
                break;
            case "contactus":
                contentIndex = 8;
                break;                
            case "checkrate":
                contentIndex = 9;
                break;
            case "faq":
                contentIndex = 10;
                break;
            case "profile":
                contentIndex = 11;
                break;
            case "filter":
                contentIndex = 12;
                break;

        }
        // Every case pushes with replaceFragment(..., true); the purchase and area list instances
        // are also stored in fields for onActivityResult and the filter action, while
        // ContactusFragment, CheckrateFragment and FAQFragment are built without the bundle.
        switch (contentIndex) {
            case 0:
                purchaseFragment = PurchaseFragment.newInstance(bundle);
                currentFragment.replaceFragment(purchaseFragment, true);
                break;
            case 1:
                currentFragment.replaceFragment(CountrylistFragment.newInstance(bundle), true);
                break;
            case 2:
                arealistFragment = ArealistFragment.newInstance(bundle);
                currentFragment.replaceFragment(arealistFragment, true);
                break;
            case 3:
                currentFragment.replaceFragment(NumberlistFragment.newInstance(bundle), true);
                break;
            case 4:
                currentFragment.replaceFragment(NumberinfoFragment.newInstance(bundle), true);
                break;
            case 5:
                currentFragment.replaceFragment(PlanlistFragment.newInstance(bundle), true);
                break;
            case 6:
                currentFragment.replaceFragment(MessagelistFragment.newInstance(bundle), true);
                break;
            case 7:
                currentFragment.replaceFragment(MessagedetailFragment.newInstance(bundle), true);
                break;
            case 8:
                currentFragment.replaceFragment(new ContactusFragment(), true);
                break;
            case 9:
                currentFragment.replaceFragment(new CheckrateFragment(), true);
                break;
            case 10:
                currentFragment.replaceFragment(new FAQFragment(), true);
                break;
            case 11:
                currentFragment.replaceFragment(ProfileFragment.newInstance(bundle), true);
                break;
            case 12:
                currentFragment.replaceFragment(FilterFragment.newInstance(bundle), true);
                break;

        }

    }
}
