package com.baidu.mapapi.map.offline;

/**
 * Stand-in for the Baidu map SDK's MKOLUpdateElement: the state of a downloaded or downloading
 * offline map package. The stand-in has none.
 */
public class MKOLUpdateElement {
	public static final int DOWNLOADING = 1;

	public int cityID;
	public int status;
	public int ratio;
	public boolean update;
	public int serversize;
}
