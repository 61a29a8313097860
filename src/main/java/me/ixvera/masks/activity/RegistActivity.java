/*
 * Runs a registration screen with two flows, chosen by the isQuicLogin extra. In the default flow,
 * the user enters a phone number and goForCode asks the server for a code on a background thread.
 * Meanwhile a Timer counts down 300 seconds, and the Handler applies each result and tick on the
 * main thread, switching to the code-and-password view on success. initAfter then submits
 * registByVertify. The quick flow asks only for a password twice, and register signs up by SIM
 * IMSI or by the device's line number. mState records the current step so Back can return from the
 * code step to the phone step, and every success ends in goMainPanel.
 */
package me.ixvera.masks.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.api.UserAPI;
import me.ixvera.masks.service.ChatService;
import me.ixvera.masks.utils.AppBaseUtil;
import me.ixvera.masks.utils.HttpUtil;
import me.ixvera.masks.utils.LogHelper;
import me.ixvera.masks.utils.NetUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.log4j.Logger;
import org.json.JSONObject;

@EActivity(R.layout.login)
public class RegistActivity extends Activity {
    private static final String TAG = "RegistActivity";

    private static final Logger log = LogHelper.getLogger(RegistActivity.class);

    /**
     * Values for mState. Only STATE_REGISGER changes how Back and btn_back behave.
     */
    private static final int STATE_IDEL = 0;

    private static final int STATE_PHONE_NUM = 1;

    private static final int STATE_REGISGER = 2;

    private static final int STATE_QUICK_REGISGER = 3;

    /**
     * Message codes for the handler. The background methods and the timer thread post them so that
     * all view changes run on the thread that created the handler.
     */
    private static final int MSG_GET_CHECK_CODE_SUCCESS = 1;

    private static final int MSG_GET_CHECK_CODE_FAIL = 2;

    private static final int MSG_REGISTER_SUCCESS = 3;

    private static final int MSG_REGISTER_FAIL = 4;

    private static final int MSG_TIMEER = 5;

    private int mState = STATE_IDEL;

    /**
     * Static flag that register sets to true before any network call.
     */
    public static boolean isRegister;

    /**
     * Time the code request succeeded. Being static, it outlives this activity instance; onResume
     * compares it against a five-minute window.
     */
    static long time;

    /**
     * 获取验证码后的界面
     */
    @ViewById
    EditText name, pwd1, pwd2;

    /**
     * 手机输入界面
     */
    @ViewById
    EditText phone_number;

    @ViewById
    RelativeLayout annomation;

    @ViewById
    TextView gain_pwd;

    @ViewById
    ImageView img_annomation;

    @ViewById
    RelativeLayout text_number, vertify_password;

    @ViewById
    ImageView btn_back;

    @ViewById
    TextView ok, title_name;


    @Extra
    boolean isQuicLogin;

    String phoneNo;

    Timer timer;

    /**
     * Seconds left in the countdown. The timer thread decrements it and the handler reads it to
     * decide when to stop.
     */
    int count = 300;

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            // Code sent: stops the countdown and moves to the code-and-password step. timer.cancel
            // relies on timerStart having run in initBefore before goForCode could report.
            if (msg.what == MSG_GET_CHECK_CODE_SUCCESS) {
                mState = STATE_REGISGER;
                ok.setEnabled(true);
                timer.cancel();
                gain_pwd.setVisibility(View.GONE);
                initAfterVertifyView();
                time = System.currentTimeMillis();
            } else if (msg.what == MSG_GET_CHECK_CODE_FAIL) {
                ok.setEnabled(true);
                timer.cancel();
                gain_pwd.setVisibility(View.GONE);
                gain_pwd.setText("");
                toast("用户已经存在，请用其他手机号注册");
            } else if (msg.what == MSG_REGISTER_SUCCESS) {
                goMainPanel();
            } else if (msg.what == MSG_REGISTER_FAIL) {
                img_annomation.clearAnimation();
                annomation.setVisibility(View.GONE);
                toast("验证码错误");
            } else if (msg.what == MSG_TIMEER) {
                if (count <= 0) {
                    timer.cancel();
                    gain_pwd.setText("");
                    ok.setEnabled(true);
                } else {
                    gain_pwd.setText("验证码发送中 ，" + msg.arg1 + " 秒后可重新申请, 请稍后...");

                }
            }
        }
    };


    /**
     * In the code step, Back returns to the phone-number step instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (mState == STATE_REGISGER) {
            toPhoneNumState();
        } else {
            super.onBackPressed();
        }
    }

    @Click
    public void btn_back() {
        if (mState == STATE_REGISGER) {
            toPhoneNumState();
        } else {
            finish();
        }
    }


    /**
     * Hides the busy overlay so that returning to this screen does not show a stale spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        img_annomation.clearAnimation();
        annomation.setVisibility(View.GONE);
    }

    // 快速登陆设置密码
    void quicLogin() {
        hideSoftInput();
        String nick_name = "无名";
        String password1 = pwd1.getText().toString();
        String password2 = pwd2.getText().toString();
        // The nickname is the fixed string above, so this first check always passes. The password
        // must have a trimmed length of at least 6, so "abc123" passes. The two entries must match
        // exactly, untrimmed.
        if (nick_name == null || nick_name.equals("")) {
            toast("请输入昵称吧");
            name.setFocusable(true);

        } else if (password1 == null || password1.trim().length() < 6) {
            toast("密码长度应大于6位");
            pwd1.setFocusable(true);
        } else if (!password1.equals(password2)) {
            toast("两次密码输入不一致，请重新输入密码");
            pwd2.setFocusable(true);
        } else {
            annomation.setVisibility(View.VISIBLE);
            final Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
            img_annomation.startAnimation(animation);
            register(nick_name, password1);
        }
    }

    /**
     * Requires only a non-empty number; the length is not checked here. With a network, it
     * disables ok, then starts the code request and the countdown together.
     */
    void initBefore() {
        hideSoftInput();
        gain_pwd.setVisibility(View.VISIBLE);
        phoneNo = phone_number.getText().toString();
        if (phoneNo == null || phoneNo.equals("")) {
            toast("请输入手机号码");
            name.setFocusable(true);

        } else {
            if (NetUtil.networkCheck() == false) {
                toast("亲，网络没有连接哟");
            } else {
                ok.setEnabled(false);
                goForCode(phoneNo);
                timerStart();
            }
        }
    }

    // 每秒发送一次倒计时消息
    void timerStart() {
        count = 300;
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                count--;
                Message msg = new Message();
                msg.arg1 = count;
                msg.what = MSG_TIMEER;
                handler.sendMessage(msg);
            }
        };
        timer.schedule(timerTask, 0, 1 * 1000);
    }

    // 获得验证码
    @Background
    public void goForCode(String mobile) {
        StringBuffer param = new StringBuffer();
        param.append("deviceId=").append(AppBaseUtil.getDeviceId());
        param.append("&mobile=").append(mobile);
        try {
            String result = HttpUtil.post("findCode.jspx", param.toString(), false);
            JSONObject jo = new JSONObject(result);
            if (jo != null && jo.has("state")) {
                String stateCode = jo.getString("state");
                if (stateCode.equals("0")) {
                    handler.sendEmptyMessage(MSG_GET_CHECK_CODE_SUCCESS);
                } else if (stateCode.equals("100000")) {
                    handler.sendEmptyMessage(MSG_GET_CHECK_CODE_FAIL);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 注册
    @Background
    public void registByVertify(String nickname, String verti_password, String mobile, String password) {

        try {
            StringBuffer param = new StringBuffer();
            param.append("deviceId=").append(AppBaseUtil.getDeviceId());
            param.append("&mobile=").append(mobile);
            param.append("&password=").append(URLEncoder.encode(password, "utf-8"));
            param.append("&nickname=").append(URLEncoder.encode(nickname, "utf-8"));
            param.append("&code=").append(verti_password);
            log.info("register start");
            String result = HttpUtil.post("registByCode.jspx", param.toString(), false);
            log.info("register result:" + result);
            JSONObject jo = new JSONObject(result);
            if (jo != null && jo.has("state") && jo.getString("state").equals("0")) {
                UserAPI.saveInfo((jo), password, true, mobile);
                ChatService.intent().initXMPP().start();
                handler.sendEmptyMessage(MSG_REGISTER_SUCCESS);
            } else {
                handler.sendEmptyMessage(MSG_REGISTER_FAIL);
            }
        } catch (Exception e) {
            handler.sendEmptyMessage(MSG_REGISTER_FAIL);
            e.printStackTrace();
        }
    }

    // 注册
    public static boolean registByMobile(String nickname, String mobile, String password) {
        try {
            StringBuffer param = new StringBuffer();
            param.append("deviceId=").append(AppBaseUtil.getDeviceId());
            param.append("&mobile=").append(mobile);
            param.append("&password=").append(URLEncoder.encode(password, "utf-8"));
            param.append("&nickname=").append(URLEncoder.encode(nickname, "utf-8"));
            String result = HttpUtil.post("registByMobile.jspx", param.toString(), false);
            UserAPI.saveInfo(new JSONObject(result), password, true, mobile);
            ChatService.intent().initXMPP().start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Rebinds ok's listener because initAfterVertifyView replaces it with initAfter.
     */
    private void toPhoneNumState() {
        mState = STATE_PHONE_NUM;
        initBeforeVertifyView();
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                initBefore();
            }
        });
    }

    // 继续
    void initAfter() {
        hideSoftInput();
        String verti_password = name.getText().toString();
        String password1 = pwd1.getText().toString();
        String password2 = pwd2.getText().toString();

        if (verti_password == null || verti_password.equals("")) {
            toast("请输入验证码");
            name.setFocusable(true);

        } else if (password1 == null || password1.trim().length() < 6) {
            toast("密码长度应大于6位");
            pwd1.setFocusable(true);
        } else if (!password1.equals(password2)) {
            toast("两次密码输入不一致，请重新输入密码");
            pwd2.setFocusable(true);
        } else {
            annomation.setVisibility(View.VISIBLE);
            final Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
            img_annomation.startAnimation(animation);
            registByVertify("无名", verti_password, phoneNo, password1);
        }
    }

    /**
     * Uses pwd2's window token, which is shared by all fields of this screen.
     */
    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pwd2.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Runs on a background thread. A SIM IMSI longer than 1 character picks the SIM route, judged
     * afterwards by Globals.isLogin(). Otherwise it needs a line number longer than 1 character
     * from TelephonyManager.
     */
    @Background
    public void register(String nick_name, String password1) {
        isRegister = true;
        final String simId = AppBaseUtil.getSimIMSI();

        if (simId != null && simId.length() > 1) {
            // registBySimId 先清掉登录信息，失败时不会再设上
            UserAPI.registBySimId(nick_name, simId, password1);
            if (Globals.isLogin()) {
                goMainPanel();
            } else {
                registerUI("注册失败，请稍后再试");
            }
        } else {
            final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            final String mobile = telephonyManager.getLine1Number();
            if (mobile != null && mobile.length() > 1) {
                if (registByMobile(nick_name, mobile, password1)) {
                    goMainPanel();
                } else {
                    registerUI("注册失败，请稍后再试");
                }
            } else {
                registerUI("无法获取您的手机号");
            }
        }
    }

    /**
     * Undoes the busy overlay and shows the reason, on the UI thread so register can call it from
     * its worker thread.
     */
    @UiThread
    public void registerUI(String txt) {
        img_annomation.clearAnimation();
        annomation.setVisibility(View.GONE);
        toast(txt);
    }

    @UiThread
    public void toast(String txt) {
        Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
    }

    /**
     * Clears BaseActivity.exit before opening the invite guide and finishing this screen.
     */
    void goMainPanel() {
        ChatService.intent().getCharmInfoService().start();
        if (Globals.lastTopicTime == 0L) {
            ChatService.intent().getLastTopicTimeService().start();
        }
        BaseActivity.exit = false;
        // 引导用户邀请
        Intent intent = new Intent(this, GuideInviteActivity_.class);
        startActivity(intent);

        finish();
    }

    // 手机验证码
    public void initBeforeVertifyView() {
        title_name.setText("手机验证");
        text_number.setVisibility(View.VISIBLE);
        vertify_password.setVisibility(View.GONE);
        gain_pwd.setVisibility(View.GONE);
        ok.setText("获取验证码");
    }

    // 点击获取验证码后
    public void initAfterVertifyView() {
        title_name.setText("验证登录");
        text_number.setVisibility(View.GONE);
        vertify_password.setVisibility(View.VISIBLE);
        gain_pwd.setVisibility(View.VISIBLE);
        gain_pwd.setText(getResources().getString(R.string.login_note));
        name.setVisibility(View.VISIBLE);
        ok.setText("完成");
        // 设置密码
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                initAfter();
            }
        });
    }

    // 快速验证方式设置密码
    public void initQuicLoginView() {
        title_name.setText("一键注册");
        text_number.setVisibility(View.GONE);
        gain_pwd.setVisibility(View.VISIBLE);
        gain_pwd.setText(getResources().getString(R.string.login_note));
        vertify_password.setVisibility(View.VISIBLE);
        name.setVisibility(View.GONE);
        gain_pwd.setVisibility(View.VISIBLE);
        ok.setText("完成");
    }

    /**
     * Restores the code step if a code arrived less than 300000 ms ago. Example: a code received
     * at T, with a resume at T+200000, reopens the code view. time starts at 0, so a first launch
     * fails the test.
     */
    @Override
    public void onResume() {
        super.onResume();
        if ((System.currentTimeMillis() - time < 5 * 60 * 1000)) {
            initAfterVertifyView();
        }
    }

    /**
     * Quick mode binds ok straight to quicLogin. The default flow starts in the phone-number step
     * with ok bound to initBefore.
     */
    @AfterViews
    public void afterViews() {
        if (isQuicLogin) {
            mState = STATE_QUICK_REGISGER;
            initQuicLoginView();
            ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    quicLogin();
                }
            });
        } else {
            toPhoneNumState();
        }
    }

}
