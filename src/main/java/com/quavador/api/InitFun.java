/*
 * Carries four strings (an access code, a web prefix, a display value and an icon URL) between
 * Android components as a Parcelable. The values are set once by a constructor and read back
 * through getters. writeToParcel and the Parcel constructor must agree on field order, and CREATOR
 * lets Android rebuild instances from a Parcel.
 */
package com.quavador.api;

import android.os.Parcel;
import android.os.Parcelable;

public class InitFun implements Parcelable {
    private String AccessCode;
    private String WebPerfix;
    private String AppDisplay;
    private String IconUrl;

    public InitFun(String AccessCode, String Perfix, String AppDisplay, String IconUrl) {
        this.AccessCode = AccessCode;
        this.WebPerfix = Perfix;
        this.AppDisplay = AppDisplay;
        this.IconUrl = IconUrl;
    }

    /**
     * Reads the strings in exactly the order writeToParcel writes them, so reordering either side
     * would swap fields on restore.
     */
    public InitFun (Parcel source) {
        this.AccessCode = source.readString();
        this.WebPerfix = source.readString();
        this.AppDisplay = source.readString();
        this.IconUrl = source.readString();
    }

    public String getAccessCode() {
        return AccessCode;
    }

    public String getPerfix() {
        return WebPerfix;
    }

    public String getAppDisplay() {
        return AppDisplay;
    }

    public String getIconUrl() {
        return IconUrl;
    }

    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(AccessCode);
        dest.writeString(WebPerfix);
        dest.writeString(AppDisplay);
        dest.writeString(IconUrl);
    }

    /**
     * Android finds this public static field by the name CREATOR when unparceling, so it must keep
     * that name.
     */
    public static final Creator<InitFun> CREATOR = new Creator<InitFun>() {
        @Override
        public InitFun createFromParcel(Parcel in) {
            return new InitFun (in);
        }

        @Override
        public InitFun[] newArray(int size) {
            return new InitFun[size];
        }
    };
}
