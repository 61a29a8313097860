/*
 * Backs a list of contacts whose state has the 2 bit set, loaded from the contact table in
 * sortLetters order. Each row is a DeleteContactView that receives this adapter so it can ask for
 * a reload. initData must run before the list is shown so that context is set. reQuery repeats the
 * load on the UI thread and refreshes the list.
 */
package me.ixvera.masks.contact;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.LinkedList;

import me.ixvera.masks.data.Contact;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

/**
 * 已删除联系人（state 第 2 位为 1）的列表，每行可恢复该联系人。
 */
@EBean
public class DeleteContactAdapter extends BaseAdapter {

    @RootContext
    Activity activity;

    /**
     * Set by initData and reused by reQuery; also the fallback for building rows when no root
     * activity was injected.
     */
    Context context;

    LinkedList<Contact> contacts = new LinkedList<Contact>();

    /**
     * 载入已删除的联系人
     */
    public void initData(Context context) {
        this.context = context;
        // Replaces the whole list rather than updating it in place, so positions from before a
        // reload no longer apply.
        contacts = DAOBase.list(Contact.class, SqliteArguments.getDefaultArguments()
                .setSelection("(state & 2) = 2").setOrder("sortLetters"));
    }

    /**
     * 恢复联系人后重新载入列表
     */
    @UiThread
    public void reQuery() {
        initData(context);
        notifyDataSetChanged();
    }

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
        // Ids are list positions, not database ids, so they shift after each reload.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeleteContactView view;
        if (convertView == null) {
            // New rows come from the generated DeleteContactView_ builder; recycled rows are cast
            // back and refilled with the contact at this position.
            view = DeleteContactView_.build(activity != null ? activity : context);
        } else {
            view = (DeleteContactView) convertView;
        }
        view.buildView(contacts.get(position), this);
        return view;
    }
}
