/*
 * Tests address-book read access by running a one-column query on the phone-number table and
 * reporting whether a cursor came back.
 */
package me.ixvera.masks.utils;

import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.List;

import me.ixvera.masks.BaseApplication;
import me.ixvera.masks.data.Contact;

/**
 * 通讯录权限检查。
 */
public class RoleCheck {

    /**
     * 能否读手机通讯录。结果只看通讯录能不能读，传入的列表(本地联系人，
     * 可能来自服务器)不影响结果。
     */
    public static boolean checkContact(List<Contact> contacts) {
        Cursor cursor = null;
        try {
            cursor = BaseApplication.context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Phone._ID }, null, null, null);
            // A non-null cursor counts as readable even when it has no rows.
            return cursor != null;
        } catch (Exception e) {
            // 没有权限
            return false;
        } finally {
            // The cursor is only opened to test access, so it is closed on every path.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
