package com.miratra.svngitkit.core.internal.eol2;

import com.miratra.svngitkit.core.internal.Log;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Provides different translation tables for eol properties and vice versa. The most generic rules are stored in the
 * static final fields.
 *
 * Rules and types are stored in an table (or several). Input values are converted to lookup keys, which are used to
 * fetch appropriate rule.
 */
public class EolRules {
	/**
	 * Built-in translation rules: SVN properties to Git attributes and Git attributes to SVN properties.
	 */
	private static final EolRules DEFAULT = new EolRulesBuilder()
		// svn:eol-style unset:
		.addPropertyRule(EolRule.create(SvnEolStyle.UNSET,  MimeCategory.TEXT,   TextAttribute.UNSET, EolStyle.UNDEF))
		.addPropertyRule(EolRule.create(SvnEolStyle.UNSET,  MimeCategory.UNSET,  TextAttribute.UNSET, EolStyle.UNDEF))
		.addPropertyRule(EolRule.create(SvnEolStyle.UNSET,  MimeCategory.BINARY, TextAttribute.UNSET, EolStyle.UNDEF))

		// LF
		.addPropertyRule(EolRule.create(SvnEolStyle.LF,   MimeCategory.TEXT,   TextAttribute.SET,   EolStyle.LF))
		.addPropertyRule(EolRule.create(SvnEolStyle.LF,   MimeCategory.UNSET,  TextAttribute.SET,   EolStyle.LF))
		.addPropertyRule(EolRule.create(SvnEolStyle.LF,   MimeCategory.BINARY, TextAttribute.UNSET, EolStyle.UNDEF))

		// CR
		.addPropertyRule(EolRule.create(SvnEolStyle.CR,   MimeCategory.TEXT,   TextAttribute.UNSET, EolStyle.UNDEF))
		.addPropertyRule(EolRule.create(SvnEolStyle.CR,   MimeCategory.UNSET,  TextAttribute.UNSET, EolStyle.UNDEF))
		.addPropertyRule(EolRule.create(SvnEolStyle.CR,   MimeCategory.BINARY, TextAttribute.UNSET, EolStyle.UNDEF))

		// CRLF
		.addPropertyRule(EolRule.create(SvnEolStyle.CRLF, MimeCategory.TEXT,   TextAttribute.SET,   EolStyle.CRLF))
		.addPropertyRule(EolRule.create(SvnEolStyle.CRLF, MimeCategory.UNSET,  TextAttribute.SET,   EolStyle.CRLF))
		.addPropertyRule(EolRule.create(SvnEolStyle.CRLF, MimeCategory.BINARY, TextAttribute.UNSET, EolStyle.UNDEF))

		// native
		.addPropertyRule(EolRule.create(SvnEolStyle.NATIVE, MimeCategory.TEXT,   TextAttribute.AUTO, EolStyle.UNDEF))
		.addPropertyRule(EolRule.create(SvnEolStyle.NATIVE, MimeCategory.UNSET,  TextAttribute.AUTO, EolStyle.UNDEF))
		.addPropertyRule(EolRule.create(SvnEolStyle.NATIVE, MimeCategory.BINARY, TextAttribute.UNSET, EolStyle.UNDEF))

		// text attribute unset
		.addAttributeRule(EolRule.create(TextAttribute.UNSET, EolStyle.UNDEF, SvnEolStyle.UNSET,          MimeCategory.UNSET_OR_BINARY))
		.addAttributeRule(EolRule.create(TextAttribute.UNSET, EolStyle.UNSET, SvnEolStyle.UNSET,          MimeCategory.UNSET_OR_BINARY))
		.addAttributeRule(EolRule.create(TextAttribute.UNSET, EolStyle.SET,   SvnEolStyle.NATIVE,         MimeCategory.UNSET))
		.addAttributeRule(EolRule.create(TextAttribute.UNSET, EolStyle.LF,    SvnEolStyle.LF,             MimeCategory.UNSET))
		.addAttributeRule(EolRule.create(TextAttribute.UNSET, EolStyle.CRLF,  SvnEolStyle.CRLF,           MimeCategory.UNSET))

		// text attribute unspecified
		.addAttributeRule(EolRule.create(TextAttribute.UNDEF, EolStyle.UNDEF, SvnEolStyle.UNSET,          MimeCategory.UNSET_OR_BINARY))
		.addAttributeRule(EolRule.create(TextAttribute.UNDEF, EolStyle.UNSET, SvnEolStyle.UNSET,          MimeCategory.UNSET_OR_BINARY))
		.addAttributeRule(EolRule.create(TextAttribute.UNDEF, EolStyle.SET,   SvnEolStyle.NATIVE,         MimeCategory.UNSET))
		.addAttributeRule(EolRule.create(TextAttribute.UNDEF, EolStyle.LF,    SvnEolStyle.LF,             MimeCategory.UNSET))
		.addAttributeRule(EolRule.create(TextAttribute.UNDEF, EolStyle.CRLF,  SvnEolStyle.CRLF,           MimeCategory.UNSET))

		// plain .gitattributes entry (e.g. 'Makefile text')
		.addAttributeRule(EolRule.create(TextAttribute.SET,   EolStyle.UNDEF, SvnEolStyle.NATIVE,         MimeCategory.UNSET))
		.addAttributeRule(EolRule.create(TextAttribute.SET,   EolStyle.UNSET, SvnEolStyle.NATIVE,         MimeCategory.UNSET))
		.addAttributeRule(EolRule.create(TextAttribute.SET,   EolStyle.SET,   SvnEolStyle.NATIVE,         MimeCategory.UNSET))
		.addAttributeRule(EolRule.create(TextAttribute.SET,   EolStyle.LF,    SvnEolStyle.LF,             MimeCategory.UNSET))
		.addAttributeRule(EolRule.create(TextAttribute.SET,   EolStyle.CRLF,  SvnEolStyle.CRLF,           MimeCategory.UNSET))

		// text=auto
		.addAttributeRule(EolRule.create(TextAttribute.AUTO, EolStyle.UNDEF, SvnEolStyle.NATIVE_OR_UNSET, MimeCategory.UNSET_OR_BINARY))
		.addAttributeRule(EolRule.create(TextAttribute.AUTO, EolStyle.UNSET, SvnEolStyle.NATIVE_OR_UNSET, MimeCategory.UNSET_OR_BINARY))
		.addAttributeRule(EolRule.create(TextAttribute.AUTO, EolStyle.SET,   SvnEolStyle.NATIVE_OR_UNSET, MimeCategory.UNSET_OR_BINARY))
		.addAttributeRule(EolRule.create(TextAttribute.AUTO, EolStyle.LF,    SvnEolStyle.LF_OR_UNSET,     MimeCategory.UNSET_OR_BINARY))
		.addAttributeRule(EolRule.create(TextAttribute.AUTO, EolStyle.CRLF,  SvnEolStyle.CRLF_OR_UNSET,   MimeCategory.UNSET_OR_BINARY))

		.build();

	/**
	 * Keyed by (text, eol). validate() requires an entry for every combination of the two enums,
	 * so the default table holds 4 × 5 = 20 rules.
	 */
	private final Map<AttributeKey, EolRule> attributeRules;

	/**
	 * Keyed by concrete (eol-style, mime category) pairs: 5 styles × 3 categories = 15 entries in
	 * the default table. Fallback values must be resolved onto these keys before lookup.
	 */
	private final Map<PropertyKey, EolRule> propertyRules;

	/**
	 * @return default/built-in EOL translation rules
	 */
	public static EolRules getDefault() {
		return DEFAULT;
	}

	/**
	 * Use {@link EolRulesBuilder} to create an instance
	 */
	EolRules(final Map<AttributeKey, EolRule> attributeRules, final Map<PropertyKey, EolRule> propertyRules) {
		// Validation must run after both fields are assigned, because its lookups read them.
		this.attributeRules = Collections.unmodifiableMap(attributeRules);
		this.propertyRules = Collections.unmodifiableMap(propertyRules);

		// automatic self-validation of the table:
		validate();
	}

	/**
	 * @param textAttribute .gitattributes "text" attribute (or unspecified/undef)
	 * @param eolAttribute  .gitattributes "eol" attribute (or unspecified/undef)
	 * @return rule definition based on attribute values, searching in
	 * {@link #attributeRules} (never <code>null</code>)
	 */
	@NotNull
	public EolRule findByAttributes(
			final TextAttribute textAttribute,
			final EolStyle eolAttribute) {

		return findAttributeRule(attributeKey(textAttribute, eolAttribute));
	}

	/**
	 * @param svnEolStyle svn:eol-style property (or unspecified/unset)
	 * @param mimeCategory svn:mime-type property (or unspecified/unset)
	 * @return rule definition based on property values, searching in
	 * {@link #propertyRules} (never <code>null</code>)
	 */
	@NotNull
	public EolRule findByProperties(
			final SvnEolStyle svnEolStyle,
			final MimeCategory mimeCategory) {

		return findPropertyRule(propertyKey(svnEolStyle, mimeCategory));
	}

	/**
	 * True when the properties survive a round trip. They are looked up as a property rule, its
	 * Git attributes are looked up as an attribute rule, and that rule, resolved with isGit, must
	 * give back the same properties. Example: LF with UNSET maps to text set and eol=lf, which
	 * maps back to LF with UNSET, so the result is true. NATIVE with TEXT maps to text=auto, which
	 * resolves to NATIVE with UNSET when isGit is false and to UNSET with BINARY when it is true,
	 * so the result is false either way.
	 */
	public boolean isConsistent(
			final SvnEolStyle svnEolStyle,
			final MimeCategory mimeCategory,
			final boolean isGit) {
		return isPropertyConsistent(propertyKey(svnEolStyle, mimeCategory), isGit);
	}

	/**
	 * Same round trip, but it starts from the given Git attributes instead of the ones the
	 * properties map to.
	 */
	public boolean isConsistent(
			final SvnEolStyle svnEolStyle,
			final MimeCategory mimeCategory,

			final TextAttribute textAttribute,
			final EolStyle eolAttribute,
			final boolean isGit
	) {
		return isCombinedConsistent(propertyKey(svnEolStyle, mimeCategory), attributeKey(textAttribute, eolAttribute), isGit);
	}

	private boolean isPropertyConsistent(final PropertyKey propertyKey, final boolean isGit) {
		return isCombinedConsistent(propertyKey, toAttributeKey(findPropertyRule(propertyKey)), isGit);
	}

	private boolean isCombinedConsistent(
			final PropertyKey propertyKey,
			final AttributeKey attributeKey,
			final boolean isGit) {
		// A new key is built from the resolved rule, so this only matches if PropertyKey equality
		// compares contents.
		return toPropertyKey(findAttributeRule(attributeKey).resolve(isGit)).equals(propertyKey);
	}

	/**
	 * validate() checks at construction that every text/eol combination has an entry here.
	 */
	@NotNull
	private EolRule findAttributeRule(@NotNull final AttributeKey key) {
		return attributeRules.get(key);
	}

	/**
	 * Callers must pass concrete SVN values. Keys with fallback values have no entries, because
	 * the builder stores property rules under resolved values.
	 */
	@NotNull
	private EolRule findPropertyRule(@NotNull final PropertyKey key) {
		return propertyRules.get(key);
	}

	private AttributeKey attributeKey(final TextAttribute textAttribute, final EolStyle eolAttribute) {
		return new AttributeKey(textAttribute, eolAttribute);
	}

	private PropertyKey propertyKey(final SvnEolStyle svnEolStyle, final MimeCategory mimeType) {
		return new PropertyKey(svnEolStyle, mimeType);
	}

	private AttributeKey toAttributeKey(final EolRule rule) {
		return new AttributeKey(rule.getTextAttribute(), rule.getEolAttribute());
	}

	private PropertyKey toPropertyKey(final ResolvedEolRule rule) {
		return new PropertyKey(rule.getSvnEolStyle(), rule.getSvnMimeType());
	}

	private void validate() {
		verifyRuleTables();
		verifyLookups();
	}

	private void verifyRuleTables() {
		// for each value, it must be possible to find a definition
		// the table details are not tested
		verifyAttributeCombinations();
		verifyPropertyCombinations();
	}

	private void verifyAttributeCombinations() {
		final TextAttribute[] textAttributes = TextAttribute.values();
		final EolStyle[] eolStyles = EolStyle.values();

		final boolean[] isGits = new boolean[]{true, false};

		for (final TextAttribute textAttribute : textAttributes) {
			for (final EolStyle eolStyle : eolStyles) {
				for (final boolean isGit : isGits) {
					verifyAttributeRule(textAttribute, eolStyle, isGit);
				}
			}
		}
	}

	/**
	 * Fallback values are resolved both ways, so every concrete value they can turn into must have
	 * a property rule.
	 */
	private void verifyPropertyCombinations() {
		final SvnEolStyle[] svnEolStyles = SvnEolStyle.values();
		final MimeCategory[] mimeTypes = MimeCategory.values();

		final boolean[] isGits = new boolean[]{true, false};

		for (final SvnEolStyle svnEolStyle : svnEolStyles) {
			for (final MimeCategory mimeType : mimeTypes) {
				for (final boolean isGit : isGits) {
					verifyPropertyRule(svnEolStyle, mimeType, isGit);
				}
			}
		}
	}

	private void verifyAttributeRule(final TextAttribute textAttribute, final EolStyle eolStyle, final boolean isGit) {
		Log.requireNonNull(findByAttributes(textAttribute, eolStyle));
	}

	private void verifyPropertyRule(final SvnEolStyle svnEolStyle, final MimeCategory mimeCategory, final boolean isGit) {
		Log.requireNonNull(findByProperties(svnEolStyle.resolve(isGit), mimeCategory.resolve(isGit)));
	}

	private void verifyLookups() {
		verifyCrRules();
		verifyUnsetRules();
	}

	/**
	 * Git has no CR eol value, so every CR rule must map to text unset. applyEolFilter then passes
	 * the content through untouched.
	 */
	private void verifyCrRules() {
		// assert TextAttribute.UNSET is returned for any svn:eol-style == CR
		// just blindly resolve, does not matter in this case
		final boolean resolveFallback = false;

		// this can be anything that we accept
		for (final MimeCategory mimeType : MimeCategory.values()) {
			// resolve(false) turns the fallback categories into concrete ones so that the key
			// exists: UNSET_OR_BINARY becomes UNSET and TEXT_OR_BINARY becomes TEXT.
			final EolRule eolRule = findByProperties(SvnEolStyle.CR, mimeType.resolve(resolveFallback));
			Log.require(TextAttribute.UNSET.equals(eolRule.getTextAttribute()));
		}
	}

	/**
	 * Without svn:eol-style, Git must not convert line endings, so every such rule must map to
	 * text unset.
	 */
	private void verifyUnsetRules() {
		// assert TextAttribute.UNSET is returned for any svn:eol-style == UNSET
		// just blindly resolve, does not matter in this case
		final boolean resolveFallback = false;

		// this can be anything that we accept
		for (final MimeCategory mimeType : MimeCategory.values()) {
			final EolRule eolRule = findByProperties(SvnEolStyle.UNSET, mimeType.resolve(resolveFallback));
			Log.require(TextAttribute.UNSET.equals(eolRule.getTextAttribute()));
		}
	}
}
