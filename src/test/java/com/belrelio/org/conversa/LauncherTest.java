/*
 * Checks that starting the launcher leaves a theme name under the Current_Theme preference and
 * that the login screen it opens draws the background for that theme.
 */
package com.belrelio.org.conversa;

import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LauncherTest extends AppTest {

    @Test
    public void startStoresTheDefaultThemeAndOpensTheLoginScreen() {
        // Removing the key first means the launcher finds no stored theme, so it has to write its
        // default.
        prefs().edit().remove("Current_Theme").commit();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals("Retro", prefs().getString("Current_Theme", null));
        LoginActivity login = next(launcher, LoginActivity.class);
        LinearLayout root = login.findViewById(R.id.activity_main);
        assertEquals(R.drawable.signinbackground, shadowOf(root.getBackground()).getCreatedFromResId());
    }

    @Test
    public void aStoredThemeIsKept() {
        // A theme that is already stored must survive the launch and choose the login background.
        prefs().edit().putString("Current_Theme", "Slate").commit();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals("Slate", prefs().getString("Current_Theme", null));
        LoginActivity login = next(launcher, LoginActivity.class);
        LinearLayout root = login.findViewById(R.id.activity_main);
        assertEquals(R.drawable.slate_bck, shadowOf(root.getBackground()).getCreatedFromResId());
    }
}
