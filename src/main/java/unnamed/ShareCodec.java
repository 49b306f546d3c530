/*
 * Turns share details into Base64 text codes and back. A wifi code carries a password and an
 * integer, and a device code carries a ClientInfo's ssid, userName and profile. Decoding returns
 * null instead of throwing when the input is null, the Base64 is bad, the marker is missing, the
 * field count is wrong or the number does not parse.
 */
package unnamed;

import android.util.Base64;
import android.util.Pair;

import com.lanmevia.shareit.bean.ClientInfo;

/**
 * 连接口令编码解码器
 */
public class ShareCodec {
    //wifi连接口令协议
    private static String formatWifiCode(String password, int risk) {
        // Example: password abc with risk 3 gives abcs-/t_3, which is then Base64-encoded.
        return password + "s-/t_" + risk;
    }


    public static String encodeWifiCode(String password, int risk) {
        return Base64.encodeToString(formatWifiCode(password, risk).getBytes(), Base64.NO_WRAP);
    }

    public static Pair<String, Integer> decodeWifiCode(String code) {
        if (code == null) return null;
        byte[] bytes = new byte[0];
        Exception ex = null;
        try {
            bytes = Base64.decode(code, Base64.DEFAULT);
        } catch (Exception e) {
            ex = e;
        }
        if (ex == null) {
            String str = new String(bytes);
            if (str.contains("s-/t_")) {
                // split takes a regex, but the separator has no special characters and so matches
                // literally. A password containing the separator yields three or more parts and is
                // rejected, while an empty password still decodes as an empty string.
                String[] strings = str.split("s-/t_");
                if (strings.length == 2) {
                    try {
                        Integer risk = Integer.parseInt(strings[1]);
                        return Pair.create(strings[0], risk);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    public static String encodeDeviceCode(ClientInfo setting) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("share_files_BT_").append("/");
        buffer.append(setting.ssid).append("/");
        buffer.append(setting.userName).append("/");
        buffer.append(setting.profile);
        // DEFAULT adds line breaks to long output, which decoding with DEFAULT accepts. Example:
        // ssid A, userName B and profile 2 encode share_files_BT_/A/B/2.
        return Base64.encodeToString(buffer.toString().getBytes(), Base64.DEFAULT);
    }

    public static ClientInfo decodeDeviceCode(String code) {
        if (code == null) return null;
        byte[] bytes = new byte[0];
        Exception ex = null;
        try {
            bytes = Base64.decode(code, Base64.DEFAULT);
        } catch (Exception e) {
            ex = e;
        }
        if (ex == null) {
            String str = new String(bytes);
            if (str.startsWith("share_files_BT_")) {
                String[] strings = null;
                // Text holding two backslashes in a row is split at every single backslash,
                // otherwise at '/'. Either way exactly four fields are needed, so a separator
                // inside ssid or userName makes decoding return null.
                if (str.contains("\\\\")) {
                    strings = str.split("\\\\");
                } else {
                    strings = str.split("/");
                }
                if (strings.length == 4) {
                    ClientInfo deviceSetting = new ClientInfo();
                    deviceSetting.ssid = strings[1];
                    deviceSetting.userName = strings[2];
                    try {
                        deviceSetting.profile = Integer.parseInt(strings[3]);
                    } catch (Exception e) {
                        return null;
                    }
                    return deviceSetting;
                }
            }
        }
        return null;
    }
}
