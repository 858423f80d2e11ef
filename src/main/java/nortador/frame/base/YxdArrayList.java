package nortador.frame.base;

import java.util.ArrayList;

/**
 * The list type the app keeps its shared item lists in.
 */
public class YxdArrayList<E> extends ArrayList<E> {
	private static final long serialVersionUID = 1L;

	public YxdArrayList() {
		super();
	}
}
