// Stand-in for org.webdatacommons.webtables, which no registry serves: the statistics of an extraction run, which
// nothing here reads, so none are kept.
package org.webdatacommons.webtables.extraction.stats;

public class HashMapStatsData {
}
