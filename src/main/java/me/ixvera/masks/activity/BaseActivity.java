/*
 * Gives every screen the same base behaviour. Each instance registers on the shared bus in
 * onCreate and unregisters in onDestroy, and both calls ignore the exception a duplicate
 * registration or unregistration would throw. Once the static exit flag is set, any screen that
 * resumes closes itself. It also offers a toast that can be called from any thread and a helper
 * that hides the keyboard.
 */
package me.ixvera.masks.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import me.ixvera.masks.Consts;

/**
 * 所有界面的基类：在总线上注册自己，提供提示和隐藏键盘。
 * <p>
 * otto 只认注册对象自身类里声明的 {@code @Subscribe} 方法，这里注册的是 AA 生成的子类，
 * 所以本类不声明任何订阅方法；需要订阅的界面在自己类里声明。
 */
public class BaseActivity extends Activity {

    /**
     * 用户已退出登录（设置页“退出”置为 true，登录或重新打开闪屏时置回 false）。
     */
    public static boolean exit = false;

    /**
     * 当前显示的阻塞对话框（如新版本提示），没有时为 null。
     */
    protected Dialog unit_dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 同一个对象重复注册会抛 IllegalArgumentException（闪屏页自己还会再注册），这里忽略
        try {
            Consts.BUS.register(this);
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 已退出登录时关闭残留的界面；用 Activity 自己的 finish，不触发子类 finish 里的跳转
        if (exit) {
            super.finish();
        }
    }

    @Override
    protected void onDestroy() {
        // 子类可能已经自己注销过，这时再注销会抛 IllegalArgumentException
        try {
            Consts.BUS.unregister(this);
        } catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }

    /**
     * 任何线程都可调用，提示总在 UI 线程显示。
     */
    public void toast(final String txt) {
        // runOnUiThread runs the block at once when already on the UI thread, otherwise it posts
        // it to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, txt, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 隐藏软键盘
     */
    public void hideSoftInput(IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, so the hide call is skipped rather than throwing.
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }
}
