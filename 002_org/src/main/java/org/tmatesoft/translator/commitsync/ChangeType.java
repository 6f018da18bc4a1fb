/*
 * Three kinds of reference change, rendered as created, deleted or replaced.
 */
package org.tmatesoft.translator.commitsync;

enum ChangeType {
  CREATION, DELETION, UPDATE
}
