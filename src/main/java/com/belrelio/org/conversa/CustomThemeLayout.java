/*
 * Lists the app's theme choices in a RecyclerView, building them from asset folder names and
 * highlighting the one saved in default shared preferences. The constructor turns each asset
 * folder whose name contains "Theme" into a display name, flags whether it matches the stored
 * theme, and copies the pairs into a two-column array that binding and clicks read by position.
 * Tapping a row saves it as the temporary theme and swaps in a freshly built adapter so the
 * highlight moves. The row's button opens a dialog with a preview image for that theme.
 */
package com.belrelio.org.conversa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The adapter replaces itself on the RecyclerView passed in when a row is chosen, so that view
 * must be the one it is attached to.
 */
public class CustomThemeLayout extends RecyclerView.Adapter<CustomThemeLayout.ViewHolder> {

    /**
     * Maps display name to selected flag; as a HashMap it merges duplicate names and yields rows
     * in hash order, not asset order.
     */
    private HashMap<String,Boolean> themes = new HashMap<>();
    /**
     * Row i holds the display name at [i][0] and its Boolean selected flag at [i][1]; adapter
     * positions index straight into it.
     */
    private Object[][] themeObjects;
    private Context context;
    private String currentTheme;
    AlertDialog.Builder builder;
    private SharedPreferences sharedPreferences;
    private RecyclerView themeRecycler;

    /**
     * galleryImg picks which preference key marks the highlighted row: true reads "Current_Theme",
     * false reads "Current_temp_Theme".
     */
    public CustomThemeLayout(final Context context, final boolean galleryImg, final RecyclerView themeRecycler) throws IOException{

        this.context = context;
        final AssetManager assetManager = context.getAssets();
        this.themeRecycler = themeRecycler;

        // Listing "" returns the top-level entries of the assets directory.
        String [] themeFolders = assetManager.list("");

        if (themeFolders.length > 0) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            if (galleryImg){
                currentTheme = sharedPreferences.getString("Current_Theme", null);
            }
            else{
                currentTheme = sharedPreferences.getString("Current_temp_Theme", null);
            }
            if (themeFolders.length > 0) {
                for( String folder: themeFolders){
                    if (folder.contains("Theme")){
                        // Example: folder "Light_Blue_Theme" loses "_Theme" to give "Light_Blue",
                        // then underscores become spaces, giving "Light Blue", the same form
                        // stored in preferences.
                        folder = folder.replace("_Theme","").replace("_", " ");
                        // Only one display name can equal the stored theme, so at most one row is
                        // flagged true.
                        if (currentTheme.equals(folder)){
                            themes.put(folder,true);
                        }
                        else{
                            themes.put(folder,false);
                        }
                    }
                }
            }
            // The map is flattened so rows get fixed positions; i runs from 0 to themes.size() -
            // 1.
            themeObjects = new Object[themes.size()][2];
            Set<Map.Entry<String,Boolean>> themeSet = themes.entrySet();
            Iterator<Map.Entry<String,Boolean>> iterator = themeSet.iterator();
            int i = 0;
            while(iterator.hasNext()){
                Map.Entry<String, Boolean> entry = iterator.next();
                themeObjects[i][0] = entry.getKey();
                themeObjects[i++][1] = entry.getValue();

            }
        }
    }

    /**
     * Inner, non-static holder: its click handlers read the adapter's context, preferences, array
     * and recycler directly.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        private TextView themeEntry ;
        private Button viewTheme;
        private LinearLayout themeLayout;

        public ViewHolder(final View itemView) {
            super(itemView);
            themeEntry = (TextView) itemView.findViewById(R.id.themeText);
            viewTheme = (Button) itemView.findViewById(R.id.viewThemesButton);
            themeLayout = (LinearLayout) itemView.findViewById(R.id.themeLayout);
            themeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The immediate gray tint gives feedback before the new adapter rebinds the
                    // rows.
                    themeLayout.setBackgroundColor(context.getResources().getColor(R.color.LightGray));
                    SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                    // getAdapterPosition is read at click time, so the saved name belongs to the
                    // row as it is currently bound.
                    sharedPreferencesEditor.putString("Current_temp_Theme",(String) themeObjects[getAdapterPosition()][0]);
                    sharedPreferencesEditor.apply();
                    try {
                        // Rebuilding with galleryImg false makes the new adapter read the key just
                        // written, so the highlight moves to the tapped row.
                        CustomThemeLayout themeLayout = new CustomThemeLayout(context , false,themeRecycler);
                        themeRecycler.setAdapter(themeLayout);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            viewTheme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    ImageView themeView = new ImageView(context);
                    // Spaces go back to underscores to match the names below, so "Light Blue"
                    // becomes "Light_Blue"; a name with no match leaves the ImageView without an
                    // image.
                    String theme = ((String)themeObjects[getAdapterPosition()][0]).replace(" ", "_");
                    if (theme.equals("Blue")) {
                        themeView.setImageDrawable(context.getResources().getDrawable(R.drawable.blue));
                    } else if (theme.equals("Light_Blue")) {
                        themeView.setImageDrawable(context.getResources().getDrawable(R.drawable.light_blue));
                    } else if (theme.equals("Navy_Blue")) {
                        themeView.setImageDrawable(context.getResources().getDrawable(R.drawable.navy_blue));
                    }else if (theme.equals("Slate")) {
                        themeView.setImageDrawable(context.getResources().getDrawable(R.drawable.slate));
                    }else if (theme.equals("Retro")) {
                        themeView.setImageDrawable(context.getResources().getDrawable(R.drawable.retro));
                    }
                    themeView.setLayoutParams(layoutParams);
                    // A new builder is made per click, so the field only holds the latest dialog's
                    // builder.
                    builder = new AlertDialog.Builder(context);
                    builder.setCancelable(true);
                    builder
                            .setTitle(((String)themeObjects[getAdapterPosition()][0]) +  " Theme")
                            .setView(themeView)
                            .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });
        }
    }

    @Override
    public CustomThemeLayout.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemRowView = layoutInflater.inflate(R.layout.theme_layout , parent , false);
            ViewHolder viewHolder = new ViewHolder(itemRowView);
            return viewHolder;
    }

    @Override
    public void onBindViewHolder(CustomThemeLayout.ViewHolder holder, int position) {
            // Each bind resets both text and background because holders are recycled; without the
            // resource-0 branch a reused row would keep a stale gray highlight.
            holder.themeEntry.setText((String) themeObjects[position][0]);
            if ((Boolean)themeObjects[position][1]) {
                holder.themeLayout.setBackgroundColor(context.getResources().getColor(R.color.LightGray));
            }
            else {
                holder.themeLayout.setBackgroundResource(0);
            }
    }

    @Override
    public int getItemCount() {
        // One row per distinct theme name found among the asset folders.
        return themeObjects.length;
    }
}
