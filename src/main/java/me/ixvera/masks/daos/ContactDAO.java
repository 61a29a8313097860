/*
 * Queries over Contact rows: single-row lookups by userId or phone, counts for friendship and
 * unread messages, and listings ordered by upnum. isFriend and findAllOrderUpnumDesc keep only
 * rows whose owner is 0 or the current Globals.userId, so that value must be set before they run.
 * Most methods catch exceptions and fall back to null, false or 0. ishaveUnreadNum and getOrderNum
 * have no try block, so an exception from DAOBase reaches their caller.
 */
package me.ixvera.masks.daos;

import java.util.LinkedList;
import java.util.List;

import me.ixvera.masks.Globals;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.provider.SqliteArguments;
import me.ixvera.masks.utils.ormlite.DAOBase;

import static me.ixvera.masks.provider.SqliteArguments.getDefaultArguments;

public class ContactDAO
{
    private static final String TAG = "ContactDAO";

    public static Contact findByUserId(long userId)
    {
        Contact contact = null;

        try
        {
            SqliteArguments arguments = getDefaultArguments();
            arguments.setSelection("userId=?");
            arguments.setSelectionArgs(String.valueOf(userId));
            contact = DAOBase.queryForFirst(Contact.class, arguments);
            contact = DAOBase.queryForFirst(Contact.class, arguments);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return contact;
    }

    /**
     * Counts contacts with this userId whose owner is 0 or the current user. A count of one or
     * more means true, and a throwing query leaves the result false.
     */
    public static boolean isFriend(long userId)
    {
        boolean isFriend = false;
        try
        {
            SqliteArguments arguments = getDefaultArguments();
            arguments.setProjections("count(*)");
            arguments.setSelection("(owner=0 or owner=?) and userId=?");
            arguments.setSelectionArgs(String.valueOf(Globals.userId), String.valueOf(userId));
            int cnt = DAOBase.queryInt(Contact.class, arguments);
            isFriend = cnt >= 1;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return isFriend;
    }

    /**
     * Runs the same unread count as findUnreadNum but without catching exceptions, and reduces it
     * to whether any contact has unread messages.
     */
    public static boolean ishaveUnreadNum()
    {
        SqliteArguments arguments = getDefaultArguments();
        arguments.setProjections("count(id)");
        arguments.setSelection("unreadMsgnum>0");
        int number = DAOBase.queryInt(Contact.class, arguments, 0);
        return number > 0 ? true : false;
    }

    /**
     * Ranks a phone by its position, counting from 1, in the full contact list sorted by upnum
     * descending. No owner filter is applied. Example: if the match is the third contact, orderNum
     * is bumped twice and 3 is returned. If no contact matches, the result is the list size plus
     * 1.
     */
    public static int getOrderNum(String mobile)
    {
        SqliteArguments arguments = getDefaultArguments();
        arguments.setOrder("upnum desc");
        int orderNum = 1;
        List<Contact> list = DAOBase.list(Contact.class, arguments);
        for (Contact cnt : list)
        {
            if (cnt.phone.equals(mobile))
            {
                break;
            }
            orderNum++;
        }
        return orderNum;
    }

    public static Contact findByPhone(final String mobile)
    {
        Contact cnt = null;
        try
        {
            SqliteArguments arguments = getDefaultArguments();
            arguments.setSelection("phone=?");
            arguments.setSelectionArgs(mobile);
            cnt = DAOBase.queryForFirst(Contact.class, arguments);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return cnt;
    }

    /**
     * Lists contacts owned by owner 0 or the current user, highest upnum first, with ties ordered
     * by sortLetters. Returns null if the query throws.
     */
    public static LinkedList<Contact> findAllOrderUpnumDesc()
    {
        LinkedList<Contact> list = null;
        try
        {
            SqliteArguments arguments = getDefaultArguments();
            arguments.setSelection("(owner=0 or owner=?)");
            arguments.setSelectionArgs(String.valueOf(Globals.userId));
            arguments.setOrder("upnum desc,sortLetters");
            list = DAOBase.list(Contact.class, arguments);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Counts contacts that have unreadMsgnum above 0, which is not the total of unread messages.
     * Returns 0 on failure.
     */
    public static int findUnreadNum()
    {
        int num = 0;
        try
        {
            SqliteArguments arguments = getDefaultArguments();
            arguments.setProjections("count(id)");
            arguments.setSelection("unreadMsgnum>0");
            num = DAOBase.queryInt(Contact.class, arguments);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return num;
    }
}
