/*
 * A FrameLayout that inflates fragment_open_pp_no_message into itself on construction, so it can
 * be placed directly in an XML layout.
 */
package me.ixvera.masks.paopao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import me.ixvera.masks.R;

/**
 * 泡泡2 发泡没有消息
 * 
 */
public class PPFragmentNoMessageView extends FrameLayout {

	public PPFragmentNoMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(
				R.layout.fragment_open_pp_no_message, this);

	}
}
