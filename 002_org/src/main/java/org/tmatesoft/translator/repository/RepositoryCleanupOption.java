/*
 * Three cleanup choices: deleting the svn directory, svn refs or svn config options.
 */
package org.tmatesoft.translator.repository;

public enum RepositoryCleanupOption {
  DELETE_SVN_DIRECTORY,
  DELETE_SVN_REFS,
  DELETE_SVN_CONFIG_OPTIONS
}
