/*
 * Launches LibActivity under Robolectric as the launcher would and checks its first content row, a
 * 'show' button then a 'hide' button. Tapping hide opens a popup whose content is a quick dial
 * grid placed directly below the button, and tapping it again closes the popup.
 */
package com.mx.garralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.mx.garralia.navigation.MxQuickDialDragLayer;

@RunWith(RobolectricTestRunner.class)
public class LibActivityTest {

    @Test
    public void hideButtonTogglesTheQuickDialPopupBelowIt() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.mx.garralia");
        LibActivity activity = Robolectric.buildActivity(LibActivity.class, launch).setup().get();
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        assertEquals("show", ((Button) row.getChildAt(0)).getText().toString());
        Button hide = (Button) row.getChildAt(1);
        assertEquals("hide", hide.getText().toString());

        hide.performClick();
        // Runs posted main-thread work so the popup shown by the click exists before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertTrue(popup.getContentView() instanceof MxQuickDialDragLayer);
        int[] button = new int[2];
        int[] grid = new int[2];
        hide.getLocationOnScreen(button);
        popup.getContentView().getLocationOnScreen(grid);
        // The grid's top edge on screen must equal the button's bottom edge.
        assertEquals(button[1] + hide.getHeight(), grid[1]);

        hide.performClick();
        assertFalse(popup.isShowing());
    }
}
