/*
 * Serves a fixed list of ready-made views as ViewPager pages. Each view is its own key object, so
 * adding and removing a page attaches or detaches the same view instance, and no new view is
 * built.
 */
package me.ixvera.masks.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 把一组现成的 View 作为 ViewPager 的页面（闪屏引导页、主页的三个标签页）。
 */
public class StartAppPageViewAdapter extends PagerAdapter {

    /**
     * The list is used as given, so its order and size are the pager's pages.
     */
    private List<View> views;

    public StartAppPageViewAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself, so identity is enough to match it.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        // 页面可能还挂在别处（例如销毁后重新加入），先取下来
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // The view is attached as is; it is never inflated again.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
