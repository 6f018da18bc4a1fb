package org.tmatesoft.translator.hook2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.auth.SvnAuthProvider;
import org.tmatesoft.translator.config.RepositorySettings;
import org.tmatesoft.translator.config.SvnGitSettings;
import org.tmatesoft.translator.daemon.CommitterCheck;
import org.tmatesoft.translator.registry.LicenseRecord;
import org.tmatesoft.translator.license.LicenseViolation;
import org.tmatesoft.translator.logging.Logger2;
import org.tmatesoft.translator.util.SyncErrorStore;
import org.tmatesoft.translator.util.Config2;
import org.tmatesoft.translator.util.MessageException2;
import org.tmatesoft.translator.util.RegistrationManager;
import org.tmatesoft.translator.util.TranslatorException;

public class SyncTask
{

	//********************************** FIELD BLOCK START ***************************************//
	// Global values
	private final AbstractRepositoryConfigurator owner;
	private final List<LicenseSource> entries;
	// Context
	private ReportScope ordering;
	private String targetPath;
	private RepositorySettings location;
	private LicenseRecord cache;
	// Parameters
	private boolean strict;
	private boolean quiet;
	//*********************************** FIELD BLOCK END ****************************************//

	//******************************* CONSTRUCTOR BLOCK START ************************************//
	public SyncTask(AbstractRepositoryConfigurator owner)
	{
		this.owner = owner;
		this.entries = new ArrayList<>();
		this.strict = false;
		this.quiet = false;
	}
	//******************************** CONSTRUCTOR BLOCK END *************************************//

	//******************************** SETTERS BLOCK START ***************************************//
	public void addEntry(@NotNull LicenseSource entry)
	{
		entries.add(entry);
	}

	public boolean isStrict()
	{
		return strict;
	}

	public void setStrict(boolean strict)
	{
		this.strict = strict;
	}

	public boolean isQuiet()
	{
		return quiet;
	}

	public void setQuiet(boolean quiet)
	{
		this.quiet = quiet;
	}

	public String getTargetPath()
	{
		return targetPath;
	}

	public void setTargetPath(String targetPath)
	{
		this.targetPath = targetPath;
	}

	/**
	 * Returns SortOrder.DEFAULT while no ordering has been set; the field itself stays null.
	 */
	public ReportScope getOrdering()
	{
		// setting default
		if (ordering == null)
		{
			return ReportScope.DEFAULT;
		}

		return ordering;
	}

	public void setOrdering(ReportScope ordering)
	{
		this.ordering = ordering;
	}

	public RepositorySettings getLocation()
	{
		return location;
	}

	public void setLocation(RepositorySettings location)
	{
		this.location = location;
	}

	public LicenseRecord getCache()
	{
		return cache;
	}

	public void setCache(LicenseRecord cache)
	{
		this.cache = cache;
	}
	//********************************* SETTERS BLOCK END ****************************************//

	//******************************* DERIVED DATA BLOCK START ***********************************//
	private Config2 getRepositoryContext()
	{
		return owner.getContext();
	}
	//******************************** DERIVED DATA BLOCK END ************************************//

	//******************************** WORKER BLOCK START ****************************************//
	public List<LicenseViolation> getResults()
	{
		try
		{
			return computeResults();
		}
		catch (MessageException2 l)
		{
			Logger2.getLogger().log(l);

			// reporting the licensing problem as a violation
			return Collections.singletonList(
					LicenseChecker.createCorruptedLicenseViolation(owner.getDirectory(), l.getMessage()));
		}
		catch (TranslatorException f)
		{
			Logger2.getLogger().log(f);
			// returning empty value
			return Collections.emptyList();
		}
	}

	/**
	 * Fills in missing location, target path and cache lazily, in that order, because each step
	 * depends on the one before. The cache stays null when no target path can be derived.
	 */
	private List<LicenseViolation> computeResults() throws TranslatorException
	{
		// setting location data
		if (getLocation() == null)
		{
			setLocation(owner.createLicenseDetails());
		}

		// setting path
		if (getTargetPath() == null)
		{
			setTargetPath(getLocation().getDefaultPath());
		}

		// loading cache if required
		if (getCache() == null)
		{
			String targetPath = getTargetPath();
			if (targetPath != null)
			{
				// reading from root node and getting targeted license
				LicenseRecord cache = getRepositoryContext().getRepositoryFor(getRepositoryContext().getRoot()).findLicense(targetPath);
				// loading license
				cache.load();

				setCache(cache);
			}
		}
		// preparing daemon check
		CommitterCheck daemon = owner.getDaemonInfo();
		daemon.setForced(isStrict());
		daemon.setEnforceLimits(false);
		daemon.setCopyToMirrors(!isQuiet());
		daemon.setScope(getOrdering());
		daemon.setSettings(getLocation());
		daemon.setMaxAge(LicenseChecker.getMaxInterval());
		daemon.setCommitterName(getTargetPath());

		// computing report
		SyncErrorStore report = daemon.computeReport();
		// preparing check
		LicenseChecker checker = owner.getLicenseStore();
		checker.setForced(isStrict());
		checker.setCheckEnabled(!isQuiet());
		checker.setRepositoryName(getTargetPath());
		checker.setLicenseConfig(getLocation());
		checker.setLicenseRecord(getCache());
		// Committer counts are passed on only for the parts of the report that are present;
		// otherwise the checker keeps its own values.
		if (report != null && report.getGlobal() != null)
		{
			checker.setGlobalCommitters(report.getGlobal().getCount());
		}
		if (report != null && report.getGit() != null)
		{
			checker.setGitCommitters(report.getGit().getCount());
		}
		// adding sources
		for (LicenseSource entry : entries)
		{
			checker.addSource(entry);
		}

		// checking
		List<LicenseViolation> results = checker.checkLicense();

		// writing if required
		if (!isQuiet())
		{
			// writing results
			writeResults(results, report == null ? null : report.getDate());
		}

		return results;
	}

	/**
	 * The written date is the current time when the report carried a date, and null otherwise; the
	 * report's own date value is not written. The lock is not closed if write throws.
	 */
	private void writeResults(List<LicenseViolation> results, @Nullable Date value)
	{
		RegistrationManager lock = owner.createLock();

		// a known date is replaced with the current time, a missing one stays null
		Date nullValue = value != null ? new Date() : null;

		lock.write(results, nullValue);
		lock.close();
	}
	//********************************* WORKER BLOCK END *****************************************//

	/*
	 * The forms hook2.RegistrationTask hands its inputs in (002 twin repository.LicenseChecker
	 * setRepositoryConfig/addKey/setAuthenticator).
	 */

	/**
	 * The repository settings: their GitLab access counts as a source.
	 */
	public void setRepository(@Nullable SvnGitSettings settings)
	{
		if (settings != null)
		{
			addEntry(settings);
		}
	}

	/**
	 * The licence config of the repository: the same as setLocation.
	 */
	public void addEntry(@Nullable RepositorySettings location)
	{
		setLocation(location);
	}

	/**
	 * The Subversion credentials of the run; not kept: the licence check reads no Subversion data.
	 */
	public void addEntry(@Nullable SvnAuthProvider authProvider)
	{
	}
}
