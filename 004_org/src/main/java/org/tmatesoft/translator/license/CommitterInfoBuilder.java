package org.tmatesoft.translator.license;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.chook.RepositoryKey;
import org.tmatesoft.translator.chook.SyncDirection;

public final class CommitterInfoBuilder {
    private SyncDirection repository;
    private String name;
    private String email;
    private String svnUserName;
    private String commitId;
    private Date commitDate;
    private RepositoryKey repositoryPath;

    public CommitterInfoBuilder() {
    }

    public CommitterInfoBuilder(@NotNull CommitterInfo info) {
        name = info.name.isEmpty() ? null : info.name;
        email = info.email.isEmpty() ? null : info.email;
        svnUserName = info.svnUserName;
        commitId = info.commitId;
        commitDate = info.commitDate;
        repositoryPath = info.repositoryPath;
    }

    public SyncDirection getRepository() {
        return repository;
    }

    public CommitterInfoBuilder setRepository(SyncDirection repository) {
        this.repository = repository;
        return this;
    }

    public String getName() {
        return name;
    }

    public CommitterInfoBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public CommitterInfoBuilder setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getSvnUserName() {
        return svnUserName;
    }

    public CommitterInfoBuilder setSvnUserName(String svnUserName) {
        this.svnUserName = svnUserName;
        return this;
    }

    public String getCommitId() {
        return commitId;
    }

    public CommitterInfoBuilder setCommitId(String commitId) {
        this.commitId = commitId;
        return this;
    }

    public Date getCommitDate() {
        return commitDate;
    }

    public CommitterInfoBuilder setCommitDate(Date commitDate) {
        this.commitDate = commitDate;
        return this;
    }

    public RepositoryKey getRepositoryPath() {
        return repositoryPath;
    }

    public CommitterInfoBuilder setRepositoryPath(RepositoryKey repositoryPath) {
        this.repositoryPath = repositoryPath;
        return this;
    }

    public CommitterInfo build() {
        return new CommitterInfo(name, email, svnUserName, commitId, commitDate, repositoryPath);
    }
}
