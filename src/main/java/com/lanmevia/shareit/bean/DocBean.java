package com.lanmevia.shareit.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DocBean implements Parcelable {
    public int icon;
    public String title;
    public int progress;
    public int state;
    public String url;

    /**
     * Reads fields in the same order writeToParcel writes them: icon, title, progress, state, url.
     * Changing one order without the other shifts every later field.
     */
    protected DocBean(Parcel in) {
        icon = in.readInt();
        title = in.readString();
        progress = in.readInt();
        state = in.readInt();
        url = in.readString();
    }

    public DocBean() {
        super();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(icon);
        dest.writeString(title);
        dest.writeInt(progress);
        dest.writeInt(state);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DocBean> CREATOR = new Creator<DocBean>() {
        @Override
        public DocBean createFromParcel(Parcel in) {
            return new DocBean(in);
        }

        @Override
        public DocBean[] newArray(int size) {
            return new DocBean[size];
        }
    };
}
