/*
 * Runs a phone-and-password sign-in screen. ok() checks the input on the UI thread, shows a
 * spinning overlay, and hands off to doLogin, which calls UserAPI.doLoginImpl on a background
 * thread. doLogin passes the JSON reply to doLoginCallback on the UI thread, which clears the
 * overlay and picks one outcome. A positive "id" counts as success: it posts a ContactEvent,
 * starts ChatService jobs, opens TabsMainActivity_, and closes both this screen and the splash
 * screen. The forgot-password link sends the user to RegistActivity_ in quick-registration mode
 * instead.
 */
package me.ixvera.masks.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.api.UserAPI;
import me.ixvera.masks.contact.ContactEvent;
import me.ixvera.masks.service.ChatService;
import me.ixvera.masks.service.XMPP;
import me.ixvera.masks.utils.AppBaseUtil;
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

@EActivity(R.layout.registlogin)
public class LoginActivity extends Activity {

    private static final Logger log = LogHelper.getLogger(LoginActivity.class);

    /**
     * Full-screen busy overlay. It is shown when a login request starts, and doLoginCallback hides
     * it on every outcome.
     */
    @ViewById
    RelativeLayout regLoginAnnomation;

    @ViewById
    ImageView btn_back;

    @ViewById
    ImageView img_annomation;

    @ViewById
    EditText phone_number, pwd;

    @ViewById
    Button ok;

    @ViewById
    TextView errorMsgTv, gain_pwd;

    /**
     * Injected from the launching Intent. A non-blank value makes afterViews show it above the
     * form and prefill the phone number from Globals.mobile.
     */
    @Extra
    String errorMsg;

    Dialog unit_dialog;

    /**
     * Acts only when the text ends with a newline, that is, Enter was typed into the field. If the
     * trimmed text is then 11 characters, the password field is made focusable. Example:
     * "13800000000\n" trims to 11 characters and passes.
     */
    TextWatcher textWatcherPhone = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            if (s != null && s.toString().endsWith("\n")) {
                if (s.toString().trim().length() == 11) {
                    pwd.setFocusable(true);
                }
            }

        }

        @Override
        public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }
    };


    /**
     * Typing Enter in the password field submits the form through ok(), the same path as tapping
     * the button.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            if (s != null && s.toString().endsWith("\n")) {
                ok();
            }

        }

        @Override
        public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }
    };


    @AfterViews
    public void afterViews() {
        if (errorMsg != null && errorMsg.trim().length() > 0) {
            errorMsgTv.setVisibility(View.VISIBLE);
            errorMsgTv.setText(errorMsg);
            phone_number.setText(Globals.mobile);
            pwd.setFocusable(true);
        } else {
            errorMsgTv.setVisibility(View.GONE);
        }
        phone_number.addTextChangedListener(textWatcherPhone);
        pwd.addTextChangedListener(textWatcher);
    }

    /**
     * Bound to the view with id ok. The phone text must be exactly 11 characters, untrimmed, so
     * spaces count toward the length. The password needs at least one non-space character. Only
     * when both checks pass is the overlay shown.
     */
    @Click
    public void ok() {
        hideSoftInput();
        final String number = phone_number.getText().toString();
        final String password = pwd.getText().toString();
        if (number == null || number.length() != 11) {
            Toast.makeText(this, "请确认手机号是否正确", Toast.LENGTH_LONG).show();
            phone_number.setFocusable(true);
        } else if (password == null || password.trim().length() < 1) {
            Toast.makeText(this, "请重新输入密码", Toast.LENGTH_LONG).show();
            pwd.setFocusable(true);
        } else {
            regLoginAnnomation.setVisibility(View.VISIBLE);
            final Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
            img_annomation.startAnimation(animation);
            // Only this branch leaves the overlay running; doLoginCallback clears it later. When
            // the network check fails, the overlay is undone at once.
            if (NetUtil.networkCheck()) {
                doLogin(number, password);
            } else {
                Toast.makeText(LoginActivity.this, "亲，网络有问题哦 ", Toast.LENGTH_LONG).show();
                img_annomation.clearAnimation();
                regLoginAnnomation.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses the password field's window token, which belongs to the same window as the phone field.
     */
    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pwd.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }


    /**
     * Keeps the network call off the UI thread. The result is forwarded unchanged, null included,
     * so all handling of the outcome stays in doLoginCallback.
     */
    @Background
    public void doLogin(String mobile, String pass) {
        JSONObject json = UserAPI.doLoginImpl(mobile, pass);
        doLoginCallback(json);
    }

    /**
     * Outcomes: a null reply gives a network-error toast; an "id" above 0 is success; an "id" of 0
     * or less gives a wrong-password toast; a reply without "id" gives a not-registered toast. Any
     * exception, for example from getLong on a non-numeric id, also gives the network-error toast.
     */
    @UiThread
    public void doLoginCallback(JSONObject json) {

        try {
            log.info("doLoginCallback() json=" + json);
            img_annomation.clearAnimation();
            regLoginAnnomation.setVisibility(View.GONE);
            if (json == null) {
                toast("网络异常！");
                return;
            } else if (json.has("id")) {
                long id = json.getLong("id");
                if (id > 0) {
                    Consts.BUS.post(new ContactEvent());
                    Consts.LoginFromOther = false;
                    ChatService.intent().getCharmInfoService().start();
                    // The last-topic-time job starts only while Globals.lastTopicTime still holds
                    // 0.
                    if (Globals.lastTopicTime == 0L) {
                        ChatService.intent().getLastTopicTimeService().start();
                    }
                    Intent i = new Intent(this, TabsMainActivity_.class);
                    startActivity(i);
                    // SplashActivity_.instance is a static reference. Finishing it keeps Back on
                    // the main tabs from returning to the splash screen.
                    if (SplashActivity_.instance != null) {
                        SplashActivity_.instance.finish();
                    }
                    finish();
                    // connectFlag is set before the XMPP init job starts, so the job sees it
                    // already true.
                    XMPP.connectFlag = true;
                    ChatService.intent().initXMPP().start();
                } else {
                    toast("密码错误");

                    return;
                }
            } else {
                toast("用户未注册");

            }
        } catch (Exception e) {
            e.printStackTrace();
            toast("网络异常！");
        }

    }


    @Click
    public void btn_back() {
        finish();
    }

    /**
     * Blocked only when both the SIM IMSI and the mobile number from AppBaseUtil are blank; either
     * one is enough to go on. Confirming the dialog opens RegistActivity_ with isQuicLogin set to
     * true.
     */
    @Click
    public void gain_pwd() {
        final String simId = AppBaseUtil.getSimIMSI();
        final String mobile = AppBaseUtil.getMobile();
        if ((simId == null || simId.trim().length() <= 0) && (mobile == null || mobile.trim().length() <= 0)) {
            toast("未检测到手机卡，无法进行操作");
            return;
        }
        // Kept in a field so both button listeners can dismiss the same dialog.
        unit_dialog = new Dialog(LoginActivity.this, R.style.Theme_CustomDialog);
        final View unitView = LayoutInflater.from(getBaseContext()).inflate(
                R.layout.unit_brief_dialog, null);
        final TextView title = (TextView) unitView.findViewById(R.id.title);
        final TextView messa = (TextView) unitView.findViewById(R.id.content);
        final TextView cancel = (TextView) unitView.findViewById(R.id.cancel);
        final TextView sure = (TextView) unitView.findViewById(R.id.sure);
        title.setText("通知");
        messa.setTextSize(20.0f);
        messa.setText("忘记密码时，可用原手机号重新注册");
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                unit_dialog.dismiss();
            }
        });

        sure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                unit_dialog.dismiss();
                Intent intent = new Intent(LoginActivity.this, RegistActivity_.class);
                intent.putExtra("isQuicLogin", true);
                startActivity(intent);
            }
        });
        unit_dialog.setContentView(unitView);
        unit_dialog.show();
    }

    @UiThread
    public void toast(String txt) {
        Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
    }
}
