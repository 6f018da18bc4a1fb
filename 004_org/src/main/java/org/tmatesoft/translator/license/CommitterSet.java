package org.tmatesoft.translator.license;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CommitterSet {

    private final Map<String, CommitterInfo> committersByKey = new HashMap<String, CommitterInfo>();

    public void add(@NotNull CommitterInfo committer) {
        CommitterInfo existingInfo = committersByKey.get(committer.getKey());
        if (existingInfo == null) {
            committersByKey.put(committer.getKey(), committer);
        } else {
            if (CommitterInfo.BY_DATE.compare(committer, existingInfo) > 0) {
                committersByKey.put(committer.getKey(), committer);
            }
        }
    }

    @NotNull
    public List<CommitterInfo> toSortedList() {
        List<CommitterInfo> committers = new ArrayList<CommitterInfo>(committersByKey.values());
        Collections.sort(committers, Collections.reverseOrder(CommitterInfo.BY_DATE));
        return committers;
    }

    @NotNull
    public CommitterInfo latest() {
        return Collections.max(committersByKey.values(), CommitterInfo.BY_DATE);
    }

    public boolean isEmpty() {
        return committersByKey.isEmpty();
    }

    @NotNull
    public CommitterSet merge(@NotNull CommitterSet other) {
        CommitterSet committerSet = new CommitterSet();
        for (CommitterInfo committerInfo : committersByKey.values()) {
            committerSet.add(committerInfo);
        }
        for (CommitterInfo committerInfo : other.committersByKey.values()) {
            committerSet.add(committerInfo);
        }
        return committerSet;
    }

    /*
     * The names 006 cli.RegisterConsole lists a group under: a group without committers is not
     * listed; its records are the committers, latest first (the first is the main name, the
     * others its aliases).
     */

    public boolean isIgnored() {
        return isEmpty();
    }

    @NotNull
    public List<CommitterInfo> getRecords() {
        return toSortedList();
    }
}
