/*
 * Names the groups that configuration keys belong to, each with an optional title. The predefined
 * groups are put into a static name map when the class initializes. forName returns the registered
 * instance, or a new unregistered one for an unknown name. Equality and hashing use the name only.
 */
package org.tmatesoft.translator.config;

import java.util.HashMap;
import java.util.Map;

public class SettingGroup {
    /**
     * Must be declared before the constants, because initializers run in textual order and
     * register puts each group into this map.
     */
    private static final Map BY_NAME = new HashMap();

    public static final SettingGroup CORE = register("core", null);
    public static final SettingGroup GITLAB = register("gitlab", null);
    public static final SettingGroup SVN = register("svn", null);
    public static final SettingGroup AUTH = register("auth", null);
    public static final SettingGroup TRANSLATE = register("translate", null);
    public static final SettingGroup GIT = register("git", null);
    public static final SettingGroup DAEMON = register("daemon", null);
    public static final SettingGroup HOOKS = register("hooks", null);
    public static final SettingGroup LAYOUT_UPDATE = register("layoutUpdate", null);
    public static final SettingGroup TEST = register("test", null);

    public static final SettingGroup REPOSITORY = register("repository", null);
    public static final SettingGroup LICENSE = register("license", null);

    public static final SettingGroup REGISTRY = register("registry", null);
    public static final SettingGroup REPORT = register("report", null);

    public static final SettingGroup ERROR = register("error", null);

    private final String name;
    private final String title;

    /**
     * Unknown names are not added to the map, so each call returns a distinct instance with a null
     * title. These instances still equal one another by name.
     */
    public static SettingGroup forName(String name) {
        SettingGroup group = (SettingGroup) BY_NAME.get(name);
        if (group == null) {
            return new SettingGroup(name, null);
        } else {
            return group;
        }
    }

    /**
     * A second registration under the same name would replace the map entry, and forName would
     * then return the later group.
     */
    private static SettingGroup register(String name, String title) {
        SettingGroup group = new SettingGroup(name, title);
        BY_NAME.put(group.getName(), group);
        return group;
    }

    private SettingGroup(String name, String title) {
        this.name = name;
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        SettingGroup group = (SettingGroup) other;

        if (!name.equals(group.name)) return false;

        return true;
    }

    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Quotes the name and appends the title in parentheses when there is one. For example, CORE,
     * whose title is null, renders as 'core', and a titled group renders as 'x' (Y).
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('\'');
        builder.append(name);
        builder.append('\'');
        if (title != null) {
            builder.append(' ');
            builder.append('(');
            builder.append(title);
            builder.append(')');
        }
        return builder.toString();
    }
}
