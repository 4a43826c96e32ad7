/*
 * Gathers app-wide settings and shared state: server URLs built from one host string, tone-type
 * and message-type codes, key-name arrays for server requests, timer intervals, and shared objects
 * such as the outgoing message queue, the access-code list and the user status. PingThread pushes
 * onto queue and the ping timer reads _TimerSpace, so these statics are shared across threads. The
 * helper methods match a phone number against access codes, convert between big-endian bytes and
 * ints, and log byte arrays as hex.
 */
package com.quavador.anzuo.util;

import android.util.Log;

import com.quavador.api.InitFun;
import com.quavador.api.UserInfoStatus;
import com.quavador.messageBase.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Constant {
	public static final String spName = "anzuo";
	public static final int PROTOCOL_VERSION = 1;
	public static final int VCS_POST = 6769;
	
	//提示音播放类型
	public static final int ACTIVE_DIAL=0x00;//用户播放的拨号的提示音
	public static final int ACTIVE_SELF=0x01;//用户播放自己声音
	public static final int ACTIVE_THIRDPARTY=0x02;//播放第三方的声音
	
	// The server's address; the system property evcs.host ("address" or "address:webport")
	// points every server at another machine.
	private static final String HOST=System.getProperty("evcs.host", "203.0.113.10");
	
	/**
	 * Keeps only the text before the first colon, so "host:8080" gives "host", while URL below
	 * keeps the port; with no colon the whole string is used.
	 */
	public static final String VCS_HOST=HOST.split(":")[0];	
	
	public static final int connectionTime = 20000;
	
	public static final boolean DEVELOPER_MODE = false;
	
	//服务地址链接
	private static final String URL = "http://" + HOST + "/";
	//提示音素材库
	public final static String DOWNHOST=URL;
	//注册接口
	public static final String RegisterURL=URL+"Register.ashx";
	//注册接口phone
	public static final String RegisterPhoneURL=URL+"RegisterPhone2.ashx";
	//车云控制台接口
	public static final String ShowEVCSInfo=URL+"ShowEVCSInfo.html";
	//上传接口
	public static final String RequestURL=URL+"UpLoad.aspx";
	//上传用户接口
	public static final String UpLoadUserImage=URL+"UpLoadUserImage.aspx";

	//获取接口信息
	public static final String ComponentParam=URL+"InitUI.ashx";
	//获取状态信息
	public static final String GetUserInfo=URL+"GetUserInfo.ashx";
	//保存客服信息
	public static final String SaveUserInfo=URL+"SaveUserInfo.ashx";
	//保存customer图片
	public static final String SaveOperatorImage=URL+"SaveOperatorImage.ashx";
	//下载customer图片
	public static final String DownloadOPeratorImage=URL+"DownloadOPeratorImage.ashx";
	//上传用户日志
	public static final String UploadUserFeedbackInfo=URL+"UploadUserFeedbackInfo.ashx";
		
	public static final String member_reg = URL + "SendValidate2.ashx";
	
	public static final String PhotoFile_Name = "photo.jpg";
	
	public static final String[] SessionKey = { 
			"SessionID"
			};
	// callMessage
	public static final String[] callMessage = { 
			"SessionID",
			"Type",
			"Content"
			};
	
	//把号码上传到服务上码
	public static final String[] CallStartKey = {
		"UserID",
		"Phone",
		"AccessCode",
		"TerminalDeviceType",
		"TerminalMAC",
		"TerminalOS",
		"TerminalOSVersion",
		"SessionType",
		"Version",
		"IPAddress",
		"CurrentLocation"
	};
	
	/**
	 * Not final: it is both the ping timer's period and PingThread's delay before queuing, so
	 * changing it shifts both.
	 */
	public static int _TimerSpace = 10000;
	public static int _TimerInCallDelay = 1000;
	
	/*******************
	 * message type
	 *******************/
	public static final int PT_TEXT = 0;
	public static final int PT_URL = 1;
	public static final int PT_DTMF = 2;
	public static final int PT_PHOTO = 3;
	public static final int PT_VIDEO = 4;
	public static final int PT_FILE = 5;
	public static final int PT_DICTATE = 6;
	
	public final static int CALLSERVICD = 1;
	
	/**
	 * A lock-free queue, because threads started by the ping timer add messages to it.
	 */
	public static  final ConcurrentLinkedQueue<Message> queue = new ConcurrentLinkedQueue<Message>();
	
	public static final List<InitFun> ComponentParams = new ArrayList<InitFun>();
	
	public static final UserInfoStatus _userStatus = new UserInfoStatus();
	
	/**
	 * Returns the prefix of the first entry whose access code ends with the phone's last 8
	 * characters (or the whole phone if shorter), with any run of digits before them; null if none
	 * match or the list is empty. Example: "13812345678" becomes the pattern \d*12345678, which
	 * matches the access code "9512345678".
	 */
	public static String isSerivcePhone(String aphone,List<InitFun> ComponentParams2){
		String Perfix=null;
		for(InitFun i:ComponentParams2){
			String phone = aphone;
			//判断获取的手机号是否满足接入码
			if(phone.length() >= 8){
				phone = phone.substring(phone.length()-8);
			}
			phone = "\\d*" + phone;
			if(i.getAccessCode().matches(phone)){
				Perfix=i.getPerfix();
				break;
			}
		}
		return Perfix;
	}
	
	/**
	 * Reads bCount bytes from offset as a big-endian unsigned value; the & 0xFF keeps negative
	 * bytes from sign-extending. Example: {0x01, 0x02} with offset 0 and count 2 gives (1 << 8) +
	 * 2 = 258.
	 */
	public static int byteArrayToInt(byte[] b, int offset, int bCount) {
		// byteArrayToInt
		int value = 0;
		for (int i = 0; i < bCount; i++) {
			int shift = (bCount - 1 - i) * 8;
			value += (b[i + offset] & 0x000000FF) << shift;
		}
		return value;
	}

	/**
	 * Inverse of byteArrayToInt for four bytes, most significant first: 258 becomes {0, 0, 1, 2}.
	 */
	public static byte[] intToByteArray(int i) {
		// 由int到byte[]
		byte[] result = new byte[4];

		result[0] = (byte) ((i >> 24) & 0xFF);
		result[1] = (byte) ((i >> 16) & 0xFF);
		result[2] = (byte) ((i >> 8) & 0xFF);
		result[3] = (byte) (i & 0xFF);

		return result;
	}
	/**
	 * Each byte becomes two lowercase hex digits, zero-padded, plus a space, so 0x0A logs as "0a
	 * ".
	 */
	public static void writeLog(String Tag, byte[] data) {
		String testDate="";
		for (int i = 0; i < data.length; i++) {
			int v = data[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				testDate += "0";
			}
			testDate += hv + " ";
		}
		Log.v(Tag, testDate);
	}
	
	
}
