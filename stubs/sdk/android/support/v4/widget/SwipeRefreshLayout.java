// Stand-in for the support library's SwipeRefreshLayout (support-v4 r7 lacks it): holds one
// child laid out full size. When enabled, pulling the child down while it is at its top past
// a threshold sets refreshing and calls OnRefreshListener.onRefresh. A thin bar in the first
// colour of setColorScheme is drawn at the top while refreshing (and grows while pulling).
package android.support.v4.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipeRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int DEFAULT_COLOR = 0xFF33B5E5;

    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private int[] mColorIds = new int[4];
    private final Paint mPaint = new Paint();
    private int mTouchSlop;
    private int mThreshold;
    private int mBarHeight;
    private float mDownY;
    private boolean mDragging;
    private float mPulled;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThreshold = (int) (64 * density);
        mBarHeight = Math.max(1, (int) (4 * density));
        mPaint.setColor(DEFAULT_COLOR);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /** Shows or hides the refreshing bar; does not call the listener. */
    public void setRefreshing(boolean refreshing) {
        if (mRefreshing != refreshing) {
            mRefreshing = refreshing;
            invalidate();
        }
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /** Colour resource ids; the first one colours the bar. */
    public void setColorScheme(int colorRes1, int colorRes2, int colorRes3, int colorRes4) {
        // The real library tints its progress animation with all four colours; this stub keeps the
        // ids but paints its bar with the first colour only.
        mColorIds = new int[] {colorRes1, colorRes2, colorRes3, colorRes4};
        int color = DEFAULT_COLOR;
        try {
            color = getResources().getColor(colorRes1);
        } catch (Resources.NotFoundException e) {
            // keeps the default colour
        }
        mPaint.setColor(color);
        invalidate();
    }

    public int[] getColorScheme() {
        return mColorIds.clone();
    }

    private View getTarget() {
        // Only the first child is measured, laid out and checked for scrolling. Extra children are
        // ignored here, whereas the real library throws IllegalStateException when it hosts more
        // than one direct child.
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private boolean canChildScrollUp() {
        View child = getTarget();
        return child != null && child.canScrollVertically(-1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View child = getTarget();
        if (child != null) {
            int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, w), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, h), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getTarget();
        if (child != null) {
            child.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }

    private boolean canStart() {
        return isEnabled() && !mRefreshing && !canChildScrollUp();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                mPulled = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && canStart() && ev.getY() - mDownY > mTouchSlop) {
                    mDragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when the child did not take the touch.
                mDownY = ev.getY();
                mDragging = false;
                mPulled = 0;
                return canStart();
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && canStart() && ev.getY() - mDownY > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    mPulled = Math.max(0, ev.getY() - mDownY);
                    invalidate();
                }
                return mDragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean start = mDragging && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && ev.getY() - mDownY > mThreshold && isEnabled() && !mRefreshing;
                mDragging = false;
                mPulled = 0;
                invalidate();
                if (start) {
                    setRefreshing(true);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                }
                return true;
            default:
                return mDragging;
        }
    }

    /** Like the library on old platforms, a list child may not keep the pull gesture from us. */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        // ignored
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int width = 0;
        if (mRefreshing) {
            width = getWidth();
        } else if (mDragging) {
            width = (int) (getWidth() * Math.min(1f, mPulled / mThreshold));
        }
        if (width > 0) {
            int left = (getWidth() - width) / 2;
            canvas.drawRect(left, 0, left + width, mBarHeight, mPaint);
        }
    }
}
