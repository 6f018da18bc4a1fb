package com.miratra.svngitkit.core.commit;

import com.miratra.svngitkit.core.internal.author.AuthorResolver;

/**
 * The settings of a fetch together with the author resolver used while it runs.
 */
public class FetchSpec {

	/**
	 * Default settings and the default resolver.
	 */
	public static FetchSpec createDefault() {
		return new FetchSpec(new FetchRequest(), AuthorResolver.DEFAULT);
	}

	public static FetchSpec create() {
		return createDefault();
	}

	public static FetchSpec defaults() {
		return createDefault();
	}

	private final FetchRequest request;
	private final AuthorResolver authorResolver;

	public FetchSpec(FetchRequest request, AuthorResolver authorResolver) {
		this.request = request;
		this.authorResolver = authorResolver;
	}

	public FetchRequest getRequest() {
		return request;
	}

	/**
	 * The settings under the name SubmoduleUpdate uses; changes to them apply to every later fetch
	 * that uses this spec.
	 */
	public FetchRequest getRange() {
		return request;
	}

	public AuthorResolver getAuthorResolver() {
		return authorResolver;
	}

	/**
	 * A copy whose settings can change independently; the resolver is shared.
	 */
	public FetchSpec getFilter() {
		return new FetchSpec(request.copy(), authorResolver);
	}
}
