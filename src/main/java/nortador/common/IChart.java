package nortador.common;

import android.content.Context;
import android.content.Intent;

import java.util.Date;

public interface IChart {
	/**
	 * 报表名称
	 * @return
	 */
	public String getName() ;
	/**
	 * 报表描述
	 * @return
	 */
	public String getDesc() ;
	/**
	 * 执行报表
	 * @param context
	 * @return
	 */
	public Intent execute(Context context) ;
	
	/**
	 * 执行报表
	 * @param context
	 * @param begin 开始日期
	 * @param end 结束日期
	 * @return
	 */
	public Intent execute(Context context,Date begin,Date end) ;
}
