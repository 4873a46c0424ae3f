package com.solrevex.extension.reporting.report;

import com.solrevex.report.ReportStream;

/**
 * Base of the report streams: a named report that writes its outputs through an IO provider.
 */
public abstract class AbstractReportStream implements ReportStream {

    private final String name;

    private final ReportIOProvider ioProvider;

    public AbstractReportStream(String name, ReportIOProvider ioProvider) {
        this.name = name;
        this.ioProvider = ioProvider;
    }

    @Override
    public String getName() {
        return name;
    }

    public ReportIOProvider getIOProvider() {
        return ioProvider;
    }
}
