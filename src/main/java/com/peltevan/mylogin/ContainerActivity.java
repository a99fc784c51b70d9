/*
 * Hosts one stand-alone screen chosen by the "fragment" intent extra: rate check, forgotten
 * password or privacy. The screen is added once, on first creation, and the Back button closes the
 * whole activity rather than going back one screen.
 */
package com.peltevan.mylogin;

import android.os.Bundle;
import android.view.WindowManager;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.peltevan.mylogin.common.CheckrateFragment;
import com.peltevan.mylogin.common.ForgotpasswordFragment;
import com.peltevan.mylogin.common.PrivacyFragment;

public class ContainerActivity extends LocalizationActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container);

        // The soft keyboard stays hidden when the activity opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // A recreated activity (after rotation, say) gets its screen back from the saved state.
        if (savedInstanceState == null && getIntent().getStringExtra("fragment") != null) {
            // An extra that matches none of the three cases leaves the container empty.
            switch (getIntent().getStringExtra("fragment")) {
                case "check_rate":
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.container, new CheckrateFragment())
                            .addToBackStack(null)
                            .commit();
                    break;
                case "forgot_password":
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.container, new ForgotpasswordFragment())
                            .addToBackStack(null)
                            .commit();
                    break;
                case "privacy":
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.container, new PrivacyFragment())
                            .addToBackStack(null)
                            .commit();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The single fragment sits on the back stack, so the default Back would pop it and leave
        // an empty container; finishing the activity avoids that.
        finish();
    }
}
