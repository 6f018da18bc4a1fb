/*
 * Sorts records so that the one whose source path was modified most recently comes first. It uses
 * the repository's getLastModified value, cached in each record's weight.
 */
package org.tmatesoft.translator.layout.generator;

import java.util.Comparator;

import org.tmatesoft.translator.util.TranslatorException;

class RecordRevisionComparator implements Comparator {
        final LayoutResolver owner;

        RecordRevisionComparator(LayoutResolver layoutResolver) {
            this.owner = layoutResolver;
        }

        public int compareByRevision(BranchRecord o1, BranchRecord o2) {
            // A null record sorts before any other.
            if (o1 == null) {
                return -1;
            }
            
            if (o2 == null) {
                return 1;
            }
            
            if (o1 == o2) {
                return 0;
            }
            
            try {
                // A negative weight means not loaded yet. If loading throws TranslatorException,
                // the weight keeps its previous value.
                o1.weight = o1.weight < 0L ? loadRevision(o1) : o1.weight;
                o2.weight = o2.weight < 0L ? loadRevision(o2) : o2.weight;
            } catch (TranslatorException ignored) {
            }

            // Descending order: a weight of 200 sorts before 150.
            return o1.weight > o2.weight ? -1 : o1.weight == o2.weight ? 0 : 1;
        }

        private long loadRevision(BranchRecord o1) throws TranslatorException {
            return owner.repository.getLastModified(o1.sourcePath);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareByRevision((BranchRecord) o1, (BranchRecord) o2);
        }

    }
