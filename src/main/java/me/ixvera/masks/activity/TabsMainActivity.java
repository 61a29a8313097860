/*
 * The main screen holds three pages in a ViewPager. The first is a letter-list view, the second is
 * an inflated discover view with three entry rows, and the third is the contact screen, run as an
 * embedded child activity through a LocalActivityManager. This screen forwards its resume, pause,
 * stop and destroy to that manager so the child follows it, and passes the child's share sign-in
 * results on to it. Badges are recomputed from DAO queries on resume and whenever one of four bus
 * events arrives, always on the UI thread. The back key is taken before the child sees it and
 * needs a second press within 3 seconds to leave, and a login-elsewhere event sends the user back
 * to the login screen.
 */
package me.ixvera.masks.activity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.List;

import me.ixvera.masks.Consts;
import me.ixvera.masks.R;
import me.ixvera.masks.Utils;
import me.ixvera.masks.adapter.StartAppPageViewAdapter;
import me.ixvera.masks.charm.CharmActivity_;
import me.ixvera.masks.contact.ContactEvent;
import me.ixvera.masks.contact.PhoneContactListActivity;
import me.ixvera.masks.contact.PhoneContactListActivity_;
import me.ixvera.masks.dao.MsgDAO;
import me.ixvera.masks.daos.ContactDAO;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.event.BubbleReloadList;
import me.ixvera.masks.event.MLUnreadChangeEvent;
import me.ixvera.masks.event.MsgHasChangeEvent;
import me.ixvera.masks.event.ReFreshBubbleUnreadNum;
import me.ixvera.masks.event.XMPPLoginFromOther;
import me.ixvera.masks.friends.activity.TopicListActivity_;
import me.ixvera.masks.paopao.MainActivity_;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.service.ChatService;
import me.ixvera.masks.service.XMPP;
import me.ixvera.masks.utils.AppBaseUtil;
import me.ixvera.masks.utils.ormlite.DAOBase;
import me.ixvera.masks.view.SecretLetterListView;
import me.ixvera.masks.view.SecretLetterListView_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 主页：三个标签页，0 密函（私信列表），1 发现（朋友圈、人品榜、泡泡），2 通讯录（内嵌的联系人界面）。
 */
@EActivity(R.layout.main)
public class TabsMainActivity extends UpdaterActivity {

    /**
     * These indices are also the order in which initViews adds pages to views, which both
     * selectPage and tabClicked rely on.
     */
    public static final int PAGE_SECRET_LETTER = 0;
    public static final int PAGE_FOUND = 1;
    public static final int PAGE_CONTACT = 2;

    /**
     * 从聊天返回时置为 true：下次打开主页时切到密函页，然后复位
     */
    public static boolean toSecretLetter = false;

    @ViewById
    ViewPager viewpage;

    @ViewById
    ImageView imgCursor;

    @ViewById
    TextView tab_text1, tab_text2, tab_text3;

    @ViewById
    TextView secret_num_total, found_new, contact_new;

    SecretLetterListView secretLetterListView;
    View foundView;
    TextView friend_new, gift_new, bubble_notification;

    /**
     * The order of the add calls in initViews fixes each page's index; StartAppPageViewAdapter
     * serves them in this order.
     */
    final List<View> views = new ArrayList<View>();

    /**
     * Must exist before initViews runs, because createContactView starts the child screen through
     * it; it is created in onCreate.
     */
    LocalActivityManager localActivityManager;

    /**
     * Time of the last back press; it starts at 0, so the first press always shows the hint.
     */
    private long mExitTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The second argument puts the manager in single mode, where it keeps only one child
        // activity active at a time.
        localActivityManager = new LocalActivityManager(this, true);
        // Gives the child screens their saved state back when this screen is recreated.
        localActivityManager.dispatchCreate(savedInstanceState);
    }

    @AfterViews
    void initViews() {
        // 0 密函
        secretLetterListView = SecretLetterListView_.build(this);
        secretLetterListView.createDialog(this);
        // This register is paired with the unregister in onDestroy.
        Consts.BUS.register(secretLetterListView.adapter);
        views.add(secretLetterListView);

        // 1 发现
        foundView = LayoutInflater.from(this).inflate(R.layout.found, null);
        friend_new = (TextView) foundView.findViewById(R.id.friend_new);
        gift_new = (TextView) foundView.findViewById(R.id.gift_new);
        bubble_notification = (TextView) foundView.findViewById(R.id.bubble_notification);
        foundView.findViewById(R.id.friends_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TabsMainActivity.this, TopicListActivity_.class));
            }
        });
        foundView.findViewById(R.id.gifts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TabsMainActivity.this, CharmActivity_.class));
            }
        });
        foundView.findViewById(R.id.bubble_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Consts.BUS.post(new BubbleReloadList());
                startActivity(new Intent(TabsMainActivity.this, MainActivity_.class));
            }
        });
        views.add(foundView);

        // 2 通讯录
        views.add(createContactView());

        // With three pages, a limit of 2 keeps every page attached, so the embedded contact screen
        // and the letter list are never torn down when the user swaps pages.
        viewpage.setOffscreenPageLimit(2);
        viewpage.setAdapter(new StartAppPageViewAdapter(views));
        viewpage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // The cursor's offset follows the swipe. For example, halfway from page 0 to page 1
            // gives (0 + 0.5) * width, which is half a tab.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // 游标宽度是标签栏的三分之一，跟着页面滑动
                imgCursor.setTranslationX((position + positionOffset) * imgCursor.getWidth());
            }

            @Override
            public void onPageSelected(int position) {
                showTabSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Page 0 styling is applied first; selectPage then overrides it if the intent or
        // toSecretLetter asks for another page.
        showTabSelected(PAGE_SECRET_LETTER);
        selectPage(getIntent());

        // 若未连接上协议，则连接
        if (!XMPP.connectFlag) {
            // XMPP is initialised only when not yet connected, while the contact sync is requested
            // every time the views are built.
            ChatService.intent().initXMPP().start();
        }
        // 同步手机通讯录
        ChatService.intent().syncContact().start();
    }

    /**
     * 把联系人界面作为子界面嵌进来
     */
    private View createContactView() {
        Intent intent = new Intent(this, PhoneContactListActivity_.class);
        // The child's decor view becomes the page; the id "contacts" is also how onActivityResult
        // finds this child again.
        return localActivityManager.startActivity("contacts", intent).getDecorView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls return this one and not the launch
        // intent.
        setIntent(intent);
        selectPage(intent);
    }

    /**
     * toSecretLetter 优先切到密函页；否则按 int 参数 "currIndex" 切页，没有时停在当前页
     */
    void selectPage(Intent intent) {
        // For example, currIndex 2 opens the contact page, a missing extra gives -1 and leaves the
        // page alone, and 5 fails the range check and is ignored. When toSecretLetter is set, it
        // overrides the extra and is cleared.
        int index = intent == null ? -1 : intent.getIntExtra("currIndex", -1);
        if (toSecretLetter) {
            toSecretLetter = false;
            index = PAGE_SECRET_LETTER;
        }
        if (index >= 0 && index < views.size()) {
            viewpage.setCurrentItem(index);
            // Called directly because onPageSelected does not fire when the requested page is
            // already current.
            showTabSelected(index);
        }
    }

    void showTabSelected(final int index) {
        // 游标移到选中的标签下（布局完成后才有宽度）
        imgCursor.post(new Runnable() {
            @Override
            public void run() {
                imgCursor.setTranslationX(index * imgCursor.getWidth());
            }
        });
        int on = getResources().getColor(R.color.title_bg);
        int off = getResources().getColor(R.color.text_light);
        // Only the selected tab gets the title colour; the other two get the light text colour.
        tab_text1.setTextColor(index == PAGE_SECRET_LETTER ? on : off);
        tab_text2.setTextColor(index == PAGE_FOUND ? on : off);
        tab_text3.setTextColor(index == PAGE_CONTACT ? on : off);
    }

    @Click({R.id.tab_text1, R.id.tab_text2, R.id.tab_text3})
    void tabClicked(View v) {
        int index = PAGE_SECRET_LETTER;
        if (v.getId() == R.id.tab_text2) {
            index = PAGE_FOUND;
        } else if (v.getId() == R.id.tab_text3) {
            index = PAGE_CONTACT;
        }
        // Tab colours are updated by onPageSelected; tapping the tab that is already shown changes
        // nothing.
        viewpage.setCurrentItem(index);
    }

    /**
     * “我”：设置
     */
    @Click
    void me() {
        startActivity(new Intent(this, SettingActivity_.class));
    }

    @Override
    protected void onResume() {
        // 先恢复内嵌的联系人界面，使本界面最后恢复、成为当前最上面的界面
        localActivityManager.dispatchResume();
        super.onResume();
        if (secretLetterListView != null) {
            secretLetterListView.reloadList();
        }
        // 改名、恢复联系人后通知联系人列表刷新
        if (Consts.contactChange) {
            // Cleared before posting, so each rename or restore triggers a single reload.
            Consts.contactChange = false;
            Consts.BUS.post(new ContactEvent());
        }
        // Badges are refreshed on every resume, because counts may have changed while other
        // screens were on top.
        refreshBadges();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passes along whether this screen is finishing, so the child pauses in the same way.
        localActivityManager.dispatchPause(isFinishing());
    }

    @Override
    protected void onStop() {
        super.onStop();
        localActivityManager.dispatchStop();
    }

    @Override
    protected void onDestroy() {
        if (secretLetterListView != null) {
            // Ignores the exception the bus throws when the adapter is not registered.
            try {
                Consts.BUS.unregister(secretLetterListView.adapter);
            } catch (IllegalArgumentException e) {
            }
        }
        // When this screen is finishing, the child activity is destroyed along with it.
        localActivityManager.dispatchDestroy(isFinishing());
        super.onDestroy();
    }

    /**
     * 内嵌的联系人界面把分享面板开在本界面上（openUmShare），平台登录（SSO）的结果回到这里，交给它的分享处理器
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity contacts = localActivityManager.getActivity("contacts");
        // The child must be the contact screen, and a share controller must exist; it stays null
        // until a share panel has been opened.
        if (contacts instanceof PhoneContactListActivity
                && ((PhoneContactListActivity) contacts).umShare.mController != null) {
            UMSsoHandler ssoHandler = ((PhoneContactListActivity) contacts).umShare.mController
                    .getConfig().getSsoHandler(requestCode);
            if (ssoHandler != null) {
                // Only a request code that matches a platform's sign-in handler is passed on;
                // other results are ignored here.
                ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        }
    }

    /**
     * 内嵌的联系人界面 finish 时不关闭主页
     */
    @Override
    public void finishFromChild(Activity child) {
    }

    /**
     * 刷新三个标签和发现页各入口的新消息提示
     */
    void refreshBadges() {
        // foundView and the badge views it holds are created in initViews; before that there is
        // nothing to update.
        if (foundView == null) {
            return;
        }
        // 密函：未读条数
        int secretNum = 0;
        // The count is the sum of the num column over messages that match the letter condition,
        // and it is only queried when MsgDAO reports letter messages.
        if (MsgDAO.isSecretMsg()) {
            secretNum = DAOBase.queryInt(Msg.class, SqliteArguments.getDefaultArguments()
                    .setProjections("sum(num)").setSelection(Utils.getSecretCondition()));
        }
        showNum(secret_num_total, secretNum);

        // 发现：朋友圈新消息、泡泡未读
        boolean newFound = MsgDAO.isHaveNewFoundMsg();
        // Although named like a test, this returns an unread count, which drives both the bubble
        // badge and the discover-tab dot.
        int bubbleNum = MsgDAO.isHaveBubbleMsg();
        friend_new.setVisibility(newFound ? View.VISIBLE : View.GONE);
        showNum(bubble_notification, bubbleNum);
        // The discover tab shows its dot when there are new feed messages, unread bubbles, or
        // both.
        found_new.setVisibility(newFound || bubbleNum > 0 ? View.VISIBLE : View.GONE);

        // 人品榜有未读留言
        boolean charmUnread = ContactDAO.ishaveUnreadNum();
        // One unread check controls both the ranking entry's dot and the contact-tab dot.
        gift_new.setVisibility(charmUnread ? View.VISIBLE : View.GONE);
        contact_new.setVisibility(charmUnread ? View.VISIBLE : View.GONE);
    }

    private void showNum(TextView badge, int num) {
        // For example, 150 shows the more image with no text, 7 shows "7" on a red background, and
        // 0 or a negative value hides the badge.
        if (num >= 100) {
            badge.setVisibility(View.VISIBLE);
            badge.setText(null);
            badge.setBackgroundResource(R.drawable.new_more);
        } else if (num > 0) {
            badge.setVisibility(View.VISIBLE);
            badge.setText(Integer.toString(num));
            badge.setBackgroundColor(Color.parseColor("#FF4A5A"));
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    @Subscribe
    @UiThread
    public void onMsg(Msg msg) {
        refreshBadges();
    }

    @Subscribe
    @UiThread
    public void onMsgHasChange(MsgHasChangeEvent event) {
        refreshBadges();
    }

    @Subscribe
    @UiThread
    public void onBubbleUnreadNum(ReFreshBubbleUnreadNum event) {
        refreshBadges();
    }

    @Subscribe
    @UiThread
    public void onMLUnreadChange(MLUnreadChangeEvent event) {
        refreshBadges();
    }

    /**
     * 在别处登录（或登录已失效）：回到登录页重新登录
     */
    @Subscribe
    @UiThread
    public void onLoginFromOther(XMPPLoginFromOther event) {
        // Skips the switch when already leaving or when login is on top, so repeated events don't
        // stack login screens.
        if (isFinishing() || AppBaseUtil.isTopActivty(LoginActivity_.class)) {
            return;
        }
        Intent intent = new Intent(this, LoginActivity_.class);
        intent.putExtra("errorMsg", "你的账号已在别处登录，请重新登录");
        startActivity(intent);
        // This screen closes after login starts, so back from login does not return to a
        // signed-out main screen.
        finish();
    }

    /**
     * 返回键由主页自己处理，不交给内嵌的联系人界面
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is taken here, before the embedded contact screen or any focused view can handle
        // it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the first key-down reaches pressBack; key-up and auto-repeat events are
            // swallowed so nothing else reacts to them.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                return onKeyDown(event.getKeyCode(), event);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // 点击两次退出
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            pressBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        pressBack();
    }

    /**
     * 3 秒内再按一次返回键回到桌面并关闭主页，否则只提示
     */
    private void pressBack() {
        // For example, with mExitTime at 0 the first press shows the hint and records the time; a
        // second press 1200 ms later is within 3000 ms, so it goes home and finishes.
        if ((System.currentTimeMillis() - mExitTime) > 3000) {
            Toast.makeText(this, "再按一次返回键,可直接退出程序", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            Intent i = new Intent(Intent.ACTION_MAIN);
            // Launches the home screen and then closes this screen.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
            finish();
        }
    }
}
