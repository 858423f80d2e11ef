package nortador.frame.config;

public final class UserLevel {
	public static final int UL_FREE = 3;
	public static final int UL_L0 = 0;
	public static final int UL_L1 = 1;
	public static final int UL_L2 = 2;

	public static final int UL_Unknown = -1;

	/**
	 * 根据 UserType 和 UserLevel 生成可显示的字符串<br>
	 * 
	 * @param usertype
	 *            用户类型, 仅 2 时生成级别字符串
	 * @param level
	 *            级别
	 * @return 根据不同的情况, 可能返回 (中级), 或是空
	 */
	public static String toString(int usertype, int level) {
		String rtn = "";
		// Only usertype 2 gets a label. Levels 3 (UL_FREE) and 4 share the trial label, and any
		// other level, UL_Unknown included, gets the unknown label.
		if (usertype == 2) {
			switch (level) {
			case UserLevel.UL_FREE:
			case 4:
				rtn = "(体验版)";
				break;
			case UserLevel.UL_L0:
				rtn = "(初级)";
				break;
			case UserLevel.UL_L1:
				rtn = "(中级)";
				break;
			case UserLevel.UL_L2:
				rtn = "(高级)";
				break;
			default:
				rtn = "(未知类型)";
			}
		}
		return rtn;
	}
}
