/*
 * Shows one contact's charm page, found by the phone extra. The page has a rank badge from the
 * position extra, the name, like and message counts, a like button usable once per day, the line
 * of likers, and the message list filled by CharmMsgAdapter, with a CharmMsgEditor for posting.
 * afterViews loads the Contact first, and every init step reads it, so the phone must match a
 * stored contact. Likes, deletions and visibility changes are written locally and sent to CharmAPI
 * on background threads. The @Subscribe handlers for ListViewToTop, UpuserEvent and
 * CharmMsgListRefreshEvent rebuild the list or the liker line on the UI thread.
 */
package me.ixvera.masks.charm;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.util.List;

import me.ixvera.masks.BatchQueue;
import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.Utils;
import me.ixvera.masks.activity.BaseActivity;
import me.ixvera.masks.api.CharmAPI;
import me.ixvera.masks.charm.view.LinkTouchMovementMethod;
import me.ixvera.masks.charm.view.TouchableSpan;
import me.ixvera.masks.daos.ContactDAO;
import me.ixvera.masks.daos.UpUserDAO;
import me.ixvera.masks.data.CharmMsg;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.data.UpUser;
import me.ixvera.masks.event.CharmMsgListRefreshEvent;
import me.ixvera.masks.event.ListViewToTop;
import me.ixvera.masks.event.UpuserEvent;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.service.ContactService;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.apache.log4j.Logger;

@EActivity(R.layout.sort_by_attraction_comment)
public class CharmMsgActivity extends BaseActivity implements View.OnClickListener {

    private final Logger log = Logger.getLogger(CharmMsgActivity.class);

    /**
     * Phone of the contact whose page is shown; afterViews looks it up in ContactDAO.
     */
    @Extra
    String phone;

    /**
     * Loaded in afterViews and also handed to the editor; the like handlers change and persist
     * this same object.
     */
    Contact contact;

    @Bean
    CharmMsgAdapter adapter;

    /**
     * Screen width in pixels from measureWidth, used only to size and offset the visibility popup.
     */
    int width;

    @ViewById
    ImageView btn_back;

    @ViewById
    TextView ranking, name, count_num, notification, up_count;

    @ViewById
    ImageView up_image, my_pop;

    @ViewById
    RelativeLayout my_pop_ly, link_view;

    @ViewById
    CharmMsgEditor charmMsgEditor;

    @ViewById
    TextView upuserlist;

    @ViewById
    ListView listView;

    /**
     * Message last long-pressed, taken from the row's tag; the dialog actions and deleteCharmMsg
     * act on it, so it must be set before showdialog runs.
     */
    CharmMsg currentCharmMsg;

    /**
     * Rank passed in by the caller: 1 to 3 pick special star badges, and any other value is
     * printed on the plain star.
     */
    @Extra
    int position;

    View currentView;

    /**
     * Built anew on each my_pop_ly click; both item listeners dismiss it after a visibility is
     * picked.
     */
    PopupWindow pop;
    /**
     * Long-press action dialog, rebuilt by each showdialog call and dismissed in onClick.
     */
    Dialog dialog;
    TextView delete, blockCancel, delete_black;

    /**
     * Soft-deletes by setting isDelete to 1 on rows whose msgId matches, queued through
     * Utils.batchQueue, then posts CharmMsgListRefreshEvent so RefreshItemForHttp reloads the
     * list. If the update throws, the trace is printed and the event is not posted.
     */
    public static void deleteItem(final long charmMsgId, final String mobile) {
        Utils.batchQueue(new BatchQueue() {
            @Override
            public void exec() {
                try {
                    ContentValues values = new ContentValues();
                    values.put("isDelete", Integer.valueOf(1));
                    DAOBase.update(
                            CharmMsg.class,
                            values,
                            SqliteArguments.getDefaultArguments().setSelection(
                                    "msgId=" + charmMsgId));
                    Consts.BUS.post(new CharmMsgListRefreshEvent(mobile));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Order matters: measureWidth runs before any popup can open, and contact must be loaded
     * before initVisibile, initCharmView, the editor, the adapter and the liker list, since each
     * of them dereferences it.
     */
    @AfterViews
    public void afterViews() {
        log.info("afterViews");
        measureWidth();
        contact = ContactDAO.findByPhone(phone);
        initVisibile();
        initCharmView();
        charmMsgEditor.init(contact, this);
        initListView();
        initUpUserList();
    }

    public void initCharmView() {
        // Example: position 2 gives the level_star2 badge with no text, while position 7 gives the
        // plain star with the text "7".
        switch (position) {
            case 1:
                ranking.setBackgroundResource(R.drawable.level_star1);
                ranking.setText("");
                break;
            case 2:
                ranking.setBackgroundResource(R.drawable.level_star2);
                ranking.setText("");
                break;
            case 3:
                ranking.setBackgroundResource(R.drawable.level_star3);
                ranking.setText("");
                break;
            default:
                ranking.setBackgroundResource(R.drawable.level_star);
                ranking.setText((position) + "");
                break;
        }
        // Owner check used across this class: the page is the signed-in user's own when its phone
        // equals Globals.mobile, and a null Globals.mobile never counts as owner.
        if (Globals.mobile != null && contact.phone.equals(Globals.mobile)) {
            name.setText("我");
        } else {
            name.setText(contact.name);
        }
        if (contact.unreadMsgnum > 0) {
            notification.setVisibility(View.VISIBLE);
        } else {
            notification.setVisibility(View.INVISIBLE);
        }
        up_count.setText(contact.upnum + "");
        count_num.setText(contact.msgnum + "");
        // Compares whole-day numbers since the epoch (UTC). With uptime on day 19000 and now on
        // day 19001, the heart is hollow and clickable; a like earlier on the same day leaves it
        // filled and disabled, so one like per day is allowed.
        if ((System.currentTimeMillis() / (1000 * 60 * 60 * 24)) > contact.uptime
                / (1000 * 60 * 60 * 24)) {
            this.up_image.setImageResource(R.drawable.heart_hollow);
            this.up_image.setClickable(true);
        } else {
            this.up_image.setImageResource(R.drawable.heart_with);
            this.up_image.setClickable(false);
        }
    }

    /**
     * Only the owner sees and can tap the visibility selector.
     */
    public void initVisibile() {
        if (Globals.mobile != null && contact.phone.equals(Globals.mobile)) {
            my_pop_ly.setVisibility(View.VISIBLE);
            my_pop_ly.setClickable(true);
        } else {
            my_pop_ly.setVisibility(View.GONE);
            my_pop_ly.setClickable(false);
        }
    }

    public void initListView() {

        // isInitList is false, so the adapter skips loading, only when someone other than the
        // owner views a contact whose visibile is 1. Owners, and visibile values other than 1,
        // load the list from CharmMsgDAO.
        if (Globals.mobile != null) {
            if (!contact.phone.equals(Globals.mobile) && contact.visibile == 1) {
                adapter.init(contact, false);
            } else {
                adapter.init(contact, true);
            }
        } else {
            if (contact.visibile == 1) {
                adapter.init(contact, false);
            } else {
                adapter.init(contact, true);
            }
        }
        listView.setAdapter(adapter);

        // An empty list gets the plain white background instead of the charm background.
        if (adapter.getCount() <= 0) {
            listView.setBackgroundColor(getBaseContext().getResources().getColor(
                    R.color.white_bg));
        } else {
            listView.setBackgroundColor(getBaseContext().getResources().getColor(
                    R.color.background_charm));
        }
        initListViewItemLongClickListener();
    }

    public void initListViewItemLongClickListener() {
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is the CharmMsg set by CharmMsgAdapter.getView; the adapter's getItem
                // returns null, so the tag is the only way to reach the message.
                currentCharmMsg = (CharmMsg) view.getTag();

                // Only the page owner or the message's creator gets the action dialog; returning
                // true consumes the long press either way.
                if ((Globals.mobile != null && contact.phone.equals(Globals.mobile))
                        || (currentCharmMsg.creator == Globals.userId)) {
                    showdialog();
                }

                return true;
            }
        });

    }

    @UiThread
    public void initUpUserList() {
        // When no likers are found, link_view and the text are left as they were.
        List<UpUser> list = UpUserDAO.findTopByMobile(contact.phone);
        if (list != null && list.size() > 0) {
            link_view.setVisibility(View.VISIBLE);
            upuserlist.setText("");
            SpannableString spStr;
            String showname;
            for (int i = 0; i < list.size(); i++) {
                UpUser upUser = list.get(i);
                if (upUser.userId == Globals.userId) {
                    showname = upUser.userMaskName + "(我)";
                } else {
                    showname = upUser.userMaskName;
                }

                // Each name except the last gets a trailing separator, so three likers read A、B、C
                // followed by the count phrase.
                if (i != list.size() - 1) {
                    spStr = new SpannableString(showname + "、");
                } else {
                    spStr = new SpannableString(showname);
                }
                // The span covers the whole piece, separator included, so tapping anywhere on it
                // hits that liker.
                TouchableSpan clickSpan = new TouchableSpan(upUser, this);
                spStr.setSpan(clickSpan, 0, spStr.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                upuserlist.append(spStr);
            }
            // Above 10 likes the phrase starts with 等, marking the names shown as only some of the
            // likers.
            if (contact.upnum > 10) {
                if (Globals.mobile != null && contact.phone.equals(Globals.mobile)) {
                    upuserlist.append("等给你点了" + contact.upnum + "个赞");
                } else {
                    upuserlist.append("等给TA点了" + contact.upnum + "个赞");
                }
            } else {
                if (Globals.mobile != null && contact.phone.equals(Globals.mobile)) {
                    upuserlist.append("给你点了" + contact.upnum + "个赞");
                } else {
                    upuserlist.append("给TA点了" + contact.upnum + "个赞");
                }
            }
            // The spans receive touches only through this movement method; without it the names
            // would not respond.
            upuserlist.setMovementMethod(new LinkTouchMovementMethod());
        }
    }

    /**
     * Disables the heart at once so a second tap cannot add another like. It then stores a pending
     * UpUser (sendOk -1) keyed by the current time, refreshes the liker line, the counter and
     * uptime, and finally uploads using that same time value.
     */
    @Click
    void up_image() {
        up_image.setClickable(false);
        up_image.setImageResource(R.drawable.heart_with);
        syncRegistContact();// 与我关联朋友的同步注册好友状态,并显示邀请好友注册dialog,看是否显示邀请朋友注册的dialog
        long time = System.currentTimeMillis();
        UpUser upUser = new UpUser();
        upUser.upMobile = contact.phone;
        upUser.userId = Globals.userId;
        upUser.msgId = time;
        upUser.userMaskName = "";
        upUser.sendOk = -1;
        upUser.creatAt = time;
        DAOBase.create(upUser);
        // 页面显示UpUser
        initUpUserList();
        // UI改变HeartImg
        ChangeUpImg();
        // 上传给被赞的人
        UploadUpInfo(time);
    }

    @Background
    public void UploadUpInfo(long time) {
        CharmAPI.uploadUpInfo(contact.phone, time);
    }

    @UiThread
    public void ChangeUpImg() {
        // Setting uptime to now makes the day check in initCharmView compare today with today,
        // which keeps the heart disabled when the page is reopened.
        contact.upnum++;
        contact.uptime = System.currentTimeMillis();
        DAOBase.update(contact);
        up_count.setText(contact.upnum + "");
    }

    /**
     * The extra delete-and-block entry appears only for the owner on a message someone else wrote.
     * All three entries route to this activity's onClick.
     */
    public void showdialog() {
        dialog = new Dialog(this, R.style.Theme_CustomDialog);
        View view = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.dialog_charm_msg, null);
        delete = (TextView) view.findViewById(R.id.delete);
        delete_black = (TextView) view.findViewById(R.id.delete_black);
        if (contact.phone.equals(Globals.mobile)
                && currentCharmMsg.creator != Globals.userId) { // 被赞人 留言人
            delete_black.setVisibility(View.VISIBLE);
        }
        blockCancel = (TextView) view.findViewById(R.id.blockCancel);

        delete.setOnClickListener(this);
        delete_black.setOnClickListener(this);
        blockCancel.setOnClickListener(this);

        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.show();
    }

    public void measureWidth() {
        WindowManager wm = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
    }

    /**
     * Marks the current Globals.msgVisibile in the popup: 0 shows the all mark, and any other
     * value shows the me mark. Picking layout_all sends 0 and layout_me sends 1 through
     * setVisibile. On a 1080-pixel-wide screen, the popup is 540 by 270 and is shifted 360 to the
     * right of my_pop_ly.
     */
    @Click
    void my_pop_ly() {
        View view = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.charm_pop_windown, null);
        TextView img_all = ((TextView) view.findViewById(R.id.img_all));
        TextView img_me = ((TextView) view.findViewById(R.id.img_me));
        if (Globals.msgVisibile == 0) {
            img_all.setVisibility(View.VISIBLE);
        } else {
            img_me.setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.layout_all).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setVisibile(0);
                pop.dismiss();
            }
        });
        view.findViewById(R.id.layout_me).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setVisibile(1);
                pop.dismiss();
            }
        });

        pop = new PopupWindow(view, width / 2, width / 4);// 窗口大小设置
        pop.setFocusable(true);// 取得焦点
        // 设置PopupWindow不消失点击外边消失
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        pop.setAnimationStyle(R.style.popwin_anim_style);
        pop.showAsDropDown(my_pop_ly, width / 3, 0);

    }

    /**
     * Runs off the UI thread and calls CharmAPI only when the choice differs from
     * Globals.msgVisibile; Globals.msgVisibile itself is not changed here.
     */
    @Background
    void setVisibile(int visibile) {
        if (visibile != Globals.msgVisibile) {
            CharmAPI.setVisible(visibile);
        }
    }

    @Click
    void btn_back() {
        finish();
    }

    /**
     * Posted by CharmMsgEditor.saveResult after a new message is stored. It reloads and notifies
     * only when the list is loaded for this viewer, then raises the shown message count and
     * scrolls to the first row.
     */
    @Subscribe
    @UiThread
    public void OnListViewToTop(ListViewToTop event) {
        if (Globals.mobile != null) {
            if (!contact.phone.equals(Globals.mobile) && contact.visibile == 1) {
                adapter.init(contact, false);
            } else {
                adapter.init(contact, true);
                adapter.notifyDataSetChanged();
            }
        } else {
            if (contact.visibile == 1) {
                adapter.init(contact, false);
            } else {
                adapter.init(contact, true);
                adapter.notifyDataSetChanged();
            }
        }
        // The editor increments and saves its own freshly fetched contact, so this keeps the
        // activity's copy and its counter in step without a reload.
        contact.msgnum++;
        count_num.setText(contact.msgnum + "");
        listView.setSelectionFromTop(0, 0);
        System.out.println("重新定位留言列表到顶部");
    }

    @Subscribe
    @UiThread
    public void RefreshUpuserListForHttp(UpuserEvent event) {
        // Only likes for this page's phone refresh the liker line.
        if (event.upUser.upMobile.equals(contact.phone)) {
            initUpUserList();
        }
    }

    @Subscribe
    @UiThread
    public void RefreshItemForHttp(CharmMsgListRefreshEvent event) {
        System.out.println("留言成功：" + event.mobile + "--" + contact.phone);
        if (Globals.mobile != null) {

            if (!contact.phone.equals(Globals.mobile) && contact.visibile == 1) {
                adapter.init(contact, false);
            } else {
                adapter.init(contact, true);
                adapter.notifyDataSetChanged();
            }
        } else {
            if (contact.visibile == 1) {
                adapter.init(contact, false);
            } else {
                adapter.init(contact, true);
                adapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onClick(View v) {

        // delete_black deletes the message and blocks its writer, while delete only deletes. Both
        // dismiss the dialog right after starting the background delete, which reads
        // currentCharmMsg.
        switch (v.getId()) {
            case R.id.delete_black:
                deleteCharmMsg(true);
                dialog.dismiss();
                break;
            case R.id.delete:
                deleteCharmMsg(false);
                dialog.dismiss();
                break;
            case R.id.blockCancel:
                dialog.dismiss();
                break;
        }
    }

    /**
     * Tells the server first, then soft-deletes the local row through deleteItem, which triggers
     * the list refresh.
     */
    @Background
    public void deleteCharmMsg(boolean isBlock) {
        CharmAPI.deleteMsg(currentCharmMsg.msgId, isBlock);
        deleteItem(currentCharmMsg.msgId, contact.phone);
    }

    /**
     * Every call to finish, including the one from btn_back, starts CharmActivity_ before closing
     * this screen.
     */
    @Override
    public void finish() {
        Intent intent = new Intent(CharmMsgActivity.this, CharmActivity_.class);
        CharmMsgActivity.this.startActivity(intent);
        super.finish();
    }

    /**
     * Syncs registered friends off the UI thread, then hands the invite dialog over to the UI
     * thread.
     */
    @Background
    public void syncRegistContact() {
        ContactService.syncRegisterFriends();
        showInviteDialog();
    }

    @UiThread
    public void showInviteDialog() {
        DialogUtils.ShowInviteDialog(contact, this);
    }

}
