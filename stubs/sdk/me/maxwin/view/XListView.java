// Stand-in for the Maxwin XListView library: a ListView with pull-to-refresh and load-more.
// A header row (list position 0, hidden until pulled) shows the refresh state; a footer row
// "加载更多" shows when loading more is enabled. Pulling down at the top past PULL_DISTANCE and
// letting go calls onRefresh; tapping the footer, or pulling up at the bottom, calls onLoadMore.
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /** Drag distance in pixels that starts a refresh or a load. */
    public static final int PULL_DISTANCE = 60;

    private TextView mHeaderText;
    private TextView mFooterText;
    private int mFullHeight;
    private int mTouchSlop;
    private IXListViewListener mListener;
    private boolean mPullLoad;
    private boolean mRefreshing;
    private boolean mLoading;
    private String mTime;

    private float mDownY;
    private boolean mDownAtTop;
    private boolean mDownAtBottom;
    private int mPull; // 1 pulling down at the top, -1 pulling up at the bottom, 0 none

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mFullHeight = (int) (50 * context.getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        LinearLayout header = new LinearLayout(context);
        header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The header holds only this text line, whereas the library's header also has an arrow and
        // a progress bar that show the pull and refresh state.
        mHeaderText = new TextView(context);
        mHeaderText.setGravity(Gravity.CENTER);
        header.addView(mHeaderText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(header, null, false);

        LinearLayout footer = new LinearLayout(context);
        footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mFooterText = new TextView(context);
        mFooterText.setGravity(Gravity.CENTER);
        mFooterText.setVisibility(View.GONE);
        mFooterText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        footer.addView(mFooterText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mFullHeight));
        addFooterView(footer, null, false);

        showHeader(0);
        showFooter();
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoad = enable;
        if (!enable) {
            mLoading = false;
        }
        showFooter();
    }

    public void stopRefresh() {
        mRefreshing = false;
        // The header drops to zero height at once; the library's XListView instead slides it back
        // with a Scroller animation.
        showHeader(0);
    }

    public void stopLoadMore() {
        mLoading = false;
        showFooter();
    }

    /**
     * The time shares the hint's TextView as a second line; the library has a separate time view
     * inside the header for it.
     */
    public void setRefreshTime(String time) {
        mTime = time;
        showHeader(mHeaderText.getLayoutParams().height);
    }

    private void startRefresh() {
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        showHeader(mFullHeight);
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    private void startLoadMore() {
        if (!mPullLoad || mLoading) {
            return;
        }
        mLoading = true;
        showFooter();
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    private void showHeader(int height) {
        String hint;
        if (mRefreshing) {
            hint = "正在加载...";
        } else if (mPull == 1 && height * 2 >= PULL_DISTANCE) {
            hint = "松开刷新数据";
        } else {
            hint = "下拉刷新";
        }
        mHeaderText.setText(mTime == null ? hint : hint + "\n上次更新时间：" + mTime);
        ViewGroup.LayoutParams lp = mHeaderText.getLayoutParams();
        if (lp.height != height) {
            lp.height = height;
            mHeaderText.setLayoutParams(lp);
        }
    }

    private void showFooter() {
        mFooterText.setVisibility(mPullLoad ? View.VISIBLE : View.GONE);
        if (mLoading) {
            mFooterText.setText("正在加载...");
        } else if (mPull == -1) {
            mFooterText.setText("松开载入更多");
        } else {
            mFooterText.setText("加载更多");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Recorded here because a row may take the down event before the list sees it.
            mDownY = ev.getY();
            mDownAtTop = getFirstVisiblePosition() == 0 && !canScrollVertically(-1);
            mDownAtBottom = getLastVisiblePosition() == getCount() - 1 && !canScrollVertically(1);
            mPull = 0;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mDownAtTop && !mRefreshing && (mPull == 1 || dy > mTouchSlop)) {
                    mPull = 1;
                    showHeader(Math.max(0, (int) (dy / 2)));
                    return true;
                }
                if (mDownAtBottom && mPullLoad && !mLoading && (mPull == -1 || dy < -mTouchSlop)) {
                    mPull = -1;
                    boolean far = -dy >= PULL_DISTANCE;
                    mFooterText.setText(far ? "松开载入更多" : "加载更多");
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int pull = mPull;
                mPull = 0;
                if (pull != 0) {
                    // The gesture was a pull, not a tap: the rows must not see a click.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
                    if (pull == 1) {
                        if (up && dy >= PULL_DISTANCE) {
                            startRefresh();
                        } else {
                            showHeader(mRefreshing ? mFullHeight : 0);
                        }
                    } else {
                        if (up && -dy >= PULL_DISTANCE) {
                            startLoadMore();
                        } else {
                            showFooter();
                        }
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
