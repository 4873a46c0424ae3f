/*
 * On each call, looks up the pair at a fixed index among the extender's current pairs and applies
 * the extractor to its input's meta data.
 */
package com.elnoza.process.ports.metadata.provider;

import com.elnoza.process.ports.OneToOneExtender;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.MetaDataProvider;

import java.util.function.Function;

/**
 * Gives the meta data of the input of one port pair of an extender, as the function makes it.
 */
public class PortExtenderBasedMetaDataProvider implements MetaDataProvider {

    private final OneToOneExtender extender;
    /**
     * The pair row can shrink below this index.
     */
    private final int index;
    private final Function<MetaData, MetaData> extractor;

    public PortExtenderBasedMetaDataProvider(OneToOneExtender extender, int index, Function<MetaData, MetaData> extractor) {
        this.extender = extender;
        this.index = index;
        this.extractor = extractor;
    }

    @Override
    public MetaData getMetaData() {
        // With index 2 and only two pairs this returns null instead of failing on the list lookup.
        if (index >= extender.getManagedPairs().size()) {
            return null;
        }
        MetaData metaData = extender.getManagedPairs().get(index).getInputPort().getMetaData();
        // The extractor never receives null.
        return metaData == null ? null : extractor.apply(metaData);
    }
}
