/*
 * Carries the three audio routing flags across processes, packed into one int in the parcel.
 */
package com.quavador.api;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaState implements Parcelable {
	public boolean isMicrophoneMute;
	public boolean isSpeakerphoneOn;
	public boolean isBluetoothScoOn;

	public MediaState() {
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MediaState)) {
			return false;
		}
		MediaState m = (MediaState) o;
		return m.isMicrophoneMute == isMicrophoneMute && m.isSpeakerphoneOn == isSpeakerphoneOn
				&& m.isBluetoothScoOn == isBluetoothScoOn;
	}

	@Override
	public int hashCode() {
		// Each flag sets its own bit: mute 1, speaker 2, Bluetooth 4. So mute plus speaker gives
		// 3, and equal states always give equal values.
		return (isMicrophoneMute ? 1 : 0) + (isSpeakerphoneOn ? 2 : 0) + (isBluetoothScoOn ? 4 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parcel holds this bit mask, and createFromParcel unpacks the same bits, so both must
		// keep the same assignment.
		dest.writeInt(hashCode());
	}

	public static final Creator<MediaState> CREATOR = new Creator<MediaState>() {
		@Override
		public MediaState createFromParcel(Parcel in) {
			int bits = in.readInt();
			MediaState m = new MediaState();
			m.isMicrophoneMute = (bits & 1) != 0;
			m.isSpeakerphoneOn = (bits & 2) != 0;
			m.isBluetoothScoOn = (bits & 4) != 0;
			return m;
		}

		@Override
		public MediaState[] newArray(int size) {
			return new MediaState[size];
		}
	};
}
