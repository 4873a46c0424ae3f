package com.solrevex.timeseriesanalysis.datamodel.series.interfaces;

/**
 * Series of real values over the position index 0..length-1.
 */
public interface IDefaultIndexRealValuesSeries extends IRealValuesSeries<Integer> {
}
