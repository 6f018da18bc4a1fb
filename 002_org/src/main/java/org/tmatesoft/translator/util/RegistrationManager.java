/*
 * Persists licence-check violations in a legacy-format TranslatorConfig file. Each ViolationType
 * gets one ERROR subsection holding message, time and reject flag, and a report time is kept
 * alongside. update merges a new violation list into the stored one, keeping the first-seen date
 * of a violation that persists, and save or close writes the file. Readers rebuild
 * LicenseViolation objects from the store and also accept an older REPORT-section format. The
 * constructor does not load the file: update loads it itself, while getEntries, getEntry and
 * getEntryDate read whatever the store currently holds.
 */
package org.tmatesoft.translator.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tmatesoft.translator.config.Setting;
import org.tmatesoft.translator.config.SettingGroup;
import org.tmatesoft.translator.config.TranslatorConfig;
import org.tmatesoft.translator.license.LicenseViolation;
import org.tmatesoft.translator.license.ViolationType;
import org.tmatesoft.translator.log.Log;

public class RegistrationManager {

    private final TranslatorConfig store;

    /**
     * The file's parent directory is passed as the second argument of ofLegacy; dataFile must not
     * be null.
     */
    public RegistrationManager(File dataFile) {
        this.store = TranslatorConfig.ofLegacy(dataFile, dataFile.getParentFile());
    }

    /**
     * Load failures are logged, not thrown, so the manager goes on with whatever the store holds.
     */
    public void load() {
        try {
            store.load();
        } catch (Throwable e) {
            Log.getInstance().error(e);
        }
    }

    public void save() {
        store.save();
    }
    
    public void update(List entries) {
        update(entries, null);
    }

    /**
     * A null timestamp takes the time the merge ran. The legacy REPORT section is removed after
     * merging, so only the new-style ERROR entries remain. Changes stay in memory until save.
     */
    public void update(List entries, Date timestamp) {
        final Date now = mergeEntries(entries);
        if (timestamp == null) {
            timestamp = now != null ? now : new Date();
        }
        
        store.unsetSection(SettingGroup.REPORT, null);
        store.setDate(Setting.reportTime, timestamp);
    }
    
    public Date getUpdateDate() {
        return store.getDate(Setting.reportTime);
    }
    
    /**
     * Removes the legacy REPORT section and every ERROR subsection, leaving nothing for
     * getEntries; nothing is written until save.
     */
    public void clearEntries() {
        store.unsetSection(SettingGroup.REPORT, null);

        final List names = store.getSubsections(SettingGroup.ERROR);
        for (final Iterator iterator = names.iterator(); iterator.hasNext();) {
            final String name = (String) iterator.next();
            store.unsetSection(SettingGroup.ERROR, name);
        }
    }
    
    /**
     * Reloads the store, reads the existing entries and removes every ERROR subsection. It then
     * writes back only the types in the new list, in enum order. A type already stored with a date
     * keeps that date, and a new one gets the current time. A stored type absent from the new list
     * is dropped. The message and eap flag always come from the new entry.
     */
    private Date mergeEntries(List entries) {
        final Map byField = indexByField(entries);
        final Date current = new Date();

        load();
        final Map existingByField = loadEntries();
        
        final List names = store.getSubsections(SettingGroup.ERROR);
        for (final Iterator iterator = names.iterator(); iterator.hasNext();) {
            final String name = (String) iterator.next();
            store.unsetSection(SettingGroup.ERROR, name);
        }
        
        final ViolationType[] fields = ViolationType.values();
        for (int index = 0; index < fields.length; index++) {
            final ViolationType field = fields[index];
            
            final LicenseViolation newEntry = (LicenseViolation) byField.get(field);
            if (newEntry != null) {
                final LicenseViolation existingEntry = (LicenseViolation) existingByField.get(field);
                final Date entryDate = existingEntry != null && existingEntry.getDate() != null ? existingEntry.getDate() : current;
                storeEntry(new LicenseViolation(field, entryDate, newEntry.isEap(), newEntry.getMessage()));
            }
        }
        
        return current;
    }
    
    /**
     * The eap flag is stored under the reject key; the message goes through normalizePath first.
     */
    private void storeEntry(LicenseViolation entry) {
        store.setString(messageKey(entry.getType()), normalizePath(entry.getMessage()));
        store.setDate(timeKey(entry.getType()), entry.getDate());
        store.setBoolean(rejectKey(entry.getType()), entry.isEap());
    }
    
    /**
     * Null or empty input gives an empty map, so a merge then clears every stored violation. With
     * two entries of the same type, the later one wins.
     */
    private static Map indexByField(List entries) {
        if (entries == null || entries.isEmpty()) {
            return Collections.emptyMap();
        }
        
        final Map result = new LinkedHashMap();
        for (Iterator entryIterator = entries.iterator(); entryIterator.hasNext();) {
            final LicenseViolation entry = (LicenseViolation) entryIterator.next();
            result.put(entry.getType(), entry);
        }
        
        return result;
    }
    
    /**
     * On Windows "a\b\r\nc" becomes "a/b\nc". CRLF is replaced before a lone CR, so it turns into
     * one newline, not two. A null message throws NullPointerException.
     */
    private static String normalizePath(String path) {
        return path.replace(File.separatorChar, '/').replace("\r\n", "\n").replace("\r", "\n");
    }
    
    /**
     * Returns a fresh list in ViolationType order, so callers may change it without touching the
     * store.
     */
    public List getEntries() {
        return new ArrayList(loadEntries().values());
    }

    // The names the 006 hooks, the licence check (hook2.SyncTask) and the 002 SyncThread use.

    public List<LicenseViolation> getViolations() {
        return getEntries();
    }

    /**
     * Records the violations of a licence check made at the given time (null: now).
     */
    public void write(List<LicenseViolation> violations, Date timestamp) {
        update(violations, timestamp);
    }

    public void close() {
        save();
    }
    
    public LicenseViolation getEntry(ViolationType field) {
        final Map byField = loadEntries();
        return (LicenseViolation) byField.get(field);
    }
    
    public Date getEntryDate(ViolationType field) {
        final LicenseViolation entry = getEntry(field);
        if (entry == null) {
            return null;
        }
        
        return entry.getDate();
    }
    
    /**
     * The first pass reads legacy REPORT values with no date and eap false. The second reads ERROR
     * subsections and replaces a legacy entry of the same type. A type with an ERROR time but no
     * message is skipped.
     */
    private Map loadEntries() {
        final Map result = new LinkedHashMap();

        final ViolationType[] fields = ViolationType.values();
        for (int index = 0; index < fields.length; index++) {
            final ViolationType field = fields[index];
            
            final Setting key = statusKey(field);
            final String text = store.getString(key);
            if (text != null) {
                result.put(field, new LicenseViolation(field, null, false, text));
            }
        }
        
        for (int index = 0; index < fields.length; index++) {
            final ViolationType field = fields[index];
            
            // Load new style
            final String message = store.getString(messageKey(field));
            if (message != null) {
                final Date time = store.getDate(timeKey(field));
                final boolean eap = store.getBoolean(rejectKey(field), false);
                result.put(field, new LicenseViolation(field, time, eap, message));
            }
        }
        
        return result;
    }
    
    /**
     * Key names come from toCamelCase: REPORT uses one flat key per type, while the ERROR keys
     * live in a subsection named after the type.
     */
    private static Setting statusKey(ViolationType field) {
        final String key = toCamelCase(field.name());
        return Setting.create(SettingGroup.REPORT, key);
    }
    
    private static Setting messageKey(ViolationType field) {
        final String key = toCamelCase(field.name());
        return Setting.createInSection(SettingGroup.ERROR, key, "message");
    }
    
    private static Setting timeKey(ViolationType field) {
        final String key = toCamelCase(field.name());
        return Setting.createInSection(SettingGroup.ERROR, key, "time");
    }
    
    private static Setting rejectKey(ViolationType field) {
        final String key = toCamelCase(field.name());
        return Setting.createInSection(SettingGroup.ERROR, key, "reject");
    }
    
    /**
     * Lowercases every character except the one right after an underscore, which is uppercased,
     * and drops the underscores, so ABC_DEF gives abcDef. capitalizeNext is true while characters
     * are being lowercased.
     */
    private static String toCamelCase(String text) {
        final StringBuilder builder = new StringBuilder();
        boolean capitalizeNext = true;
        
        for (int index = 0; index < text.length(); index++) {
            final char ch = text.charAt(index);
            
            if (ch == '_') {
                capitalizeNext = false;
            } else {
                if (capitalizeNext) {
                    builder.append(Character.toLowerCase(ch));
                } else {
                    builder.append(Character.toUpperCase(ch));
                    capitalizeNext = true;
                }
            }
        }
        
        return builder.toString();
    }
    

    /**
     * 006 daemon.LicenseCheckTask's name of close().
     */
    public void release() {
        close();
    }
}
