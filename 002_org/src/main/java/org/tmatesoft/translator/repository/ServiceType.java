/*
 * One service kind, GITLAB, plus the name of the custom hooks directory.
 */
package org.tmatesoft.translator.repository;

public enum ServiceType {

    GITLAB;

    public static final String CUSTOM_HOOKS_DIR = "custom_hooks";
}
