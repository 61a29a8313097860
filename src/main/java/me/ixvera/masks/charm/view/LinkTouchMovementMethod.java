/*
 * Extends the link movement method so that a TouchableSpan under the finger is marked pressed and
 * selected on down. The press is dropped when the finger moves onto other text or the gesture is
 * cancelled, and a click happens only on up. The single field pressedSpan carries the span from
 * one event of a gesture to the next. getPressedSpan maps each event's coordinates to a text
 * offset and looks up the span at that offset.
 */
package me.ixvera.masks.charm.view;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 让 {@link TouchableSpan} 在按下时显示按下的颜色，抬起时再响应点击。
 */
public class LinkTouchMovementMethod extends LinkMovementMethod {

    /**
     * Span pressed by the current gesture; null when the down landed outside any TouchableSpan or
     * the press was dropped.
     */
    private TouchableSpan pressedSpan;

    public LinkTouchMovementMethod() {
    }

    @Override
    public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            pressedSpan = getPressedSpan(textView, spannable, event);
            if (pressedSpan != null) {
                pressedSpan.setPressed(true);
                // Selects the span's text range for as long as it is held.
                Selection.setSelection(spannable, spannable.getSpanStart(pressedSpan),
                        spannable.getSpanEnd(pressedSpan));
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            TouchableSpan touchedSpan = getPressedSpan(textView, spannable, event);
            // 手指移出按下的名字就取消按下状态
            if (pressedSpan != null && touchedSpan != pressedSpan) {
                pressedSpan.setPressed(false);
                pressedSpan = null;
                Selection.removeSelection(spannable);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // Only a press that survived every move reaches the base class, so lifting after
            // drifting off the pressed span clicks nothing.
            if (pressedSpan != null) {
                pressedSpan.setPressed(false);
                // 交给 LinkMovementMethod 调用 ClickableSpan.onClick
                super.onTouchEvent(textView, spannable, event);
            }
            pressedSpan = null;
            Selection.removeSelection(spannable);
        } else {
            // Any other action, such as a cancel, drops the press without a click.
            if (pressedSpan != null) {
                pressedSpan.setPressed(false);
            }
            pressedSpan = null;
            Selection.removeSelection(spannable);
        }
        // 按下状态变化后重绘，颜色才会更新
        textView.invalidate();
        // Returns true for every event so the TextView keeps receiving the rest of the gesture.
        return true;
    }

    private TouchableSpan getPressedSpan(TextView textView, Spannable spannable, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Touch coordinates are relative to the view; taking off padding and adding scroll turns
        // them into layout coordinates, e.g. a tap at x=50 with 10px left padding and no scroll
        // hits layout x=40.
        x -= textView.getTotalPaddingLeft();
        y -= textView.getTotalPaddingTop();
        x += textView.getScrollX();
        y += textView.getScrollY();

        Layout layout = textView.getLayout();
        // Before the first layout pass there is no text to hit-test.
        if (layout == null) {
            return null;
        }
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        // A zero-length range returns the spans covering that offset; when several overlap, the
        // first one returned wins.
        TouchableSpan[] link = spannable.getSpans(off, off, TouchableSpan.class);
        if (link.length > 0) {
            return link[0];
        }
        return null;
    }
}
