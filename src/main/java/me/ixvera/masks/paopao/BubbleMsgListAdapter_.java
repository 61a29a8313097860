/*
 * Sets the root Context on BubbleMsgListAdapter and makes its bus handler run on the main thread.
 * Each getInstance_ call creates a new adapter, and rebind swaps in another Context through init_.
 */
package me.ixvera.masks.paopao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Subscribe;

import me.ixvera.masks.event.BubbleMsgChange;

public final class BubbleMsgListAdapter_
    extends BubbleMsgListAdapter
{

    private Context context_;
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private BubbleMsgListAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static BubbleMsgListAdapter_ getInstance_(Context context, Object rootFragment) {
        return getInstance_(context);
    }

    public static BubbleMsgListAdapter_ getInstance_(Context context) {
        return new BubbleMsgListAdapter_(context);
    }

    private void init_() {
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }


    @Subscribe
    public void recMsg(final BubbleMsgChange event) {
        // Otto calls subscribers on the posting thread, so the post moves the superclass handler
        // onto the UI thread, where datas is changed and notifyDataSetChanged is called.
        handler_.post(new Runnable() {


            public void run() {
                BubbleMsgListAdapter_.super.recMsg(event);
            }

        });
    }

}
