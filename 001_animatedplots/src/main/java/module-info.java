/**
 * Module definition for the GIF encoder module.
 */
module com.squareup.gifencoder {
    // Exposes the encoder API package to code outside this module.
    exports com.squareup.gifencoder;
}
