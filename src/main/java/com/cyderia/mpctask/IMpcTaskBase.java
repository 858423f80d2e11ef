/*
 * Contract for posting MpcTaskBase.MpcExecObj items, counting them and clearing them.
 */
package com.cyderia.mpctask;

public interface IMpcTaskBase {

	int getCount();
	void post(MpcTaskBase.MpcExecObj item);
	void clear();
	
}
