/*
 * Shows a native Android alert dialog from Unity and reports the chosen button back to Unity. Show
 * builds the dialog on the current Unity activity with up to three buttons, one per non-empty
 * label. A click closes the dialog and sends that button's label to the Unity object NativePopup
 * through its Native_OnClick method. The static label fields are overwritten only for the buttons
 * present in a call.
 */
package com.alvalix.unityplugins;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class NativePopup extends UnityPlayerActivity
{
    /**
     * The labels of the latest Show; each click reports its own dialog's label.
     */
    public static String PositiveButton;
    public static String NegativeButton;
    public static String NeutralButton;

    public static void Show(String title, String message, String neutralButton, String positiveButton, String negativeButton)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
        builder.setTitle(title);
        builder.setMessage(message);
        // Not cancelable, so back presses and outside touches do not dismiss it, and a button
        // click is what closes it and reports a label.
        builder.setCancelable(false);

        // A null or empty label adds no button and leaves the matching static field as an earlier
        // call set it.
        if( neutralButton != null && !neutralButton.isEmpty())
        {
            NeutralButton = neutralButton;
            builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog is closed before Unity receives the label.
                    dialog.cancel();
                    UnityPlayer.UnitySendMessage("NativePopup", "Native_OnClick", neutralButton);
                }
            });
        }

        if( positiveButton != null && !positiveButton.isEmpty())
        {
            PositiveButton = positiveButton;
            builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    UnityPlayer.UnitySendMessage("NativePopup", "Native_OnClick", positiveButton);
                }
            });
        }

        if( negativeButton != null && !negativeButton.isEmpty())
        {
            NegativeButton = negativeButton;
            builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    UnityPlayer.UnitySendMessage("NativePopup", "Native_OnClick", negativeButton);
                }
            });
        }
        

        builder.create().show();
    }
}
