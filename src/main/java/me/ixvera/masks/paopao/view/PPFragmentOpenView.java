/*
 * A FrameLayout that inflates fragment_open_pp as its own children on construction, using the
 * XML-inflation constructor.
 */
package me.ixvera.masks.paopao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import me.ixvera.masks.R;

/**
 * 泡泡1 初始化界面
 * 
 */
public class PPFragmentOpenView extends FrameLayout {

	public PPFragmentOpenView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.fragment_open_pp, this);

	}
}
