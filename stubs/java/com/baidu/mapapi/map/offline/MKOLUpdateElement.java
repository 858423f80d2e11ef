package com.baidu.mapapi.map.offline;

/**
 * Stand-in for the Baidu map SDK's MKOLUpdateElement: the state of a downloaded or downloading
 * offline map package (ratio: percent downloaded).
 */
public class MKOLUpdateElement {
	public static final int DOWNLOADING = 1;
	public static final int SUSPENDED = 3;
	public static final int FINISHED = 4;

	public int cityID;
	public int status;
	public int ratio;
	public boolean update;
	public int serversize;
}
