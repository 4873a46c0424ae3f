/*
 * Pairs one Thing with the list of its HistoryData.Changes; this is the element type of the result
 * list in AltairIotResponse.
 */
package com.solrevex.extension.iot.studio.operator.data;

import java.util.ArrayList;
import java.util.List;

public class ThingProperties {

    private Thing thing;
    private List<HistoryData.Changes> properties;

    public ThingProperties() {
        // The no-argument form leaves thing null but gives an empty change list.
        this.properties = new ArrayList<>();
    }

    public ThingProperties(Thing thing, List<HistoryData.Changes> properties) {
        this.thing = thing;
        this.properties = properties;
    }

    public Thing getThing() {
        return thing;
    }

    public void setThing(Thing thing) {
        this.thing = thing;
    }

    public List<HistoryData.Changes> getProperties() {
        return properties;
    }

    public void setProperties(List<HistoryData.Changes> properties) {
        this.properties = properties;
    }
}
