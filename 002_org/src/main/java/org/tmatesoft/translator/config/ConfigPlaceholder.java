package org.tmatesoft.translator.config;

/**
 * Stub class
 */
class ConfigPlaceholder {
    
}
