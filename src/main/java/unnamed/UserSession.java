/*
 * Creates a single holder lazily on the first getInstance() call; it keeps the current UserInfo,
 * which stays null until setUserInfo() is called.
 */
package unnamed;

import share_files.com.sharesdk.sockets.UserInfo;

public class UserSession {
    private static UserSession instance;
    private UserInfo userInfo;

    private UserSession() {}

    public static UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }
        return instance;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
