/*
 * Reads and writes one remote's entries in a repository's git config file through jgit's
 * FileBasedConfig. The named accessors are scoped to a single section and subsection. The section
 * name comes from the remote config or from the caller, and the subsection is the Location's
 * string form, so the reposRoot, uuid and max-revision keys are stored per location. Changes stay
 * in memory until save(). Because FileBasedConfig starts empty, load() has to run before any read
 * returns file contents. The generic read methods take explicit section names and reach the whole
 * file.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.error.GitKitException2;
import com.miratra.svngitkit.core.fetch.Location;
import com.miratra.svngitkit.core.fetch.RepositoryLocation;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.storage.file.FileBasedConfig;

public class RepoConfig
{
	private final Location subsection;
	private final FileBasedConfig config;
	private final String sectionName;

	public RepoConfig( GitSvnRepository remote, Location subsection )
	{
		// Each instance owns its own FileBasedConfig, so two instances on the same file do not see
		// each other's unsaved changes.
		File file = remote.getLayout().getConfigFile();

		this.config = new FileBasedConfig( file, remote.getRepository().getFS() );
		this.subsection = subsection;

		this.sectionName = remote.getRemoteConfig().getSectionName();
	}

	public RepositoryLocation getReposRoot()
	{
		String svnRootUrl = getString( "reposRoot" );
		// An absent key yields null rather than a location.
		if( svnRootUrl == null )
		{
			return null;
		}

		return RepositoryLocation.fromEncodedString( svnRootUrl );
	}

	public void setReposRoot( RepositoryLocation repositoryLocation ) {
		putString( "reposRoot", repositoryLocation.toString() );
	}

	public String getUuid() {
		return getString( "uuid" );
	}

	public void setUuid( String uuid ) {
		putString( "uuid", uuid );
	}

	public long getBranchesMaxRev() {
		// -1 when the key is missing or does not parse as a number.
		return getLongValue( "branches-maxRev", -1 );
	}

    public void setBranchesMaxRev( long maxRev ) {
        putLong( "branches-maxRev", maxRev );
    }

    public long getTagsMaxRev() {
		return getLongValue( "tags-maxRev", -1 );
	}

    public void setTagsMaxRev( long maxRev ) {
        putLong( "tags-maxRev", maxRev );
    }


    /**
     * Lists every section in the file, not only this remote's.
     */
    public Set<String> getSections() {
		return config.getSections();
	}

	public void clearUuid()
	{
		clearKey( "uuid" );
	}

	public void clearReposRoot() {
		clearKey( "reposRoot" );
	}

	public void putLong( String key, long value )
	{
		config.setLong( sectionName, subsection.toString(), key, value );
	}

	public long getLongValue( String key, long defaultValue )
	{
		return readLong( sectionName, subsection.toString(), key, defaultValue );
	}

	public void putString( String key, String value )
	{
		config.setString( sectionName, subsection.toString(), key, value );
	}

	public String getString( String key )
	{
		return readString( sectionName, subsection.toString(), key );
	}

	/**
	 * Any exception from jgit, such as a value that is not a number, is caught and the default is
	 * returned.
	 */
	public long readLong( String section, String subsection, String name, long defaultValue )
	{
		try
		{
			return config.getLong( section, subsection, name, defaultValue );
		}
		catch( Exception e )
		{
			return defaultValue;
		}
	}

	/**
	 * Uses the two-argument form, so it reads from the section itself, outside any subsection.
	 */
	public boolean readBooleanDefault( String section, String name, boolean defaultValue )
	{
		try
		{
			return config.getBoolean( section, name, defaultValue );
		}
		catch( Exception e )
		{
			return defaultValue;
		}
	}

	public boolean readBoolean( String section, String subsection, String name, boolean defaultValue )
	{
		try
		{
			return config.getBoolean( section, subsection, name, defaultValue );
		}
		catch( Exception e )
		{
			return defaultValue;
		}
	}

	public String readString( String section, String subsection, String name )
	{
		// jgit returns null when the key is not set.
		return config.getString( section, subsection, name );
	}

	public String[] readStringList( String section, String subsection, String name )
	{
		return config.getStringList( section, subsection, name );
	}

	public Set<String> getSubsections( String section )
	{
		return config.getSubsections( section );
	}

	public Set<String> getNames( String section )
	{
		return config.getNames( section );
	}

	public Set<String> getNamesIn( String section, String subsection )
	{
		return config.getNames( section, subsection );
	}

	public void unsetValue( String section, String subsection, String name )
	{
		config.unset( section, subsection, name );
	}

	public void unsetSection( String section, String subsection )
	{
		config.unsetSection( section, subsection );
	}

	public String toText()
	{
		return config.toText();
	}

	@SneakyThrows
	public void fromText( String text)
	{
		// Text that does not parse throws ConfigInvalidException, which SneakyThrows lets through
		// unchecked.
		config.fromText( text );
	}

	public void load() throws IOException, ConfigInvalidException
	{
		config.load();
	}

	@SneakyThrows
	public void save()
	{
		try
		{
			config.save();
		}
		catch( IOException e )
		{
			// An IOException while writing is wrapped in GitKitException2.
			throw GitKitException2.wrap( e );
		}
	}

	private void clearKey( String key )
	{
		unsetValue( sectionName, subsection.toString(), key );
	}

	/**
	 * For callers without a GitSvnRepository (003 SvnSession): the repository's config file and
	 * file system and the section name of its remotes.
	 */
	public RepoConfig( RepositoryDetector layout, org.eclipse.jgit.util.FS fs, String sectionName, Location subsection )
	{
		// Same scoping as the first constructor, but the file system and section name come from
		// the caller.
		this.config = new FileBasedConfig( layout.getConfigFile(), fs );
		this.subsection = subsection;
		this.sectionName = sectionName;
	}
}
