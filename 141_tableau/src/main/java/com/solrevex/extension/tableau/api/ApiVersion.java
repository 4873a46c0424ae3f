/*
 * Lists the Tableau extract API flavours, each naming its output file extension, the native common
 * and extract library names that LibraryLoader probes and loads, and whether Mapping must call the
 * native initialize and cleanup functions around use.
 */
package com.solrevex.extension.tableau.api;

/**
 * Enumeration of possible Tableau API versions
 *
 */
public enum ApiVersion {

    /**
     * API10 names the same library for both roles, so LibraryLoader loads it once and uses it as
     * both common and extract library.
     */
    API10("API 1.0", "tde", "DataExtract", "DataExtract", false),
    SDK("SDK", "tde", "TableauCommon", "TableauExtract", false),
    API20("API 2.0", "hyper", "TableauCommon", "TableauHyperExtract", false);

    private final String name;
    private final String fileExtension;
    private final String commonLibrary;
    private final String extractLibrary;
    private final boolean requiresInit;

    ApiVersion(String n, String e, String cLib, String eLib, boolean init) {
        name = n;
        fileExtension = e;
        commonLibrary = cLib;
        extractLibrary = eLib;
        requiresInit = init;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public String getCommonLibraryName() {
        return commonLibrary;
    }

    public String getExtractLibraryName() {
        return extractLibrary;
    }

    public boolean isInitRequired() {
        return requiresInit;
    }
}
