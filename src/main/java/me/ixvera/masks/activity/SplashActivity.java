/*
 * Launch screen that decides where a session starts. After the views are injected it registers on
 * the event bus, creates the QQ login client, and starts the update check, SIM detection and
 * TopicService. It then forwards a logged-in user to a pending intent or the tabs screen.
 * Otherwise it builds a pager of splash images ending in an entry page with register, login and QQ
 * login buttons. onResume repeats the logged-in forward unless a downloaded update awaits
 * installation. QQ login runs from the Tencent callback to a background server login, which on
 * success starts XMPP and opens the tabs.
 */
package me.ixvera.masks.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.List;

import me.ixvera.masks.BaseApplication_;
import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.adapter.StartAppPageViewAdapter;
import me.ixvera.masks.api.UserAPI;
import me.ixvera.masks.service.ChatService;
import me.ixvera.masks.service.TopicService_;
import me.ixvera.masks.service.XMPP;
import me.ixvera.masks.utils.AppBaseUtil;
import me.ixvera.masks.utils.LogHelper;
import me.ixvera.masks.utils.NetUtil;
import me.ixvera.masks.utils.QQLoginUtil;
import me.ixvera.masks.utils.Updater;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.splash_activity)
public class SplashActivity extends UpdaterActivity {
    /**
     * Shows the splash images followed by the entry page, all taken from viewList.
     */
    @ViewById
    protected ViewPager viewPager;
    protected StartAppPageViewAdapter startAppPageViewAdapter;
    protected ImageView[] splashPages;
    /**
     * Pages in display order; the entry page built by login is appended after any splash images.
     */
    protected final List<View> viewList = new ArrayList<View>();
    protected View pageStart;
    protected ProgressDialog progressDialog = null;
    private Tencent mTencent;
    /**
     * One indicator dot per page, created in firstLogin. onPageSelected indexes it by page
     * position, so its length must match the size of viewList.
     */
    private ImageView[] img = null;
    /**
     * Set to the most recently started splash instance in initShow.
     */
    static SplashActivity instance;
    
    /**
     * Time of the last Back press that showed the exit hint; it is 0 until the first press.
     */
    private long mExitTime;
    /**
     * Written by setSim on a background thread and false until that finishes, so an early tap on
     * register shows the no-SIM hint.
     */
    boolean haveSim;
    
    private static final Logger log = LogHelper.getLogger(SplashActivity.class);

    @Background
    void setSim() {
        String simId = AppBaseUtil.getSimIMSI();
        String mobile = AppBaseUtil.getMobile();
        // The device counts as having a SIM when either the IMSI or the phone number is non-blank;
        // whitespace-only values count as absent.
        if ((simId != null && simId.trim().length() > 0) 
               || (mobile != null && mobile.trim().length()>0)) {
            haveSim = true;
        }
        else haveSim = false;
    }

    @AfterViews
    public void initShow() {
        instance = this;
        Consts.BUS.register(this);
        // QQ Connect client, used for login from the entry page and for logout in qqlogin.
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
                getApplicationContext());
        Consts.BUS.register(this);
        updateVersion();
        setSim();

        Intent topicService = new Intent();
        topicService.setClass(getApplicationContext(), TopicService_.class);
        getApplicationContext().startService(topicService);
        // Clears the exit flag that SettingActivity.btn_quit sets before reopening this screen.
        BaseActivity.exit = false;

        if (Globals.isLogin()) {
            Consts.LoginFromOther = false; 
            // XMPP is started only when no connection is flagged, so reopening the splash does not
            // start a second one.
            if (!XMPP.connectFlag) {
                ChatService.intent().initXMPP().start();
            }
            // Forwarding happens only while unit_dialog is null; otherwise the user stays on this
            // screen.
            if (unit_dialog == null) {
                // A pending intent stored on the application class takes priority over the tabs
                // screen.
                if (BaseApplication_.currentIntent != null) {
                    startActivity(BaseApplication_.currentIntent);
                    finish();
                } else {
                    Intent intent = new Intent(this, TabsMainActivity_.class);
                    startActivity(intent);
                    this.finish();
                }
            }
        } else {
            // When not logged in, the splash pages and the entry page are built instead.
            firstLogin();
        }
    }

    @Override
    protected void onDestroy() {
        Consts.BUS.unregister(this);
        super.onDestroy();
    }

    @Background
    public void updateVersion() {
        try {
            Updater.updateVersionCheck(R.drawable.logo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        log.info("检查是否有已下载未安装的版本。");
        // A version that is downloaded but not installed blocks the forward: only the install
        // dialog is shown and this screen stays.
        if (Updater.checkLocalVersion(this)) {
            installNewVersionDialogShow();
            super.onResume();
        } else {
            // Otherwise a logged-in user is sent on to the tabs screen, as in initShow but without
            // the unit_dialog and pending-intent checks.
            if (Globals.isLogin()) {
                Consts.LoginFromOther = false; 
                if (!XMPP.connectFlag) {
                    ChatService.intent().initXMPP().start();
                }
                Intent intent = new Intent(this, TabsMainActivity_.class);
                startActivity(intent);
                this.finish();
            }
            super.onResume();
        }
    }

    private void firstLogin() {
        // True when this screen is reached from logout in SettingActivity, which skips the image
        // pages.
        boolean overSplash = this.getIntent().getBooleanExtra("overSplash",
                false);
        if (!overSplash) {
            // Without overSplash the pager shows these three images and then the entry page, four
            // pages in all.
            int splashPage[] = new int[] { R.drawable.splash, R.drawable.splash1, R.drawable.splash2 };
            splashPages = new ImageView[splashPage.length];
            for (int i = 0; i < splashPage.length; i++) {
                splashPages[i] = new ImageView(this);
                splashPages[i].setScaleType(ImageView.ScaleType.FIT_XY);
                splashPages[i].setBackgroundResource(splashPage[i]);
                viewList.add(splashPages[i]);
            }
        }
        // Called after the images are added, so the entry page comes last.
        login();
        img = new ImageView[viewList.size()]; // 装点
        LinearLayout layout = (LinearLayout) findViewById(R.id.viewGroup);
        for (int i = 0; i < viewList.size(); i++) {
            img[i] = new ImageView(this);
            // The first dot starts selected (roll_right), matching the pager's initial page 0, and
            // the rest use roll_left. For example, four pages give one roll_right dot and three
            // roll_left dots.
            if (i == 0)
                img[i].setBackgroundResource(R.drawable.roll_right);
            else
                img[i].setBackgroundResource(R.drawable.roll_left);
            img[i].setPadding(0, 0, 20, 0);
            layout.addView(img[i]);
        }

        // With overSplash, the first login call leaves one page, so one dot is made. The dots are
        // then hidden, and the list is emptied and rebuilt with a fresh entry page, leaving a
        // single page.
        if (overSplash) {
            layout.setVisibility(View.GONE);
            viewList.clear();
            // 如果忽略闪屏，只有最后一页
            login();
        }
        // The adapter receives the final list, so every page added before this point is shown.
        startAppPageViewAdapter = new StartAppPageViewAdapter(viewList);
        viewPager.setAdapter(startAppPageViewAdapter);
        viewPager.setOnPageChangeListener(getPageChangeListener());
        viewPager.setVisibility(View.VISIBLE);
    }

    @SuppressLint("NewApi")
    protected void login() {
        // Inflated with the application context and no parent; the page reaches the pager only
        // through viewList.
        pageStart = LayoutInflater.from(this.getApplicationContext()).inflate(
                R.layout.splash_enter_page, null);
        pageStart.findViewById(R.id.register)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Registration requires a detected SIM or phone number, as set by setSim.
                        if (haveSim) {
                            Intent intent = new Intent(SplashActivity.this, RegistActivity_.class);
                            startActivity(intent);
                        }else {
                            Toast.makeText(getApplicationContext(), "未检测到手机卡，请确认您的手机是否有手机卡，否则您的朋友无法找到您！！", Toast.LENGTH_LONG).show();
                        }
                    }
                });
        pageStart.findViewById(R.id.loging).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(SplashActivity.this,
                                LoginActivity_.class));
                    }
                });

        pageStart.findViewById(R.id.qqlogin).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // QQ login starts only when a network is available. The progress dialog
                        // stays up until BaseUiListener or qqlogin closes it.
                        if (NetUtil.networkCheck()) {
                            showDialog("登陆中...");
                            // Requests the "all" scope; the result arrives in a new
                            // BaseUiListener.
                            mTencent.login(SplashActivity.this, "all",
                                    new BaseUiListener());
                        } else {
                            Toast.makeText(SplashActivity.this, "无网络链接\u032c",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
        viewList.add(pageStart);
    }

    public ViewPager.OnPageChangeListener getPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // 图片变换
                for (int i = 0; i < viewList.size(); i++) {
                    // Only the dot at the selected position becomes roll_right, and every other
                    // dot is reset. For example, selecting page 2 of 4 gives left, left, right,
                    // left.
                    if (position == i) {
                        img[i].setBackgroundResource(R.drawable.roll_right);
                    } else {
                        img[i].setBackgroundResource(R.drawable.roll_left);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
    }

    // 点击两次退出
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Two Back presses within 3000 ms leave the app. Because mExitTime starts at 0, the
            // first press always shows the hint. A second press 2000 ms later exits; one 4000 ms
            // later shows the hint again.
            if ((System.currentTimeMillis() - mExitTime) > 3000) {
                Toast.makeText(SplashActivity.this, "再按一次返回键,可直接退出程序",
                        Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                // Opening the home screen sends the app to the background and finishes this
                // screen.
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addCategory(Intent.CATEGORY_HOME);
                startActivity(i);
                this.finish();
            }
        }
        // Every key is reported as handled, not only Back.
        return true;
    }

    @UiThread
    public void showDialog(String msg) {
        // Any open dialog is dismissed first so that repeated calls never stack dialogs. Because
        // this runs on the UI thread, background methods such as qqlogin can call it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    @UiThread
    public void closeDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Receives the Tencent login result. Success hands the openid and token to qqlogin, while
     * error and cancel show a message and close both dialogs.
     */
    class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            showDialog("登陆成功,加载信息中...");
            // Casts the response to a JSONObject before reading it.
            doComplete((JSONObject) response);
        }

        protected void doComplete(JSONObject values) {
            String access_token;
            String openid;
            try {
                // Both access_token and openid must be present. If either is missing, the
                // JSONException is swallowed and qqlogin is not called.
                access_token = values.getString("access_token");
                openid = values.getString("openid");
                qqlogin(openid, access_token);
                return;
            } catch (JSONException e) {
                return;
            }
        }

        @Override
        public void onError(UiError e) {
            QQLoginUtil.toastMessage(SplashActivity.this, "onError: "
                    + e.errorDetail);
            QQLoginUtil.dismissDialog();
            closeDialog();
        }

        @Override
        public void onCancel() {
            QQLoginUtil.toastMessage(SplashActivity.this, "onCancel: ");
            QQLoginUtil.dismissDialog();
            closeDialog();
        }
    }

    @Background
    public void qqlogin(String openid, String access_token) {
        // Ends the Tencent client session; the server login below works from the openid and token
        // alone.
        mTencent.logout(getApplicationContext());
        boolean islogin = UserAPI.doQQLoginImpl(openid, access_token);
        // On a failed server login the progress dialog closes and the user is told.
        if (islogin) {
            Consts.LoginFromOther = false; 
            closeDialog();
            // The flag is set before the service starts, so the connectFlag checks in initShow and
            // onResume do not start XMPP again.
            XMPP.connectFlag = true;
            ChatService.intent().initXMPP().start();
            Intent intent = new Intent(this, TabsMainActivity_.class);
            startActivity(intent);
            this.finish();
        } else {
            closeDialog();
            toast("登陆失败，请稍后再试");
        }
    }
}
