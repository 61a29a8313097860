/*
 * A FrameLayout that inflates fragment_create_pp into itself on construction, using the
 * two-argument constructor that XML inflation calls.
 */
package me.ixvera.masks.paopao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import me.ixvera.masks.R;

/**
 * 泡泡3 创建泡泡
 * 
 */
public class PPFragmentCreateView extends FrameLayout {
	public PPFragmentCreateView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.fragment_create_pp, this);

	}
}
