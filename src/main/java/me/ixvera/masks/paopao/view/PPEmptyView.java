/*
 * A FrameLayout that fills itself with the pp_empty layout when built from XML; its onClick only
 * writes a log entry.
 */
package me.ixvera.masks.paopao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import me.ixvera.masks.R;

public class PPEmptyView extends FrameLayout {

	public PPEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Passing this as the root attaches the inflated views as this frame's own children.
		LayoutInflater.from(context).inflate(R.layout.pp_empty, this);

	}

	// 扩展点击事件 跟随控件变动
	public void onClick(View view) {
		Log.i("", "");
	}

}
