/*
 * Holds the cell records gathered for positioning: each has cell ID, MCC, MNC, LAC, a type label
 * and coordinates that stay Integer.MAX_VALUE until a reader sets them.
 */
package nortador.lbs;

import java.util.ArrayList;
import java.util.List;

/// <summary>当前项目需要的自定义定位信息</summary>
public final class YxdLocationInfo {
	/**
	 * 基站信息类
	 */
	public static class CellIDInfo {
		/** 基站Id */
		public int cellId;
		/** 移动国家代码（中国的为460） */
		public int MCC;
		/** 移动网络号码（中国移动为00) */
		public int MNC;
		/** 位置区域码 */
		public int LAC;
		/** 信号类型,GSM/CDMA */
		public String TYPE;
		/** 基站纬度 */
		public int LAT = Integer.MAX_VALUE;
		/** 基站经度 **/
		public int LNG = Integer.MAX_VALUE;
	}

	/// <summary>当前项目需要的自定义定位信息</summary>
	public YxdLocationInfo(){}
	
	public List<CellIDInfo> infoList = new ArrayList<CellIDInfo>();
}
