/*
 * Base for a named configuration section that rewrites option names into its own section and
 * subsection and renders its header. Subclasses get the owning ProjectContext and the subsection
 * name through protected getters. The name value supplies the section for applyTo and toHeader,
 * while the optional subsection value is used only by applySubsection.
 */
package org.tmatesoft.translator.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ConfigSection2 {
    protected final static OptionValue DUMMY_SECTION = OptionValue.of("dummy");

    private ProjectContext section;
    private OptionValue name;
    private OptionValue subsection;

    private String subsectionName;
    public ConfigSection2(@NotNull ProjectContext section, @Nullable OptionValue subsection, @NotNull OptionValue name, @Nullable String subsectionName) {
        this.section = section;
        this.name = name;
        this.subsection = subsection;
        this.subsectionName = subsectionName;
    }

    protected ProjectContext getSection() {
        return section;
    }

    protected String getSubsectionName() {
        return subsectionName;
    }

    /**
     * Both the section and the subsection come from this object, so the section part of the
     * original name is replaced.
     */
    public OptionName applyTo(OptionName original) {
        return original.withSection(name.getName()).withSubsection(subsectionName);
    }

    /**
     * Returns null when no subsection value was given, so callers must check the result before
     * using it.
     */
    protected OptionName applySubsection(OptionName original) {
        if(subsection != null)
            return original.withSection(subsection.getName()).withSubsection(subsectionName);
        else
            return null;
    }

    /**
     * The option as written in this section, e.g. for naming it in a message.
     */
    public OptionName getOption(OptionName original) {
        return applyTo(original);
    }

    /**
     * The section header, e.g. [git "name"], for naming the section in a message.
     */
    @NotNull
    public String getSectionName() {
        return toHeader();
    }

    @NotNull
    public String toHeader() {
        // For a name value of "git" with subsectionName "svn" this yields [git "svn"]; with a null
        // subsectionName it yields [git].
        if(subsectionName != null)
        {
            return "["+ name.getName() + " \"" + subsectionName + "\"]";
        }
        else
        {
            return "[" + name.getName() + "]";
        }
    }
}
