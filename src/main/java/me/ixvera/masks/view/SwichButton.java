/*
 * Draws an on/off switch whose state lives in status as 1 or 0. performClick flips the state,
 * redraws and reports the new value to the listener, while setStatus changes it without notifying
 * anyone. onMeasure asks for 52 by 30 dp unless the parent's spec decides otherwise. onDraw paints
 * a pill-shaped track over the padded area, with a white round thumb at the left or right end.
 */
package me.ixvera.masks.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关按钮：点击切换开（1）/关（0），开时绿色底、滑块在右，关时灰色底、滑块在左。
 */
public class SwichButton extends View {

    public interface OnSwitchChangedListener {
        /**
         * @param status 切换后的状态，1 开，0 关
         */
        void onSwitchChanged(SwichButton switchButton, int status);
    }

    private static final int COLOR_ON = Color.parseColor("#4CD964");
    private static final int COLOR_OFF = Color.parseColor("#CCCCCC");

    private int status = 0;
    private OnSwitchChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SwichButton(Context context) {
        super(context);
        init();
    }

    public SwichButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwichButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Without being clickable, the view's touch handling would not reach performClick, so a
        // tap could not toggle the switch.
        setClickable(true);
    }

    /**
     * 设置状态（1 开，0 关），不通知监听器
     */
    public void setStatus(int status) {
        // Any value other than 1 is stored as 0, so status stays within {0, 1}; setStatus(5), for
        // example, turns the switch off.
        this.status = status == 1 ? 1 : 0;
        invalidate();
    }

    public int getStatus() {
        return status;
    }

    public void setOnSwitchChangedListener(OnSwitchChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        // The toggle and invalidate happen before the listener call, so a listener that reads
        // getStatus sees the new value. super.performClick then runs any OnClickListener and
        // supplies the return value.
        status = status == 1 ? 0 : 1;
        invalidate();
        if (listener != null) {
            listener.onSwitchChanged(this, status);
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps the 52 by 30 dp default only where the spec allows it. At density 2
        // that is 104 by 60 px, capped by an AT_MOST limit and replaced outright by an EXACTLY
        // size.
        int w = resolveSize((int) (52 * density), widthMeasureSpec);
        int h = resolveSize((int) (30 * density), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // When the padding eats the whole view there is no track to draw, so nothing is painted.
        if (w <= 0 || h <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float radius = h / 2;

        // 底
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(status == 1 ? COLOR_ON : COLOR_OFF);
        rect.set(left, top, left + w, top + h);
        canvas.drawRoundRect(rect, radius, radius, paint);

        // 滑块
        float margin = h / 10;
        // The thumb is inset by a tenth of the height. For h = 60 the track radius is 30, the
        // margin 6 and the thumb radius 24, and the thumb's centre sits one track radius in from
        // the active end.
        float thumbRadius = radius - margin;
        float cx = status == 1 ? left + w - radius : left + radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, top + radius, thumbRadius, paint);
    }
}
