/*
 * Static lookups for CharmMsg rows. Each method fills a default SqliteArguments with a where
 * clause that uses ? placeholders and their bound values, then hands it to DAOBase. Every method
 * catches any exception, prints its stack trace and returns null. Callers therefore get null both
 * when no row matches and when the query fails.
 */
package me.ixvera.masks.daos;

import java.util.LinkedList;

import me.ixvera.masks.data.CharmMsg;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.LogHelper;
import me.ixvera.masks.utils.ormlite.DAOBase;

import org.apache.log4j.Logger;

import static me.ixvera.masks.provider.SqliteArguments.getDefaultArguments;

public class CharmMsgDAO
{
    private static final Logger log = LogHelper.getLogger(CharmMsgDAO.class);
    private static final String TAG = "CharmMsgDAO";

    /**
     * Returns the rows for this mobile whose isDelete is not 1, with the newest creatAt first.
     * Gives null, not an empty list, if the query throws.
     */
    public static LinkedList<CharmMsg> findByPhone(final String mobile)
    {
        LinkedList<CharmMsg> list = null;
        try
        {
            SqliteArguments arguments = getDefaultArguments();
            arguments.setSelection("mobile=? and isDelete!=1");
            arguments.setSelectionArgs(mobile);
            arguments.setOrder("creatAt desc");
            list = DAOBase.list(CharmMsg.class, arguments);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns the first row whose msgId equals the given id. The long is bound as its decimal
     * string.
     */
    public static CharmMsg findByMsgId(final long msgId)
    {
        CharmMsg cMsg = null;
        try
        {
            SqliteArguments arguments = getDefaultArguments();
            arguments.setSelection("msgId=?");
            arguments.setSelectionArgs(String.valueOf(msgId));
            cMsg = DAOBase.queryForFirst(CharmMsg.class, arguments);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return cMsg;
    }


    /**
     * Matches the exact mobile and creatAt pair and returns the first hit, or null when nothing
     * matches.
     */
    public static CharmMsg findForSave(final String mobile, final long createat)
    {
        CharmMsg msg = null;
        try {
            SqliteArguments arguments = getDefaultArguments();
            arguments.setSelection("mobile=? and creatAt=?");
            arguments.setSelectionArgs(mobile, String.valueOf(createat));
            msg = DAOBase.queryForFirst(CharmMsg.class, arguments);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return msg;
    }

}
