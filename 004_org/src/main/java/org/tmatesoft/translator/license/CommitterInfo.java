package org.tmatesoft.translator.license;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.util.TranslatorException;

public class CommitterInfo {

    public static final Comparator<CommitterInfo> BY_DATE = (o1, o2) -> {
        if (o1 == null && o2 == null) return 0;
        if (o1 == null && o2 != null) return -1;
        if (o1 != null && o2 == null) return +1;
        return o1.getCommitDate().compareTo(o2.getCommitDate());
    };

    public static final String ENCODING = "UTF-8";

    @NotNull final String name;
    @NotNull final String email;
    @Nullable final String svnUserName;
    @NotNull final String commitId;
    @NotNull final Date commitDate;
    @NotNull final RepositoryKey repositoryPath;
    @NotNull
    private final String key;

    public CommitterInfo(@NotNull PersonIdent ident,
                         @Nullable String svnUserName,
                         @NotNull String commitId,
                         @NotNull RepositoryKey sourceDir) {
        this(ident.getName(), ident.getEmailAddress(), svnUserName, commitId, ident.getWhen(), sourceDir);
    }

    public CommitterInfo(@Nullable String name,
                         @Nullable String email,
                         @Nullable String svnUserName,
                         @NotNull String commitId,
                         @NotNull Date commitDate,
                         @NotNull RepositoryKey sourceDir) {
        this.name = name == null ? "" : name;
        this.email = email == null ? "" : email;
        this.svnUserName = svnUserName;
        this.commitId = commitId;
        this.commitDate = commitDate;
        this.repositoryPath = sourceDir;

        this.key = computeKey();
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public String getEmail() {
        return email;
    }

    @Nullable
    public String getSvnUserName() {
        return svnUserName;
    }

    @NotNull
    public String getCommitId() {
        return commitId;
    }

    @NotNull
    public Date getCommitDate() {
        return commitDate;
    }

    @NotNull
    public RepositoryKey getRepositoryPath() {
        return repositoryPath;
    }

    @NotNull
    public String getKey() {
        return key;
    }

    @NotNull
    public String formatAuthor() {
        if (name.isEmpty() && email.isEmpty()) {
            return "<>";
        }
        return name.toLowerCase(Locale.US) + " <" + email.toLowerCase(Locale.US) + ">";
    }

    @Nullable
    public PersonIdent toPersonIdent() {
        if ("".equals(name) && "".equals(email)) {
            return null;
        } else {
            return new PersonIdent(name, email);
        }
    }

    @NotNull
    @SneakyThrows
    private String computeKey() {
        String keyString = String.format("person: %s\nusername: %s\nrepository:%s\n",
                formatAuthor(), getSvnUserName() == null ? "" : getSvnUserName(), repositoryPath.toString());

        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
            digest.update(keyString.getBytes(ENCODING));
        } catch (NoSuchAlgorithmException e) {
            throw TranslatorException.wrapCause(e);
        } catch (UnsupportedEncodingException e) {
            throw TranslatorException.wrapCause(e);
        }
        return ObjectId.fromRaw(digest.digest()).name();
    }

    public CommitterInfoBuilder toBuilder() {
        return new CommitterInfoBuilder(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CommitterInfo that = (CommitterInfo) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(email, that.email) &&
                Objects.equals(svnUserName, that.svnUserName) &&
                Objects.equals(commitId, that.commitId) &&
                Objects.equals(commitDate, that.commitDate) &&
                Objects.equals(repositoryPath, that.repositoryPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, email, svnUserName, commitId, commitDate, repositoryPath);
    }

    public String describe() {
        return name + " <" + email + "> " + "commit: " + commitId.substring(0, 7) + " on "
                + new SimpleDateFormat("MMMM dd, yyyy").format(commitDate) + " at " + repositoryPath.getValue();
    }

    @Override
    public String toString() {
        return "TsCommitterInfo{" +
                "name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", svnUserName='" + svnUserName + '\'' +
                ", commitId='" + commitId + '\'' +
                ", commitDate=" + commitDate +
                ", repositoryPath=" + repositoryPath.getValue() +
                '}';
    }

    /**
     * The committer as 006 cli.RegisterConsole lists it (describe()).
     */
    public String getDisplayName() {
        return describe();
    }
}
