/*
 * Keeps the local contact table in step with two sources: contact lists returned by the server and
 * the phone's address book. mergeContact and mergeOne insert or patch rows keyed by the formatted
 * phone number. syncContactByDeviceId walks the address book, records its ids on matching rows and
 * clears them for numbers no longer on the phone. It then calls syncRegisterFriends, which asks
 * the server which unmatched numbers belong to users and merges the answer back through
 * mergeContact. A ContactEvent is posted on the bus after a merge or an address-book pass
 * finishes, so views can reload.
 */
package me.ixvera.masks.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.Utils;
import me.ixvera.masks.contact.ContactEvent;
import me.ixvera.masks.daos.ContactDAO;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.HttpUtil;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 联系人同步：服务器联系人合并、注册状态同步、手机通讯录同步。
 * ChatService 的父类。
 */
public abstract class ContactService extends IntentService {
    private static final String TAG = "ContactService";

    public ContactService(String name) {
        super(name);
    }

    /**
     * 合并服务器给的联系人(登录、注册应答里的 contacts 字段)。
     * 格式：[{"mobile":"13800000000","name":"张三","userId":12,"state":0}, ...]，
     * 只有 mobile 必填；缺的字段不改本地的值。新联系人属于当前用户。
     */
    public static void mergeContact(String contactsJson) throws Exception {
        // A malformed entry throws out of the loop, leaving earlier entries saved and no event
        // posted.
        JSONArray array = new JSONArray(contactsJson);
        for (int i = 0; i < array.length(); i++) {
            mergeOne(array.getJSONObject(i));
        }
        Consts.BUS.post(new ContactEvent());
    }

    private static void mergeOne(JSONObject jo) throws Exception {
        // mobile is required, since getString throws when it is missing; entries whose formatted
        // number is empty are dropped.
        String phone = Utils.fmtMobile(jo.getString("mobile"));
        if (phone.length() < 1) {
            return;
        }
        // A JSON null name counts as absent, so it never clears a local name.
        String name = jo.isNull("name") ? null : jo.getString("name");
        Contact cnt = ContactDAO.findByPhone(phone);
        // New row: a missing userId or state defaults to 0, and owner is the signed-in user.
        if (cnt == null) {
            cnt = new Contact();
            cnt.phone = phone;
            cnt.owner = Globals.userId;
            cnt.createAt = System.currentTimeMillis();
            cnt.userId = jo.optLong("userId", 0);
            cnt.state = jo.optInt("state", 0);
            cnt.setName(name);
            DAOBase.create(cnt);
            return;
        }
        // Existing row: only keys present in the entry go into the update, so an entry with mobile
        // and state 2 changes state alone.
        ContentValues cv = new ContentValues();
        if (name != null) {
            // name and sortLetters are both copied from the entity after setName, so the two
            // columns are written together.
            cnt.setName(name);
            cv.put("name", cnt.name);
            cv.put("sortLetters", cnt.sortLetters);
        }
        if (jo.has("userId")) {
            cv.put("userId", jo.getLong("userId"));
        }
        if (jo.has("state")) {
            cv.put("state", jo.getInt("state"));
        }
        // An entry with only mobile leaves the row untouched.
        if (cv.size() > 0) {
            DAOBase.update(Contact.class, cv, "phone=?", new String[] { phone });
        }
    }

    /**
     * 与我关联朋友的同步注册好友状态：把还没注册(userId=0)的联系人号码发给服务器，
     * POST contact/registered.json，mobiles=号码用逗号连接；
     * 应答 {"state":0,"result":[{"mobile":"13800000000","userId":12}, ...]}，
     * result 只列已注册的号码，按 mergeContact 合并。
     */
    public static void syncRegisterFriends() {
        try {
            // Only the phone column is loaded; userId=0 selects numbers not yet matched to a user.
            LinkedList<Contact> list = DAOBase.list(Contact.class, SqliteArguments
                    .getDefaultArguments().setProjections("phone")
                    .setSelection("userId=0 and phone is not null"));
            // Nothing to ask when every number is already matched.
            if (list.isEmpty()) {
                return;
            }
            // Builds a comma-joined list, e.g. 13800000000,13900000000, which is URL-encoded into
            // a single form field.
            StringBuilder mobiles = new StringBuilder();
            for (Contact c : list) {
                if (mobiles.length() > 0) {
                    mobiles.append(',');
                }
                mobiles.append(c.phone);
            }
            String res = HttpUtil.post("contact/registered.json",
                    "mobiles=" + Utils.encode(mobiles.toString()));
            JSONObject json = new JSONObject(res);
            // A non-zero state or a missing result is ignored; the result array is handed to
            // mergeContact as text.
            if (json.getInt("state") == 0 && json.has("result")) {
                mergeContact(json.getString("result"));
            }
        } catch (Exception e) {
            // Network, JSON and database failures are logged here, so callers never see them.
            Log.e(TAG, "同步注册好友失败", e);
        }
    }

    /**
     * 通讯录联系人同步：把手机通讯录的号码加到联系人表(已有的只更新通讯录信息，
     * 不改名字)，手机上已删除的标成非通讯录联系人；然后向服务器查询哪些号码已注册。
     */
    protected void syncContactByDeviceId() {
        Cursor cursor = null;
        try {
            // Columns are read by index below: 0 contact id, 1 display name, 2 number, 3 type.
            cursor = getContentResolver().query(Phone.CONTENT_URI, new String[] {
                    Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE }, null, null,
                    null);
            // A null cursor ends the sync before anything changes.
            if (cursor == null) {
                Log.w(TAG, "读不到通讯录");
                return;
            }
            // Every formatted number seen in this pass; used to skip repeats across address-book
            // rows and to find rows whose number left the phone.
            Set<String> phones = new HashSet<String>();
            while (cursor.moveToNext()) {
                String number = cursor.getString(2);
                if (number == null) {
                    continue;
                }
                String phone = Utils.fmtMobile(number);
                // add returns false for a repeat, so a number listed under several contacts is
                // handled once, by its first row.
                if (phone.length() < 1 || !phones.add(phone)) {
                    continue;
                }
                Contact cnt = ContactDAO.findByPhone(phone);
                // New rows get no owner or userId; localSyncState is set to 2 here and reset to 0
                // below for numbers gone from the phone.
                if (cnt == null) {
                    cnt = new Contact();
                    cnt.phone = phone;
                    cnt.createAt = System.currentTimeMillis();
                    cnt.localID = cursor.getLong(0);
                    cnt.localType = cursor.getString(3);
                    cnt.localSyncState = 2;
                    cnt.setName(cursor.getString(1));
                    DAOBase.create(cnt);
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put("localID", cursor.getLong(0));
                    cv.put("localType", cursor.getString(3));
                    cv.put("localSyncState", 2);
                    DAOBase.update(Contact.class, cv, "phone=?", new String[] { phone });
                }
            }
            // 手机上已删除的联系人
            LinkedList<Contact> locals = DAOBase.list(Contact.class, SqliteArguments
                    .getDefaultArguments().setProjections("phone").setSelection("localID>0"));
            // A row linked earlier (localID>0) whose number was not seen in this pass is unlinked,
            // not deleted.
            for (Contact c : locals) {
                if (c.phone != null && !phones.contains(c.phone)) {
                    ContentValues cv = new ContentValues();
                    cv.put("localID", 0);
                    cv.put("localSyncState", 0);
                    DAOBase.update(Contact.class, cv, "phone=?", new String[] { c.phone });
                }
            }
            // The event goes out before the network call, so the list refreshes without waiting on
            // the server.
            Consts.BUS.post(new ContactEvent());
            syncRegisterFriends();
        } catch (Exception e) {
            Log.e(TAG, "通讯录同步失败", e);
        } finally {
            // Closed on every path, including the early return and failures.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
