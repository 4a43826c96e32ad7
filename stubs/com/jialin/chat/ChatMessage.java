/*
 * Stand-in for the com.jialin.chat library, which no package registry serves: a small working chat
 * view written from this app's callers (ChatDBUtil, InCallActivity).
 */
package com.jialin.chat;

import java.util.Date;

/** One chat message. type: 0 text, 1 image, 2 face; state: 0 sending, 1 sent, 2 failed. */
public class ChatMessage {
	private final int type;
	private int state;
	private final String fromUserName;
	private final String fromUserAvatar;
	private final String toUserName;
	private final String toUserAvatar;
	private String content;
	private final Boolean isSend;
	private final Boolean sendSucces;
	private final Date time;

	public ChatMessage(int type, int state, String fromUserName, String fromUserAvatar, String toUserName,
			String toUserAvatar, String content, Boolean isSend, Boolean sendSucces, Date time) {
		this.type = type;
		this.state = state;
		this.fromUserName = fromUserName;
		this.fromUserAvatar = fromUserAvatar;
		this.toUserName = toUserName;
		this.toUserAvatar = toUserAvatar;
		this.content = content;
		this.isSend = isSend;
		this.sendSucces = sendSucces;
		this.time = time;
	}

	public int getType() {
		return type;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getFromUserName() {
		return fromUserName;
	}

	public String getFromUserAvatar() {
		return fromUserAvatar;
	}

	public String getToUserName() {
		return toUserName;
	}

	public String getToUserAvatar() {
		return toUserAvatar;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Boolean getIsSend() {
		return isSend;
	}

	public Boolean getSendSucces() {
		return sendSucces;
	}

	public Date getTime() {
		return time;
	}
}
