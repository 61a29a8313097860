/*
 * Shows one row of a popularity ranking for a contact: a rank badge, the name, an unread marker,
 * the up and message counts, and a heart that can be tapped once per calendar day. Tapping the
 * heart disables it at once. A background step then syncs registered friends and may show an
 * invite dialog. click() stores an UpUser record locally, and ChangeUpImg bumps the contact's
 * count and timestamp on the UI thread. UploadUpInfo then sends the same timestamp to the server
 * in the background. buildView must run first, because every other method reads the contact and
 * context fields it sets.
 */
package me.ixvera.masks.charm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;

import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.api.CharmAPI;
import me.ixvera.masks.daos.ContactDAO;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.data.UpUser;
import me.ixvera.masks.service.ContactService;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.sort_by_attraction_item)
public class CharmView extends RelativeLayout {

    private static final String TAG = "CharmView";

    /**
     * Whether an up was given today is decided by comparing dates formatted with this, in the
     * device's default time zone.
     */
    public SimpleDateFormat sdfYMD = new SimpleDateFormat("yyyy-MM-dd");
    int num;
    int clickable;
    @ViewById
    TextView ranking,
            name,
            notification,
            up_count,
            count_num;
    @ViewById
    ImageView up_image;
    Contact contact;
    Context context;


    public CharmView(Context context) {
        super(context);

    }

    public CharmView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void buildView(Contact contactItem, int num, Context context) {
        contact = contactItem;
        this.context = context;
        this.num = num;
        // Ranks 1 to 3 get their own star drawable with no text. Any other value, including 0,
        // shows its number on the plain star; for example, rank 7 shows "7".
        switch (num) {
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
                ranking.setText(num + "");
                break;
        }
        // The null check on Globals.mobile keeps a signed-out state from matching. contact.phone
        // itself must be non-null.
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
        // Only the calendar day matters, not 24 hours. An up at 23:59 becomes available again at
        // 00:01, because the two dates format differently.
        if (!sdfYMD.format(System.currentTimeMillis()).equals(sdfYMD.format(contact.uptime))) {
            up_image.setImageResource(R.drawable.heart_hollow);
            up_image.setClickable(true);
        } else {
            up_image.setImageResource(R.drawable.heart_with);
            up_image.setClickable(false);
        }

        clickable = 0;
    }

    @UiThread
    public void setMsgNum() {
        // Reloads the contact by phone and replaces the field, so later updates use the stored row
        // rather than the copy passed to buildView.
        contact = ContactDAO.findByPhone(contact.phone);
        count_num.setText(contact.msgnum + "");
    }

    @Click
    void up_image() {
        // The heart is locked before any work starts, so a quick second tap cannot record a second
        // up.
        up_image.setClickable(false);
        up_image.setImageResource(R.drawable.heart_with);
        syncRegistContact();
        click();
    }

    /**
     * One timestamp serves as the local record's msgId and creatAt, and is also the value
     * uploaded. sendOk starts at -1. The method is synchronized on this view.
     */
    public synchronized void click() {
        long time = System.currentTimeMillis();

        UpUser upUser = new UpUser();
        upUser.upMobile = contact.phone;
        upUser.userId = Globals.userId;
        upUser.msgId = time;
        upUser.userMaskName = "";
        upUser.sendOk = -1;
        upUser.creatAt = time;

        DAOBase.create(upUser);

        ChangeUpImg();

        UploadUpInfo(time);
    }

    @Background
    public void UploadUpInfo(long time) {
        CharmAPI.uploadUpInfo(contact.phone, time);
    }

    @UiThread
    public void toast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    @UiThread
    public void ChangeUpImg() {
        // Setting uptime to now makes a later buildView show the filled, unclickable heart for the
        // rest of the day.
        contact.upnum++;
        contact.uptime = System.currentTimeMillis();
        DAOBase.update(contact);


        up_count.setText(contact.upnum + "");
    }

    /**
     * 同步联系人信息，然后提示邀请
     */
    @Background
    public void syncRegistContact() {
        // The sync runs off the UI thread. The dialog is then posted to the UI thread, and it
        // decides for itself whether to appear.
        ContactService.syncRegisterFriends();
        showInviteDialog();
    }

    @UiThread
    public void showInviteDialog() {
        DialogUtils.ShowInviteDialog(contact, context);
    }

}
