/*
 * Keeps commit tasks in a list and hands them out first-in, first-out; poll returns null when the
 * queue is empty.
 */
package org.tmatesoft.translator.push2;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.translator.commit.CommitTask;

public class CommitQueue {

    private final List<CommitTask> commits;

    public CommitQueue() {
        commits = new ArrayList<CommitTask>();
    }

    public void add(CommitTask commit) {
        commits.add(commit);
    }

    public void addAll(List<CommitTask> children) {
        commits.addAll(children);
    }

    public CommitTask poll() {
        if (commits.isEmpty()) {
            return null;
        }
        // remove(0) shifts the rest of the list, so each poll takes time linear in the queue
        // length.
        return commits.remove(0);
    }

    public boolean isEmpty() {
        return commits.isEmpty();
    }
}
