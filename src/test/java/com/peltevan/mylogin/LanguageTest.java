/*
 * Drives a language change end to end against the local API server. The test signs in, opens the
 * Settings tab, picks a language and saves, then follows the launch chain to a fresh home screen.
 * It checks that the choice reaches three places: the server's account, the launcher's shared
 * preferences, and the restarted screen's locale and label. Each test gets its own server in the
 * @Before, and the @After stops it.
 */
package com.peltevan.mylogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.peltevan.mylogin.settings.LanguageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

/** S9: Settings, language, update_language, and the app starting again in the chosen language. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = TestApi.start();
    }

    @After
    public void stopServer() {
        TestApi.stop(server);
        // The global string holds the signed-in email that requests are signed for, so it is put
        // back so the next test does not sign for this account.
        Singleton.getInstance().setGblStr("Unknown");
    }

    @Test
    public void chosenLanguageIsKeptAndAppliedFromTheLauncher() throws Exception {
        TabHomeActivity home = TestApp.signIn();
        // Tab 3 is the Settings tab, the same index NumbersTestSupport selects before reading
        // Settings views.
        home.tabLayout.getTabAt(3).select();
        TextView language = home.settingsFragment.getView().findViewById(R.id.language);
        // The label stays empty until Settings has loaded its values, so the test waits before
        // clicking the row that holds the label, its parent view.
        TestApi.waitFor(() -> language.getText().length() > 0, 15000);
        ((android.view.View) language.getParent()).performClick();

        LanguageFragment screen = (LanguageFragment) TestApp.shown(home.settingsFragment);
        ListView list = screen.getView().findViewById(R.id.list);
        // The server then reports "es", so position 1 of the picker list is that language's row.
        list.performItemClick(null, 1, 1);
        list.findViewById(R.id.btn_save).performClick();
        // Saving finishes the home screen, and the server must already hold the new code by then.
        TestApi.waitFor(home::isFinishing, 15000);
        assertEquals("es", server.account("demo@example.com").getString("language"));

        // The finished home screen hands over to LoginActivity, which is followed to see what the
        // launcher stores.
        LoginActivity login = TestApp.follow(home);
        TestApi.waitFor(login::isFinishing, 15000);
        assertEquals("es", login.getSharedPreferences("pref_language", Context.MODE_PRIVATE).getString("key_language", ""));
        TabHomeActivity again = TestApp.follow(login);
        // The stored language must be applied as the first locale of the restarted screen, not
        // just saved.
        assertEquals("es", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        TextView shown = again.settingsFragment.getView().findViewById(R.id.language);
        TestApi.waitFor(() -> shown.getText().length() > 0, 15000);
        assertEquals("Español", shown.getText().toString());
    }
}
