/*
 * Holds one user's profile as public fields, with a shallow clone and a stay length in days worked
 * out from the arrival date.
 */
package phb.data;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UserInfoRec implements java.lang.Cloneable 
{
	public int Icon = 0;
	public String RealName = null;
	public int CityCode = 0;
	public int Tag = 0;
	public boolean RealNameAuth = false;
	public String IdCardNo = null;
	public String XSZCardNo = null;
	public String img_CheTou = null;
	public String img_CheSheng = null;
	public String img_IdCard = null;
	public String img_XSZ = null;

	public String Tel = null;
	public String Phone = null;
	public int Level = 0;
	public String AgentTel = null;
	public String AgentSite = null;

	// 到达日期，格式 yyyy-MM-dd
	public String Arrive = null;
	// 停留时间，按天算
	public int getStayDay(){
		// Counts whole days from the local midnight of the Arrive date to now, truncated. The
		// result is 0 when Arrive is empty or cannot be parsed, and 1 when less than a day has
		// passed; for example, 60 hours after arrival gives 2.
		int day = 0;
		if(Arrive==null || "".equals(Arrive)){
			return day;
		}
		long arriveTime = convertTimeToLong(Arrive);
		if(arriveTime==0){
			//出现异常转换失败， 返回
			return day;
		}
		Calendar cal = Calendar.getInstance();
		long currentTime = cal.getTimeInMillis();
		day = (int)((currentTime-arriveTime)/(24*3600*1000));
		if(day == 0){
			day = 1;// 没到24小时按1天计算
		}
		return day;
	}
	
	private long convertTimeToLong(String arrive) {
		// 2014-01-01
		long time = 0;
		try{
			// A parse failure is logged and leaves the result at 0, which getStayDay treats as a
			// failed conversion.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date = sdf.parse(arrive);
			time = date.getTime();
		}catch(Exception e){
			e.printStackTrace();
		}
		return time;
	}

	@Override
	public Object clone ()throws CloneNotSupportedException{   
	    // Object.clone copies the fields shallowly, so both copies share the same String
	    // references.
	    return super.clone();   
	}  
}
