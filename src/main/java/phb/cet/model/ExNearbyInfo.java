/*
 * Plain data holder of contact, title, category, address and car number fields.
 */
package phb.cet.model;

public class ExNearbyInfo {
	public String mobile;
	public String user;
	public String title;
	public int cat;
	public String addr;
	public String carno;
}
