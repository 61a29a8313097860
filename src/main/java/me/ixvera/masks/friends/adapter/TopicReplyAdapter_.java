/*
 * Subclass that keeps one process-wide TopicReplyAdapter and gives its annotated methods their
 * threads. UI-thread methods are posted to a Handler on the main looper. loadHttpData runs through
 * BackgroundExecutor, and anything it throws is passed to the default uncaught-exception handler.
 */
package me.ixvera.masks.friends.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import me.ixvera.masks.data.Reply;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TopicReplyAdapter_
        extends TopicReplyAdapter {


    /**
     * Static and built lazily, so every caller after the first gets the same adapter and the state
     * it holds.
     */
    private static TopicReplyAdapter_ instance_;
    private Handler handler_ = new Handler(Looper.getMainLooper());
    private Context context_;

    private TopicReplyAdapter_(Context context) {
        context_ = context;
    }

    public static TopicReplyAdapter_ getInstance_(Context context) {
        if (instance_ == null) {
            // No view-change notifier is active while the instance is built; the caller's notifier
            // is restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Stores the application context, not the caller's; the activity used for rows comes
            // later through init.
            instance_ = new TopicReplyAdapter_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

    public void appendUiThread(final boolean isBottom, final List<Reply> list) {
        handler_.post(new Runnable() {


            public void run() {
                TopicReplyAdapter_.super.appendUiThread(isBottom, list);
            }

        }
        );
    }

    public void loadMoreDate() {
        // Even a call from the UI thread is queued, so it runs after work posted earlier.
        handler_.post(new Runnable() {


            public void run() {
                TopicReplyAdapter_.super.loadMoreDate();
            }

        }
        );
    }

    public void lastReplyLoadSuccess(final boolean isInit) {
        handler_.post(new Runnable() {


            public void run() {
                TopicReplyAdapter_.super.lastReplyLoadSuccess(isInit);
            }

        }
        );
    }

    public void loadHttpData(final boolean isInit) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    TopicReplyAdapter_.super.loadHttpData(isInit);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
