/*
 * One search result record whose public fields fastjson fills, convertible into an MpcTask message
 * item. Its time string is parsed into epoch milliseconds with the "yyyy-MM-dd HH:mm:ss" pattern.
 * That value feeds both the conversion and the display text from getTimeView.
 */
package phb.cet.ydt.message;

import com.cyderia.mpctask.MpcTask;

import java.io.Serializable;
import java.text.SimpleDateFormat;

import nortador.citydata.CityData;

public class SearchItem implements Serializable
{
	private static final long serialVersionUID = 5801991890431931005L;
	public static final int SOURCE_CAR = 1;
	public static final int SOURCE_GOODS = 2;
	
	public long id;
	public int cat;
	public int from;
	public int to;
	public String content;
	public String time;
	public String usrreg;
	public int put;
	public int distance_motorway;
	public int distance;
	public int usrmsgcount;
	public String toex;
	public int usridchecked;
	private boolean isOut;
	private int hash;
	
	public void setOut(boolean isOut)
	{
		this.isOut = isOut;
	}
	
	public boolean isOut()
	{
		return isOut;
	}
	
	public void setHash(int hash)
	{
		this.hash = hash;
	}
	
	public int getHash()
	{
		return this.hash;
	}
	
	public MpcTask.MpcMsgItem toMpcMsgItem()
	{
		MpcTask.MpcMsgItem item = new MpcTask.MpcMsgItem();
		item.id = this.id;
		item.cat = this.cat;
		// from, to and put pass through CityData.getDecodeID, while the other fields are copied as
		// they are.
		item.from = CityData.getDecodeID(this.from);
		item.to = CityData.getDecodeID(this.to);
		item.content = this.content;
		item.put = CityData.getDecodeID(this.put);
		item.time = formatTime();
		// vc is true only when usridchecked equals exactly 1.
		item.vc = (this.usridchecked == 1);
		return item;
	}
	
	/**
	 * Parses in the device's default time zone. A null or non-matching string prints a stack trace
	 * and yields 0.
	 */
	private long formatTime()
	{
		long time = 0;
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			time = sdf.parse(this.time).getTime();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return time;
	}
	
	public String getTimeView()
	{
		return MpcTask.getTimeView(formatTime());
	}
}
