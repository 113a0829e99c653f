/*
 * Shows a scrollable list of themes and paints the action bar and root layout to match the theme
 * name saved under "Current_Theme" in the default shared preferences. The list gets a
 * CustomThemeLayout as its adapter, and an ad banner is loaded below it. On Save, the pending
 * choice under "Current_temp_Theme" is copied into "Current_Theme", the screen is repainted and
 * the activity closes. This activity only reads "Current_temp_Theme" and never writes it. Cancel
 * closes without changing either key.
 */
package com.belrelio.org.conversa;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;

public class ThemeActivity extends AppCompatActivity {

    RecyclerView themeRecycler;
    CustomThemeLayout customThemeLayout;
    private RecyclerView.LayoutManager mLayoutManager;
    private Button cancelTheme,saveTheme;
    private SharedPreferences sharedPreferences;
    RelativeLayout root;
    /**
     * currentTheme is the saved theme read once in onCreate, while tempTheme is re-read on every
     * Save click.
     */
    String currentTheme,tempTheme;
    SharedPreferences.Editor editor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        // Setting title for our theme section
        getSupportActionBar().setTitle("Themes");
        // The MatchingBlue bar is the default, and the theme branches below may override it. A
        // "Retro" or unmatched name keeps this color.
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.MatchingBlue));
        //Defining our shared preference to store current theme
        sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        //Getting root layout to maintain theme of layout
        root=(RelativeLayout)findViewById(R.id.activity_theme);
        //Getting current shared preference for theme
        currentTheme=sharedPreferences.getString("Current_Theme",null);
        // Names are compared exactly, including case. A name that matches no branch leaves the
        // root with the background from its layout file.
        if(currentTheme.equals("Navy Blue")) {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
            root.setBackground(getResources().getDrawable(R.color.colorPrimary));
        }
        else if( currentTheme.equals("Retro"))
            root.setBackground(getResources().getDrawable(R.drawable.message_background));
        else if(currentTheme.equals("Light Blue")) {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(android.R.color.holo_blue_light));
            root.setBackgroundResource(android.R.color.holo_blue_light);
        }
        else if(currentTheme.equals("Blue")){
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_bck));
            root.setBackgroundResource(R.drawable.blue_bck);
        }
        else if(currentTheme.equals("Slate")){
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(android.R.color.darker_gray));
            // Slate mixes a gray system color for the bar with the slate_bck drawable for the
            // root.
            root.setBackgroundResource(R.drawable.slate_bck);
        }
        //defining reyclerview
        themeRecycler=(RecyclerView)findViewById(R.id.themesRecycler);
        saveTheme=(Button)findViewById(R.id.saveTheme);
        cancelTheme=(Button)findViewById(R.id.cancelTheme);
        //Create layout Manager and set it to recyclerview
        mLayoutManager=new LinearLayoutManager(this);
        // The layout manager must be set for the RecyclerView to measure and show any rows.
        themeRecycler.setLayoutManager(mLayoutManager);
        //defining your ads
        MobileAds.initialize(this, "ca-app-pub-0000000000000000/0000000000");
        AdView mAdView = (AdView) findViewById(R.id.ads_theme);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        try {
            // If the constructor throws IOException, the trace is printed, customThemeLayout keeps
            // its null default, and onCreate carries on.
            customThemeLayout=new CustomThemeLayout(this,true,themeRecycler);
        } catch (IOException e) {
            e.printStackTrace();
        }

        themeRecycler.setAdapter(customThemeLayout);
        //Use of the button to save current selected
        saveTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Check for any changed theme
                tempTheme=sharedPreferences.getString("Current_temp_Theme",null);
                //If same then do nothing
                if(!currentTheme.equals(tempTheme)){
                    //If no theme selected the show Toast to select any preference from the list
                    if(tempTheme == null){
                        Toast.makeText(ThemeActivity.this, "Select a theme and click Save",Toast.LENGTH_SHORT).show();
                    }
                    else{
                        //If some of the theme is selected save it as current theme and set it all over the activity
                        editor=sharedPreferences.edit();
                        // The new name becomes the saved theme that every screen reads under
                        // "Current_Theme".
                        editor.putString("Current_Theme",tempTheme);
                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background.
                        editor.apply();

                        // This mirrors the branches in onCreate, but differs for Retro
                        // (MatchingBlue bar with new_background as the root) and Navy Blue (root
                        // set by color value).
                        if(tempTheme.equals("Navy Blue")) {
                            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));
                            root.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        }
                        else if( tempTheme.equals("Retro")) {
                            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.MatchingBlue));
                            root.setBackgroundDrawable(getResources().getDrawable(R.drawable.new_background));
                        }
                        else if(tempTheme.equals("Light Blue")) {
                            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(android.R.color.holo_blue_light));
                            root.setBackgroundResource(android.R.color.holo_blue_light);
                        }
                        else if(tempTheme.equals("Blue")){
                            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_bck));
                            root.setBackgroundResource(R.drawable.blue_bck);
                        }
                        else if(tempTheme.equals("Slate")){
                            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(android.R.color.darker_gray));
                            root.setBackgroundResource(R.drawable.slate_bck);
                        }
                        // finish() is reached only after a non-null, changed pick, so a null pick
                        // shows the toast and keeps the screen open.
                        finish();
                    }
                }
            }
        });

        // Cancel leaves both preference keys untouched, so any pending "Current_temp_Theme" value
        // stays stored.
        cancelTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //If you click on cancel simply finish current activity
                finish();
            }
        });
    }
}
