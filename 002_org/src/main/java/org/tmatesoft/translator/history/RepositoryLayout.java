/*
 * Records one revision's layout as three lists of PathRevision: addedPaths, newPaths and
 * deletedPaths. addAddedPath appends to newPaths and addNewPath appends to addedPaths, so a caller
 * picks by the list it means to fill. LayoutBuilder.computeLayout treats the union of addedPaths
 * and newPaths as the live locations. getAdded returns addedPaths and getRemoved returns newPaths.
 */
package org.tmatesoft.translator.history;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RepositoryLayout {
            
    private final List addedPaths;
    private final List deletedPaths;
    private final List newPaths;
    
    public RepositoryLayout() {
        addedPaths = new ArrayList();
        deletedPaths = new ArrayList();
        newPaths = new ArrayList();
    }

    public void addAddedPath(PathRevision pathRevision) {
        newPaths.add(pathRevision);
    }
    
    public void addDeletedPath(PathRevision pathRevision) {
        deletedPaths.add(pathRevision);
    }
    
    public void addNewPath(PathRevision pathRevision) {
        addedPaths.add(pathRevision);
    }
    
    public void addMove(PathRevision deletedPath, PathRevision addedPath) {
        deletedPaths.add(deletedPath);
        addedPaths.add(addedPath);
    }
    
    public List getAddedPaths() {
        return addedPaths;
    }
    
    public List getDeletedPaths() {
        return deletedPaths;
    }
    
    public List getNewPaths() {
        return newPaths;
    }
    
    /**
     * Lists addedPaths as "A", newPaths as "N" and deletedPaths as "D", one PathRevision per line.
     */
    public String toString() {
        StringBuilder result = new StringBuilder("layout:\n");
        for(final Iterator ii = getAddedPaths().iterator(); ii.hasNext();) {
            final PathRevision path = (PathRevision) ii.next();
            result.append("A ");
            result.append(path);
            result.append("\n");
        }

        for(final Iterator ii = getNewPaths().iterator(); ii.hasNext();) {
            final PathRevision path = (PathRevision) ii.next();
            result.append("N ");
            result.append(path);
            result.append("\n");
        }

        for(final Iterator ii = getDeletedPaths().iterator(); ii.hasNext();) {
            final PathRevision path = (PathRevision) ii.next();
            result.append("D ");
            result.append(path);
            result.append("\n");
        }
        return result.toString();
    } 
    
    /**
     * Compares each list by its elements regardless of order, using sameElements.
     */
    public boolean equals(Object o) {
        if (this == o)
        {
            return true;
        }
        if (o == null || o.getClass() != getClass())
        {
            return false;
        }

        RepositoryLayout that = (RepositoryLayout) o;
        
        return sameElements(newPaths, that.newPaths) &&
               sameElements(addedPaths, that.addedPaths) &&
               sameElements(deletedPaths, that.deletedPaths);
    }
    
    public int hashCode() {        
        return newPaths.hashCode() + 31 * addedPaths.hashCode() + 13 * deletedPaths.hashCode(); 
    }
    
    /**
     * Sizes must match, and removing second's elements from a copy of first must leave nothing.
     * [a,b] against [b,a] is true, and so is [a,a] against [a,b], because removeAll drops both
     * copies of a.
     */
    private static boolean sameElements(List first, List second) {
        if (first.size() != second.size()) {
            return false;
        }
        List firstCopy = new ArrayList(first); 
        firstCopy.removeAll(second);
        return firstCopy.isEmpty();
    }
    

    // The two lists under the names the 004 layout engine reads them by (its visitors read them
    // where the 002 ones read getAddedPaths and getNewPaths).

    @SuppressWarnings("unchecked")
    public List<PathRevision> getAdded() {
        return (List<PathRevision>) getAddedPaths();
    }

    @SuppressWarnings("unchecked")
    public List<PathRevision> getRemoved() {
        return (List<PathRevision>) getNewPaths();
    }
}
