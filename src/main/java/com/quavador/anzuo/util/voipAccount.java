/*
 * Creates, stores and removes SIP accounts through the app's content provider. buildAccount fills
 * an in-memory SipProfile, saveAccount builds one and inserts it, and delAllAccount deletes every
 * account marked active.
 */
package com.quavador.anzuo.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.quavador.api.SipProfile;
import com.quavador.api.SipUri;
import com.quavador.db.DBProvider;
import com.quavador.utils.Log;

import java.util.UUID;

public class voipAccount {
	private static String THIS_FILE="voipAccount";
	/**
	 * Example: phone "1001", server "host" and port "5060" give acc_id "<sip:1001@host>", and
	 * reg_uri and the single proxy are both "sip:host:5060".
	 */
	public static SipProfile buildAccount(String VoipPhone,String VoipPwd,String ServerIP,String VoipPort) {
		// Build account
		
		Log.d(THIS_FILE,"buildAccount");
		// Create the account
		SipProfile account = new SipProfile();
		account.display_name=VoipPhone;
		
		
		//用户名+@+ip：port形式注册
		String accountServer = ServerIP+":"+VoipPort;
		// Extract username and domain
		String[] serverElements = accountServer.split(":");
		 // Only the host part before any colon goes into acc_id; the port stays in the
		 // registration URI.
		 String serverPart = serverElements[0].trim();
		account.acc_id = "<sip:" + SipUri.encodeUser(VoipPhone) + "@" + serverPart + ">";
		
		String regUri = "sip:" + accountServer;
		account.reg_uri = regUri;
		

		account.proxies = new String[] { regUri };

		
		
		
		account.realm = "*";
		account.username = VoipPhone;
		account.data = VoipPwd;
		account.scheme = "Digest";
		// plain password
		account.datatype = 0;
		// UDP
		account.transport = 1;
		

		return account;
	}
	private static void delAccount(Context context,long id) {
		if (id != -1L) {
			context.getContentResolver().delete(
					ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE,
							id), null, null);
		}
	}
	public static  SipProfile saveAccount(Context c,String VoipPhone,String VoipPwd,String ServerIP,String VoipPort) {
		
		SipProfile account=buildAccount(VoipPhone,VoipPwd,ServerIP,VoipPort);
		// Inserts only when the profile has no id yet (-1); the id is then read from the row URI
		// that the insert returns.
		if (account.id == -1L) {
			applyNewAccountDefault(account);
			Uri uri = c.getContentResolver().insert(SipProfile.ACCOUNT_URI,
					account.getDbContentValues());
			
			// Compute new account id
			account.id = ContentUris.parseId(uri);

			
			
		}

		return account;
	}
	private static void applyNewAccountDefault(SipProfile account) {
		// Fills in a random UUID instance id only when RFC 5626 is on and no id is set.
		if (account.use_rfc5626 && TextUtils.isEmpty(account.rfc5626_instance_id)) {
			String autoInstanceId = UUID.randomUUID().toString();
			account.rfc5626_instance_id = "<urn:uuid:"+ autoInstanceId + ">";
		}
	}
	
	public static void   delAllAccount(Context c){
		Cursor cur=c.getContentResolver().query(SipProfile.ACCOUNT_URI,
				DBProvider.ACCOUNT_FULL_PROJECTION, "active=?", new String[]{
					"1"
				}, null);
		if(cur!=null){
			try{
				// The count check keeps moveToFirst off an empty cursor; the loop deletes each row
				// and stops after the last one, and any error is logged while finally still closes
				// the cursor.
				if(cur.getCount()>0){
					for(cur.moveToFirst();true;cur.moveToNext()){
						SipProfile account = new SipProfile(cur);
						delAccount(c,account.id);
						if(cur.isLast()){
							break;
						}
					}
				}
			}catch(final Exception ex){
				Log.e(THIS_FILE, "Error on looping over sip profiles", ex);
			}finally{
				cur.close();
			}
		}
	}
	
}
