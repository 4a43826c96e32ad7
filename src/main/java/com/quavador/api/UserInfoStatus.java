/*
 * Holds a user's session and call state as public mutable fields and lets Android pass it between
 * components as a Parcelable. A Parcel stores no field names, so writeToParcel and the Parcel
 * constructor must handle the same fields in the same order with the same types. CREATOR connects
 * the constructor to the platform.
 */
package com.quavador.api;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfoStatus implements Parcelable {

	public String _UserID;
	public String _Phone;
	public String _MAC;
	public String _CurAccessCode;
	public String _CurPrefix;
	/**
	 * Defaults to a page in the app's assets, so a new object never starts with a null URL.
	 */
	public String _CurUrl = "file:///android_asset/loading.html";
	public int _startMode = 0;
	public int _SessionType = 1;
	
	public int _ReconCount = 0;
	public boolean _CallStatus = false;
	public boolean _IncallStart = false;
	public boolean _CallIngNotify = false;
	
	public String _SessionID;
	public String _VoipNo;
	public int _Counter = 0;
	public int _pingCounter = 0;
	
	
	public UserInfoStatus()
    {
    }
	
   
    @Override
    public int describeContents()
    {
        return 0;
    }
	
	@Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(_UserID);
        dest.writeString(_Phone);
        dest.writeString(_MAC);
        dest.writeString(_CurAccessCode);
        dest.writeString(_CurPrefix);
        dest.writeString(_CurUrl);
        dest.writeInt(_startMode);
        dest.writeInt(_SessionType);
        dest.writeInt(_ReconCount);
        // Each flag is written as an int, 1 for true and 0 for false. The reader treats any
        // nonzero int as true.
        dest.writeInt(_CallStatus ? 1 : 0);
        dest.writeInt(_IncallStart ? 1 : 0);
        dest.writeInt(_CallIngNotify ? 1 : 0);
        dest.writeString(_SessionID);
        dest.writeString(_VoipNo);
        dest.writeInt(_Counter);
        dest.writeInt(_pingCounter);
    }
	
	/**
	 * The platform finds this static field by its name to rebuild instances. newArray only
	 * allocates an array whose slots are all null.
	 */
	static public final Parcelable.Creator<UserInfoStatus> CREATOR = new Parcelable.Creator<UserInfoStatus>()
    {

        @Override
        public UserInfoStatus createFromParcel(Parcel source)
        {
            return new UserInfoStatus(source);
        }

        @Override
        public UserInfoStatus[] newArray(int size)
        {
            return new UserInfoStatus[size];
        }
    
    };
    
	/**
	 * Reads the fields in the order writeToParcel wrote them. A new field must go at the same
	 * position in both methods, or every later value lands in the wrong field.
	 */
	public UserInfoStatus(Parcel source)
    {
        _UserID = source.readString();
        _Phone = source.readString();
        _MAC = source.readString();
        _CurAccessCode = source.readString();
        _CurPrefix = source.readString();
        _CurUrl = source.readString();
        _startMode = source.readInt();
        _SessionType = source.readInt();
        _ReconCount = source.readInt();
        _CallStatus = source.readInt() != 0;
        _IncallStart = source.readInt() != 0;
        _CallIngNotify = source.readInt() != 0;
        _SessionID = source.readString();
        _VoipNo = source.readString();
        _Counter = source.readInt();
        _pingCounter = source.readInt();
        
    }
    
}
