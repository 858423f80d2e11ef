package nortador.frame;

//返回状态
final public class MsgResponseCode {
	// -3: 远程服务器错误
	public static final int rq_ReSvrError = -3;
	// -2:session错误
	public static final int rq_SessionError = -2;
	// -1:远程服务器返回错误
	public static final int rq_Error = -1;
	// 0:未知错误
	public static final int rq_Done = 0;
	// 1:成功
	public static final int rq_OK = 1;
	// 2:用户验证错误
	public static final int rq_UesrError = 2;
	// 3:网络电源,或者服务器错误
	public static final int rq_NetError = 3;
	// 4:返回为空
	public static final int rq_Null = 4;
}
