/*
 * Plain data holder for one nearby entry; CAT_CAR (1) and CAT_SITE (2) are the two cat codes
 * declared here.
 */
package phb.cet.model;

public class NearbyItem {
	public static final int CAT_SITE = 2;
	public static final int CAT_CAR = 1;
	public int cat;
	public String ident;
	public String name;
	public long time;
	public long time_long;
	public int loc;
	public int status;
	public int nameauth;
	public int carauth;
	public float len;
	public float load;
	public int distance;
	public int[] extdir;
}
