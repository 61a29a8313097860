/*
 * Holds a newest-first list of Msg rows read from the database and shows each one through a
 * SecretLetterItemView, reusing recycled views. initData fills the list with the rows matching
 * Utils.getSecretCondition, ordered by orderNum and then updateTime, both descending. recMsg keeps
 * the list current as bus events arrive by moving each incoming message to the top.
 */
package me.ixvera.masks.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.squareup.otto.Subscribe;

import java.util.LinkedList;

import me.ixvera.masks.Utils;
import me.ixvera.masks.data.Msg;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.ormlite.DAOBase;
import me.ixvera.masks.view.SecretLetterItemView;
import me.ixvera.masks.view.SecretLetterItemView_;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

@EBean
public class SecretLetterAdapter extends BaseAdapter {
	public LinkedList<Msg> datas = new LinkedList<Msg>();
	@RootContext
	Context context;

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	public void initData(ListView lv) {
		this.lv = lv;
		datas.clear();
		// The cleared list is replaced outright, so afterwards the adapter shows only what this
		// query returned.
		datas = DAOBase
				.list(Msg.class, SqliteArguments.getDefaultArguments()
						.setSelection(Utils.getSecretCondition())
						.setOrder("orderNum desc,updateTime desc"));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SecretLetterItemView secretLetterItemView;
		if (convertView == null) {
			secretLetterItemView = SecretLetterItemView_.build(context);

		} else {
			secretLetterItemView = (SecretLetterItemView) convertView;
		}
		Msg m = datas.get(position);
		secretLetterItemView.buildView(m);
		return secretLetterItemView;
	}

	ListView lv;

	@Subscribe
	@UiThread
	public void recMsg(Msg m) {
		// A null message, or one of type -1 or 100, leaves the list untouched. Any other type
		// drops the entry with the same id and puts the new one first, so an updated id 5 in the
		// middle moves to position 0.
		if (m != null && m.type != -1 && m.type != 100) {
			for (int i = 0; i < datas.size(); i++) {
				Msg d = datas.get(i);
				if (d.id == m.id) {
					datas.remove(i);
				}
			}
			datas.addFirst(m);
			notifyDataSetChanged();
		}
	}
}
