/*
 * Persists one license violation entry per ViolationType in a config file and reads them back.
 * register merges incoming entries with stored ones, keeping earlier creation times, rewrites the
 * REGISTRATIONS subsections, drops the older MESSAGES section and stamps a registration time.
 * Reads combine plain MESSAGES values with REGISTRATIONS subsections, and the latter win for the
 * same type. Changes stay in the in-memory ConfigFile until flush saves them, so register has to
 * be followed by flush to persist.
 */
package org.tmatesoft.translator.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.ConfigEntry;
import org.tmatesoft.translator.config.ConfigFile;
import org.tmatesoft.translator.config.OptionValue;
import org.tmatesoft.translator.logging.Log2;
import org.tmatesoft.translator.license.LicenseViolation;
import org.tmatesoft.translator.license.ViolationType;

/**
 * Keeps one registration entry per ViolationType in a config file. Each type gets a subsection
 * under REGISTRATIONS. Older plain messages under MESSAGES are still read.
 */
public class RegistrationStore {

    /**
     * The file is opened relative to its parent directory, so storeFile needs a parent.
     */
    @NotNull
    private final ConfigFile store;

    public  RegistrationStore(@NotNull File storeFile) {
        this.store = ConfigFile.open(storeFile, storeFile.getParentFile());
    }

    /**
     * Load failures are logged and swallowed, leaving the store with whatever it held before.
     */
    public void initialize() {
        try {
            store.load();
        } catch (Throwable error) {
            Log2.getInstance().error(error);
        }
    }

    public void flush() {
        store.save();
    }

    public void register(@NotNull List<LicenseViolation> entries) {
        register(entries, null);
    }

    /**
     * The explicit defaultTime wins; otherwise the merge time is used, and that time becomes the
     * stored registration time.
     */
    public void register(@NotNull List<LicenseViolation> entries, @Nullable Date defaultTime) {
        // Store the entries; the time of this registration is used as the default.
        Date entryTime = mergeEntries(entries);

        // Normalize time.
        if (defaultTime == null) {
            if (entryTime != null) {
                defaultTime = entryTime;
            } else {
                defaultTime = new Date();
            }
        }

        // Remember time.
        store.removeSection(OptionValue.MESSAGES, null);
        // The older messages section is dropped after the merge, which has already read it, so its
        // messages disappear from the store.
        store.setDate(ConfigEntry.REGISTRATION_TIME, defaultTime);
    }

    @Nullable
    public Date getDate() {
        return store.getDate(ConfigEntry.REGISTRATION_TIME);
    }

    /**
     * Removes every stored message but keeps the registration time, so getDate still returns it.
     */
    public void clear() {
        // No global messages.
        store.removeSection(OptionValue.MESSAGES, null);

        // Remove all messages entries.
        for (String entry : store.getSubsections(OptionValue.REGISTRATIONS)) {
            store.removeSection(OptionValue.REGISTRATIONS, entry);
        }
    }

    /**
     * Reloads the file, drops every stored subsection, and writes back only the incoming entries,
     * so types missing from the input are removed; returns the time taken before the reload.
     */
    private Date mergeEntries(List<LicenseViolation> entries) {
        // Index entries by their type.
        Map<ViolationType, LicenseViolation> index = indexByType(entries);

        // Remember when these entries were registered.
        Date currentTime = new Date();

        // Reload the store so that it contains up-to-date data.
        initialize();

        // Collect existing entries.
        Map<ViolationType, LicenseViolation> existingEntries = loadEntries();

        // Cleanup all existing registration entries.
        for (String entry : store.getSubsections(OptionValue.REGISTRATIONS)) {
            store.removeSection(OptionValue.REGISTRATIONS, entry);
        }

        // Store the incoming entries.
        for (ViolationType type : ViolationType.values()) {
            LicenseViolation entry = index.get(type);
            // Types are visited in enum order, so the written order does not depend on the order
            // of the input list.
            if (entry == null) {
                continue;
            }

            // If the existing entry is not missing and contains creation time, then keep its time.
            LicenseViolation existing = existingEntries.get(type);
            Date entryDate;
            // A type already stored with a time keeps that time, so re-registering does not reset
            // its age; older plain messages carry no time and get the current time.
            if (existing != null && existing.getDate() != null) {
                entryDate = existing.getDate();
            } else {
                entryDate = currentTime;
            }
            // A new entry is built because LicenseViolation carries its date; the incoming message
            // and flag are kept.
            entry = new LicenseViolation(type, entryDate, entry.isEap(), entry.getMessage());

            writeEntry(entry);
        }

        return currentTime;
    }

    /**
     * Writes the three keys of one type's subsection; the reject key holds the entry's isEap flag.
     */
    private void writeEntry(@NotNull LicenseViolation entry) {
        store.setString(messageEntry(entry.getType()), normalizePath(entry.getMessage()));
        store.setDate(timeEntry(entry.getType()), entry.getDate());
        store.setBoolean(rejectEntry(entry.getType()), entry.isEap());
    }

    /**
     * Null or empty input gives an empty map; with duplicate types the last one in the list wins.
     */
    private static Map<ViolationType, LicenseViolation> indexByType(List<LicenseViolation> entries) {
        if (entries == null || entries.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<ViolationType, LicenseViolation> result = new LinkedHashMap<ViolationType, LicenseViolation>();
        for (LicenseViolation entry : entries) {
            result.put(entry.getType(), entry);
        }
        return result;
    }

    @NotNull
    private static String normalizePath(@NotNull String path) {
        // Uses '/' for the host separator and LF for line ends; CRLF is replaced before lone CR,
        // so "a\r\nb" becomes "a\nb" and not two breaks.
        return path
                .replace(File.separatorChar, '/')
                .replace("\r\n", "\n")
                .replace("\r", "\n");
    }


    /**
     * Returns a fresh list in enum order that callers may change without touching the store.
     */
    public List<LicenseViolation> getEntries() {
        Map<ViolationType, LicenseViolation> entries = loadEntries();

        return new ArrayList<LicenseViolation>(entries.values());
    }

    @Nullable
    public LicenseViolation getEntry(@NotNull ViolationType type) {
        return loadEntries().get(type);
    }

    @Nullable
    public Date getEntryDate(@NotNull ViolationType type) {
        final LicenseViolation entry = getEntry(type);
        return entry == null ? null : entry.getDate();
    }

    /**
     * Reads the in-memory config without reloading it, so results reflect the last load plus
     * unsaved changes.
     */
    @NotNull
    private Map<ViolationType, LicenseViolation> loadEntries() {
        Map<ViolationType, LicenseViolation> results = new LinkedHashMap<ViolationType, LicenseViolation>();

        // Messages stored directly in the messages section carry neither time nor reject flag.
        for (ViolationType type : ViolationType.values()) {
            ConfigEntry messageEntry = mainEntry(type);
            String message = store.getString(messageEntry);
            if (message != null) {
                // Older plain messages have no time, and their flag defaults to false.
                results.put(type, new LicenseViolation(type, null, false, message));
            }
        }

        for (ViolationType type : ViolationType.values()) {
            ConfigEntry messageEntry = messageEntry(type);
            String message = store.getString(messageEntry);
            if (message != null) {
                ConfigEntry timeEntry = timeEntry(type);
                Date time = store.getDate(timeEntry);
                ConfigEntry rejectEntry = rejectEntry(type);
                boolean reject = store.getBoolean(rejectEntry, false);
                // Placed after the older pass, so a subsection entry replaces the plain message
                // for the same type; a missing reject key reads as false.
                results.put(type, new LicenseViolation(type, time, reject, message));
            }
        }
        return results;
    }


    /**
     * Key in the older messages section, named by toCamelCase of the enum name.
     */
    private static ConfigEntry mainEntry(ViolationType type) {
        String name = toCamelCase(type.name());

        return ConfigEntry.create(OptionValue.MESSAGES, name);
    }

    private static ConfigEntry messageEntry(ViolationType type) {
        String name = toCamelCase(type.name());

        return ConfigEntry.createInSubsection(OptionValue.REGISTRATIONS, name, "message");
    }

    private static ConfigEntry timeEntry(ViolationType type) {
        String name = toCamelCase(type.name());

        return ConfigEntry.createInSubsection(OptionValue.REGISTRATIONS, name, "time");
    }

    private static ConfigEntry rejectEntry(ViolationType type) {
        String name = toCamelCase(type.name());

        return ConfigEntry.createInSubsection(OptionValue.REGISTRATIONS, name, "reject");
    }

    /**
     * Lowercases letters and uppercases the one after each underscore, dropping the underscores:
     * "ABC_DEF" becomes "abcDef" and "A__B" becomes "aB".
     */
    private static String toCamelCase(String name) {
        StringBuilder result = new StringBuilder();
        boolean lowerNext = true;
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch == '_') {
                lowerNext = false;
            } else if (lowerNext) {
                result.append(Character.toLowerCase(ch));
            } else {
                result.append(Character.toUpperCase(ch));
                lowerNext = true;
            }
        }
        return result.toString();
    }
}
