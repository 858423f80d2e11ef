/*
 * Holds the integer user-type codes, maps each code to a display label and maps a kind number onto
 * a code.
 */
package nortador.frame.config;

/**
 * 用户类型
 * 
 */
public final class UserType {
	public final static int	UT_Unknown	= 0;
	public final static int	UT_YDT		= 1;
	public final static int	UT_CET		= 2;
	public final static int	UT_HET		= 3;
	public final static int	UT_SL		= 4;

	public static String toString(int usertype) {
		String value;
		switch (usertype) {
		case UT_YDT:
			value = "一点通";
			break;
		case UT_CET:
			value = "车主";
			break;
		case UT_HET:
			value = "货主";
			break;
		case UT_SL:
			value = "专线货主";
			break;
		default:
			value = "未知";
			break;
		}
		return value;
	}

	public static boolean isCET(int usertype) {
		return usertype == UT_CET;
	}

	/**
	 * Kinds 2 to 4 keep the same number, 0 and 1 both become UT_YDT, and any other kind, such as 5
	 * or -1, becomes UT_Unknown.
	 */
	public static int KindToUserType(int kind) {
		int value;
		switch (kind) {
		case 2:
			value = UT_CET;
			break;
		case 3:
			value = UT_HET;
			break;
		case 4:
			value = UT_SL;
			break;
		case 0:
		case 1:
			value = UT_YDT;
			break;
		default:
			value = UT_Unknown;
			break;
		}
		return value;
	}
}
