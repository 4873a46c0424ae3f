/*
 * Keeps a process-wide catalogue of map resources in the single enum constant, nested first by
 * category and then by reference key. init() fills it with the built-in entries, registerMap and
 * unregisterMap change it at runtime, and the query methods return new collections built from it.
 * Every method that touches the nested maps holds the outer map's monitor, and that lock also
 * guards the inner LinkedHashMaps, which have no locking of their own. Both levels keep insertion
 * order, so categories and maps come back in the order they were first registered.
 */
package com.solrevex.extension.html5charts.charts;

import com.solrevex.extension.html5charts.charts.configuration.common.HTML5Map;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Registry for all internal and registered map resources.
 *
 * Registration of new maps requires the path where the map resource is present, the query with which to get the data
 * from and a category for user facing grouping.
 */
public enum HTML5MapRegistry {

    /**
     * The enum's sole constant is the only registry, so every caller shares the same mapMapping
     * state; it starts empty until init() or registerMap adds entries.
     */
    INSTANCE;

    /**
     * Registers the built-in maps in eight categories: world, africa, asia, europe, north_america,
     * south_america, oceania and antarctica. The call order sets the iteration order that
     * getRegisteredCategories, getAllMaps and getMapForKey later see. Calling init() again is
     * harmless: each repeated call to registerMap finds the reference key already present, returns
     * false and leaves the first entry in place. Constructor arguments are category, reference
     * key, a third value and the classpath resource path.
     */
    public static void init() {
        // The resource path is absolute, starting with "/", and not tied to the reference key's
        // shape. Here "custom/world" maps to "maps/world.js", and the custom/ prefix is dropped.
        INSTANCE.registerMap(new HTML5Map("world", "custom/world", "iso-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/world.js"));
        INSTANCE.registerMap(new HTML5Map("world", "custom/world-continents", "iso-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/world-continents.js"));
        INSTANCE.registerMap(new HTML5Map("world", "custom/middle-east", "iso-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/middle-east.js"));
        // The world category groups only custom region maps. Each of these four passes "iso-a2" as
        // the third constructor argument.
        INSTANCE.registerMap(new HTML5Map("world", "custom/nordic-countries", "iso-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/nordic-countries.js"));

        // The first call with a new category makes registerMap create that category's inner map.
        // Later calls with "africa" append to the same inner map in call order.
        INSTANCE.registerMap(new HTML5Map("africa", "custom/africa", "iso-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/africa.js"));
        // Country entries pass "hc-a2" as the third argument, and every countries/ entry in init()
        // does the same. Their resource paths drop the country folder: "countries/eg/eg-all"
        // resolves to "maps/countries/eg-all.js".
        INSTANCE.registerMap(new HTML5Map("africa", "countries/eg/eg-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/eg-all.js"));
        INSTANCE.registerMap(new HTML5Map("africa", "countries/za/za-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/za-all.js"));
        INSTANCE.registerMap(new HTML5Map("africa", "countries/mu/mu-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/mu-all.js"));
        INSTANCE.registerMap(new HTML5Map("africa", "countries/ng/ng-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/ng-all.js"));
        INSTANCE.registerMap(new HTML5Map("africa", "countries/et/et-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/et-all.js"));
        INSTANCE.registerMap(new HTML5Map("africa", "countries/cd/cd-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/cd-all.js"));
        INSTANCE.registerMap(new HTML5Map("africa", "countries/tz/tz-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/tz-all.js"));
        INSTANCE.registerMap(new HTML5Map("africa", "countries/ke/ke-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/ke-all.js"));
        INSTANCE.registerMap(new HTML5Map("africa", "countries/ug/ug-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/ug-all.js"));
        INSTANCE.registerMap(new HTML5Map("africa", "countries/dz/dz-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/dz-all.js"));
        INSTANCE.registerMap(new HTML5Map("africa", "countries/sd/sd-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/sd-all.js"));
        INSTANCE.registerMap(new HTML5Map("africa", "countries/ma/ma-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/ma-all.js"));
        INSTANCE.registerMap(new HTML5Map("africa", "countries/ao/ao-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/ao-all.js"));
        INSTANCE.registerMap(new HTML5Map("africa", "countries/mz/mz-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/mz-all.js"));
        INSTANCE.registerMap(new HTML5Map("africa", "countries/gh/gh-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/gh-all.js"));
        INSTANCE.registerMap(new HTML5Map("africa", "countries/ci/ci-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/ci-all.js"));

        // Starts the asia category, the third one inserted, so it comes after world and africa
        // when categories are listed or scanned.
        INSTANCE.registerMap(new HTML5Map("asia", "custom/asia", "iso-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/asia.js"));
        // Deeper reference keys are flattened the same way: "countries/cn/custom/cn-all-sar"
        // resolves to "maps/countries/cn-all-sar.js". Only the reference key keeps the nested
        // segments.
        INSTANCE.registerMap(new HTML5Map("asia", "countries/cn/custom/cn-all-sar", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/cn-all-sar.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/jp/jp-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/jp-all.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/ru/ru-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/ru-all.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/kr/kr-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/kr-all.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/in/custom/in-all-andaman-and-nicobar", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/in-all-andaman-and-nicobar.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/sa/sa-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/sa-all.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/pk/pk-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/pk-all.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/th/th-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/th-all.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/id/id-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/id-all.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/sg/sg-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/sg-all.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/tw/tw-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/tw-all.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/ae/ae-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/ae-all.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/mm/mm-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/mm-all.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/my/my-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/my-all.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/bd/bd-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/bd-all.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/ph/ph-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/ph-all.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/vn/vn-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/vn-all.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/ir/ir-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/ir-all.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/iq/iq-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/iq-all.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/il/il-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/il-all.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/af/af-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/af-all.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/np/np-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/np-all.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/qa/qa-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/qa-all.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/kz/kz-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/kz-all.js"));
        INSTANCE.registerMap(new HTML5Map("asia", "countries/kw/kw-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/kw-all.js"));

        // Starts the europe category. Not every custom/ entry passes "iso-a2": the next three
        // custom maps here pass "hc-a2".
        INSTANCE.registerMap(new HTML5Map("europe", "custom/europe", "iso-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/europe.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "custom/european-union", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/european-union.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "custom/british-isles", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/british-isles.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "custom/benelux", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/benelux.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/de/de-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/de-all.js"));
        // "countries/de/de-all-all" is a different reference key from "countries/de/de-all", so
        // putIfAbsent stores both as separate entries in europe.
        INSTANCE.registerMap(new HTML5Map("europe", "countries/de/de-all-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/de-all-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/gb/gb-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/gb-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/fr/fr-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/fr-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/fr/fr-all-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/fr-all-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/at/at-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/at-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/hu/hu-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/hu-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/se/se-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/se-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/ch/ch-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/ch-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/it/it-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/it-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/tr/tr-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/tr-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/nl/nl-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/nl-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/sk/sk-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/sk-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/pt/pt-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/pt-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/es/es-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/es-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/pl/pl-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/pl-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/no/no-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/no-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/dk/dk-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/dk-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/is/is-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/is-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/fi/fi-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/fi-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/ie/ie-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/ie-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/ua/ua-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/ua-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/gr/gr-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/gr-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/be/be-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/be-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/lu/lu-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/lu-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/cz/cz-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/cz-all.js"));
        INSTANCE.registerMap(new HTML5Map("europe", "countries/ro/ro-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/ro-all.js"));

        // Starts north_america. The category string uses an underscore, and getMapsForCategory
        // must be given exactly this spelling, since it compares with equals.
        INSTANCE.registerMap(new HTML5Map("north_america", "custom/north-america", "iso-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/north-america.js"));
        INSTANCE.registerMap(new HTML5Map("north_america", "custom/usa-and-canada", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/usa-and-canada.js"));
        INSTANCE.registerMap(new HTML5Map("north_america", "countries/ca/ca-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/ca-all.js"));
        // Like the German and French pairs, ca-all and ca-all-all are distinct keys that resolve
        // to distinct resource files.
        INSTANCE.registerMap(new HTML5Map("north_america", "countries/ca/ca-all-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/ca-all-all.js"));
        INSTANCE.registerMap(new HTML5Map("north_america", "countries/us/us-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/us-all.js"));
        INSTANCE.registerMap(new HTML5Map("north_america", "countries/us/us-all-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/us-all-all.js"));
        INSTANCE.registerMap(new HTML5Map("north_america", "countries/mx/mx-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/mx-all.js"));
        INSTANCE.registerMap(new HTML5Map("north_america", "countries/cu/cu-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/cu-all.js"));
        INSTANCE.registerMap(new HTML5Map("north_america", "countries/do/do-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/do-all.js"));
        INSTANCE.registerMap(new HTML5Map("north_america", "countries/ht/ht-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/ht-all.js"));
        INSTANCE.registerMap(new HTML5Map("north_america", "countries/ni/ni-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/ni-all.js"));
        INSTANCE.registerMap(new HTML5Map("north_america", "countries/gt/gt-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/gt-all.js"));
        INSTANCE.registerMap(new HTML5Map("north_america", "countries/cr/cr-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/cr-all.js"));
        INSTANCE.registerMap(new HTML5Map("north_america", "countries/gl/gl-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/gl-all.js"));
        INSTANCE.registerMap(new HTML5Map("north_america", "countries/sv/sv-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/sv-all.js"));
        INSTANCE.registerMap(new HTML5Map("north_america", "countries/pa/pa-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/pa-all.js"));

        // Starts south_america, the sixth category; its eleven entries follow in this call order.
        INSTANCE.registerMap(new HTML5Map("south_america", "custom/south-america", "iso-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/south-america.js"));
        INSTANCE.registerMap(new HTML5Map("south_america", "countries/br/br-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/br-all.js"));
        INSTANCE.registerMap(new HTML5Map("south_america", "countries/ar/ar-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/ar-all.js"));
        INSTANCE.registerMap(new HTML5Map("south_america", "countries/co/co-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/co-all.js"));
        INSTANCE.registerMap(new HTML5Map("south_america", "countries/ve/ve-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/ve-all.js"));
        INSTANCE.registerMap(new HTML5Map("south_america", "countries/pe/pe-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/pe-all.js"));
        INSTANCE.registerMap(new HTML5Map("south_america", "countries/cl/cl-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/cl-all.js"));
        INSTANCE.registerMap(new HTML5Map("south_america", "countries/ec/ec-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/ec-all.js"));
        INSTANCE.registerMap(new HTML5Map("south_america", "countries/bo/bo-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/bo-all.js"));
        INSTANCE.registerMap(new HTML5Map("south_america", "countries/py/py-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/py-all.js"));
        INSTANCE.registerMap(new HTML5Map("south_america", "countries/uy/uy-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/uy-all.js"));

        // Starts oceania. After init() alone, getMapsForCategory("oceania") returns the seven
        // entries registered here.
        INSTANCE.registerMap(new HTML5Map("oceania", "custom/oceania", "iso-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/oceania.js"));
        INSTANCE.registerMap(new HTML5Map("oceania", "countries/au/au-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/au-all.js"));
        INSTANCE.registerMap(new HTML5Map("oceania", "countries/nz/nz-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/nz-all.js"));
        INSTANCE.registerMap(new HTML5Map("oceania", "countries/pg/pg-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/pg-all.js"));
        INSTANCE.registerMap(new HTML5Map("oceania", "countries/fj/fj-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/fj-all.js"));
        INSTANCE.registerMap(new HTML5Map("oceania", "countries/sb/sb-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/sb-all.js"));
        INSTANCE.registerMap(new HTML5Map("oceania", "countries/vu/vu-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/vu-all.js"));

        // Starts antarctica, the last category inserted, so its two maps are at the end of
        // getAllMaps() and are the last ones getMapForKey checks.
        INSTANCE.registerMap(new HTML5Map("antarctica", "custom/antarctica", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/antarctica.js"));
        INSTANCE.registerMap(new HTML5Map("antarctica", "countries/tf/tf-all", "hc-a2", "/com/solrevex/extension/resources/html5/highmaps/maps/countries/tf-all.js"));
    }

    /**
     * Maps category to reference key to map.
     */
    private final Map<String, Map<String, HTML5Map>> mapMapping = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Registers the supplied map.
     *
     * @param map
     *         the map to register
     * @return {@code true} if the map was added successfully, {@code false} if it already existed
     */
    public boolean registerMap(final HTML5Map map) {
        // Fails fast with IllegalArgumentException instead of letting map.getCategory() throw a
        // NullPointerException inside the lock.
        if (map == null) {
            throw new IllegalArgumentException("map must not be null!");
        }

        // Locks the synchronizedMap wrapper itself, the same monitor its own methods use. This
        // makes the two-step create-then-insert atomic and protects the unsynchronized inner map
        // from concurrent changes made through this class.
        synchronized (mapMapping) {
            // A fresh inner LinkedHashMap is built on every call even when the category already
            // exists; putIfAbsent then discards it and keeps the existing inner map.
            mapMapping.putIfAbsent(map.getCategory(), new LinkedHashMap<>());
            // Returns true only when no map with this reference key existed in this category; the
            // earlier entry is never replaced. Example: registering a second
            // "world"/"custom/world" map returns false. The same reference key under a different
            // category is stored separately, and getMapForKey then returns whichever comes first
            // in category order.
            return mapMapping.get(map.getCategory()).putIfAbsent(map.getReferenceKey(), map) == null;
        }
    }

    /**
     * Unregisters the supplied map. Will only do so if the map was registered with this registry before.
     *
     * @param map
     *         the map to unregister
     * @return {@code true} if the map was removed successfully
     */
    public boolean unregisterMap(final HTML5Map map) {
        // Same null contract as registerMap, so a null argument never reaches getCategory().
        if (map == null) {
            throw new IllegalArgumentException("map must not be null!");
        }

        // Uses the same monitor as registerMap, so the lookup, removal and empty-category cleanup
        // run as one step against concurrent registrations.
        synchronized (mapMapping) {
            // Removal matches on the argument's category and reference key only, so any HTML5Map
            // with those two values removes the stored entry, whether or not it is the same
            // instance.
            Map<String, HTML5Map> catMap = mapMapping.get(map.getCategory());
            if (catMap == null) {
                // An unknown category means nothing was registered under it, so the method returns
                // false without changing anything.
                return false;
            }
            // True only when an entry existed under this reference key in this category. A key
            // present only under another category is left untouched.
            boolean removed = catMap.remove(map.getReferenceKey()) != null;
            // Drops a category once its last map is gone, so getRegisteredCategories never lists a
            // category with no maps. Example: unregistering both antarctica maps removes
            // "antarctica" from the outer map.
            if (catMap.isEmpty()) {
                mapMapping.remove(map.getCategory());
            }

            return removed;
        }
    }

    /**
     * @return all registered category strings
     */
    public Collection<String> getRegisteredCategories() {
        // Iterating a synchronizedMap's keySet requires holding the map's monitor, otherwise a
        // concurrent registration could raise ConcurrentModificationException while it is copied.
        synchronized (mapMapping) {
            synchronized (mapMapping) {
                // Returns a copy in insertion order, so later register or unregister calls do not
                // change what the caller holds, and changes to the returned set do not reach the
                // registry.
                return new LinkedHashSet<>(mapMapping.keySet());
            }
        }
    }

    /**
     * Searches all registered maps for a map having the supplied {@code referenceKey}.
     *
     * @param referenceKey
     *         the map key
     * @return the map or {@code null} if no map with the given reference key was registered
     * @see HTML5Map#getReferenceKey()
     */
    public HTML5Map getMapForKey(final String referenceKey) {
        // Rejects null up front; a null key would otherwise throw inside the filter lambda when
        // calling equals on it.
        if (referenceKey == null) {
            throw new IllegalArgumentException("referenceKey must not be null!");
        }

        // The lock is held for the whole stream, because the stream iterates the outer map's entry
        // set and every inner map.
        synchronized (mapMapping) {
            // Linear scan over every category in insertion order, then over each category's maps
            // in registration order; the first match wins and null is returned when none match.
            // Example: "countries/de/de-all" is found only after all world, africa and asia
            // entries have been checked. It compares with each stored map's getReferenceKey(), the
            // value registerMap used as the inner key.
            return mapMapping.entrySet()
                    .stream()
                    .flatMap(entry -> entry.getValue().entrySet().stream())
                    .filter(entry -> referenceKey.equals(entry.getValue().getReferenceKey()))
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * @return all registered maps of all categories
     */
    public List<HTML5Map> getAllMaps() {
        // Holds the monitor while flattening, for the same iteration reason as getMapForKey.
        synchronized (mapMapping) {
            // Builds a new list ordered by category, then by registration order within each
            // category. Example: right after init() the first element is "custom/world" and the
            // last is "countries/tf/tf-all". The list is empty when nothing is registered.
            return mapMapping.entrySet().stream()
                    .flatMap(entry -> entry.getValue().entrySet().stream())
                    .map(Map.Entry::getValue)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Searches all registered {@link HTML5Map maps} for maps having the supplied {@code category}
     *
     * @param category
     *         the category
     * @return all maps registered for the supplied category or an empty list if there are none
     * @see HTML5Map#getCategory()
     */
    public List<HTML5Map> getMapsForCategory(final String category) {
        // A null category is rejected rather than matched; with the null check removed, the filter
        // lambda would throw on category.equals.
        if (category == null) {
            throw new IllegalArgumentException("category must not be null!");
        }

        // Scans every category's entries under the lock instead of looking up the category key
        // directly. The filter keeps only maps whose own getCategory() equals the argument.
        synchronized (mapMapping) {
            // Collects into a new list, so an unknown category yields an empty list rather than
            // null, and the caller's list is unaffected by later registry changes.
            return mapMapping.entrySet()
                    .stream()
                    .flatMap(entry -> entry.getValue().entrySet().stream())
                    .filter(entry -> category.equals(entry.getValue().getCategory()))
                    .map(Map.Entry::getValue)
                    .collect(Collectors.toList());
        }
    }

}
