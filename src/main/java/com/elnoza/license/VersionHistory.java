package com.elnoza.license;

import com.solrevex.gui.tools.VersionNumber;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

/**
 * The release dates of a product's versions, used to tell whether a license's maintenance covers a version.
 */
public class VersionHistory {

    private final TreeMap<VersionNumber, Date> releaseDates = new TreeMap<>();

    /**
     * @param version     the released version
     * @param releaseDate its release date as yyyy-MM-dd
     */
    public void put(VersionNumber version, String releaseDate) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        releaseDates.put(version, format.parse(releaseDate));
    }

    public VersionNumber getLatestVersion() {
        return releaseDates.isEmpty() ? null : releaseDates.lastKey();
    }

    /** The release date of the version, or null if it is not in the history. */
    public Date getReleaseDate(VersionNumber version) {
        return releaseDates.get(version);
    }
}
