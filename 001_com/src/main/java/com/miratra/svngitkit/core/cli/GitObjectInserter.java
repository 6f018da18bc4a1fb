/*
 * Writes objects into the repository by running git hash-object with the content on stdin and
 * returns the id that git prints. flush and close do nothing, because each insert is written at
 * once by its own git process. Pack parsing is unsupported.
 */
package com.miratra.svngitkit.core.cli;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.transport.PackParser;

import com.miratra.svngitkit.core.error.GitKitException2;

public class GitObjectInserter extends ObjectInserter {

    private final GitExecutor runner;

    public GitObjectInserter(GitExecutor runner) {
        this.runner = runner;
    }

    @Override
    @SneakyThrows
    public ObjectId insert(int type, long len, InputStream is) {
        List<String> args = new ArrayList<>();
        args.add("hash-object");
        args.add("-t");
        args.add(GitObjectDatabase.typeName(type));
        args.add("--stdin");
        args.add("-w");
        try {
            byte [] result = runner.run(args, null, is);
            return ObjectId.fromString(new String(result).trim());
        } catch (GitKitException2 ke) {
            // The failure is rethrown as an IOException, which SneakyThrows lets escape without a
            // throws clause.
            throw new IOException(ke);
        }
    }

    @Override
    public PackParser newPackParser(InputStream client) {
        throw new UnsupportedOperationException("Pack parsing is not implemented");
    }

    @Override
    public ObjectReader newReader() {
        return new CliObjectReader(runner);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

}
