/*
 * Wires SingleChatListView at runtime and is the type code should create, since only it fills the
 * annotated fields. Construction fetches the adapter bean while this view's notifier is active.
 * onFinishInflate then inflates single_chat_listview once and notifies onViewChanged, which binds
 * listView and refreshableView, installs the long-press listener, and calls initView. Both build
 * factories call onFinishInflate themselves, so a view created in code is ready on return, while
 * inflation from XML reaches it through the framework.
 */
package me.ixvera.masks.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import me.ixvera.masks.R;
import me.ixvera.masks.adapter.SingleChatAdapter_;
import me.ixvera.masks.data.Chat;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SingleChatListView_ extends SingleChatListView implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating the layout twice when onFinishInflate is called both by build and
     * by the framework.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SingleChatListView_(Context context) {
        super(context);
        init_();
    }

    public SingleChatListView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static SingleChatListView build(Context context) {
        SingleChatListView_ instance = new SingleChatListView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.single_chat_listview, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This view's notifier is swapped in only while the listener is registered and the adapter
        // fetched, and the previous notifier is restored afterwards, so registrations during this
        // setup land on this view.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        adapter = SingleChatAdapter_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static SingleChatListView build(android.content.Context context, android.util.AttributeSet attrs) {
        SingleChatListView_ instance = new SingleChatListView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        refreshableView = (SwipeRefreshLayout) hasViews.internalFindViewById(R.id.refreshableView);
        listView = (ListView) hasViews.internalFindViewById(R.id.listView);
        // The list is looked up again as an AdapterView so the long-press listener can be set on
        // it; if listView is missing, no listener is set.
        AdapterView<?> view = (AdapterView<?>) hasViews.internalFindViewById(R.id.listView);
        if (view != null) {
            view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Returning true consumes the long press, so no ordinary click fires after it.
                    SingleChatListView_.this.listViewItemLongClicked(((Chat) parent.getAdapter().getItem(position)));
                    return true;
                }
            });
        }
        // initView runs last because it configures refreshableView, which was only just assigned.
        initView();
    }

}
