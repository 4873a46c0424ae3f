/*
 * Writes a connection's values to the first output stream as one JSON object keyed by parameter
 * name. Values come from the value provider registry. Keys that the connection's configuration no
 * longer declares are dropped. A non-null value of an encrypted parameter becomes a nested object
 * holding a type tag and a Base64 AES-GCM message, made with a Base64 key read from the object's
 * "serde-key" annotation.
 */
package com.solrevex.extension.pythonscripting.serialization;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A serializer able to serialize a {@link ConnectionInformationContainerIOObject}
 */
public class ConnectionSerializer implements Serializer {

    private static final int GCM_IV_LENGTH = 12;
    /**
     * Tag length in bits: GCM appends a 16-byte tag to every ciphertext.
     */
    private static final int GCM_TAG_LENGTH = 128;

    private static final JsonFactory JSON = new JsonFactory();

    @Override
    public void serialize(IOObject resource, OutputStream[] streams, @Nullable Operator op) throws IOException, ProcessStoppedException, UserError {
        checkIfCanHandle(resource);
        checkNumberOfStreams(streams);

        ConnectionInformationContainerIOObject connection = (ConnectionInformationContainerIOObject) resource;
        ConnectionInformation info = connection.getConnectionInformation();
        ConnectionConfiguration config = info.getConfiguration();

        Map<String, String> values = ValueProviderHandlerRegistry.getInstance().injectValues(info, op, false);

        // Writer to stream
        try (JsonGenerator generator = JSON.createGenerator(streams[0])) {
            generator.writeStartObject();
            for (Map.Entry<String, String> entry : values.entrySet()) {

                String key = entry.getKey();
                // Skipping unknown keys here ensures the getParameter call below never sees null.
                if (config.getParameter(key) == null) {
                    // Secret is not known by configuration any more -> discard
                    continue;
                }

                String value = entry.getValue();
                // A null value takes the else branch, which writes a plain JSON null even for an
                // encrypted parameter.
                if (config.getParameter(key).isEncrypted() && value != null) {

                    // The annotation is read for each encrypted entry; if it is missing, the
                    // IOException aborts after part of the object has already been written.
                    String encodedKey = connection.getAnnotations().getAnnotation("serde-key");
                    if (encodedKey == null) {
                        throw new IOException("Connection object lacks encryption key annotation");
                    }

                    generator.writeObjectFieldStart(key);
                    generator.writeStringField("type", "aes-gcm-encrypted-utf8");
                    generator.writeStringField("message", encryptSecret(value, encodedKey));
                    generator.writeEndObject();
                } else {
                    generator.writeStringField(key, value);
                }
            }
            generator.writeEndObject();
        }
    }

    /**
     * Returns Base64 of IV, then ciphertext, then tag. For a 5-byte UTF-8 secret: 12 + 5 + 16 = 33
     * bytes, which encodes to 44 characters.
     */
    private String encryptSecret(String message, String encodedKey) {
        // The decoded key must be 16, 24 or 32 bytes for AES; any other length fails in init and
        // surfaces as the AssertionError below.
        byte[] rawKey = Base64.getDecoder().decode(encodedKey);
        SecretKey key = new SecretKeySpec(rawKey, "AES");

        byte[] iv = new byte[GCM_IV_LENGTH];
        // A fresh random IV is drawn for each secret, because GCM must never reuse a nonce with
        // the same key.
        SecureRandom rng = new SecureRandom();
        rng.nextBytes(iv);

        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH, iv));
            byte[] cipherText = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));

            // Output is the IV followed by the cipher text
            byte[] out = Arrays.copyOf(iv, iv.length + cipherText.length);
            // copyOf has zero-filled the tail; this fills it with the ciphertext.
            System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);

            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e ) {
            // Builtin encryption should not fail.
            throw new AssertionError("Builtin AES-GCM encryption failed.", e);
        }
    }

    @Override
    public String[] getExtension() {
        // serializeToFile uses the first entry as the format when a target path has no extension.
        return new String[]{ "connection" };
    }

    @Override
    public boolean canHandle(IOObject resource) {
        return resource instanceof ConnectionInformationContainerIOObject;
    }
}
