/*
 * A subclass, built through getInstance_, that copies the given Context into the inherited context
 * field and repeats that copy on rebind. Its recMsg override posts each bus event to a Handler on
 * the main looper. The base method, which edits datas and notifies the list, therefore runs on the
 * UI thread whichever thread posted the event.
 */
package me.ixvera.masks.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Subscribe;

import me.ixvera.masks.data.Msg;

public final class SecretLetterAdapter_ extends SecretLetterAdapter {
    private Context context_;
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private SecretLetterAdapter_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * The second argument is ignored; both overloads build a new instance, so each call yields a
     * separate adapter.
     */
    public static SecretLetterAdapter_ getInstance_(Context context, Object rootFragment) {
        return getInstance_(context);
    }

    public static SecretLetterAdapter_ getInstance_(Context context) {
        return new SecretLetterAdapter_(context);
    }

    private void init_() {
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    @Subscribe()
    public void recMsg(final Msg msg) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                SecretLetterAdapter_.super.recMsg(msg);
            }
        });
    }

}
