/*
 * Orders files oldest-modified first by lastModified, as used when trimming stored crash files.
 */
package so.plotline.insights.Crash

import java.io.File
import java.util.Comparator

class LastModifiedComparator : Comparator<File> {
    override fun compare(f1: File, f2: File): Int {
        return compareValues(f1.lastModified(), f2.lastModified())
    }
}
