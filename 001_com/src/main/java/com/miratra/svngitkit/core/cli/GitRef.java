/*
 * Ref whose symbolic target, resolved id and peeled id are looked up by running git on each call,
 * except when an id was given at construction. Exit code 1 from git is read as "not symbolic" or
 * "not found", and other git failures become RuntimeException. getLeaf follows getTarget until a
 * ref returns itself. Storage is always reported as loose.
 */
package com.miratra.svngitkit.core.cli;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;

import com.miratra.svngitkit.core.error.GitCommandException;
import com.miratra.svngitkit.core.error.GitKitException2;

public class GitRef implements Ref {

    private final GitExecutor runner;
    private final String refName;
    private final ObjectId objectId;
    private final boolean peeled;

    public GitRef(GitExecutor runner, String refName, ObjectId objectId, boolean peeled) {
        this.runner = runner;
        this.refName = refName;
        this.objectId = objectId;
        this.peeled = peeled;
    }

    @Override
    public String getName() {
        return refName;
    }

    @Override
    public boolean isSymbolic() {
        // git symbolic-ref -q succeeds for a symbolic ref and quietly exits with code 1 otherwise.
        List<String> args = new ArrayList<>();
        args.add("symbolic-ref");
        args.add("-q");
        args.add(refName);
        try {
            runner.run(args, null, null);
            return true;
        } catch (GitCommandException ce) {
            if (ce.getCode() == 1) {
                return false;
            } else {
                throw new RuntimeException(ce);
            }
        } catch (GitKitException2 ke) {
            throw new RuntimeException(ke);
        }
    }

    @Override
    public Ref getLeaf() {
        Ref target = getTarget();
        // Follows each symbolic hop in turn. For example, HEAD pointing to refs/heads/main yields
        // a GitRef for main, whose getTarget returns itself, so the loop ends.
        return target == this ? target : target.getLeaf();
    }

    @Override
    public Ref getTarget() {
        List<String> args = new ArrayList<>();
        args.add("symbolic-ref");
        args.add("-q");
        args.add(refName);
        try {
            byte [] result = runner.run(args, null, null);
            // The target reuses this ref's object id and is marked not peeled.
            return new GitRef(runner, new String(result).trim(), objectId, false);
        } catch (GitCommandException ce) {
            if (ce.getCode() == 1) {
                return this;
            } else {
                throw new RuntimeException(ce);
            }
        } catch (GitKitException2 ke) {
            throw new RuntimeException(ke);
        }
    }

    @Override
    public ObjectId getObjectId() {
        // A constructor-given id skips the git lookup.
        if (objectId != null) {
            return objectId;
        }
        List<String> args = new ArrayList<>();
        // rev-parse --verify -q exits with code 1 for an unknown name, which maps to null.
        args.add("rev-parse");
        args.add("--verify");
        args.add("-q");
        args.add(refName);
        try {
            byte [] result = runner.run(args, null, null);
            return ObjectId.fromString(new String(result).trim());
        } catch (GitCommandException ce) {
            if (ce.getCode() == 1) {
                return null;
            } else {
                throw new RuntimeException(ce);
            }
        } catch (GitKitException2 ke) {
            throw new RuntimeException(ke);
        } catch (Exception ioe) {
            throw new RuntimeException(ioe);
        }
    }

    @Override
    public ObjectId getPeeledObjectId() {
        // show-ref -d prints the ref line and, for an annotated tag, a following ^{} line with the
        // dereferenced id. The first field of the last line is taken as the id.
        List<String> args = new ArrayList<>();
        args.add("show-ref");
        args.add("-d");
        args.add(refName);
        ObjectId objectId;
        try {
            byte [] result = runner.run(args, null, null);
            String output = new String(result).trim();
            if (output.length() == 0) {
                return null;
            }
            String [] lines = output.split("\n");
            if (lines.length == 0) {
                return null;
            }
            objectId = ObjectId.fromString(lines[lines.length - 1].split(" ")[0]);
        } catch (GitCommandException ce) {
            if (ce.getCode() == 1) {
                return null;
            } else {
                throw new RuntimeException(ce);
            }
        } catch (GitKitException2 ke) {
            throw new RuntimeException(ke);
        } catch (Exception ioe) {
            // Output that cannot be parsed as an id also yields null.
            return null;
        }
        try {
            // A result that is still a tag object does not count as peeled and gives null. A git
            // failure while reading the object type also gives null.
            if (CliObjectReader.readObjectType(runner, objectId) != Constants.OBJ_TAG) {
                return objectId;
            }
            return null;
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        } catch (GitCommandException ce) {
            return null;
        } catch (GitKitException2 ke) {
            throw new RuntimeException(ke);
        }
    }

    @Override
    public boolean isPeeled() {
        return peeled;
    }

    @Override
    public Storage getStorage() {
        return Storage.LOOSE;
    }

}
