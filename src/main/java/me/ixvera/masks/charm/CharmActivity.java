/*
 * The ranking screen lists contacts in the order of ContactDAO.findAllOrderUpnumDesc and shows a
 * marker when there are unread messages. The list is read from the database in afterViews and
 * again whenever a refresh, warn or upvote event arrives on the bus, always on the UI thread.
 * Opening a row starts that contact's message board, passing phone and rank, and closes this
 * screen. A screenshot of the list can be shared, and sign-in results from the share flow come
 * back through onActivityResult.
 */
package me.ixvera.masks.charm;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.LinkedList;

import me.ixvera.masks.R;
import me.ixvera.masks.activity.BaseActivity;
import me.ixvera.masks.daos.ContactDAO;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.event.CharmListRefreshEvent;
import me.ixvera.masks.event.CharmListWarnEvent;
import me.ixvera.masks.event.UpuserEvent;
import me.ixvera.masks.service.ChatService;
import me.ixvera.masks.utils.ViewToBitmap;
import me.ixvera.masks.view.UMShare;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 人品榜：按被赞数排列的联系人，点一行进入该联系人的留言板。
 */
@EActivity(R.layout.sort_by_attraction_list)
public class CharmActivity extends BaseActivity {

    @ViewById
    ListView attraction_list;

    @ViewById
    TextView newmsg;

    @Bean
    UMShare umShare;

    /**
     * reloadList replaces this whole list; the adapter reads the field on each call, so
     * reassigning it and calling notify is enough.
     */
    LinkedList<Contact> contacts = new LinkedList<Contact>();

    /**
     * Created in afterViews, so reloadList must not be called before views are bound.
     */
    CharmListAdapter adapter;

    @AfterViews
    void afterViews() {
        adapter = new CharmListAdapter();
        attraction_list.setAdapter(adapter);
        attraction_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header rows are added, so a row's position indexes straight into contacts.
                Contact contact = contacts.get(position);
                Intent intent = new Intent(CharmActivity.this, CharmMsgActivity_.class);
                intent.putExtra("phone", contact.phone);
                // Passes a 1-based rank, matching the number each row shows.
                intent.putExtra("position", position + 1);
                startActivity(intent);
                // 留言板关闭时会重新打开人品榜
                finish();
            }
        });
        reloadList();
        // 从服务器更新人品榜（CharmAPI 自己限制刷新频率）
        ChatService.intent().getCharmInfoService().start();
    }

    public void reloadList() {
        LinkedList<Contact> list = ContactDAO.findAllOrderUpnumDesc();
        // A null result from the DAO is treated as an empty list, so getCount returns 0.
        contacts = list == null ? new LinkedList<Contact>() : list;
        adapter.notifyDataSetChanged();
        // Visible only when ContactDAO reports unread messages.
        newmsg.setVisibility(ContactDAO.ishaveUnreadNum() ? View.VISIBLE : View.GONE);
    }

    @Subscribe
    @UiThread
    public void onCharmListRefresh(CharmListRefreshEvent event) {
        reloadList();
    }

    @Subscribe
    @UiThread
    public void onCharmListWarn(CharmListWarnEvent event) {
        reloadList();
    }

    @Subscribe
    @UiThread
    public void onUpuser(UpuserEvent event) {
        reloadList();
    }

    /**
     * 分享我的人品榜截图
     */
    @Click
    void layout_share() {
        // The controller is stored on umShare so onActivityResult can route share sign-in results
        // to it.
        umShare.mController = umShare.getMLController(1,
                ViewToBitmap.convertViewToBitmap(attraction_list));
        umShare.open();
    }

    @Click
    void btn_back() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No share panel has been opened yet, so there is no handler for a sign-in result.
        if (umShare.mController == null) {
            return;
        }
        UMSsoHandler ssoHandler = umShare.mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    class CharmListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids; rows have no stable key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CharmView charmView;
            // Reuses recycled rows, so each row view is built once and then filled again for each
            // new position.
            if (convertView == null) {
                charmView = CharmView_.build(CharmActivity.this);
            } else {
                charmView = (CharmView) convertView;
            }
            // 名次从 1 开始
            charmView.buildView(contacts.get(position), position + 1, CharmActivity.this);
            return charmView;
        }
    }
}
