/*
 * Gives each kind of request a fixed integer code in three blocks, 11 to 21, 201 to 213 and 301 to
 * 303, and getIndex is the only way to read the code.
 */
package nortador.frame.cethet;

/**
 * 请求类型（操作码）。getIndex() 是写入请求帧的 RequestType。
 * 登录前 DevType 为 -1，此时大于 199 的类型会被拒绝（YxdNetExecuteObj），所以登录用的类型必须不大于 199。
 * 0x69、0x6B 是 Config 中 HTTP 代理请求的固定类型，这里不再使用。
 */
public enum MsgRequestType {
	cs_User_Login(11),
	cs_User_ExitLogin(12),
	cs_User_ModifIcon(13),
	cs_User_UpdateState(14),
	cs_User_QueryLocation(15),
	cs_User_Heart(16),
	cs_User_TcpHeart(17),
	cs_User_FindUser(18),
	cs_User_SendMsg(19),
	cs_User_GetMsg(20),
	cs_Phone_GetNearUser(21),

	cs_LBMP_Car_GetList(201),
	cs_LBMP_Car_GetEx(202),
	cs_LBMP_Car_Add(203),
	cs_LBMP_Car_Update(204),
	cs_LBMP_Car_Delete(205),
	cs_LBMP_Car_SvrReg(206),
	cs_LBMP_Car_SvrGetState(207),
	cs_LBMP_Car_SvrMapLoc(208),
	cs_LBMP_Car_SvrGpsLoc(209),
	cs_LBMP_GetShareCar(210),
	cs_Car_Update(211),
	cs_Car_GetLastData(212),
	cs_Car_GetDatasForMobile(213),

	cs_CacheData_Get(301),
	cs_CacheData_Put(302),
	cs_RespEvent_AddToCars(303);

	private final int index;

	/**
	 * Each code is stored per constant rather than taken from the ordinal, so reordering or
	 * inserting constants leaves the codes sent unchanged.
	 */
	private MsgRequestType(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
