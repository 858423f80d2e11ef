/*
 * Plain data holder for a car's state flag, its mobile string and an int array.
 */
package phb.cet.model;

public class CarState {
	public int[] expdir;
	public String mobile;
	public boolean carState;
}
