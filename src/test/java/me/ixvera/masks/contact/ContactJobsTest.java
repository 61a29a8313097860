/*
 * Exercises the contact screens against the stub API and a fake address-book ContentProvider
 * registered under the ContactsContract authority. Tests fill Book.rows through book, sign in, and
 * run the ChatService contact-sync intent in-process with syncBook, so the local ContactDAO holds
 * the rows before a screen opens. Rows in a ListView are found by the Contact stored as each
 * child's tag. waitFor polls with main-looper idles until a condition holds. Server effects are
 * checked through Servers.api, local ones through ContactDAO.
 */
package me.ixvera.masks.contact;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.ixvera.masks.AppTest;
import me.ixvera.masks.Consts;
import me.ixvera.masks.Globals;
import me.ixvera.masks.R;
import me.ixvera.masks.Utils;
import me.ixvera.masks.activity.CharacterParser;
import me.ixvera.masks.adapter.ContactAdapter;
import me.ixvera.masks.activity.ChatActivity_;
import me.ixvera.masks.activity.TabsMainActivity_;
import me.ixvera.masks.api.UserAPI;
import me.ixvera.masks.daos.ContactDAO;
import me.ixvera.masks.data.Contact;
import me.ixvera.masks.service.ChatService;
import me.ixvera.masks.service.ChatService_;
import me.ixvera.masks.utils.HttpUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Servers;

/** The contact jobs J59-J68, with address-book rows served by a test ContactsContract provider. */
public class ContactJobsTest extends AppTest {

    /**
     * The expected invite text. A single invite prefixes it with the contact's name and a comma;
     * the bulk invite sends it bare.
     */
    static final String SMS = "我在玩面具，你也来玩玩 http://url.cn/OX19EV";

    /** The phone's address book: rows of (contact id, display name, number). */
    public static class Book extends ContentProvider {
        /**
         * Static, so every provider instance and every test share it; book clears it before
         * filling it.
         */
        static final List<Object[]> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, selection, arguments and sort order, so every query gets every row.
         */
        @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(proj);
            for (Object[] r : rows) {
                Object[] out = new Object[proj.length];
                for (int i = 0; i < proj.length; i++)
                    out[i] = proj[i].equals(Phone.DISPLAY_NAME) ? r[1] : proj[i].equals(Phone.NUMBER) ? r[2]
                            : proj[i].equals(Phone.TYPE) ? Phone.TYPE_MOBILE : r[0];
                c.addRow(out);
            }
            return c;
        }
        /**
         * Writes do nothing and report no change.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Puts name/number pairs in the address book. */
    static void book(String... nameNumber) {
        Book.rows.clear();
        // Reads the arguments as pairs. The id is the pair's start index plus one, so the rows get
        // ids 1, 3, 5 and so on. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameNumber.length; i += 2)
            Book.rows.add(new Object[] { (long) i + 1, nameNumber[i], nameNumber[i + 1] });
        // Registers the provider again after each fill, under the ContactsContract authority.
        Robolectric.setupContentProvider(Book.class, ContactsContract.AUTHORITY);
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Runs only the main looper; started service intents are left queued.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void waitFor(BooleanSupplier ok) throws InterruptedException {
        // The condition is checked before each round. The closing assertTrue fails the test if it
        // is still false after 500 rounds of 20 ms.
        for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(ok.getAsBoolean());
    }

    /** Runs a ChatService intent as the service would. */
    static void run(Intent i) {
        // Runs the intent synchronously on a new ChatService_ instance.
        Robolectric.buildService(ChatService_.class, i).create().get().onHandleIntent(i);
    }

    /** The address-book sync the main tabs start. */
    static void syncBook() { run(ChatService.intent().syncContact().get()); }

    static ActivityController<PhoneContactListActivity_> open(int fromFound) {
        // fromFound selects the variant: with 1 the top background shows and no header row is
        // added, and with 0 the header row with invite and more comes first.
        Intent i = new Intent(app(), PhoneContactListActivity_.class).putExtra("fromFound", fromFound);
        ActivityController<PhoneContactListActivity_> c = Robolectric.buildActivity(PhoneContactListActivity_.class, i).setup();
        idle();
        return c;
    }

    static View row(ListView l, String name) {
        idle();
        // Only children currently laid out are searched, so a contact scrolled off screen raises
        // the AssertionError.
        for (int i = 0; i < l.getChildCount(); i++) {
            Object t = l.getChildAt(i).getTag();
            if (t instanceof Contact && name.equals(((Contact) t).name)) return l.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    static void tap(ListView l, String name) {
        View v = row(l, name);
        // getPositionForView counts header rows, so the click reaches the right adapter position.
        l.performItemClick(v, l.getPositionForView(v), 0);
    }

    static void longPress(ListView l, String name) {
        View v = row(l, name);
        // Calls the long-click listener directly with the same position, without any touch
        // handling.
        l.getOnItemLongClickListener().onItemLongClick(l, v, l.getPositionForView(v), 0);
    }

    static List<String> names(ListView l) {
        List<String> out = new ArrayList<>();
        // Header items are not Contacts and are skipped, so only contact names are returned, in
        // adapter order.
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (l.getAdapter().getItem(i) instanceof Contact) out.add(((Contact) l.getAdapter().getItem(i)).name);
        return out;
    }

    static String text(Dialog d, int id) { return ((TextView) d.findViewById(id)).getText().toString(); }

    static Intent nextStarted() { return shadowOf(app()).getNextStartedActivity(); }

    static void simCard() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission and subscriber ID make the app treat the phone as having a SIM, which
        // switches invites from share to SMS.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
    }

    static void touch(View v, int action, float y) {
        // x is fixed at 1, and downTime 0 is passed for every event; only the action and y vary.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, y, 0));
    }

    // J59: the main tabs sync the address book; the embedded list shows it A-Z, the letter bar jumps
    @Test
    public void browseContactsInMainTabs() throws Exception {
        long b = Servers.api.addUser("13960000002", "pw");
        signIn("13960000001", "pw");
        // The book mixes formats and includes the signed-in user's own number; the list must show
        // only the other three.
        book("张三", "139-6000-0002", "Bob", "+86 139 6000 0003", "阿明", "13960000004", "我", "13960000001");
        ActivityController<TabsMainActivity_> c = Robolectric.buildActivity(TabsMainActivity_.class).setup();
        Intent i;
        // Only the contact-sync intent is run; other intents the tabs started are removed from the
        // queue and dropped.
        while ((i = shadowOf(app()).getNextStartedService()) != null)
            if (ChatService_.ACTION_SYNC_CONTACT.equals(i.getAction())) run(i);
        c.get().findViewById(R.id.tab_text3).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // ContactEvent reloads after 3 s
        ViewGroup pager = (ViewGroup) c.get().findViewById(R.id.viewpage);
        ListView list = null;
        // The contact list is looked up among the pager's children instead of through a fragment.
        for (int k = 0; k < pager.getChildCount(); k++)
            if (pager.getChildAt(k).findViewById(R.id.contacts_list_view) != null)
                list = (ListView) pager.getChildAt(k).findViewById(R.id.contacts_list_view);
        PhoneContactListActivity a = (PhoneContactListActivity) list.getContext();
        // Sorted by letter A, B, Z, with the user's own entry left out.
        assertEquals(Arrays.asList("阿明", "Bob", "张三"), names(list));
        // The sync matched 张三's number to the registered user.
        assertEquals(b, ((Contact) row(list, "张三").getTag()).userId);
        assertEquals("Z", ((TextView) row(list, "张三").findViewById(R.id.sort_key)).getText().toString());
        assertEquals(View.GONE, a.rejection_note.getVisibility());
        assertEquals(View.GONE, a.top_bg.getVisibility());
        assertEquals(1, list.getHeaderViewsCount());

        Button bar = a.alphabetButton;
        // The strip holds 27 slots, '#' then A to Z. A touch at 26.5/27 of the height falls in
        // slot 26, Z; one at 1.5/27 falls in slot 1, A.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getHeight() * 26.5f / 27);
        assertEquals("Z", a.section_toast_text.getText().toString());
        assertEquals(View.VISIBLE, a.section_toast_layout.getVisibility());
        touch(bar, MotionEvent.ACTION_MOVE, bar.getHeight() * 1.5f / 27);
        assertEquals("A", a.section_toast_text.getText().toString());
        touch(bar, MotionEvent.ACTION_UP, 0);
        assertEquals(View.GONE, a.section_toast_layout.getVisibility());
        c.destroy();
    }

    // J59: a touch on a drawn letter of the A-Z strip shows that letter and puts its first contact at the top
    @Test
    @Config(qualifiers = "h1100dp") // legacy graphics give each line of text 35 px: room for the 27
    public void letterStripJumpsToTheTouchedLetter() throws Exception {
        signIn("13960000090", "pw");
        List<String> entries = new ArrayList<>();
        // Two contacts per letter, named like "Cx1". The number carries the letter's offset and k,
        // so C with k=1 gives "13960090201".
        for (char l = 'A'; l <= 'Z'; l++) {
            for (int k = 1; k <= 2; k++) {
                entries.add(l + "x" + k);
                entries.add(String.format("1396009%02d%02d", l - 'A', k));
            }
        }
        book(entries.toArray(new String[0]));
        syncBook();
        ActivityController<PhoneContactListActivity_> c = open(0);
        PhoneContactListActivity a = c.get();
        ListView list = a.contacts_list_view;
        Button bar = a.alphabetButton;
        Layout drawn = bar.getLayout();
        for (String letter : new String[] {"C", "W"}) {
            int line = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(letter);
            // The touch lands at the middle of that drawn line, shifted down by the top padding.
            touch(bar, MotionEvent.ACTION_DOWN, bar.getTotalPaddingTop() + (drawn.getLineTop(line) + drawn.getLineBottom(line)) / 2f);
            assertEquals(letter, a.section_toast_text.getText().toString());
            touch(bar, MotionEvent.ACTION_UP, 0);
            idle();
            // Only C is checked for the jump; its first contact must be at the top of the list.
            if (letter.equals("C")) assertEquals("Cx1", ((Contact) list.getItemAtPosition(list.getFirstVisiblePosition())).name);
        }
        c.destroy();
    }

    // J59, J67: after a reload, every cursor the screen manages is open, as its return to the
    // screen requeries them (the host does not requery, so the managed cursors are checked)
    @Test
    public void contactScreensManageOnlyOpenCursorsAfterAReload() throws Exception {
        signIn("13960000095", "pw");
        book("Ann", "13960000096");
        syncBook();
        ActivityController<PhoneContactListActivity_> c = open(0);
        c.get().changeImpl(); // as on a contact change
        // The reload must leave exactly one managed cursor, and that cursor must be open.
        assertEquals(1, shadowOf(c.get()).getManagedCursors().size());
        assertFalse(shadowOf(c.get()).getManagedCursors().get(0).isClosed());
        assertEquals(Arrays.asList("Ann"), names(c.get().contacts_list_view));
        c.destroy();
        ActivityController<InviteContactListActivity_> i = Robolectric.buildActivity(InviteContactListActivity_.class).setup();
        idle(); // the query ran on create and again on resume
        assertEquals(1, shadowOf(i.get()).getManagedCursors().size());
        assertFalse(shadowOf(i.get()).getManagedCursors().get(0).isClosed());
        assertEquals(Arrays.asList("Ann"), names(i.get().contacts_list_view));
        i.destroy();
    }

    // J60: a registered contact (the dialog variant, fromFound=1) opens an anonymous chat
    @Test
    public void anonymousChatWithRegisteredContact() throws Exception {
        long b = Servers.api.addUser("13960000011", "pw");
        long me = signIn("13960000010", "pw");
        book("张三", "13960000011");
        syncBook();
        ActivityController<PhoneContactListActivity_> c = open(1);
        ListView list = c.get().contacts_list_view;
        assertEquals(View.VISIBLE, c.get().top_bg.getVisibility());
        // The dialog variant adds no header row.
        assertEquals(0, list.getHeaderViewsCount());
        tap(list, "张三");
        String says = text(ShadowDialog.getLatestDialog(), R.id.content);
        assertTrue(says, says.matches("你的随机昵称是“[^;]+”\n放心吧，Ta永远不知道你是谁！"));
        // The random nickname is cut out from between the quotes of the dialog text.
        String nick = says.substring(says.indexOf('“') + 1, says.indexOf('”'));
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        Intent chat = nextStarted();
        assertEquals(ChatActivity_.class.getName(), chat.getComponent().getClassName());
        assertEquals(b, chat.getLongExtra("userId", 0));
        // The session starts with the user's id and that nickname, so the chat uses the nickname
        // shown.
        assertTrue(chat.getStringExtra("sessionId").startsWith(me + ";" + nick + ";"));
        c.destroy();
    }

    // J61: an unregistered contact: share without a SIM, SMS with one, then the cool-down; a later
    // tap's background sync finds the contact registered
    @Test
    public void inviteContactWhoHasNotJoined() throws Exception {
        signIn("13960000020", "pw");
        book("小明", "13960000021");
        syncBook();
        ActivityController<PhoneContactListActivity_> c = open(0);
        ListView list = c.get().contacts_list_view;
        // No SIM yet, so confirming the invite opens the share with its fixed text.
        tap(list, "小明");
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("邀请好友", text(d, R.id.title));
        assertEquals("Ta还未加入面具,赶紧邀请吧", text(d, R.id.content));
        d.findViewById(R.id.sure).performClick();
        idle();
        assertEquals("卸下面具，做真实的自己。", c.get().umShare.mController.getShareContent());

        simCard();
        tap(list, "小明");
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // With a SIM the tap sends an SMS whose body starts with the contact's name and a comma.
        assertEquals("smsto:13960000021", sms.getDataString());
        assertEquals("小明," + SMS, sms.getStringExtra("sms_body"));
        // The invite time is stored, which starts the cool-down.
        assertTrue(ContactDAO.findByPhone("13960000021").smsInvite > 0);

        long b = Servers.api.addUser("13960000021", "pw");
        tap(list, "小明");
        // The third tap falls within the cool-down and only shows a toast. It also starts a
        // background sync, which picks up the new registration.
        assertEquals("邀请已发出，等待回应", ShadowToast.getTextOfLatestToast());
        waitFor(() -> ContactDAO.findByPhone("13960000021").userId == b);
        c.destroy();
    }

    // J62: the header's invite: share, or the contact-list invite screen
    @Test
    public void headerInviteByShareOrFromContacts() throws Exception {
        signIn("13960000030", "pw");
        ActivityController<PhoneContactListActivity_> c = open(0);
        View invite = c.get().contacts_list_view.findViewById(R.id.invite_linearLayout);
        invite.performClick();
        // The header dialog reuses the change_name and delete ids: the first opens the share and
        // the second opens the invite list.
        ShadowDialog.getLatestDialog().findViewById(R.id.change_name).performClick();
        idle();
        assertEquals("卸下面具，做真实的自己。", c.get().umShare.mController.getShareContent());
        invite.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        assertEquals(InviteContactListActivity_.class.getName(), nextStarted().getComponent().getClassName());
        c.destroy();
    }

    // J63: more functions; with nothing deleted the list does not open
    @Test
    public void moreFunctionsWithNothingDeleted() throws Exception {
        signIn("13960000035", "pw");
        ActivityController<PhoneContactListActivity_> c = open(0);
        c.get().contacts_list_view.findViewById(R.id.more_ly).performClick();
        Intent more = nextStarted();
        assertEquals(MoreFunctionActivity_.class.getName(), more.getComponent().getClassName());
        ActivityController<MoreFunctionActivity_> m = Robolectric.buildActivity(MoreFunctionActivity_.class, more).setup();
        // With no deleted contacts, the deleted-list button only shows a toast.
        m.get().findViewById(R.id.black_list).performClick();
        idle();
        assertEquals("好友名单已被添加", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        m.destroy();
        c.destroy();
    }

    // J64: long-press, delete: gone from the list, marked locally and on the server
    @Test
    public void deleteContact() throws Exception {
        long me = signIn("13960000040", "pw");
        book("Alexander", "13960000041", "Bo", "13960000042");
        syncBook();
        ActivityController<PhoneContactListActivity_> c = open(0);
        ListView list = c.get().contacts_list_view;
        longPress(list, "Alexander");
        // A long name is cut to five characters followed by "...", with the number right after.
        // "Bo" is short and gets a space instead.
        assertEquals("Alexa...13960000041", text(ShadowDialog.getLatestDialog(), R.id.phone_NO));
        longPress(list, "Bo");
        assertEquals("Bo 13960000042", text(ShadowDialog.getLatestDialog(), R.id.phone_NO));
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        assertEquals(Arrays.asList("Alexander"), names(list));
        // Deleting sets bit 2 of state; other bits are masked out of the check.
        assertEquals(2, ContactDAO.findByPhone("13960000042").state & 2);
        waitFor(() -> Servers.api.isDeleted(me, "13960000042"));
        c.get().changeImpl(); // a reload keeps it out
        assertEquals(Arrays.asList("Alexander"), names(list));
        c.destroy();
    }

    // J64: a long-press on the header row, which is no contact, opens nothing
    @Test
    public void longPressOnHeaderOpensNothing() throws Exception {
        signIn("13960000097", "pw");
        ActivityController<PhoneContactListActivity_> c = open(0);
        Dialog before = ShadowDialog.getLatestDialog();
        // A long click on the header row must not open the contact dialog, so the latest dialog
        // stays the same.
        c.get().contacts_list_view.findViewById(R.id.invite_linearLayout).performLongClick();
        assertSame(before, ShadowDialog.getLatestDialog());
        c.destroy();
    }

    // J65: long-press, rename: a blank name is ignored; a name is saved with its letter and posted
    @Test
    public void renameContact() throws Exception {
        long me = signIn("13960000045", "pw");
        book("Tom", "13960000046");
        syncBook();
        ActivityController<PhoneContactListActivity_> c = open(0);
        longPress(c.get().contacts_list_view, "Tom");
        ShadowDialog.getLatestDialog().findViewById(R.id.change_name).performClick();
        Intent in = nextStarted();
        assertEquals("13960000046", in.getStringExtra("phone"));
        ActivityController<ChangeNameActivity_> r = Robolectric.buildActivity(ChangeNameActivity_.class, in).setup();
        EditText field = r.get().new_name;
        assertEquals("Tom", field.getText().toString());
        // The field starts with the current name and the cursor at its end, 3 for "Tom".
        assertEquals(3, field.getSelectionStart());
        field.setText("   ");
        r.get().ok.performClick();
        // Gives any background save time to finish before checking that nothing changed.
        Thread.sleep(300);
        idle();
        assertFalse(r.get().isFinishing());
        assertEquals("Tom", ContactDAO.findByPhone("13960000046").name);
        // Reset so that the later check proves the rename set it.
        Consts.contactChange = false;
        field.setText("小王");
        r.get().ok.performClick();
        waitFor(() -> r.get().isFinishing());
        Contact t = ContactDAO.findByPhone("13960000046");
        assertEquals("小王", t.name);
        // The letter is taken from the pinyin of the new name, so 小王 gets X.
        assertEquals("X", t.sortLetters);
        assertTrue(Consts.contactChange);
        assertEquals("小王", Servers.api.contactName(me, "13960000046"));
        r.destroy();
        c.destroy();
    }

    // J66 (from J63): a contact deleted on the server comes with the login; restore it
    @Test
    public void restoreDeletedContact() throws Exception {
        long me = signIn("13960000050", "pw");
        book("Ann", "13960000051");
        syncBook();
        // Posted with the app's own session to stand in for a delete made on another phone. The
        // next login brings state 2 down.
        HttpUtil.post("contact/delete.json", "mobile=13960000051"); // deleted on another phone
        signIn("13960000050", "pw");
        assertEquals(2, ContactDAO.findByPhone("13960000051").state);
        ActivityController<MoreFunctionActivity_> m = Robolectric.buildActivity(MoreFunctionActivity_.class).setup();
        m.get().findViewById(R.id.black_list).performClick();
        Intent in = nextStarted();
        assertEquals(DeleteContactActivity_.class.getName(), in.getComponent().getClassName());
        ActivityController<DeleteContactActivity_> d = Robolectric.buildActivity(DeleteContactActivity_.class, in).setup();
        ListView list = d.get().contacts_list_view;
        idle();
        // The first child is the deleted contact's row.
        DeleteContactView v = (DeleteContactView) list.getChildAt(0);
        assertEquals("Ann", v.name.getText().toString());
        assertEquals("13960000051", v.number.getText().toString());

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // Without an active network the restore is refused with a toast and changes nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        v.add_or_black_contact.performClick();
        idle();
        assertEquals("网络不可用，无法提交恢复，请在网络可用时再试！", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(net);
        Consts.contactChange = false;
        v.add_or_black_contact.performClick();
        // After the restore the row leaves the list, state returns to 0, the server no longer
        // marks the contact deleted and contactChange is set.
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, ContactDAO.findByPhone("13960000051").state);
        assertFalse(Servers.api.isDeleted(me, "13960000051"));
        assertTrue(Consts.contactChange);
        d.destroy();
        m.destroy();
    }

    // J67: bulk SMS invite of the unregistered; no selection is refused; a recent invite can't be ticked
    @Test
    public void bulkSmsInvite() throws Exception {
        Servers.api.addUser("13960000061", "pw");
        signIn("13960000060", "pw");
        // Reg is registered and Me is the user's own number, so neither is listed for invite.
        book("Reg", "13960000061", "E1", "13960000062", "E2", "13960000063", "E3", "13960000064", "Me", "13960000060");
        syncBook();
        ActivityController<InviteContactListActivity_> c = Robolectric.buildActivity(InviteContactListActivity_.class).setup();
        InviteContactListActivity a = c.get();
        idle();
        ListView list = a.contacts_list_view;
        assertEquals(Arrays.asList("E1", "E2", "E3"), names(list));

        row(list, "E3").findViewById(R.id.to_invite).performClick();
        assertEquals("smsto:13960000064", nextStarted().getDataString());
        // E3 was just invited, so ticking it is refused with a toast and nothing is selected.
        row(list, "E3").findViewById(R.id.friend_choosed).performClick();
        assertEquals("邀请已发出，等待回应", ShadowToast.getTextOfLatestToast());
        assertTrue(((ContactAdapter) list.getAdapter()).selectPhones.isEmpty());

        a.friend_choosed.performClick();
        assertEquals("选中联系人后，将以短信群发的形式邀请", text(ShadowDialog.getLatestDialog(), R.id.content));
        // Confirming with nothing ticked gives the no-selection toast and starts nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        idle();
        assertEquals("没有选择联系人", ShadowToast.getTextOfLatestToast());

        row(list, "E1").findViewById(R.id.friend_choosed).performClick();
        row(list, "E2").findViewById(R.id.friend_choosed).performClick();
        a.friend_choosed.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        // The numbers arrive joined by ";" in no fixed order, so they are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList("13960000062", "13960000063")),
                new HashSet<>(Arrays.asList(sms.getStringExtra("address").split(";"))));
        assertEquals(SMS, sms.getStringExtra("sms_body"));
        // Resuming re-runs the query, which drops the contact just invited.
        c.pause().resume(); // the invited one leaves the list
        idle();
        assertEquals(Arrays.asList("E1", "E2"), names(list));
        c.destroy();
    }

    // J68 (and U8): a QQ account, so no number; the server's contacts come with the login, one
    // has blocked me (bit 4): it is listed, and tapping it tells me my number is not activated.
    // Without a readable address book the rejection note shows.
    @Test
    public void blockedContactWithoutMyNumber() throws Exception {
        long b = Servers.api.addUser("13960000071", "pw");
        assertTrue(UserAPI.doQQLoginImpl("qq13960000070", "t"));
        long me = Globals.userId;
        Servers.api.addContacts(me, "13960000071");
        signIn("13960000071", "pw");
        // B blocks A with st=0; on A's next login the peer arrives with state 4.
        HttpUtil.post("contact/block.json", "userId=" + me + "&st=0"); // B, on another phone
        // Cleared so that the second login proves the account has no number.
        Globals.mobile = null;
        assertTrue(UserAPI.doQQLoginImpl("qq13960000070", "t"));
        assertNull(Globals.mobile);
        Contact peer = ContactDAO.findByPhone("13960000071");
        assertEquals(b, peer.userId);
        assertEquals(4, peer.state);
        ActivityController<PhoneContactListActivity_> c = open(0);
        waitFor(() -> c.get().rejection_note.getVisibility() == View.VISIBLE);
        // The blocked contact has no address-book name, so its row is labelled with its number.
        tap(c.get().contacts_list_view, "13960000071");
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("你的手机号还没激活，不能请求解拉黑请求", text(d, R.id.content));
        // The dialog has no cancel button, only the confirm.
        assertEquals(View.GONE, d.findViewById(R.id.cancel).getVisibility());
        c.destroy();
    }

    // the A-Z letter: first pinyin letter of GB2312 level-1 hanzi, others kept; no name gives the phone
    @Test
    public void sortLetterFromPinyin() {
        CharacterParser p = CharacterParser.getInstance();
        // Each of the first four characters maps to its pinyin initial: a, b, z, z. 亍 and the
        // Latin letters and digits stay unchanged.
        assertEquals("abzz亍Bo1", p.getSpelling("啊芭座张亍Bo1"));
        Contact x = new Contact();
        x.phone = "13960000080";
        x.setName("王五");
        // The letter is the upper-cased first letter of the name's spelling: 王五 gives W and "bob"
        // gives B.
        assertEquals("W", x.sortLetters);
        x.setName("bob");
        assertEquals("B", x.sortLetters);
        x.setName(" ");
        assertEquals("13960000080", x.name);
        // A blank name is replaced by the phone number, and the letter becomes its first
        // character, "1".
        assertEquals("1", x.sortLetters);
    }

    // the SMS invite: once a day, and only for a text of up to 70 characters
    @Test
    public void smsInviteCoolDown() throws Exception {
        signIn("13960000085", "pw");
        book("Kim", "13960000086");
        syncBook();
        Contact k = ContactDAO.findByPhone("13960000086");
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // One day is 86400000 ms. An invite one minute short of a day ago sends nothing, while one
        // more than a day ago sends and stores the new time.
        long day = 24 * 3600 * 1000L;
        k.smsInvite = System.currentTimeMillis() - day + 60000;
        Utils.smsInviteFriend(k, host);
        assertNull(nextStarted());
        k.smsInvite = System.currentTimeMillis() - day - 1000;
        Utils.smsInviteFriend(k, host);
        assertEquals("smsto:13960000086", nextStarted().getDataString());
        assertEquals(k.smsInvite, ContactDAO.findByPhone("13960000086").smsInvite);
        k.smsInvite = 0;
        // Forty characters plus the comma and the invite text exceed 70, so the SMS is refused
        // with a toast.
        k.name = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
        Utils.smsInviteFriend(k, host);
        assertNull(nextStarted());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("]内容太长"));
    }
}
