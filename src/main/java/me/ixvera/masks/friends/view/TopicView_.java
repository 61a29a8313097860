/*
 * Supplies the runtime wiring behind TopicView's annotations. The build methods create an instance
 * and call onFinishInflate, which inflates topic_view once and fires the notifier. onViewChanged
 * then fills the view fields and attaches click listeners that call the annotated handlers.
 * Overrides of the @UiThread methods post the parent call to a main-looper Handler, and overrides
 * of the @Background methods submit it to BackgroundExecutor, so callers return at once on any
 * thread.
 */
package me.ixvera.masks.friends.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.ixvera.masks.R;
import me.ixvera.masks.data.Topic;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TopicView_ extends TopicView
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against a second inflate, since build calls onFinishInflate explicitly and the
     * framework calls it again when the view is inflated from XML.
     */
    private boolean alreadyInflated_ = false;

    /**
     * Private notifier that gets this view as its listener in init_ and fires once, after
     * inflation.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread calls
     * setUp, setReplyCount, hideReplayButton or deleteTopic.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public TopicView_(Context context) {
        super(context);
        init_();
    }

    public TopicView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * The explicit onFinishInflate call is what inflates the layout and binds the fields for views
     * created in code; a bare constructor leaves every field null.
     */
    public static TopicView build(Context context) {
        TopicView_ instance = new TopicView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflates with this as root, so the layout's views become direct children of the
            // card.
            inflate(getContext(), R.layout.topic_view, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Temporarily swaps in this instance's notifier so that registerOnViewChangedListener adds the
     * listener to it, then restores the previous notifier so outer registrations are unaffected.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static TopicView build(Context context, AttributeSet attrs) {
        TopicView_ instance = new TopicView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Runs once after inflation. A missing id yields a null field, and each click listener is
     * attached only if its view exists. One local variable is reused for every clickable view.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        topic_from_secretary = ((RelativeLayout) hasViews.internalFindViewById(R.id.topic_from_secretary));
        all = ((RelativeLayout) hasViews.internalFindViewById(R.id.all));
        topicall = ((RelativeLayout) hasViews.internalFindViewById(R.id.topicall));
        imv_title = ((TextView) hasViews.internalFindViewById(R.id.imv_title));
        up_count = ((TextView) hasViews.internalFindViewById(R.id.up_count));
        nickname = ((TextView) hasViews.internalFindViewById(R.id.nickname));
        reply = ((TextView) hasViews.internalFindViewById(R.id.reply));
        more = ((ImageView) hasViews.internalFindViewById(R.id.more));
        reply_image = ((ImageView) hasViews.internalFindViewById(R.id.reply_image));
        topic_descripte = ((TextView) hasViews.internalFindViewById(R.id.topic_descripte));
        up_image = ((ImageView) hasViews.internalFindViewById(R.id.up_image));
        View view_up_image = hasViews.internalFindViewById(R.id.up_image);
        if (view_up_image!= null) {
            view_up_image.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    TopicView_.this.up_image();
                }

            }
            );
        }
        view_up_image = hasViews.internalFindViewById(R.id.reply_image);
        if (view_up_image!= null) {
            view_up_image.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View view) {
                TopicView_.this.reply_image();
            }

            }
            );
        }
        view_up_image = hasViews.internalFindViewById(R.id.more);
        if (view_up_image!= null) {
            view_up_image.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    TopicView_.this.more();
                }

            }
            );
        }
        view_up_image = hasViews.internalFindViewById(R.id.nickname);
        if (view_up_image!= null) {
            view_up_image.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    TopicView_.this.nickname();
                }

            }
    );
    }
    }

    /**
     * Posting means the text changes later, after the current main-thread work, even when this is
     * called on the UI thread; the argument is captured in a final parameter.
     */
    @Override
    public void setReplyCount(final int replyCount) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                TopicView_.super.setReplyCount(replyCount);
            }

        }
        );
    }

    @Override
    public void hideReplayButton() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                TopicView_.super.hideReplayButton();
            }

        }
        );
    }

    @Override
    public void deleteTopic() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                TopicView_.super.deleteTopic();
            }

        }
        );
    }

    @Override
    public void setUp(final Topic topic) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                TopicView_.super.setUp(topic);
            }

        }
        );
    }

    /**
     * Runs on BackgroundExecutor with an empty id and serial and a zero delay. Any Throwable is
     * handed to the default uncaught exception handler instead of being swallowed.
     */
    @Override
    public void doDelete(final Topic topic) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TopicView_.super.doDelete(topic);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * The parent body calls doDelete, which re-enters the override above and queues another task.
     */
    @Override
    public void doReportAndDelete(final Topic topic) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TopicView_.super.doReportAndDelete(topic);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Same wrapping. When the parent calls deleteTopic(), that override hops back to the UI thread
     * through handler_.
     */
    @Override
    public void upTopic(final long sysId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TopicView_.super.upTopic(sysId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
