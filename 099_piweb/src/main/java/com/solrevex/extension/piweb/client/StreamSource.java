package com.solrevex.extension.piweb.client;

import java.io.IOException;

/**
 * Source of digital and numeric series.
 *
 */
public interface StreamSource {

    /**
     * Visits a numeric attribute stream. The source takes care of the
     * network connection and de-serialization. The source passes the consumer a numeric value to
     * implement custom consumer logic. For example, adding the values to an ExampleSetBuilder
     * instance.
     *
     * @param consumer consumer that is responsible to process the value
     * @throws IOException if processing fails
     */
    void readNumeric(final NumericConsumer consumer) throws IOException;

    /**
     * Visits a digital attribute stream. The source takes care of the
     * network connection and de-serialization. The source passes the consumer a digital value to
     * implement custom consumer logic. For example, counting unique entities.
     *
     * @param consumer consumer that is responsible to process the value
     * @throws IOException if processing fails
     */
    void readDigital(DigitalConsumer consumer) throws IOException;

    /**
     * Consumer which can fetch a numeric value.
     */
    @FunctionalInterface
    interface NumericConsumer {

        /**
         * Consumes a timestamp value pair.
         *
         * @param ts    the timestamp
         * @param value the value
         */
        void consume(final long ts, final double value);
    }

    /**
     * Consumer which can fetch a digital value.
     */
    @FunctionalInterface
    interface DigitalConsumer {

        /**
         * Consumes a timestamp value pair.
         *
         * @param ts    the timestamp
         * @param value the value, may be <code>null</code>
         */
        void consume(final long ts, final String value);
    }

}
