/*
 * Plugs into PF4J as an extension and builds model appliers from an input stream.
 */
package com.solrevex.extension.streaming.raap.wrapper;

import com.solrevex.extension.streaming.raap.SolreVexModelApplier;
import com.solrevex.extension.streaming.raap.SolreVexModelApplierFactory;

import java.io.InputStream;

import org.pf4j.Extension;

/**
 * Factory for creating SolreVexModelAppliers
 *
 */
@Extension
public class SolreVexModelApplierFactoryImpl implements SolreVexModelApplierFactory {

    @Override
    public SolreVexModelApplier create(InputStream fs) throws Exception {
        // Each call makes a new applier from the stream; anything the constructor throws reaches
        // the caller.
        return new SolreVexModelApplierImpl(fs);
    }
}
