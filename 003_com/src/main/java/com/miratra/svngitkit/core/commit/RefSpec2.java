/*
 * Checked ref name. HEAD is a shared singleton that the factories return for the name HEAD, and
 * every other name must start with refs/. Branches live under refs/heads/ and tags under
 * refs/tags/, and equality is by full name.
 */
package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.Log;

public class RefSpec2 {

	/**
	 * HEAD must be declared before MASTER and STASH, whose factories compare against
	 * HEAD.getName() during class initialization.
	 */
	public static final RefSpec2 HEAD = new RefSpec2("HEAD");
	public static final RefSpec2 MASTER = ofBranch("master");
	public static final RefSpec2 STASH = of("refs/stash");

	/**
	 * For example, dev gives refs/heads/dev, while HEAD yields the HEAD singleton rather than
	 * refs/heads/HEAD.
	 */
	public static RefSpec2 ofBranch(String name) {
		Log.notNull(name);

		if ("HEAD".equals(name)) {
			return HEAD;
		}

		return of("refs/heads/" + name);
	}

	static RefSpec2 ofShortName(String name) {
		return of(expandRefName(name));
	}

	public static RefSpec2 of(String name) {
		Log.notNull(name);

		if (name.equals(HEAD.getName())) {
			return HEAD;
		}

		// Short names such as master, without the refs/ prefix, fail this check.
		Log.checkArgument(isRef(name), "Invalid ref " + name);

		return new RefSpec2(name);
	}

	public static RefSpec2 ofTag(String name) {
		return of("refs/tags/" + name);
	}

	public static boolean isRef(String name) {
		return name.startsWith("refs/");
	}

	private final String name;

	private RefSpec2(String name) {
		super();

		this.name = name;
	}

	@Override
	public String toString() {

		return getName();
	}

	@Override
	public int hashCode() {

		return name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}

		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		RefSpec2 other = (RefSpec2)obj;
		if (!name.equals(other.name)) {
			return false;
		}

		return true;
	}

	public String getName() {
		return name;
	}

	public RefName toRefName() {
		return RefName.of(toFileName(getName()));
	}

	/**
	 * HEAD counts as a branch and returns HEAD. For example, refs/heads/feature/x gives feature/x.
	 */
	public String getBranchName() {
		Log.checkState(isBranch());

		if (this == HEAD) {
			return HEAD.getName();
		}

		return getName().substring("refs/heads/".length());
	}

	/**
	 * For example, refs/tags/v1 gives v1.
	 */
	public String getTagName() {
		Log.checkState(isTag());

		return name.substring("refs/tags/".length());
	}

	public boolean isBranch() {
		return getName().equals(HEAD.getName()) || getName().startsWith("refs/heads/");
	}

	public boolean isTag() {
		return getName().startsWith("refs/tags/");
	}

	private static String toFileName(String fullName) {
		// Git keeps a ref in the file named by its full name, so the full name is the file name.
		return fullName;
	}

	private static String expandRefName(String shortName) {
		// The names kept by RefName are the file names that toFileName gives, i.e. full names.
		return shortName;
	}
}
