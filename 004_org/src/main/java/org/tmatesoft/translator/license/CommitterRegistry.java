package org.tmatesoft.translator.license;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.CommitHandler;
import org.tmatesoft.translator.chook.RepositoryKey;

public class CommitterRegistry implements CommitHandler {

    private static final Comparator<CommitterSet> COMMIT_ORDER =
            (committerSet1, committerSet2) -> CommitterInfo.BY_DATE.compare(committerSet1.latest(), committerSet2.latest());

    @NotNull
    private final Map<String, CommitterSet> byAuthor = new HashMap<String, CommitterSet>();
    @NotNull
    private final Map<String, CommitterSet> byUsername = new HashMap<String, CommitterSet>();

    public int size2() {
        return collectNonEmpty().size();
    }

    @NotNull
    private ArrayList<CommitterSet> collectNonEmpty() {
        ArrayList<CommitterSet> committerSets = new ArrayList<CommitterSet>(byAuthor.size());
        for (CommitterSet committerSet : byAuthor.values()) {
            if (!committerSets.contains(committerSet) && !committerSet.isEmpty()) {
                committerSets.add(committerSet);
            }
        }
        return committerSets;
    }

    public List<CommitterSet> sortedCommitters() {
        ArrayList<CommitterSet> sets = collectNonEmpty();
        Collections.sort(sets, Collections.reverseOrder(COMMIT_ORDER));
        return sets;
    }

    @Override
    public void handleCommit(@NotNull RepositoryKey repositoryKey,
                             @NotNull ObjectId commitId,
                             @NotNull PersonIdent authorIdent,
                             @Nullable String gitEmailAsSvnUsername) {
        register(new CommitterInfo(authorIdent, gitEmailAsSvnUsername, commitId.name(), repositoryKey));
    }

    public void register(@NotNull CommitterInfo committer) {
        CommitterSet byAuthorName = byAuthor.get(committer.formatAuthor());
        if (committer.getSvnUserName() == null) {
            if (byAuthorName == null) {
                byAuthorName = new CommitterSet();
                byAuthor.put(committer.formatAuthor(), byAuthorName);
            }
            byAuthorName.add(committer);
        } else {
            CommitterSet byUsernameValue = byUsername.get(committer.getSvnUserName());
            if (byUsernameValue == null && byAuthorName == null) {
                CommitterSet committerSet = new CommitterSet();
                committerSet.add(committer);
                byAuthor.put(committer.formatAuthor(), committerSet);
                byUsername.put(committer.getSvnUserName(), committerSet);
            } else if (byUsernameValue == null && byAuthorName != null) {
                byAuthorName.add(committer);
                byUsername.put(committer.getSvnUserName(), byAuthorName);
            } else if (byUsernameValue != null && byAuthorName == null) {
                byUsernameValue.add(committer);
                byAuthor.put(committer.formatAuthor(), byUsernameValue);
            } else {
                CommitterSet merged = byAuthorName.merge(byUsernameValue);
                merged.add(committer);
                byAuthor.put(committer.formatAuthor(), merged);
                byUsername.put(committer.getSvnUserName(), merged);
                reindex(merged);
            }
        }
    }

    private void reindex(CommitterSet committerSet) {
        for (CommitterInfo committerInfo : committerSet.toSortedList()) {
            byAuthor.put(committerInfo.formatAuthor(), committerSet);
            if (committerInfo.getSvnUserName() != null) {
                byUsername.put(committerInfo.getSvnUserName(), committerSet);
            }
        }
    }

    @NotNull
    public CommitterRegistry remapUsernames(@NotNull RepositoryKey repositoryKey,
                                            @NotNull com.miratra.svngitkit.core.internal.authors.IdentityResolver usernamesMapping) {
        CommitterRegistry committerMapping = new CommitterRegistry();

        for (CommitterSet committerSet : collectNonEmpty()) {
            for (CommitterInfo committerInfo : committerSet.toSortedList()) {

                if (!repositoryKey.equals(committerInfo.getRepositoryPath())) {
                    committerMapping.register(committerInfo);
                    continue;
                }

                PersonIdent personIdent = committerInfo.toPersonIdent();
                if (personIdent == null) {
                    committerMapping.register(committerInfo);
                    continue;
                }

                String newUsername = usernamesMapping.mapAuthorName(personIdent);
                if (!Objects.equals(committerInfo.getSvnUserName(), newUsername)) {
                    committerMapping.register(committerInfo.toBuilder().setSvnUserName(newUsername).build());
                } else {
                    committerMapping.register(committerInfo);
                }
            }
        }

        return committerMapping;
    }

    /**
     * The number of committers counted (006 daemon.LicenseCheckTask's name of size2()).
     */
    public int getCommitters() {
        return size2();
    }

    /**
     * The committer groups counted, latest commit first (006 cli.RegisterConsole's name of
     * sortedCommitters()).
     */
    @NotNull
    public List<CommitterSet> getGroups() {
        return sortedCommitters();
    }

    /**
     * The number of committers counted (006 hook2.SyncTask's name of size2()).
     */
    public int getCount() {
        return size2();
    }
}
