/*
 * Subclass that gives MyTopicAdapter's annotated methods their threads. UI-thread methods are
 * posted to a Handler on the main looper, and background methods run through BackgroundExecutor;
 * both then call the superclass body. Instances come only from getInstance_, whose constructor
 * stores the context and copies it into the inherited context field through init_; rebind does the
 * same with a new context.
 */
package me.ixvera.masks.friends.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import me.ixvera.masks.data.Topic;

import org.androidannotations.api.BackgroundExecutor;

public final class MyTopicAdapter_
        extends MyTopicAdapter
{

    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());
    private Context context_;

    private MyTopicAdapter_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * rootFragment is ignored.
     */
    public static MyTopicAdapter_ getInstance_(Context context, Object rootFragment) {
        return getInstance_(context);
    }

    public static MyTopicAdapter_ getInstance_(Context context) {
        // Each call builds a separate instance, so callers do not share topics.
        return new MyTopicAdapter_(context);
    }

    private void init_() {
        // Fills the inherited context field that getView uses to build TopicView rows.
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public void onLoad() {
        // Posting instead of calling directly means that even a call made on the UI thread runs
        // later, after runnables already queued.
        handler_.post(new Runnable() {


            public void run() {
                MyTopicAdapter_.super.onLoad();
            }

        }
        );
    }

    public void myNotifyDataSetChanged() {
        // afterafterUpdate posts its own runnable and then calls this method, so the sort and
        // notify are queued as a second, later runnable.
        handler_.post(new Runnable() {


            public void run() {
                MyTopicAdapter_.super.myNotifyDataSetChanged();
            }

        }
        );
    }

    public void appendUIThread(final Topic topic) {
        handler_.post(new Runnable() {


            public void run() {
                MyTopicAdapter_.super.appendUIThread(topic);
            }

        }
        );
    }

    public void afterafterUpdate(final List<Topic> addTopics) {
        handler_.post(new Runnable() {


            public void run() {
                MyTopicAdapter_.super.afterafterUpdate(addTopics);
            }

        }
        );
    }

    public void baforeUpdate() {
        // The superclass body runs on an executor thread, so its network call never blocks the UI
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    MyTopicAdapter_.super.baforeUpdate();
                } catch (Throwable e) {
                    // Any Throwable from the body goes to the default uncaught-exception handler
                    // and is not lost on the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public void afterUpdate() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            public void execute() {
                try {
                    MyTopicAdapter_.super.afterUpdate();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
