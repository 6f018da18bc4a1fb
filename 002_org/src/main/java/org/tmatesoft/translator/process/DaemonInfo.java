/*
 * Holds the pid, port, IP address bytes and optional user of a background process, and converts
 * them to and from the line-based pid file text. The format is pid, port, then the address as
 * colon-separated decimal octets, then the user line, written without a trailing newline; readFrom
 * parses that format back into the same object.
 */
package org.tmatesoft.translator.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class DaemonInfo {

    private int pid;
    private int port;
    private byte[] address;
    private String user;

    public DaemonInfo(int pid, int port, byte[] address, String user) {
        super();
        this.pid = pid;
        this.port = port;
        // A null address becomes an empty array so getAddress and formatAddress never see null; an
        // empty address fails isValid.
        this.address = address != null ? address : new byte[] {};
        this.user = user;
    }

    /**
     * Fills this object in place and returns it. The user line is optional: a file with only three
     * lines leaves user null, while a missing pid, port or address line throws.
     */
    public DaemonInfo readFrom(BufferedReader reader) throws IOException {
        final String pidStr = reader.readLine();
        final String portStr = reader.readLine();
        final String addressStr = reader.readLine();
        final String userStr = reader.readLine();

        if (addressStr == null || pidStr == null || portStr == null) {
            throw new IOException(String.format("error parsing address daemon info (%s, %s, %s)", pidStr, portStr, addressStr));
        }
        try {
            this.pid = Integer.parseInt(pidStr);
            this.port = Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            throw new IOException(String.format("error parsing pid (%s), and port (%s)", pidStr, portStr));
        }
        // Only the colon split counts: '127:0:0:1' yields 4 octets, and an IPv6 address needs all
        // 16 octets spelled out in decimal, so '::1' (one token, since empty tokens are skipped)
        // is rejected.
        final List<String> octets = new ArrayList<String>();
        final StringTokenizer tokenizer = new StringTokenizer(addressStr, ":");
        while (tokenizer.hasMoreTokens()) {
            octets.add(tokenizer.nextToken());
        }
        //either IPV6 or IPV4 address
        if (octets.size() != 4 && octets.size() != 16) {
            throw new IOException(String.format("error parsing address (%s)", addressStr));
        }
        this.address = new byte[octets.size()];
        for (int i = 0; i < octets.size(); i++) {
            try {
                // Each octet is masked to its low 8 bits, so 255 is stored as byte -1 and 300 as
                // 44; formatAddress masks again and prints 255.
                this.address[i] = (byte) (Integer.parseInt(octets.get(i)) & 0xff);
            } catch (NumberFormatException e) {
                throw new IOException(String.format("error parsing address (%s)", addressStr));
            }
        }
        this.user = userStr;
        return this;
    }

    public DaemonInfo writeTo(Writer writer) throws IOException {
        // Invalid info is refused before anything is written, so a pid of -1 or a 5-byte address
        // never reaches the file.
        if (!isValid())
            throw new IOException(String.format("error writing pid (%s), and port (%s)", getPid(), getPort()));
        writer.append(Integer.toString(getPid())).append('\n');
        writer.append(Integer.toString(getPort())).append('\n');
        writer.append(formatAddress());
        if (user != null)
            writer.append('\n').append(user);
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
        return getPort() >= 0 && getPid() >= 0 && (getAddress().length == 4 || getAddress().length == 16);
    }

    @Override
    public String toString() {
        return "pid=" + Integer.toString(getPid()) + "; port=" + Integer.toString(getPort()) +
                "; address=" + formatAddress() + "; user=" + user;
    }

    @Override
    public int hashCode() {
        // Address bytes add in as signed values, e.g. an octet of 255 contributes -23; equal
        // objects still hash equally because equals compares the same four fields.
        int hashCode = getPid() + 17*getPort();
        for (int i = 0; i < getAddress().length; i++) {
            hashCode += getAddress()[i]*23;
        }
        if (user != null) {
            hashCode += 17*user.hashCode();
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object object) {
        // Requires the exact class, so a subclass instance never equals a DaemonInfo.
        if (object == null || object.getClass() != DaemonInfo.class) {
            return false;
        }
        final DaemonInfo info = (DaemonInfo) object;
        if (info.pid != pid) {
            return false;
        }
        if (info.port != port) {
            return false;
        }
        if (!Arrays.equals(getAddress(), info.getAddress())) {
            return false;
        }
        if (user != null) {
            if (!user.equals(info.user)) return false;
        } else {
            if (info.user != null) return false;
        }
        return true;
    }

    private String formatAddress() {
        final StringBuffer address = new StringBuffer();
        for (int i = 0; i < getAddress().length; i++) {
            if (i > 0) {
                address.append(":");
            }
            address.append(Integer.toString(getAddress()[i] & 0xff));
        }
        return address.toString();
    }
}
