/*
 * Shows a popup through NativePopup.Show and checks the dialog it builds. It has the given title
 * and message and cannot be cancelled. A button is visible only for the positive label here, while
 * the empty neutral label and the null negative label are hidden. A click dismisses the dialog and
 * sends the clicked label to Unity.
 */
package com.alvalix.unityplugins;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativePopupTest {

    @Test
    public void showsAButtonForEachLabelAndSendsTheClickedOne() {
        Robolectric.setupActivity(UnityPlayerActivity.class);

        NativePopup.Show("Quit?", "Leave the game?", "", "Yes", null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit?", shadowOf(dialog).getTitle());
        assertEquals("Leave the game?", shadowOf(dialog).getMessage());
        // The back key cannot dismiss it, so the game always gets an answer.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.VISIBLE, dialog.getButton(BUTTON_POSITIVE).getVisibility());
        // Both an empty label and a null label leave their button GONE.
        assertEquals(View.GONE, dialog.getButton(BUTTON_NEUTRAL).getVisibility());
        assertEquals(View.GONE, dialog.getButton(BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(BUTTON_POSITIVE).performClick();
        // Dismissal and the message are only seen after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The clicked button's label is the message argument.
        assertEquals("NativePopup.Native_OnClick(Yes)", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }
}
