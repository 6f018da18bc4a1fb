/*
 * Keeps authentication data in memory, keyed by kind and realm joined with '$'. For example, kind
 * "k" and realm "r" are stored under "k$r".
 */
package org.tmatesoft.translator.command;

import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorage;

class ImportAuthStorage implements ISVNAuthenticationStorage {

	private Map data;
	/**
	 * Stored by the constructor, but the storage methods shown here do not use it.
	 */
	final ImportCommand command;

	ImportAuthStorage(ImportCommand ImportCommand) {
		command = ImportCommand;
		data = new HashMap();
	}

	public void putData(String kind, String realm, Object data) {
		this.data.put(kind + '$' + realm, data);
	}

	public Object getData(String kind, String realm) {
		return data.get(kind + '$' + realm);
	}

}
