/*
 * Base for screens that prompt for app updates. A private listener object registers on the bus in
 * onCreate and unregisters in onDestroy. Update events can arrive on any thread and are moved to
 * the UI thread before any dialog is built. If an event arrives while the screen is finishing, it
 * is kept in a static field and shown by the next instance to be created. Both prompts share one
 * non-cancelable dialog in unit_dialog, which is replaced when a new one opens and dismissed when
 * the screen is destroyed.
 */
package me.ixvera.masks.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.utils.HttpUtil;
import me.ixvera.masks.utils.Updater;

/**
 * 带升级提示的界面基类（闪屏页、主页）：收到 {@link Updater} 事件时提示更新，本地已有新版安装包时提示安装。
 * <p>
 * 升级事件由内部的监听对象订阅：otto 看不到本类声明的订阅方法，而闪屏页会把自己注册两次，
 * 所以不能让 AA 生成的子类带订阅方法。
 */
public class UpdaterActivity extends BaseActivity {

    /**
     * Each instance has its own listener, so the register and unregister calls of different
     * screens stay separate. Being an inner class, it can reach this screen's runOnUiThread.
     */
    private final Object updaterListener = new UpdaterListener();

    /** 正在关闭的界面（如已跳转主页的闪屏页）显示不了的升级提示，留给下一个打开的界面 */
    private static Updater keptUpdater;

    private class UpdaterListener {
        /**
         * 在后台线程收到，转到 UI 线程显示
         */
        @Subscribe
        public void onUpdater(final Updater info) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDialogShow(info);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Consts.BUS.register(updaterListener);
        } catch (IllegalArgumentException e) {
        }
        // A prompt kept by a closing screen is shown here; updateDialogShow clears it once it is
        // displayed.
        if (keptUpdater != null) {
            updateDialogShow(keptUpdater);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            Consts.BUS.unregister(updaterListener);
        } catch (IllegalArgumentException e) {
        }
        // Dismissed before destruction so the dialog does not outlive the screen's window.
        if (unit_dialog != null) {
            unit_dialog.dismiss();
            unit_dialog = null;
        }
        super.onDestroy();
    }

    /**
     * 本地已下载好新版安装包（已调起过安装），提示用户安装
     */
    public void installNewVersionDialogShow() {
        showUnitDialog("新版本", "新版本已下载完成，是否现在安装？", "安装", "取消",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeUnitDialog();
                        Updater.checkLocalVersion(UpdaterActivity.this);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeUnitDialog();
                        // 不安装时，已登录用户照常进入主页
                        if (Globals.isLogin()) {
                            startActivity(new Intent(UpdaterActivity.this, TabsMainActivity_.class));
                            finish();
                        }
                    }
                });
    }

    /**
     * 服务器有新版本，提示更新；确定后在后台下载并调起安装
     */
    public void updateDialogShow(final Updater info) {
        if (info == null) {
            return;
        }
        // A finishing screen cannot show a dialog, so the info is kept for the next screen.
        // Otherwise it is shown here, and the kept copy is cleared so it is not shown twice.
        if (isFinishing()) {
            keptUpdater = info;
            return;
        }
        keptUpdater = null;
        // A null version leaves only the fixed title prefix, and a blank description is replaced
        // by the default text.
        String version = info.getVersion() == null ? "" : info.getVersion();
        String description = info.getDescription();
        if (description == null || description.trim().length() == 0) {
            description = "有新版本可以更新";
        }
        showUnitDialog("发现新版本 " + version, description, "更新", "以后再说",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeUnitDialog();
                        toast("正在下载新版本...");
                        // The download runs on a new thread, away from the UI thread; the progress
                        // callback does nothing.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Updater.updateApp(getApplicationContext(), info,
                                        new HttpUtil.ProgressUpdater() {
                                            @Override
                                            public void downloadProgressUpdate(int percent) {
                                            }
                                        });
                            }
                        }).start();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeUnitDialog();
                    }
                });
    }

    private void showUnitDialog(String tit, String msg, String sureText, String cancelText,
            View.OnClickListener onSure, View.OnClickListener onCancel) {
        // Any open prompt is dismissed first, so at most one dialog is tracked in unit_dialog.
        if (unit_dialog != null) {
            unit_dialog.dismiss();
        }
        unit_dialog = new Dialog(this, R.style.Theme_CustomDialog);
        View unitView = LayoutInflater.from(this).inflate(R.layout.unit_brief_dialog, null);
        TextView title = (TextView) unitView.findViewById(R.id.title);
        TextView messa = (TextView) unitView.findViewById(R.id.content);
        TextView cancel = (TextView) unitView.findViewById(R.id.cancel);
        TextView sure = (TextView) unitView.findViewById(R.id.sure);
        title.setText(tit);
        messa.setTextSize(17);
        messa.setText(msg);
        sure.setText(sureText);
        cancel.setText(cancelText);
        sure.setOnClickListener(onSure);
        cancel.setOnClickListener(onCancel);
        unit_dialog.setContentView(unitView);
        // Back and outside taps cannot close the dialog; only its two buttons can.
        unit_dialog.setCancelable(false);
        unit_dialog.show();
    }

    private void closeUnitDialog() {
        if (unit_dialog != null) {
            unit_dialog.dismiss();
            unit_dialog = null;
        }
    }
}
