/*
 * Wires the root Context into SettingsImpl and reroutes two of its methods. setMobile is posted to
 * the main thread's looper, and reGetNumber is queued on the background executor with a two-second
 * delay. Each getInstance_ call builds a new instance, and rebind swaps in another Context through
 * init_.
 */
package me.ixvera.masks.mvimpl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.androidannotations.api.BackgroundExecutor;

public final class SettingsImpl_
    extends SettingsImpl
{

    private Context context_;
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private SettingsImpl_(Context context) {
        context_ = context;
        init_();
    }

    public static SettingsImpl_ getInstance_(Context context, Object rootFragment) {
        return getInstance_(context);
    }

    public static SettingsImpl_ getInstance_(Context context) {
        return new SettingsImpl_(context);
    }

    private void init_() {
        // Copies the held Context into the field that SettingsImpl.getVersion reads.
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Returns before the field changes, because the superclass setter only runs later when the
     * main looper handles the post.
     */
    public void setMobile(final String val) {
        handler_.post(new Runnable() {


            public void run() {
                SettingsImpl_.super.setMobile(val);
            }

        });
    }

    public void reGetNumber() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 2000, "") {


            public void execute() {
                try {
                    SettingsImpl_.super.reGetNumber();
                } catch (Throwable e) {
                    // Any error thrown by the lookup is passed to the default uncaught-exception
                    // handler of the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
