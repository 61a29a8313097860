/*
 * Message input bar for a contact's charm page: typed text is saved locally as a pending CharmMsg
 * and sent to CharmAPI, unless the contact blocks this user. init must be called with the contact
 * and the host activity before any send; it registers the view on Consts.BUS so OnCharmMsgEvent
 * can switch it into reply mode. sendButton reads the reply fields, saveLiuyan runs the save off
 * the UI thread, and saveResult posts ListViewToTop and the new CharmMsg for the page to refresh.
 */
package me.ixvera.masks.charm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.api.CharmAPI;
import me.ixvera.masks.daos.ContactDAO;
import me.ixvera.masks.data.CharmMsg;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.event.CharmMsgEvent;
import me.ixvera.masks.event.ListViewToTop;
import me.ixvera.masks.service.ContactService;
import me.ixvera.masks.utils.NetUtil;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.editor)
public class CharmMsgEditor extends RelativeLayout {
    Activity activity;
    @ViewById
    EditText chat_UserInput;

    @ViewById
    ImageView sendButton;

    Contact contact;

    /**
     * Set by OnCharmMsgEvent, and sent with every later message along with replyMaskName; sending
     * does not clear either one.
     */
    public long replyUserId;

    public String replyMaskName = "";

    public String meMaskName = "";

    /**
     * 0 for a plain message and 1 for a reply; sendButton recomputes it on each send.
     */
    public int type = 0;

    /**
     * Obtained when the view is constructed; it hides the keyboard on focus loss and shows it when
     * a reply starts.
     */
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
            Context.INPUT_METHOD_SERVICE);

    public CharmMsgEditor(Context context) {
        super(context);
    }

    public CharmMsgEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @AfterViews
    public void initEvent() {
        // 设置留言键盘
        chat_UserInput.addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {

            }
        });
        chat_UserInput.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the soft keyboard.
                if (!hasFocus) {
                    chat_UserInput.clearFocus();
                    // 隐藏软键盘
                    imm.hideSoftInputFromWindow(chat_UserInput.getWindowToken(),
                            0);
                }

            }
        });
    }

    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            if (s.length() > 0) {
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() == 0) {
            }
        }
    };

    @Click
    public void sendButton() {
        // An isBlock value of 1 means this user may not post here, so only a toast is shown.
        if (contact.isBlock == 1) {
            toastStr("你已被对方禁止留言！");
        } else {
            try {
                String str = chat_UserInput.getText().toString();
                // The prefix is rebuilt from the current replyMaskName, so it matches only text
                // that OnCharmMsgEvent prefilled for the same name. For example, with the name
                // Fox, 回复 Fox : hi is sent as hi with type 1.
                String prefix = "回复 " + replyMaskName + " :";
                // Text after the prefix set in OnCharmMsgEvent is a reply, so type becomes 1;
                // any other text, colons included, is sent whole as a plain message.
                if (str.startsWith(prefix)) {
                    str = str.substring(prefix.length()).trim();
                    type = 1;
                } else {
                    type = 0;
                }
                // Whitespace after a reply prefix trims to empty and gets the empty-text toast;
                // the field is cleared only after a message is saved.
                if (str != null && str.length() > 0) {
                    syncRegistContact();// 与我关联朋友的同步注册好友状态,并显示邀请好友注册dialog,看是否显示邀请朋友注册的dialog
                    saveLiuyan(str);
                    chat_UserInput.setText("");
                } else {
                    toastStr(getContext().getString(R.string.tv_null_tips));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @UiThread
    public void toastStr(String string) {
        Toast.makeText(getContext(), string, Toast.LENGTH_LONG).show();
    }

    /**
     * Stores the message locally first, then uploads it with the same timestamp when NetUtil
     * reports a network; without a network, only the local pending copy exists.
     */
    @Background
    public void saveLiuyan(String msg) {
        long time = System.currentTimeMillis();
        saveResult(contact.phone, msg, replyMaskName, replyUserId, type,
                time);
        if (!NetUtil.networkCheck()) {
            CharmMsg charmMsg = new CharmMsg();
            {
                charmMsg.mobile = contact.phone;
                charmMsg.creator = Globals.userId;
                charmMsg.createMaskName = "";
                charmMsg.type = type;
                charmMsg.replyId = replyUserId;
                charmMsg.replyMaskName = replyMaskName;
                charmMsg.creatAt = time;
                charmMsg.msg = msg;
                charmMsg.sendOk = -1;
            }
        } else {
            CharmAPI.saveLiuyan(contact.phone, msg, replyMaskName, replyUserId,
                    type, meMaskName, time);
        }

    }

    void saveResult(String mobile, String msg, String replyMaskName,
            long replyUserId, int type, long time) {
        try {
            CharmMsg charmMsg = new CharmMsg();
            {
                charmMsg.mobile = mobile;
                charmMsg.creator = Globals.userId;
                charmMsg.createMaskName = "";
                charmMsg.type = type;
                charmMsg.replyId = replyUserId;
                charmMsg.replyMaskName = replyMaskName;
                charmMsg.creatAt = time;
                charmMsg.msg = msg;
                charmMsg.sendOk = -1;
            }
            DAOBase.create(charmMsg);
            contact = ContactDAO.findByPhone(contact.phone);
            contact.msgnum++;
            DAOBase.update(contact);
            Consts.BUS.post(new ListViewToTop());
            Consts.BUS.post(charmMsg);
        } catch (Exception e) {
        }
    }

    /**
     * Must run before sendButton, which reads contact; the registration is what lets
     * OnCharmMsgEvent receive events.
     */
    public void init(Contact contact, Activity activity) {
        this.activity = activity;
        this.contact = contact;
        Consts.BUS.register(this);
    }

    @Subscribe
    @UiThread
    public void OnCharmMsgEvent(CharmMsgEvent event) {
        type = event.type;
        replyUserId = event.replyUserId;
        replyMaskName = event.replyMaskName;
        meMaskName = event.meMaskName;
        String replyName = "回复 " + replyMaskName + " :";
        SpannableStringBuilder spannable;
        // 创建一个 SpannableString对象
        spannable = new SpannableStringBuilder("回复 " + replyMaskName + " :");
        // 设置字体颜色
        ForegroundColorSpan span = new ForegroundColorSpan(0xff0000ff);// 蓝色
        // ForegroundColorSpan 为文字前景色，BackgroundColorSpan为文字背景色
        spannable.setSpan(span, replyName.lastIndexOf(replyMaskName),
                replyName.lastIndexOf(replyMaskName) + replyMaskName.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        chat_UserInput.setText(spannable);
        chat_UserInput.requestFocus();
        chat_UserInput.setSelection(spannable.length());
        imm.showSoftInput(chat_UserInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Runs the friend sync off the UI thread, then shows the invite dialog through the UI thread.
     */
    @Background
    public void syncRegistContact() {
        // 检测是否有好友注册，并提示邀请，推广app
        ContactService.syncRegisterFriends();
        showInviteDialog();
    }

    @UiThread
    public void showInviteDialog() {
        DialogUtils.ShowInviteDialog(contact, activity);
    }
}
