package org.tmatesoft.translator.config;

public abstract class BaseSettings
{
    protected static final SettingGroup DUMMY = SettingGroup.forName("dummy");
    protected static final SettingGroup RELATIVE_GROUP = DUMMY;

    private TranslatorConfig owner;
    private SettingGroup sectionName;
    private SettingGroup subsectionName;
    private String subsection;

    /**
     * Note the order: subsectionName (the optional group) comes before sectionName (the main
     * group).
     */
    public BaseSettings(final TranslatorConfig owner, final SettingGroup subsectionName, final SettingGroup sectionName, final String subsection)
    {
        this.owner = owner;
        this.sectionName = sectionName;
        this.subsectionName = subsectionName;
        this.subsection = subsection;
    }

    protected TranslatorConfig getOwner()
    {
        return this.owner;
    }

    protected String getSubsection()
    {
        return this.subsection;
    }

    /**
     * Places the given setting in the main section and this subsection.
     */
    public Setting appendTo(final Setting entry)
    {
        return entry
            .inGroup(this.sectionName.getName())
            .withSection(this.subsection);
    }

    /**
     * Places the given setting in the optional section and this subsection, or returns null when there is no optional section.
     */
    protected Setting appendOptionalTo(final Setting entry)
    {
        // With no optional group the caller gets null, not the entry.
        if (this.subsectionName != null)
        {
            return entry
                .inGroup(this.subsectionName.getName())
                .withSection(this.subsection);
        }

        return null;
    }

    /**
     * Example: group "svn-remote" with subsection "origin" gives [svn-remote "origin"]; the
     * subsection is inserted unescaped.
     */
    public String toHeader()
    {
        if (this.subsection != null)
        {
            return "[" + this.sectionName.getName() + " \"" + this.subsection + "\"]";
        }

        return "[" + this.sectionName.getName() + "]";
    }

    public TranslatorConfig getConfig()
    {
        return getOwner();
    }

    public Setting getKey(final Setting entry)
    {
        return appendTo(entry);
    }

    public Setting qualify(final Setting entry)
    {
        return appendTo(entry);
    }

    public String getSectionName()
    {
        return getSubsection();
    }

    /**
     * The same setting in the optional section, read when this section leaves it unset; null when
     * there is no optional section.
     */
    protected Setting getFallbackKey(final Setting entry)
    {
        return appendOptionalTo(entry);
    }
}
