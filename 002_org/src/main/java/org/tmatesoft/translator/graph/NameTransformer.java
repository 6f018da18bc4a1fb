package org.tmatesoft.translator.graph;

/**
 * String-to-string name mapping with a shared default instance backed by MinorVersionMapper.
 */
public interface NameTransformer {

    NameTransformer INSTANCE = new MinorVersionMapper();

    String transform(String name);

}
