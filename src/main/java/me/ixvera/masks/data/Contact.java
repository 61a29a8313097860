/*
 * Serializable mapping of a contact row in the contact table, identified by a unique, indexed
 * phone. setName stores the display name, falling back to phone when the name is blank, and
 * derives sortLetters from the first letter of its spelling via CharacterParser. equals and
 * hashCode both depend only on phone, so contacts with the same phone act as one key in sets and
 * maps.
 */
package me.ixvera.masks.data;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.util.Log;

import java.io.Serializable;

import me.ixvera.masks.activity.CharacterParser;
import me.ixvera.masks.provider.DataBaseContentProvider;
import me.ixvera.masks.utils.ormlite.DatabaseField;

/*
 * 联系人数据库映射对象
 */
public class Contact implements Serializable{
	public static final String _TABLE = Contact.class.getSimpleName().toLowerCase();
	public static final Uri URL = DataBaseContentProvider.getTableUri(_TABLE);

	/**
	 * Only one constant exists: contact, with numeric value 0 and a text description in desc.
	 */
	public enum ContactType {
		contact("通讯录", 0);
		public String desc;
		public int val;
		ContactType(String desc, int val){
			this.desc = desc;
			this.val = val;
		}
	}
	
	@DatabaseField(generatedId=true)
	public int id;
	
    @DatabaseField(unique=true,index=true)
    public String phone;
    
    @DatabaseField
    public int msgnum;

    @DatabaseField
    public int upnum;
    
    @DatabaseField
    public long createAt;
    
    @DatabaseField
    public long smsInvite;
    
    @DatabaseField
    public long userId;
    
    @DatabaseField
    public int state;

    /**
     * phone must be set before calling this, because a blank name is replaced by phone.
     */
    @SuppressLint("DefaultLocale")
	public void setName(String name) {
    	try{
    		this.name = name;
    		if(this.name == null || this.name.trim().length() < 1){
    			this.name = phone;
    		}
    		// Takes the first character of the spelling and upper-cases it, so a spelling starting
    		// with z gives Z. Any failure, such as an empty spelling that makes substring throw,
    		// is caught and logged. By then name is already assigned, while sortLetters keeps its
    		// previous value.
    		sortLetters = CharacterParser.getInstance().getSpelling(this.name).substring(0, 1).toUpperCase();
    	} catch(Exception e){
    		e.printStackTrace();
    		Log.e("Contact", name + ";" + phone, e);
    	}
	}

	@DatabaseField
    public String name;
    
    @DatabaseField
    public int isBlock;
    
    @DatabaseField
    public long visibileModifyTime;
    
    /*
     * 手机的contactId, 0：不是通讯录联系人，非零说明是通讯录联系人，并且该contactId是它的id
     */
    @DatabaseField
    public long localID;
    
    //手机的通话记录type
    @DatabaseField
    public String localType;
    
    /*
     * 0：非手机联系人(或手机上删除该联系人)
     * 1：已经同步到Phone版本且修改未同步到服务器
     * 2：通讯录已同步且最新 
     */
    @DatabaseField
    public int localSyncState;
    
    /*
     * 0：无影响
     * 1：不收取信息(被拉黑)
     */
    @DatabaseField
    public int visibile;
    
    /*
     * 0：按照手机预期属性进行更新，如果更新失败则删除条目
     * 1：按照手机非预期属性进行更新，如果更新失败则忽略
     */
    @DatabaseField
    public long owner;
    
    /**
     * Filled only through setName, not by assigning name directly.
     */
    @DatabaseField
    public String sortLetters;  //显示拼音的首字母
    
    @DatabaseField
    public int unreadMsgnum;
    
    /*
     * 0:普通联系人
     * 1:通讯录联系人
     */
    @DatabaseField
    public int contactType;
    
    @DatabaseField
    public int origin;
    
    @DatabaseField
    public long uptime;
    
	/**
	 * Two contacts are equal only when both have the same non-null phone; a null phone never
	 * equals anything. hashCode follows phone to match.
	 */
	@Override
	public boolean equals(Object o) {
		boolean ret  = false;
		if (o != null && phone != null && o instanceof Contact) {
			Contact contact = (Contact) o;
			ret  = (phone.equals(contact.phone));
		}
		return ret;
	}
	@Override
	public int hashCode() {
		// A null phone hashes to 0.
		return phone == null ? 0 : phone.hashCode();
	}
	@Override
	public String toString() {
		// Only uptime, phone and name are included.
		String ret = "uptime = "+uptime;
		ret += " phone = "+phone;
		ret += " name = "+name;
		return ret;
	}
}
