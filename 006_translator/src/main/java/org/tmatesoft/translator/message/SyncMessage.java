/*
 * Marker type shared by all sync messages; it extends Serializable, so they can be serialized.
 */
package org.tmatesoft.translator.message;

import java.io.Serializable;

public interface SyncMessage extends Serializable {}
