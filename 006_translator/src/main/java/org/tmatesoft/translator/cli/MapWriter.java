package org.tmatesoft.translator.cli;

import com.miratra.svngitkit.core.fetch.Ref2;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.tmatesoft.translator.process.ReportMessages;

/**
 * Prints what the map command finds: for a Subversion path or URL its Git side (fromGitFields: the
 * Git ref and path), for a Git ref and path its Subversion side (toGitFields: the Subversion URL and
 * path); one value per line with a blank line after each mapping, or one JSON object per mapping in
 * a JSON array.
 */
public class MapWriter implements MapListener {

    /**
     * Authors use their own keys, not MapField values, so the field arrays do not select or order
     * author output.
     */
    private static final String SVN_AUTHOR = "svnAuthor";
    private static final String GIT_AUTHOR = "gitAuthor";

    @NotNull
    private final ReportMessages output;
    @NotNull
    private final MapField[] fromGitFields;
    @NotNull
    private final MapField[] toGitFields;
    private final boolean json;
    /**
     * Stays true until the first JSON object is written. It decides whether a "," separator is
     * needed and whether a newline goes before "]".
     */
    private boolean first = true;

    public MapWriter(@NotNull ReportMessages output, @NotNull MapField[] fromGitFields, @NotNull MapField[] toGitFields, boolean json) {
        this.output = output;
        this.fromGitFields = fromGitFields;
        this.toGitFields = toGitFields;
        this.json = json;
    }

    @Override
    public void startMap() {
        // Text mode prints nothing at the start or the end.
        if (json) {
            output.println("[");
        }
    }

    @Override
    public void onSvnToGitMappedPath(@NotNull File gitRepositoryPath, @NotNull RepositoryLocation svnLocationUrl,
                                     @NotNull RepositoryLocation svnUrl, @NotNull String svnPath,
                                     @NotNull Ref2 gitRef, @NotNull String gitPath) {
        // The field array picks and orders the printed values; values always holds all six fields,
        // so values.get never returns null.
        write(fromGitFields, values(gitRepositoryPath, svnLocationUrl, svnUrl, svnPath, gitRef, gitPath));
    }

    @Override
    public void onGitToSvnMappedPath(@NotNull File gitRepositoryPath, @NotNull Ref2 gitRef, @NotNull String gitPath,
                                     @NotNull RepositoryLocation svnLocationUrl, @NotNull RepositoryLocation svnUrl,
                                     @NotNull String svnPath) {
        write(toGitFields, values(gitRepositoryPath, svnLocationUrl, svnUrl, svnPath, gitRef, gitPath));
    }

    @Override
    public void onMappedAuthor(@NotNull File gitRepositoryPath, @NotNull String svnAuthor, @NotNull String gitAuthor) {
        if (json) {
            final JSONObject object = new JSONObject();
            object.put(MapField.GIT_REPOSITORY_PATH.getKey(), toSlashPath(gitRepositoryPath));
            object.put(SVN_AUTHOR, svnAuthor);
            object.put(GIT_AUTHOR, gitAuthor);
            writeJson(object);
        } else {
            // Text mode prints the platform path, while JSON uses toSlashPath.
            output.println("%s", gitRepositoryPath.getAbsolutePath());
            output.println("%s", svnAuthor);
            output.println("%s", gitAuthor);
            output.newLine();
        }
    }

    @Override
    public void onError(@NotNull File gitRepositoryPath, @NotNull Throwable error) {
        // getMessage may be null; then only the repository path is printed. Errors never touch
        // first, so they do not disturb the JSON array.
        final String message = error.getMessage();
        if (message != null) {
            output.printErrLine("Skipping '%s': %s", gitRepositoryPath, message);
        } else {
            output.printErrLine("Skipping '%s'", gitRepositoryPath);
        }
    }

    @Override
    public void stopMap() {
        if (json) {
            // An empty result prints "[" and "]" on two lines. Otherwise this newline ends the
            // last object's line.
            if (!first) {
                output.newLine();
            }
            output.println("]");
        }
    }

    @NotNull
    private static Map<MapField, String> values(@NotNull File gitRepositoryPath, @NotNull RepositoryLocation svnLocationUrl,
                                                @NotNull RepositoryLocation svnUrl, @NotNull String svnPath,
                                                @NotNull Ref2 gitRef, @NotNull String gitPath) {
        final Map<MapField, String> values = new EnumMap<MapField, String>(MapField.class);
        values.put(MapField.GIT_REPOSITORY_PATH, toSlashPath(gitRepositoryPath));
        values.put(MapField.GIT_REF, gitRef.getName());
        values.put(MapField.GIT_PATH, gitPath);
        values.put(MapField.SVN_LOCATION_URL, svnLocationUrl.toString());
        values.put(MapField.SVN_URL, svnUrl.toString());
        values.put(MapField.SVN_PATH, svnPath);
        return values;
    }

    private void write(@NotNull MapField[] fields, @NotNull Map<MapField, String> values) {
        if (json) {
            final JSONObject object = new JSONObject();
            for (MapField field : fields) {
                object.put(field.getKey(), values.get(field));
            }
            writeJson(object);
        } else {
            for (MapField field : fields) {
                output.println("%s", values.get(field));
            }
            output.newLine();
        }
    }

    private void writeJson(@NotNull JSONObject object) {
        if (!first) {
            output.println(",");
        }
        // The object is printed without a line end so that "," can follow on the same line. Two
        // objects give "[", "  {...},", "  {...}", "]".
        output.print("  %s", object.toString());
        first = false;
    }

    @NotNull
    private static String toSlashPath(@NotNull File file) {
        // On Windows "C:\repo" becomes "C:/repo"; the path is unchanged where the separator is
        // already '/'.
        return file.getAbsolutePath().replace(File.separatorChar, '/');
    }
}
