/*
 * Declares accessors for a server string and the user's location ID, match and name.
 */
package com.cyderia.mpctask;

public interface IMpcService {
	String getSvr();
	int getUserLocID();
	int getUserLocMatch();
	String getUserLocName();
}
