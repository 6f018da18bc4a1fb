/*
 * Holds a daemon's process id, port, IP address bytes and optional user, and reads or writes them
 * as up to four newline-separated lines. readFrom overwrites this object's fields from a reader
 * and returns it, and writeTo emits the same layout, so a written record reads back equal. The
 * address is kept as raw bytes and written as decimal octets joined by colons, for 4-byte and
 * 16-byte addresses alike.
 */
package org.tmatesoft.translator.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Represents a daemon info
 * daemon file format:     
 * [line 1] 	--> pid
 * [line 2]	--> port
 * [line 3] 	--> address
 * [line 4] 	--> user
 * 
 */

public class DaemonInfo {
	private int pid;
	private int port;
	private byte[] address;
	private String user;
	
	public DaemonInfo(int pid, int port, byte[] address, String user) {
		this.pid = pid;
		this.port = port;
		// A null address becomes an empty array so getAddress never returns null; such an object
		// fails isValid, so writeTo rejects it.
		if (address == null) {
			address = new byte[0];
		}
		this.address = address;
		this.user = user;
	}
	
	@NotNull
	public DaemonInfo readFrom(@NotNull BufferedReader reader)throws IOException {
		String pidS = reader.readLine();
		String portS = reader.readLine();
		String addressS = reader.readLine();
		String userS = reader.readLine();
		// The first three lines are required; a missing user line leaves user null.
		if (addressS == null || pidS == null || portS == null) {
			throw new IOException(String.format("error parsing address daemon info (%s, %s, %s)", pidS, portS, addressS));
		}		
		try {
			// pid and port are assigned before the address is checked, so a failure on the address
			// line leaves them already overwritten.
			pid = Integer.parseInt(pidS);
			port = Integer.parseInt(portS);
		} catch (NumberFormatException nfe) {
			throw new IOException(String.format("error parsing pid (%s), and port (%s)", pidS, portS));
		}
		List<String> addressSplit = new ArrayList<String>();
		// StringTokenizer drops empty tokens, so '127::0:0:1' still splits into four parts.
		for(StringTokenizer tokenizer = new StringTokenizer(addressS, ":"); tokenizer.hasMoreTokens(); ) {
			addressSplit.add(tokenizer.nextToken());
		}		
		if (addressSplit.size() != 4 && addressSplit.size() != 16) {
			throw new IOException(String.format("error parsing address (%s)", addressS));
		}
		address = new byte[addressSplit.size()];
		for (int i = 0; i < addressSplit.size(); i++) {
			try {
				final int value = Integer.parseInt(addressSplit.get(i));
				// Keeps the low eight bits: '192' stores byte -64, which formatAddress prints back
				// as 192, and '300' stores 44.
				address[i] = (byte) (0xFF & value);
			} catch (NumberFormatException nfe) {
				throw new IOException(String.format("error parsing address (%s)", addressS));
			}
		}
		user = userS;
		return this;
	}
	
	@NotNull
	public DaemonInfo writeTo(@NotNull Writer writer) throws IOException {
		if (!isValid()) {
			throw new IOException(String.format("error writing pid (%s), and port (%s)", getPid(), getPort()));
		}
		writer.append(Integer.toString(getPid()));
		writer.append('\n');
		writer.append(Integer.toString(getPort()));
		writer.append('\n');
		// No newline follows the last line; with a null user the record ends after the address,
		// and readFrom then reads user back as null.
		writer.append(formatAddress());		
		if (user != null) {
			writer.append('\n');
			writer.append(user);
		}
		return this;
	}
	
	public int getPid() {
		return pid;
	}
	
	public int getPort() {
		return port;
	}
	
	public byte[] getAddress() {
		return address;
	}
	
	public String getUser() {
		return user;
	}
	
	public boolean isValid() {
		// A negative pid or port, or an address not 4 or 16 bytes long, is invalid.
		return getPort() >= 0 
				&& getPid() >= 0 
				&& (getAddress().length == 4 || getAddress().length == 16) ;  
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("pid=").append(Integer.toString(getPid())).append("; ");
		buffer.append("port=").append(Integer.toString(getPort())).append("; ");
		buffer.append("address=").append(formatAddress()).append("; ");
		buffer.append("user=").append(user);		
		return buffer.toString();
	}
	
	@Override
	public int hashCode() {		
		// Adds the signed address bytes, so equal arrays give equal hashes, as equals requires.
		int hashCode = getPid() + 17 * getPort();
		for (int i = 0; i < getAddress().length; i++) {
			hashCode += getAddress()[i] * 23;
		}
		if (user != null) {
			hashCode += 17 * user.hashCode();
		}		
		return hashCode;
	}
	
	@Override
	public boolean equals(Object obj) {
		// The exact-class test means an instance of a subclass is never equal to a DaemonInfo.
		if (null == obj || obj.getClass() != DaemonInfo.class) {
			return false;
		}
		final DaemonInfo daemonInfo = (DaemonInfo) obj;
		if (daemonInfo.pid != pid)
			return false;
		if (daemonInfo.port != port) {
			return false;
		}
		if (!Arrays.equals(this.getAddress(), daemonInfo.getAddress())) {				
			return false;
		}
		if (user != null) {			
			if (!user.equals(daemonInfo.user)) {
				return false;
			}
		} else if (daemonInfo.user != null) {
			return false;
		}		
		return true;
	}	

	private String formatAddress() {
		StringBuffer buffer = new StringBuffer();
		for(int i = 0; i < getAddress().length; i++) {
			if (i > 0) buffer.append(":");
			buffer.append(Integer.toString(getAddress()[i] & 0xFF));
		}
		return buffer.toString();
	}
}
