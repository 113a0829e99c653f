/*
 * Runs at each launch with no layout of its own. Seeding Current_Theme here matters because the
 * other screens call equals on the stored value straight away. Finishing keeps Back from returning
 * to this blank screen.
 */
package com.belrelio.org.conversa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * The launcher: stores the default theme when none is stored, then opens the login screen.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (sharedPreferences.getString("Current_Theme", null) == null) {
            sharedPreferences.edit().putString("Current_Theme", "Retro").apply();
        }
        startActivity(new Intent(LauncherActivity.this, LoginActivity.class));
        finish();
    }
}
