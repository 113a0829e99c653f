/*
 * Drives the theme screen end to end under Robolectric. A signed-in user opens it from the
 * messages menu and sees five themes. Save with nothing picked is refused, one theme is previewed
 * in a dialog, then picked and saved. A second visit picks another theme and cancels. The saved
 * name lives in preferences under Current_Theme, and a newly opened messages screen shows it
 * through its toolbar colour.
 */
package com.belrelio.org.conversa;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ThemeTest extends AppTest {

    /**
     * Finds a row by the text of its themeText view, so the checks hold whatever order the adapter
     * lists the themes in.
     */
    private static View row(RecyclerView list, String theme) {
        return row(rows(list), R.id.themeText, theme);
    }

    @Test
    public void pickPreviewSaveAndCancelThemes() {
        account("ann@example.com", "secret1", "Ann", "Lee", "English");
        MessagesActivity messages = messages("ann@example.com", "secret1");
        shadowOf(messages).clickMenuItem(R.id.action_themes);
        ThemeActivity themes = next(messages, ThemeActivity.class);
        RecyclerView list = themes.findViewById(R.id.themesRecycler);
        List<String> names = texts(rows(list), R.id.themeText);
        Collections.sort(names);
        assertEquals(Arrays.asList("Blue", "Light Blue", "Navy Blue", "Retro", "Slate"), names);
        assertEquals(0xFFD3D3D3, ((ColorDrawable) row(list, "Retro").getBackground()).getColor());
        assertNull(row(list, "Navy Blue").getBackground());

        // With no row picked, Save only shows a toast and the screen stays open.
        themes.findViewById(R.id.saveTheme).performClick();
        assertEquals("Select a theme and click Save", ShadowToast.getTextOfLatestToast());
        assertFalse(themes.isFinishing());

        row(list, "Navy Blue").findViewById(R.id.viewThemesButton).performClick();
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Navy Blue Theme", shadowOf(preview).getTitle().toString());
        ImageView image = (ImageView) shadowOf(preview).getView();
        assertEquals(R.drawable.navy_blue, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Clicking the row itself picks it, and the pick takes the same highlight colour Retro
        // showed at first.
        row(list, "Navy Blue").performClick();
        assertEquals(0xFFD3D3D3, ((ColorDrawable) row(list, "Navy Blue").getBackground()).getColor());
        themes.findViewById(R.id.saveTheme).performClick();
        assertEquals("Navy Blue", prefs().getString("Current_Theme", null));
        assertTrue(themes.isFinishing());

        shadowOf(messages).clickMenuItem(R.id.action_themes);
        themes = next(messages, ThemeActivity.class);
        // The Slate pick is discarded: Cancel closes the screen and the saved theme is still Navy
        // Blue.
        row((RecyclerView) themes.findViewById(R.id.themesRecycler), "Slate").performClick();
        themes.findViewById(R.id.cancelTheme).performClick();
        assertTrue(themes.isFinishing());
        assertEquals("Navy Blue", prefs().getString("Current_Theme", null));

        // A new messages screen shows the saved theme, checked through its toolbar colour.
        messages = messages("ann@example.com", "secret1");
        assertEquals(0xFF1A237E, ((ColorDrawable) messages.findViewById(R.id.toolbar).getBackground()).getColor());
    }
}
