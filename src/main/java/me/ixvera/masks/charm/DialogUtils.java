/*
 * Offers to invite, by SMS, a contact who has not joined. One static dialog is reused: any dialog
 * already showing is dismissed before a new one is built. The static cnt holds the contact that
 * the confirm button acts on, so the most recent call decides who is invited.
 */
package me.ixvera.masks.charm;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.Utils;
import me.ixvera.masks.daos.ContactDAO;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.AppBaseUtil;
import me.ixvera.masks.utils.ormlite.DAOBase;

public class DialogUtils {

    public static Dialog unit_dialog;
    public static Contact cnt;

    public static void ShowInviteDialog(Contact cnt, final Context context) {
        DialogUtils.cnt = cnt;
        // The stored row is used, not the passed object. No dialog is shown for the user's own
        // number or for a registered contact (userId above 0). It is also skipped when an SMS
        // invite was sent within a fixed window of 62400000 ms.
        Contact find = ContactDAO.findByPhone(cnt.phone);
        if (find.phone.equals(Globals.mobile) || find.userId > 0 || (find.smsInvite > 0 && System.currentTimeMillis() - find.smsInvite <= 62400000L)) {
            return;
        }
        if (unit_dialog != null) {
            unit_dialog.dismiss();
        }
        unit_dialog = new Dialog(context, R.style.Theme_CustomDialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        View unitView = inflater.inflate(R.layout.unit_brief_dialog,
                null);

        TextView title = (TextView) unitView.findViewById(R.id.title);
        TextView messa = (TextView) unitView.findViewById(R.id.content);

        TextView cancel = (TextView) unitView.findViewById(R.id.cancel);
        TextView sure = (TextView) unitView.findViewById(R.id.sure);


        title.setText("溫馨提示");
        messa.setText("Ta还未加入面具\n赶紧邀请吧");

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

                // Sending requires an IMSI with more than one non-blank character. The contact is
                // looked up again by the phone number in cnt, and the invite goes out only if that
                // contact is still unregistered (userId 0).
                String sim = AppBaseUtil.getSimIMSI();

                if (sim != null && sim.trim().length() > 1) {
                    Contact contact = DAOBase.queryForFirst(Contact.class, SqliteArguments.getDefaultArguments().setSelection("phone=?").setSelectionArgs(DialogUtils.cnt.phone));
                    if (contact != null && contact.userId == 0) {
                        Utils.smsInviteFriend(contact, context);
                        Toast.makeText(context, "邀请已发出，等待回应！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        unit_dialog.setContentView(unitView);
        unit_dialog.show();
    }


}
