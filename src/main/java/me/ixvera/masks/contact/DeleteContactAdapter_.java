/*
 * Adds construction, context binding and main-thread dispatch to DeleteContactAdapter. Every
 * getInstance_ call builds a fresh object, and the rootFragment argument is ignored.
 */
package me.ixvera.masks.contact;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class DeleteContactAdapter_
    extends DeleteContactAdapter
{

    private Context context_;
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private DeleteContactAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static DeleteContactAdapter_ getInstance_(Context context, Object rootFragment) {
        return getInstance_(context);
    }

    public static DeleteContactAdapter_ getInstance_(Context context) {
        return new DeleteContactAdapter_(context);
    }

    private void init_() {
        // The inherited activity field is filled only when the context is an Activity; any other
        // context logs a warning and leaves it unset.
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        } else {
            Log.w("DeleteContactAdapter_", ("Due to Context class "+ context_.getClass().getSimpleName()+", the @RootContext Activity won't be populated"));
        }
    }

    /**
     * Swaps the stored context and re-runs the same activity binding.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void reQuery() {
        // reQuery is posted to the main looper, so callers on background threads, such as
        // DeleteContactView.syncUnDelete, refresh the list on the UI thread.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                DeleteContactAdapter_.super.reQuery();
            }
        });
    }

}
