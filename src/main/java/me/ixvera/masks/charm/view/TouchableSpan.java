/*
 * Makes a run of text, linked to a user who gave an up, open a chat with that user when tapped,
 * unless it is the current user. Drawing uses one link color, no underline, and a background
 * chosen by the pressed flag, which the caller sets through setPressed.
 */
package me.ixvera.masks.charm.view;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import me.ixvera.masks.Globals;
import me.ixvera.masks.Utils;
import me.ixvera.masks.data.UpUser;

public class TouchableSpan extends ClickableSpan {

    private boolean mIsPressed;
    private int mPressedBackgroundColor = Color.parseColor("#576B95");
    private int mNormalTextColor = Color.parseColor("#576B95");
    private int mPressedTextColor = Color.parseColor("#576B95");

    UpUser upUser;
    Activity activity;

    public TouchableSpan(UpUser upUser, Activity activity) {
        this.activity = activity;
        this.upUser = upUser;
    }

    /**
     * Only stores the flag. The new colors appear the next time the text is redrawn and
     * updateDrawState runs.
     */
    public void setPressed(boolean isSelected) {
        mIsPressed = isSelected;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(mIsPressed ? mPressedTextColor : mNormalTextColor);
        ds.bgColor = mIsPressed ? mPressedBackgroundColor
                : 0xeeeeee;
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
        // Tapping one's own name does nothing, the same rule the message views use.
        if (upUser.userId != Globals.userId) {
            Utils.chat(activity, upUser.userMaskName, upUser.upMobile, upUser.userId);
        }
    }

}
