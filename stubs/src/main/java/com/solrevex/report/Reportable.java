// Stand-in for the SolreVex Studio core: something a renderer can put into a report.
package com.solrevex.report;

public interface Reportable {
}
