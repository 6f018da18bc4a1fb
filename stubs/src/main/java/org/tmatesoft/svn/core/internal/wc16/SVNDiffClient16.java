// Stands in for the org.tmatesoft.svn library: the diff client; here the history of a location as merge info, from JavaHL's location segments.
package org.tmatesoft.svn.core.internal.wc16;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.subversion.javahl.ClientException;
import org.apache.subversion.javahl.ISVNRemote;
import org.apache.subversion.javahl.SubversionException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.javahl.JavaHL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class SVNDiffClient16 {

    private final ISVNAuthenticationManager authManager;
    private final ISVNOptions options;

    public SVNDiffClient16(ISVNAuthenticationManager authManager, ISVNOptions options) {
        this.authManager = authManager;
        this.options = options;
    }

    /**
     * The locations the URL (at the peg revision) had between rangeOldest and rangeYoungest
     * (negative: its first and its peg revision), as merge info: repository path to the ranges
     * of revisions it lived there. The working-copy arguments (path, repository, area) are not used.
     */
    public Map<String, SVNMergeRangeList> getHistoryAsMergeInfo(SVNURL url, File path, SVNRevision pegRevision, long rangeYoungest,
                                                                long rangeOldest, SVNRepository repository, Object adminArea) throws SVNException {
        long peg = pegRevision == null ? -1 : pegRevision.getNumber();
        Map<String, List<SVNMergeRange>> ranges = new TreeMap<>();
        ISVNRemote session = null;
        try {
            session = JavaHL.factory(url, authManager, options).openRemoteSession(url.toString());
            if (peg < 0) {
                peg = session.getLatestRevision();
            }
            long youngest = rangeYoungest >= 0 ? rangeYoungest : peg;
            long oldest = rangeOldest >= 0 ? rangeOldest : 0;
            for (ISVNRemote.LocationSegment segment : session.getLocationSegments("", peg, youngest, oldest)) {
                if (segment.getPath() == null) {
                    continue;
                }
                String location = "/" + JavaHL.relative(segment.getPath());
                ranges.computeIfAbsent(location, k -> new ArrayList<>())
                        .add(0, new SVNMergeRange(Math.max(0, segment.getStartRevision() - 1), segment.getEndRevision(), true));
            }
        } catch (ClientException e) {
            throw JavaHL.convert(e);
        } catch (SubversionException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.RA_ILLEGAL_URL, e.getMessage(), e), e);
        } finally {
            if (session != null) {
                session.dispose();
            }
        }
        Map<String, SVNMergeRangeList> result = new TreeMap<>();
        for (Map.Entry<String, List<SVNMergeRange>> entry : ranges.entrySet()) {
            result.put(entry.getKey(), SVNMergeRangeList.fromCollection(entry.getValue()));
        }
        return result;
    }
}
