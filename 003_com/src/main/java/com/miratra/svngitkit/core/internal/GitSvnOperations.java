/*
 * Carries out repository operations by running git commands built by a Git command factory, which
 * by default is a ProcessGit made from an executable hint. File-system questions go to an optional
 * FileSystemPolicy delegate: the file system, read and write permission, and the config flags read
 * by syncRef. The delegate is read on every call, so setDelegate takes effect at once. Without a
 * delegate, FileSystemPolicy.DEFAULT2 answers, and syncRef reads git config itself. Most commands
 * run one or more git commands in the given working-tree directory; checkout, merge and reset
 * first assert that it holds a .git directory. rebaseOnto and merge turn GitCommandException into
 * SyncException, and the cleanliness checks turn it into WrapperException.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.commit.AuthInfo;
import com.miratra.svngitkit.core.commit.CommitId;
import com.miratra.svngitkit.core.commit.FileChangeHandler;
import com.miratra.svngitkit.core.commit.FileSystemPolicy;
import com.miratra.svngitkit.core.commit.RefSpec2;
import com.miratra.svngitkit.core.commit.RefUpdater;
import com.miratra.svngitkit.core.error.GitCommandException;
import com.miratra.svngitkit.core.error.SyncException;
import com.miratra.svngitkit.core.error.WrapperException;
import com.miratra.svngitkit.core.internal.git.ConfigCommand;
import com.miratra.svngitkit.core.internal.git.DiffFiles;
import com.miratra.svngitkit.core.internal.git.DiffIndex;
import com.miratra.svngitkit.core.internal.git.Git;
import com.miratra.svngitkit.core.internal.git.Merge;
import com.miratra.svngitkit.core.internal.git.ProcessGit;
import com.miratra.svngitkit.core.internal.git.Rebase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.util.FS;

public class GitSvnOperations implements FileChangeHandler
{
    // Fields =================================================================

    private FileSystemPolicy delegate;
    private Git   commandFactory;

    // Setup ==================================================================

    public GitSvnOperations( String hintExecutable )
    {
        this( new ProcessGit( hintExecutable ) );
    }

    public GitSvnOperations( Git factory )
    {
        commandFactory = factory;
    }

    // Commands ===============================================================

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean syncRef( GitContext gitContext, String section, String keyName, boolean defValue )
    {
        FileSystemPolicy pp = getDelegate();
        if( pp != null )
          return pp.syncRef( gitContext, section, keyName, defValue );

        // Without a valid repository location, or with no value set, the flag reads as defValue.
        // Otherwise only a git config value equal to "true", ignoring case, counts as true.
        if( !gitContext.isValidLocation() )
          return defValue;
        File location = gitContext.getRepoLocation().getWorkTree();
        ConfigCommand cc = getCommandFactory().config( location ).setSection( section ).setKey( keyName );
        if( cc.run( false ) != 0 )
          return defValue;
        return "true".equalsIgnoreCase( cc.getOut() );
    }

    @Override
    public FS getFileSystem()
    {
        FileSystemPolicy pp = getDelegate();
        return pp != null ? pp.getFileSystem() : FileSystemPolicy.DEFAULT2.getFileSystem();
    }

    @Override
    public boolean allowsRead( File file ) {
        FileSystemPolicy pp = getDelegate();
        return pp != null ? pp.allowsRead( file ) : FileSystemPolicy.DEFAULT2.allowsRead( file );
    }

    @Override
    public boolean allowsWrite( File file )
    {
        FileSystemPolicy pp = getDelegate();
        return pp != null ? pp.allowsWrite(file) : FileSystemPolicy.DEFAULT2.allowsWrite(file);
    }

    @Override
    public void abortRebase( File location )
    {
        getCommandFactory().rebase( location ).setAbort( true ).run();
    }

    @Override
    public void rebaseOnto( File repoLocation, RefTarget target, CommitId versionedCommitId, CommitId newCommitId ) throws SyncException
    {
        // The context is opened only to read HEAD and update refs. The finally block closes it
        // even when the rebase fails.
        GitContext context = GitContext.openRepository( repoLocation, AuthInfo.DEFAULT, this );
        try {
            CommitId head = context.getRefCommit(RefSpec2.HEAD);
            // HEAD's target is read before the checkout below moves HEAD to a bare commit, so that
            // the branch can be reattached afterwards.
            RefTarget realTarget = context.resolveRefTarget(RefSpec2.HEAD);
            // When HEAD is exactly at versionedCommitId, no commits lie between upstream and HEAD.
            // The tree is then force-checked-out at newCommitId, and if HEAD was on a branch, that
            // branch is forced to newCommitId and HEAD is pointed back at it.
            if( head.equals( versionedCommitId ) ) {
                checkout(repoLocation, new RefTarget(newCommitId), true);
                if (realTarget.isRef()) {
                    RefUpdater.updateRefForced(context, realTarget.getRef(), newCommitId, true);
                    RefUpdater.applyChange(context, RefSpec2.HEAD, realTarget);
                }
            } else {
                try {
                    // A target naming HEAD is dropped, so setBranch receives null both in that
                    // case and when no target is given.
                    if (target!= null && target.isRef() && target.getRef() == RefSpec2.HEAD) target=null;
                    Rebase r = getCommandFactory().rebase(repoLocation).setPreserveMerges(false).setOnto(new RefTarget(newCommitId)).setBranch(target);
                    // Without an upstream commit, the rebase runs with the root option and replays
                    // all history of the branch onto newCommitId. Otherwise only commits after
                    // versionedCommitId are replayed.
                    if (versionedCommitId == null) {
                        r.setRoot(true);
                    } else {
                        r.setUpstream(new RefTarget(versionedCommitId));
                    }
                    r.run();
                } catch (final GitCommandException ex) {
                    throw new SyncException(ex);
                }
            }
        } finally {
            context.close();
        }
    }

    @Override
    public void checkout( File repoLocation, RefTarget branch, boolean discardChanges )
    {
        requireGitRepository( repoLocation );
        getCommandFactory().checkout( repoLocation, branch ).setForce( discardChanges ).run();
    }

    @Override
    public void verifyClean( File repoLocation )
    {
        // The index is refreshed first, so that files whose stat data changed but whose content
        // did not are not reported by diff-files.
        resetPath( repoLocation );
        // Unstaged changes are checked first, then staged changes against HEAD. The first failing
        // check throws, so the second does not run.
        checkWorkingTreeClean( repoLocation );
        checkIndexClean( repoLocation );
    }

    @Override
    public void commit( File repoLocation, String message )
    {
        getCommandFactory().commit( repoLocation ).setMessage( message ).run();
    }

    @Override
    public void merge(File repoLocation, List targetCommits) throws SyncException {
        requireGitRepository( repoLocation );
        try {
            // The first element is checked out, so targetCommits must be non-empty and hold
            // CommitId objects. A failed checkout becomes a SyncException that carries only the
            // git message.
            getCommandFactory().checkout( repoLocation, new RefTarget( (CommitId) targetCommits.get( 0 )) ).run();
        } catch (GitCommandException ex) {
            throw new SyncException("An error occurred while merge: "+ex.getMessage());
        }
        // A squash merge of every listed commit, including the checked-out first one, stages the
        // combined changes without committing. The commit below records them with all tracked
        // changes and the fixed message "Message".
        Merge merge = getCommandFactory().merge( repoLocation ).setSquash( true );
        for (Object targetCommit : targetCommits) {
            merge.addHead(new RefTarget((CommitId) targetCommit));
        }
        try {
            merge.run();
            getCommandFactory().commit( repoLocation ).setMessage("Message").setAll( true ).run();
        } catch (GitCommandException ex) {
            throw new SyncException("An error occurred while merge: "+ex.getMessage());
        }
    }

    @Override
    public void reset( File repoLocation, RefTarget hardResetTarget, boolean discardChanges )
    {
        requireGitRepository( repoLocation );
        // A hard reset only when discardChanges is set: then both the index and the working tree
        // are overwritten to match the target.
        getCommandFactory().reset( repoLocation, hardResetTarget ).setHard( discardChanges ).run();
    }

    @Override
    public void fetch( File sourceURL, File repoLocation, Collection refs )
    {
        // Each refspec is fetched by its own forced command from the absolute path of sourceURL.
        // The specs come from a HashSet, so their order is not fixed.
        Collection refSpecs = new ArrayList();

        refSpecs.addAll( collectRefSpecs( refs ));

        for( Object refSpec : refSpecs )
        {
            String refSpecString = (String)refSpec;
            getCommandFactory().fetch( repoLocation ).setRemote( sourceURL.getAbsolutePath() ).setExtraOptions( Collections.singleton( refSpecString ) ).setForce( true ).run();
        }
    }

    private String toRefSpec( String ref )
    {
        return "+" + ref + ":" + ref;
    }

    private Collection collectRefSpecs( Collection<RefSpec2> refSpecs )
    {
        Set specs = new HashSet();
        for (RefSpec2 r: refSpecs) {
            String ref = r.getName();
            // A ref that PathUtils.matchesPattern accepts against a spec already collected adds no
            // new spec.
            if (isCoveredBy( specs, ref )) continue;
            int len = PathUtils.countSegments( ref );
            Iterator<String> refIter = PathUtils.segments( ref ).iterator();
            StringBuilder spec = new StringBuilder();
            // all segments but the last one, followed by a wildcard
            for( int j = 0; j < len - 1; j++ )
            {
                spec.append( refIter.next() ).append( '/' );
            }
            spec.append( '*' );
            specs.add( toRefSpec( spec.toString() ) );

        }
        return specs;
    }

    private boolean isCoveredBy( Set specs, String ref )
    {
        for( Object spec : specs )
        {
            if( PathUtils.matchesPattern( (String) spec, ref ) )
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void repack( File repoLocation, boolean includeTags, boolean packUnreachableLooseObjects )
    {
        getCommandFactory().repack( repoLocation ).setAll( includeTags ).setDeleteOld( packUnreachableLooseObjects ).run();
    }

    // Other ==================================================================

    public void setDelegate( FileSystemPolicy factory )
    {
        delegate = factory;
    }

    public FileSystemPolicy getDelegate()
    {
        return delegate;
    }

    public void stagePath( File path ) {
        getCommandFactory().status( path ).run();
    }

    private void resetPath( File path ) {
        getCommandFactory().updateIndex( path ).setRefresh( true ).run(false);
    }

    // Helper methods =========================================================

    @SneakyThrows
    private void checkWorkingTreeClean( File location )
    {
        DiffFiles command = getCommandFactory().diffFiles( location ).setQuiet( true ).setIgnoreSubmodules( true );
        try
        {
            // With the quiet option, diff-files reports differences only through its exit status.
            // Any unstaged change outside submodules therefore surfaces as a GitCommandException.
            command.run();
        }
        catch( GitCommandException e )
        {
            throw new WrapperException( "The working tree has unstaged changes", e );
        }
    }

    @SneakyThrows
    private void checkIndexClean( File location )
    {
        // The cached option compares the index, not the working tree, with HEAD, so only staged
        // changes fail this check.
        DiffIndex command = getCommandFactory().diffIndex( location, new RefTarget( RefSpec2.HEAD ) ).setCached( true ).setQuiet( true ).setIgnoreSubmodules( true );
        try
        {
            command.run();
        }
        catch( GitCommandException e )
        {
            throw new WrapperException( "The repository index has unstashed changes", e );
        }
    }

    private void requireGitRepository( File location )
    {
        // Only a .git directory passes. A working tree whose .git is a file, or a bare repository,
        // fails the assertion.
        Log.assertTrue( new File( location, ".git" ).isDirectory() );
    }

    // Properties =============================================================

    private Git getCommandFactory()
    {
        return commandFactory;
    }
}
