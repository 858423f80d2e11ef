/*
 * Holds integer device-type codes, the code this build targets, and a mutable current device type
 * that starts unknown.
 */
package nortador.ver;

public final class Base {
    // 设备类型
    final static public int DEV_HYSJ = 0;
    final static public int DEV_HYHZ = 1;
    final static public int DEV_WLSJ = 2;
    final static public int DEV_WLHZ = 3;
    final static public int DEV_CET = 4;
    final static public int DEV_HET = 5;

    // 当前版本对应的设备类型
    final static public int ver = DEV_CET;
    final static public int DEV_Unknown = -1;
    /**
     * Stored as a non-final byte, so assigned codes must fit within -128 to 127.
     */
    public static byte DevType = DEV_Unknown;
}
