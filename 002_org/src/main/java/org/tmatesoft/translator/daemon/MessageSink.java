/*
 * Receives text messages from the daemon. DEFAULT is an instance of NullMessageSink.
 */
package org.tmatesoft.translator.daemon;

public interface MessageSink {
  
  MessageSink DEFAULT = new NullMessageSink();
  
  void write(String message);

}
