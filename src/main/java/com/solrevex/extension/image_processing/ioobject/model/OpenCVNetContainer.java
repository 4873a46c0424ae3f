package com.solrevex.extension.image_processing.ioobject.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;

import javax.annotation.Nullable;

import org.opencv.core.MatOfByte;
import org.opencv.dnn.Dnn;
import org.opencv.dnn.Net;

/**
 * Utility class which is used to encapsulate the reconstructed network when storing models to disk
 */
@JsonDeserialize(using = OpenCVNetContainer.OpenCVNetContainerDeserializer.class)
@JsonSerialize(using = OpenCVNetContainer.OpenCVNetContainerSerializer.class)
public class OpenCVNetContainer {

    String modelType;
    byte[] configObject = null;
    byte[] weightsObject = null;

    /**
     * The native Net is not written out. It is rebuilt from the stored bytes when loading.
     */
    private transient Net net = null;





    public OpenCVNetContainer(){

    }

    /**
     * Stores the files and meta data required to reconstruct the network
     * @param net The net; supplied to avoid need of re-deserialization
     */
    public OpenCVNetContainer(Net net, @Nullable File configFile, @Nullable File weightsFile, String type) throws IOException{
        this.net = net;

        // A null file leaves its array null. ONNX needs only the weights bytes.
        if (configFile != null) configObject = Files.readAllBytes(configFile.toPath());
        if (weightsFile != null) weightsObject = Files.readAllBytes(weightsFile.toPath());

        modelType = type;
    }

    /**
     * Used when loading. The net is rebuilt right away so getNet works after deserialization. An
     * unknown type makes construction throw.
     */
    protected OpenCVNetContainer(byte[] configObject, byte[] weightsObject, String type) throws IOException {
        this.configObject = configObject;
        this.weightsObject = weightsObject;
        this.modelType = type;

        this.net = reconstructNet();
    }

    /**
     * Re-constructs the original net using the original files saved to disk
     * @return the reconstructed net
     * @throws UnsupportedEncodingException if the model type is unknown
     */
    public Net reconstructNet() throws IOException {
        // Only fails when both arrays are null. A single missing array goes on to the reader for
        // the type.
        if (configObject == null && weightsObject == null){
            throw new UnsupportedOperationException("Cannot reconstruct network. Original files not present");
        }

        // A null modelType throws NullPointerException in the switch. An unmatched type reaches the
        // default branch.
        switch (modelType) {
            case OpenCVImageIOModel.DARKNET:
                return Dnn.readNetFromDarknet(new MatOfByte(configObject), new MatOfByte(weightsObject));
            case OpenCVImageIOModel.CAFFE:
                return Dnn.readNetFromCaffe (new MatOfByte(configObject), new MatOfByte(weightsObject));
            case OpenCVImageIOModel.ONNX:
                return Dnn.readNetFromONNX(new MatOfByte(weightsObject));
            case OpenCVImageIOModel.TENSORFLOW:
                // TensorFlow takes the model bytes first and the config second, the reverse of
                // Darknet and Caffe.
                return Dnn.readNetFromTensorflow(new MatOfByte(weightsObject), new MatOfByte(configObject));
            case OpenCVImageIOModel.TORCH:
                // OpenCV reads Torch models only from a file (binary, its default).
                File torchFile = File.createTempFile("torchmodel", ".t7");
                torchFile.deleteOnExit();
                Files.write(torchFile.toPath(), weightsObject);
                return Dnn.readNetFromTorch(torchFile.getAbsolutePath());
            default:
                throw new java.io.UnsupportedEncodingException("Cannot reconstruct the net, unknown model type: "+modelType);

        }

    }

    public String getModelType() {
        return modelType;
    }

    public Net getNet() {
        return net;
    }

    /**
     * Utility class, required to serialize the Net as binary stream
     */
    public static class OpenCVNetContainerSerializer extends JsonSerializer<OpenCVNetContainer> {

        @Override
        public void serialize(OpenCVNetContainer value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeStartObject();
            // Field names must stay identical to those read by the deserializer. Jackson writes
            // the bytes base64-encoded.
            // A file the model type does not use (e.g. the ONNX or Torch config) is written as null.
            if (value.configObject != null) gen.writeBinaryField("configObject", value.configObject); else gen.writeNullField("configObject");
            if (value.weightsObject != null) gen.writeBinaryField("weightsObject", value.weightsObject); else gen.writeNullField("weightsObject");
            gen.writeStringField("modelType", value.modelType);
            gen.writeEndObject();

        }

        @Override
        public void serializeWithType(OpenCVNetContainer value, JsonGenerator gen, SerializerProvider serializers, TypeSerializer typeSer) throws IOException {
            // No type id is written. The same three fields are emitted whether or not polymorphic
            // typing is requested.
            serialize(value, gen, serializers);
        }
    }

    /**
     * Utility class, required to deserialize the Net as byte-stream
     */
    public static class OpenCVNetContainerDeserializer extends JsonDeserializer<OpenCVNetContainer> {

        @Override
        public OpenCVNetContainer deserialize(JsonParser p,  DeserializationContext ctxt) throws IOException {
            ObjectCodec oc = p.getCodec();
            JsonNode node = oc.readTree(p);
            // All three fields must be present, because JsonNode.get returns null for an absent
            // field.
            byte[] config = node.get("configObject").binaryValue();
            byte[] weights = node.get("weightsObject").binaryValue();
            String type = node.get("modelType").asText();

            // This constructor rebuilds the net, so a bad type or bad bytes fail here during
            // loading.
            return new OpenCVNetContainer(config, weights, type);
        }
    }

}
