package com.elnoza.process.ports.metadata.provider;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.MetaDataProvider;

import java.util.function.Function;

/**
 * Gives the meta data of an input port, as the function makes it (e.g. the example set inside a context).
 */
public class PortBasedMetaDataProvider implements MetaDataProvider {

    private final InputPort inputPort;
    private final Function<MetaData, MetaData> extractor;

    public PortBasedMetaDataProvider(InputPort inputPort, Function<MetaData, MetaData> extractor) {
        this.inputPort = inputPort;
        this.extractor = extractor;
    }

    @Override
    public MetaData getMetaData() {
        MetaData metaData = inputPort.getMetaData();
        return metaData == null ? null : extractor.apply(metaData);
    }
}
