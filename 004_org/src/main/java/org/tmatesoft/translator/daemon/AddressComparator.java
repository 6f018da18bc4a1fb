/*
 * Orders network addresses so loopback comes before non-loopback, then IPv4 before other families,
 * then by string form; DaemonServer uses it to pick a preferred local address.
 */
package org.tmatesoft.translator.daemon;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Comparator;

/**
 * Ordering with priority
 */
class AddressComparator implements Comparator {

  public int compareAddresses(InetAddress addr1, InetAddress addr2) {
    if (addr1.isLoopbackAddress() == addr2.isLoopbackAddress()) {
      if (addr1 instanceof Inet4Address == addr2 instanceof Inet4Address) {
        // just order addresses
        String str1 = addr1.toString();
        String str2 = addr2.toString();
        // Addresses in the same class fall back to toString order, so two addresses with equal
        // strings compare as 0 and a sorted set keeps only one of them.
        return str1.compareTo(str2);

      } else {
        // ipv4 first
        return (addr1 instanceof Inet4Address ? -1 : 1);
      }
    } else {
      // loopback first
      return (addr1.isLoopbackAddress() ? -1 : 1);
    }
  }

  @Override
  public int compare(Object obj1, Object obj2) {
    return compareAddresses((InetAddress) obj1, (InetAddress) obj2);
  }

}
