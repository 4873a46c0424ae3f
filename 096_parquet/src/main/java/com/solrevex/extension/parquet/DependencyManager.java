package com.solrevex.extension.parquet;

import com.solrevex.extension.parquet.util.ParquetIOFactory;
import com.solrevex.extension.parquet.util.impl.DefaultParquetIOFactory;

/**
 * Convenience class to get all dependencies used by the parquet extension
 *
 * @see ParquetIOFactory
 */
public final class DependencyManager {

    /**
     * Operators read this once when they are constructed, so a factory set later only affects
     * operators created after the call.
     */
    private static ParquetIOFactory parquetIoFactory = new DefaultParquetIOFactory();

    private DependencyManager() {
        // empty
    }

    public static ParquetIOFactory getParquetIoFactory() {
        return parquetIoFactory;
    }


    public static void setParquetIoFactory(final ParquetIOFactory factory) {
        parquetIoFactory = factory;
    }
}
