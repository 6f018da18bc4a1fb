package org.eclipse.jgit.treewalk;

import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.CoreConfig.AutoCRLF;

/** Read-only settings from the <code>[core]</code> section. */
public class a {
	/**
	 * A {@link org.eclipse.jgit.lib.Config.SectionParser} creating these
	 * settings from a {@link org.eclipse.jgit.lib.Config}.
	 */
	public static final Config.SectionParser<a> a = new Config.SectionParser<a>() {
		@Override
		public a parse(Config config) {
			// The constructor is package-private, so other packages obtain instances through this
			// parser.
			return new a(config);
		}
	};

	private final boolean b;

	private final AutoCRLF c;

	private final String d;

	a(final Config rc) {
		// Defaults to true when filemode is unset.
		b = rc.getBoolean("core", "filemode", true);
		// A null subsection reads the plain [core] section. Defaults to FALSE when unset.
		c = rc.getEnum("core", null, "autocrlf", AutoCRLF.FALSE);
		// There is no default, so this is null when eol is unset.
		d = rc.getString("core", null, "eol");
	}

	public boolean a() {
		return b;
	}

	public AutoCRLF b() {
		return c;
	}

	public String c() {
		return d;
	}
}
