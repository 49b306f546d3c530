package unnamed;

public class ApkFileFilter {

    /**
     * DhcpInfo holds addresses with the first byte lowest: 0x0100A8C0 gives "192.168.0.1".
     */
    public static String intToIp(int ip) {
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }
}
