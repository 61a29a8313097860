/*
 * A FrameLayout that fills itself with the fragment_night layout on construction, for use as a tag
 * in XML layouts.
 */
package me.ixvera.masks.paopao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import me.ixvera.masks.R;

public class PPNightView extends FrameLayout {

	public PPNightView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.fragment_night, this);

	}
}
