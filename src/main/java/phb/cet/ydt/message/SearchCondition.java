/*
 * Holds one search request and renders it as a one-line summary for display. A request is a
 * category number, lists of origin and destination location IDs, and free-text conditions. The
 * four-argument constructor copies each list into a new ArrayList, while the setters store the
 * caller's list as given. The no-argument constructor and the setters let fastjson rebuild
 * instances from stored JSON.
 */
package phb.cet.ydt.message;

import java.util.ArrayList;
import java.util.List;

import phb.cet.ydt.utils.MpcService;

public class SearchCondition
{
	private int cat;
	private List<Integer> fromList;
	private List<Integer> toList;
	private List<String> conditionList;
	
	public SearchCondition()
	{	
	}
	
	/**
	 * 
	 * @param cat 类型
	 * @param fromList 发布省份
	 * @param toList 目的省份
	 * @param conditionList 其它条件
	 */
	public SearchCondition(int cat, List<Integer> fromList, List<Integer> toList, List<String> conditionList)
	{
		this.cat = cat;
		this.fromList = new ArrayList<Integer>();
		this.fromList.addAll(fromList);
		this.toList = new ArrayList<Integer>();
		this.toList.addAll(toList);
		this.conditionList = new ArrayList<String>();
		this.conditionList.addAll(conditionList);
	}

	public int getCat()
	{
		return cat;
	}

	public void setCat(int cat)
	{
		this.cat = cat;
	}

	public List<Integer> getFromList()
	{
		return fromList;
	}

	public void setFromList(List<Integer> fromList)
	{
		this.fromList = fromList;
	}

	public List<Integer> getToList()
	{
		return toList;
	}

	public void setToList(List<Integer> toList)
	{
		this.toList = toList;
	}

	public List<String> getConditionList()
	{
		return conditionList;
	}

	public void setConditionList(List<String> conditionList)
	{
		this.conditionList = conditionList;
	}
	
	
	@Override
	public String toString()
	{
		// Example: cat 2, from [a], an empty to list and conditions ["x","y"] give "[货源] [nameOfA]
		// → [全国] [x y]". A cat other than 1 or 2 adds no label, so the text then starts with a
		// space.
		StringBuilder builder = new StringBuilder();
		if(this.cat == 1)
		{
			builder.append("[车源]");
		}
		else if(this.cat == 2)
		{
			builder.append("[货源]");
		}
		builder.append(" [");
		if(fromList.size() > 0)
		{
			for(Integer from : fromList)
			{
				builder.append(MpcService.locIdToName2(from)).append(" ");
			}
			// Removes the space appended after the last name. This only runs when the loop ran, so
			// the bracket is never deleted.
			builder.deleteCharAt(builder.length() - 1);
		}
		else
		{
			builder.append("全国");
		}
		builder.append("] → [");
		if(toList.size() > 0)
		{
			for(Integer to : toList)
			{
				builder.append(MpcService.locIdToName2(to)).append(" ");
			}
			builder.deleteCharAt(builder.length() - 1);
		}
		else
		{
			builder.append("全国");
		}
		builder.append("] ");
		// An empty condition list adds no bracket at all, leaving the summary ending in a space.
		if(conditionList.size() > 0)
		{
			builder.append("[");
			for(String condition : conditionList)
			{
				builder.append(condition).append(" ");
			}
			builder.deleteCharAt(builder.length() - 1);
			builder.append("]");
		}
		return builder.toString();
	}
}
