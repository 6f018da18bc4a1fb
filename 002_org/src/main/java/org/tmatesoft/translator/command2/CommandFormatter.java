package org.tmatesoft.translator.command2;

import java.util.Date;

import org.tmatesoft.translator.chook.RepositoryLayout;

/**
 * Formats the commit message and author and supplies the date used for a command.
 */
public interface CommandFormatter {

  String formatMessage(RepositoryLayout layout);

  String formatAuthor(com.miratra.svngitkit.core.internal.authors.IdentityResolver author);

  Date getDate();

}
