/*
 * Describes a peer in the handshake: name, avatar index, IP and app version. It is Parcelable so
 * it can travel in the "get_user_info" broadcast. buildLocalInfoJson produces the local side of
 * the JSON exchanged by UserInfoClient and UserInfoHandler. Their parseUserInfo methods read back
 * the same five keys.
 */
package share_files.com.sharesdk.sockets;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import share_files.com.sharesdk.AppContext;

import unnamed.AppInfo;
import unnamed.Prefs;

/**
 * UserInfo
 */
public class UserInfo implements Parcelable {
    private String userName;
    private int avatar;
    private String userIp;

    private String appVersionName;//App版本名
    private int appVersionCode;//App版本号

    public UserInfo() {

    }

    public UserInfo(String userName, int avatar, String userIp, String appVersionName, int appVersionCode) {
        this.userName = userName;
        this.avatar = avatar;
        this.userIp = userIp;
        this.appVersionName = appVersionName;
        this.appVersionCode = appVersionCode;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them: string, int, string,
     * string, int. Otherwise the values shift between fields.
     */
    protected UserInfo(Parcel in) {
        userName = in.readString();
        avatar = in.readInt();
        userIp = in.readString();
        appVersionName = in.readString();
        appVersionCode = in.readInt();
    }

    /**
     * The Creator is required by Parcelable so the receiver of the broadcast can rebuild the
     * object from the Parcel.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    public String getUserIp() {
        return userIp;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userName);
        dest.writeInt(avatar);
        dest.writeString(userIp);
        dest.writeString(appVersionName);
        dest.writeInt(appVersionCode);
    }

    /**
     * Builds the local peer's JSON with the given IP. The keys must match those read by
     * parseUserInfo in both UserInfoClient and UserInfoHandler.
     */
    public static String buildLocalInfoJson(String ip) {
        int code = AppInfo.getVersionCode(AppContext.getContext());
        String versionName = AppInfo.getVersionName(AppContext.getContext());
        // The device model is used when no user name is stored, and avatar 0 is used when none is
        // stored.
        String name = Prefs.getString2("user_name", Build.MODEL);
        int avatar = Prefs.getInt2("profile", 0);

        JSONObject object = new JSONObject();
        try {
            object.put("versionCode", code);
            object.put("versionName", versionName);
            object.put("userName", name);
            object.put("avatar", avatar);
            object.put("ip", ip);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This is reached only when a put throws a JSONException. The empty result then fails to
        // parse on the peer side, and the peer gets null info.
        return "";
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "userName='" + userName + '\'' +
                ", userAvatar=" + avatar +
                ", userIp='" + userIp + '\'' +
                ", userAppVersionName='" + appVersionName + '\'' +
                ", userAppVersionCode=" + appVersionCode +
                '}';
    }
}
