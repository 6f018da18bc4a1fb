/*
 * Gathers PasswordFileCache entries added one by one and answers two questions about them: what
 * their authentications are as one combined list, and whether any entry reports itself stale.
 * getAuthentications and isChanged simply forward to getAll and hasFlag.
 */
package org.tmatesoft.translator.config;

import java.util.ArrayList;
import java.util.List;

public class AuthenticationList
{
    private final List entries;

    public AuthenticationList()
    {
        this.entries = new ArrayList();
    }

    public void add(final PasswordFileCache cache)
    {
        this.entries.add(cache);
    }

    public List getAll()
    {
        List result;
        // With exactly one entry, that cache's own list is returned as is. With zero or several
        // entries a new list is filled, so no entries give an empty list, and two entries holding
        // 2 and 3 items give 5 items in add order.
        if (this.entries.size() == 1)
        {
            final PasswordFileCache cache = (PasswordFileCache)this.entries.get(0);
            result = cache.getAuthentications();
        }
        else
        {
            result = new ArrayList();
            for (final PasswordFileCache entry : (List<PasswordFileCache>)this.entries)
            {
                final List list = entry.getAuthentications();
                result.addAll(list);
            }
        }

        return result;
    }

    public boolean hasFlag()
    {
        // Stops at the first stale entry; an empty list reports false.
        for (final PasswordFileCache cache : (List<PasswordFileCache>)this.entries)
        {
            if (cache.isStale())
                return true;
        }

        return false;
    }

    /**
     * SvnAuthProvider's names: all authentications of all entries, and whether any entry's
     * passwords file changed since it was read.
     */
    public List getAuthentications()
    {
        return getAll();
    }

    public boolean isChanged()
    {
        return hasFlag();
    }
}
