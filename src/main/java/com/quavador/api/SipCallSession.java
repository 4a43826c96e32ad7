/*
 * Holds the state of one call as SipService broadcasts it, and writes it to and reads it from a
 * Parcel field by field.
 */
package com.quavador.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One SIP call as the service sees it. States: 0 null, 1 calling, 2 incoming, 3 early,
 * 4 connecting, 5 confirmed, 6 disconnected. Media status 2 is local hold.
 */
public class SipCallSession implements Parcelable {
	/**
	 * Stays -1 until SipService assigns a call id.
	 */
	public int callId = -1;
	public int callState = 0;
	public int mediaStatus = 0;
	public String remoteContact;
	public boolean incoming;
	/**
	 * Wall-clock milliseconds when the call was created, unlike connectStart.
	 */
	public long callStart;
	/** On SystemClock.elapsedRealtime's base, as a Chronometer reads it. */
	public long connectStart;
	public boolean mediaHasVideo;
	public boolean recording;
	public boolean sasVerified;
	public String sas;
	/**
	 * The SIP status the call ended with, such as 487 after a cancel or 603 after a decline.
	 */
	public int lastStatusCode;
	/**
	 * Stays -1 until the call is tied to a stored account's id.
	 */
	public long accId = -1;

	public SipCallSession() {
	}

	public int getCallId() {
		return callId;
	}

	public int getCallState() {
		return callState;
	}

	public int getMediaStatus() {
		return mediaStatus;
	}

	public String getRemoteContact() {
		return remoteContact;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public long getCallStart() {
		return callStart;
	}

	public long getConnectStart() {
		return connectStart;
	}

	public boolean mediaHasVideo() {
		return mediaHasVideo;
	}

	public boolean isRecording() {
		return recording;
	}

	public boolean isLocalHeld() {
		return mediaStatus == 2;
	}

	public boolean isAfterEnded() {
		// True both before a call starts (0) and after it ends (6).
		return callState == 0 || callState == 6;
	}

	public boolean isBeforeConfirmed() {
		// Covers calling, incoming, early and connecting: every state before the call is
		// confirmed.
		return callState >= 1 && callState <= 4;
	}

	public boolean isOngoing() {
		return callState == 5;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(callId);
		dest.writeInt(callState);
		dest.writeInt(mediaStatus);
		dest.writeString(remoteContact);
		dest.writeInt(incoming ? 1 : 0);
		dest.writeLong(callStart);
		dest.writeLong(connectStart);
		dest.writeInt(mediaHasVideo ? 1 : 0);
		dest.writeInt(recording ? 1 : 0);
		dest.writeInt(sasVerified ? 1 : 0);
		dest.writeString(sas);
		dest.writeInt(lastStatusCode);
		dest.writeLong(accId);
	}

	/**
	 * Reads fields in the same order writeToParcel wrote them.
	 */
	public SipCallSession(Parcel in) {
		callId = in.readInt();
		callState = in.readInt();
		mediaStatus = in.readInt();
		remoteContact = in.readString();
		incoming = in.readInt() != 0;
		callStart = in.readLong();
		connectStart = in.readLong();
		mediaHasVideo = in.readInt() != 0;
		recording = in.readInt() != 0;
		sasVerified = in.readInt() != 0;
		sas = in.readString();
		lastStatusCode = in.readInt();
		accId = in.readLong();
	}

	public static final Creator<SipCallSession> CREATOR = new Creator<SipCallSession>() {
		@Override
		public SipCallSession createFromParcel(Parcel in) {
			return new SipCallSession(in);
		}

		@Override
		public SipCallSession[] newArray(int size) {
			return new SipCallSession[size];
		}
	};
}
