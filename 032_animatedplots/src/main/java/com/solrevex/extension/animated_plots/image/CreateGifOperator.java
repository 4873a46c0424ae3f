/*
 * Turns a collection of images into one animated GIF. doWork takes the recursive list of the
 * incoming collection and decodes each ImageFileObject through getImage. It feeds the frames in
 * order to a GifSequenceWriter over an in-memory stream and delivers the encoded bytes as a new
 * ImageFileObject on the img port. When the file parameter is set, the same bytes are also written
 * to a binary repository entry, which is created along with its missing parent folders. Checked
 * failures raised inside the privileged block are kept in a shared array and rethrown once the
 * block returns.
 */
package com.solrevex.extension.animated_plots.image;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.extension.animated_plots.ioo.ImageFileObject;
import com.solrevex.extension.animated_plots.parameter.ParameterTypeRepositoryLocationWithSuffix;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.Entry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.apache.commons.io.IOUtils;

public class CreateGifOperator extends Operator {
    /**
     * Parameter keys; the same strings are used when getParameterTypes declares the settings and
     * when doWork reads them.
     */
    private static final String PARAM_IMGS_PER_SECOND = "imgs_per_second";
    private static final String PARAM_LOOP = "loop";
    private static final String PARAM_FILE = "file";
    /**
     * The suffix goes both to the repository-location parameter, so the chooser offers matching
     * entries, and to the delivered ImageFileObject as its file type.
     */
    public static final String GIF_SUFFIX = "gif";
    /**
     * Receives the collection whose objects become the frames; the constructor adds a precondition
     * that expects collection metadata here.
     */
    private final InputPort inputPort = getInputPorts().createPort("collection");
    /**
     * Carries the finished GIF.
     */
    private OutputPort imgOutputPort = getOutputPorts().createPort("img");

    public CreateGifOperator(OperatorDescription description) {
        super(description);
        // Lets metadata checks flag the port when something other than a collection is connected.
        inputPort.addPrecondition(new SimplePrecondition(inputPort, new MetaData(com.solrevex.operator.IOObjectCollection.class)));
        // Runs during metadata propagation, so downstream operators see a file-typed output before
        // execution.
        getTransformer().addRule(() -> imgOutputPort.deliverMD(new MetaData(FileObject.class)));
    }

    @Override
    public void doWork() throws OperatorException {
        super.doWork();
        com.solrevex.operator.IOObjectCollection<?> data = inputPort.getData(com.solrevex.operator.IOObjectCollection.class);
        // The order of this list is the frame order, and each object in it counts as one progress
        // step.
        List<IOObject> ioObjects = data.getObjectsRecursive();
        // An empty collection ends the run without delivering anything on the img port.
        if (ioObjects.isEmpty()) {
            return;
        }
        getProgress().setTotal(ioObjects.size());
        // One-element arrays let the lambda below read and reassign these values. The first
        // readable image fixes the image type handed to the writer for the whole sequence.
        int first = 0;
        // Leading objects that are not images, or whose bytes no reader can decode, are passed
        // over until a frame is found. Example: for [text, A, B], index 0 gives null, first
        // becomes 1 and A is read, so firstIndex is 1 and the loop later writes only B.
        BufferedImage firstImg = getImage(ioObjects.get(0));
        while (firstImg == null && ++first < ioObjects.size()) {
            firstImg = getImage(ioObjects.get(first));
        }
        // If no object decodes to an image, the run returns without output, as in the empty case.
        if (firstImg == null) {
            return;
        }
        // An effectively final copy of first, because the lambda cannot capture a variable that
        // was incremented.
        final int firstIndex = first;
        final BufferedImage[] imgFile = {firstImg};
        final boolean[] loopParam = {getParameterAsBoolean(PARAM_LOOP)};
        // Frame delay in milliseconds, by integer division. Within the allowed range of 1 to 200:
        // 5 images per second gives 200 ms, 3 gives 333 ms and 200 gives 5 ms. A value of at least
        // 1 keeps the divisor from being zero.
        final int timeBetweenFramesMS = 1000 / getParameterAsInt(PARAM_IMGS_PER_SECOND);
        // Holds a checked exception caught inside the lambda, since PrivilegedAction.run cannot
        // throw one; it is checked after doPrivileged returns.
        final Exception[] exception = {null};
        // Everything from encoding to the repository write runs as a privileged action, under this
        // code's own protection domain rather than that of its callers.
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            byte[] bytes;
            // The ImageIO stream caches in memory and writes into the byte array. Both are closed
            // on leaving this block, which is after bytes has been taken.
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                 ImageOutputStream os = new MemoryCacheImageOutputStream(baos)) {
                // Every frame is written with the image type of the first readable image. This
                // inner block closes the writer before the stream is flushed.
                try (GifSequenceWriter gif = new GifSequenceWriter(os, imgFile[0].getType(), timeBetweenFramesMS, loopParam[0])) {
                    gif.writeToSequence(imgFile[0]);
                    // Starts after the first readable image because that frame is already written.
                    // Objects that are not images are skipped, but progress still advances for them.
                    for (int i = firstIndex + 1; i < ioObjects.size(); i++) {
                        // An ImageFileObject that no reader can decode also gives null here and is
                        // skipped like a non-image.
                        imgFile[0] = getImage(ioObjects.get(i));
                        if (imgFile[0] != null) {
                            gif.writeToSequence(imgFile[0]);
                        }
                        getProgress().setCompleted(i);
                    }
                }
                // MemoryCacheImageOutputStream keeps written data in its cache until flushed, so
                // without this flush the byte array could be missing the end of the GIF.
                os.flush();
                // This single snapshot is both stored and delivered, so the repository entry and
                // the port hold the same bytes.
                bytes = baos.toByteArray();
                // Saving is optional; when the parameter is unset, the GIF only goes to the port.
                if (isParameterSet(PARAM_FILE)) {
                    final RepositoryLocation repoLocation = getParameterAsRepositoryLocation(PARAM_FILE);
                    // A missing entry comes back as null, which leads to creating it below.
                    Entry entry = repoLocation.locateEntry();
                    if (entry == null) {
                        // Missing parent folders are created first so that the new binary entry,
                        // named by the location's name, has a folder to go into.
                        final Folder parentFolder = repoLocation.parent().createFoldersRecursively();
                        entry = parentFolder.createBinaryEntry(repoLocation.getName());
                    }
                    // An existing entry of another kind at that location is left as it is, and
                    // nothing is written.
                    if (entry instanceof BinaryEntry) {
                        // The entry's stream is closed by try-with-resources once the bytes are
                        // written.
                        try (OutputStream out = ((BinaryEntry) entry).openOutputStream()) {
                            IOUtils.write(bytes, out);
                        }
                    }
                }
            } catch (OperatorException | IOException | RepositoryException e) {
                // Any of these failures stops the action before delivery, so the port gets
                // nothing. This includes an OperatorException thrown by getImage for an unreadable
                // image.
                exception[0] = e;
                return null;
            }
            // Delivery happens only after the optional save has succeeded.
            imgOutputPort.deliver(new ImageFileObject(bytes, GIF_SUFFIX));
            return null;
        });
        // Rethrown outside the privileged block. Operator exceptions keep their own message, while
        // I/O and repository failures are wrapped under a generic one.
        if (exception[0] != null) {
            if (exception[0] instanceof OperatorException) {
                throw (OperatorException) exception[0];
            } else {
                throw new OperatorException("GIF creation failed", exception[0]);
            }
        }
    }

    /**
     * Decodes one object into a frame. It returns null for anything that is not an
     * ImageFileObject, and also when ImageIO finds no reader for the bytes, since ImageIO.read
     * returns null in that case. Any exception while reading becomes an OperatorException, which
     * ends the run.
     */
    private BufferedImage getImage(IOObject ioObject) throws OperatorException {
        if (!(ioObject instanceof ImageFileObject)) {
            return null;
        }
        try {
            return ImageIO.read(((ImageFileObject) ioObject).openStream());
        } catch (Exception e) {
            throw new OperatorException("Failed to read an image", e);
        }
    }


    /**
     * Delegates to the two-argument form with a null parent.
     */
    private static Map knownJsonStructure(String json) {
        return knownJsonStructure(json, null);
    }

    /**
     * Parses the text with Jackson and walks the children of the root node, printing each one to
     * standard output labelled as an array or as some other node. Parse errors are printed as
     * stack traces, and null is returned in every case.
     */
    private static Map knownJsonStructure(String json, Map parent) {
        ObjectMapper om = new ObjectMapper();
        try {
            JsonNode jsonNode = om.readTree(json);
            // For a root object, Jackson's iteration visits the field values, not the field names;
            // for a root array it visits the elements.
            for (JsonNode node : jsonNode) {
                if (node.isArray()) {
                    System.out.println("an array: " + node);
                } else {
                    System.out.println("a node: " + node);
                }
            }
            jsonNode.fields();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs the JSON walk on a literal chart configuration, so each top-level value such as
     * generalConfiguration is printed once. The plotConfigurations and yaxisConfigurations values
     * are arrays and take the array branch; the strings, nulls and objects take the other branch.
     */
    public static void main(String[] args) {
        knownJsonStructure("{\n" +
                "  \"type\" : \"CHART\",\n" +
                "  \"name\" : null,\n" +
                "  \"generalConfiguration\" : {\n" +
                "    \"inverted\" : false,\n" +
                "    \"optimizedForPrinting\" : false,\n" +
                "    \"timeZone\" : null,\n" +
                "    \"width\" : null,\n" +
                "    \"height\" : null,\n" +
                "    \"displayType\" : \"REGULAR\",\n" +
                "    \"zoomType\" : \"XY\",\n" +
                "    \"style\" : {\n" +
                "      \"backgroundColor\" : null,\n" +
                "      \"plotBackgroundColor\" : null\n" +
                "    }\n" +
                "  },\n" +
                "  \"titleConfiguration\" : {\n" +
                "    \"enabled\" : false,\n" +
                "    \"title\" : \"ExampleSet\",\n" +
                "    \"subTitle\" : null,\n" +
                "    \"titleStyle\" : {\n" +
                "      \"color\" : null,\n" +
                "      \"fontSize\" : 14,\n" +
                "      \"bold\" : false,\n" +
                "      \"italic\" : false\n" +
                "    },\n" +
                "    \"subTitleStyle\" : {\n" +
                "      \"color\" : null,\n" +
                "      \"fontSize\" : null,\n" +
                "      \"bold\" : false,\n" +
                "      \"italic\" : false\n" +
                "    },\n" +
                "    \"horizontalAlignment\" : \"CENTER\"\n" +
                "  },\n" +
                "  \"tooltipConfiguration\" : {\n" +
                "    \"enabled\" : false,\n" +
                "    \"shared\" : false,\n" +
                "    \"valuePrefix\" : null,\n" +
                "    \"valueSuffix\" : null,\n" +
                "    \"valueDecimals\" : null\n" +
                "  },\n" +
                "  \"legendConfiguration\" : {\n" +
                "    \"enabled\" : true,\n" +
                "    \"title\" : null,\n" +
                "    \"layout\" : \"HORIZONTAL\",\n" +
                "    \"horizontalAlignment\" : \"CENTER\",\n" +
                "    \"verticalAlignment\" : \"BOTTOM\",\n" +
                "    \"style\" : {\n" +
                "      \"color\" : null,\n" +
                "      \"fontSize\" : null,\n" +
                "      \"bold\" : true,\n" +
                "      \"italic\" : false\n" +
                "    }\n" +
                "  },\n" +
                "  \"colorAxisConfiguration\" : {\n" +
                "    \"id\" : \"color1\",\n" +
                "    \"minValue\" : null,\n" +
                "    \"maxValue\" : null,\n" +
                "    \"logarithmic\" : true,\n" +
                "    \"coloringType\" : \"GRADIENT\",\n" +
                "    \"colorBins\" : [ {\n" +
                "      \"from\" : null,\n" +
                "      \"to\" : 0.0,\n" +
                "      \"color\" : \"rgba(103,143,248,1.0)\",\n" +
                "      \"name\" : null\n" +
                "    }, {\n" +
                "      \"from\" : 0.0,\n" +
                "      \"to\" : null,\n" +
                "      \"color\" : \"rgba(239,64,64,1.0)\",\n" +
                "      \"name\" : null\n" +
                "    } ],\n" +
                "    \"colorStops\" : [ {\n" +
                "      \"point\" : 0.0,\n" +
                "      \"color\" : \"rgba(103,143,248,1.0)\"\n" +
                "    }, {\n" +
                "      \"point\" : 0.5,\n" +
                "      \"color\" : \"rgba(247,247,164,1.0)\"\n" +
                "    }, {\n" +
                "      \"point\" : 1.0,\n" +
                "      \"color\" : \"rgba(239,64,64,1.0)\"\n" +
                "    } ],\n" +
                "    \"labelConfiguration\" : {\n" +
                "      \"enabled\" : true,\n" +
                "      \"format\" : null,\n" +
                "      \"labelInterval\" : 0,\n" +
                "      \"style\" : {\n" +
                "        \"color\" : null,\n" +
                "        \"fontSize\" : null,\n" +
                "        \"bold\" : false,\n" +
                "        \"italic\" : false\n" +
                "      }\n" +
                "    }\n" +
                "  },\n" +
                "  \"plotConfigurations\" : [ {\n" +
                "    \"columns\" : [ \"sum(Confirmed)\" ],\n" +
                "    \"plotType\" : \"map_choropleth\",\n" +
                "    \"stackingType\" : \"NONE\",\n" +
                "    \"additionalColumns\" : {\n" +
                "      \"map_join_column\" : \"Country/Region\",\n" +
                "      \"sunburst_level1\" : \"ObservationDate\",\n" +
                "      \"sunburst_level2\" : \"Country/Region\"\n" +
                "    },\n" +
                "    \"aggregationConfiguration\" : {\n" +
                "      \"enabled\" : false,\n" +
                "      \"groupByColumns\" : [ \"Country/Region\" ],\n" +
                "      \"aggregationFunction\" : \"COUNT\",\n" +
                "      \"aggregationParameter\" : null\n" +
                "    },\n" +
                "    \"tooltipConfiguration\" : {\n" +
                "      \"valuePrefix\" : null,\n" +
                "      \"valueSuffix\" : null,\n" +
                "      \"valueDecimals\" : null\n" +
                "    },\n" +
                "    \"styleConfiguration\" : {\n" +
                "      \"visible\" : true,\n" +
                "      \"markersEnabled\" : false,\n" +
                "      \"showInLegend\" : true,\n" +
                "      \"interactive\" : true,\n" +
                "      \"colors\" : null,\n" +
                "      \"missingColor\" : null,\n" +
                "      \"lineWidth\" : 2.0,\n" +
                "      \"areaFillOpacity\" : 0.7,\n" +
                "      \"markerSize\" : 4.0,\n" +
                "      \"markerFillOpacity\" : 0.5,\n" +
                "      \"lineType\" : \"SOLID\",\n" +
                "      \"markerShape\" : \"CIRCLE\",\n" +
                "      \"dataLabelConfiguration\" : {\n" +
                "        \"enabled\" : false,\n" +
                "        \"format\" : null,\n" +
                "        \"style\" : {\n" +
                "          \"color\" : null,\n" +
                "          \"fontSize\" : null,\n" +
                "          \"bold\" : false,\n" +
                "          \"italic\" : false\n" +
                "        },\n" +
                "        \"position\" : {\n" +
                "          \"horizontalAlignment\" : null,\n" +
                "          \"verticalAlignment\" : null,\n" +
                "          \"anchorPoint\" : null,\n" +
                "          \"rotation\" : null,\n" +
                "          \"overlapAllowed\" : false,\n" +
                "          \"xoffset\" : 0,\n" +
                "          \"yoffset\" : 0\n" +
                "        },\n" +
                "        \"filter\" : {\n" +
                "          \"enabled\" : false,\n" +
                "          \"filterOperator\" : \"GREATER_THAN\",\n" +
                "          \"filterProperty\" : \"y\",\n" +
                "          \"filterValue\" : null\n" +
                "        }\n" +
                "      }\n" +
                "    },\n" +
                "    \"typeSpecificConfiguration\" : {\n" +
                "      \"configuration\" : {\n" +
                "        \"regression_interpolation\" : \"-\",\n" +
                "        \"map_join_key\" : \"name\",\n" +
                "        \"jitter_amount\" : 0,\n" +
                "        \"show_all_areas\" : true\n" +
                "      }\n" +
                "    },\n" +
                "    \"yaxisId\" : \"y1\"\n" +
                "  } ],\n" +
                "  \"mapConfiguration\" : {\n" +
                "    \"mapKey\" : \"custom/world\",\n" +
                "    \"navigationAllowed\" : true,\n" +
                "    \"borderWidth\" : 1.0\n" +
                "  },\n" +
                "  \"yaxisConfigurations\" : [ {\n" +
                "    \"id\" : \"y1\",\n" +
                "    \"minValue\" : null,\n" +
                "    \"maxValue\" : null,\n" +
                "    \"logarithmic\" : false,\n" +
                "    \"plotLines\" : [ ],\n" +
                "    \"styleConfiguration\" : {\n" +
                "      \"title\" : null,\n" +
                "      \"titleStyle\" : {\n" +
                "        \"color\" : null,\n" +
                "        \"fontSize\" : null,\n" +
                "        \"bold\" : false,\n" +
                "        \"italic\" : false\n" +
                "      },\n" +
                "      \"opposite\" : false,\n" +
                "      \"reversed\" : false,\n" +
                "      \"decimalsAllowed\" : true,\n" +
                "      \"visible\" : true,\n" +
                "      \"tickInterval\" : null,\n" +
                "      \"axisColor\" : null,\n" +
                "      \"gridLineType\" : \"SOLID\",\n" +
                "      \"gridLineColor\" : null,\n" +
                "      \"gridLineWidth\" : null,\n" +
                "      \"labelConfiguration\" : {\n" +
                "        \"enabled\" : true,\n" +
                "        \"format\" : null,\n" +
                "        \"labelInterval\" : 0,\n" +
                "        \"style\" : {\n" +
                "          \"color\" : null,\n" +
                "          \"fontSize\" : null,\n" +
                "          \"bold\" : false,\n" +
                "          \"italic\" : false\n" +
                "        }\n" +
                "      }\n" +
                "    }\n" +
                "  } ],\n" +
                "  \"xaxisConfiguration\" : {\n" +
                "    \"id\" : \"x1\",\n" +
                "    \"minValue\" : null,\n" +
                "    \"maxValue\" : null,\n" +
                "    \"logarithmic\" : false,\n" +
                "    \"plotLines\" : [ ],\n" +
                "    \"column\" : \"Country/Region\",\n" +
                "    \"styleConfiguration\" : {\n" +
                "      \"title\" : null,\n" +
                "      \"titleStyle\" : {\n" +
                "        \"color\" : null,\n" +
                "        \"fontSize\" : null,\n" +
                "        \"bold\" : false,\n" +
                "        \"italic\" : false\n" +
                "      },\n" +
                "      \"opposite\" : false,\n" +
                "      \"reversed\" : false,\n" +
                "      \"decimalsAllowed\" : true,\n" +
                "      \"visible\" : true,\n" +
                "      \"tickInterval\" : null,\n" +
                "      \"axisColor\" : null,\n" +
                "      \"gridLineType\" : \"SOLID\",\n" +
                "      \"gridLineColor\" : null,\n" +
                "      \"gridLineWidth\" : null,\n" +
                "      \"labelConfiguration\" : {\n" +
                "        \"enabled\" : true,\n" +
                "        \"format\" : null,\n" +
                "        \"labelInterval\" : 0,\n" +
                "        \"style\" : {\n" +
                "          \"color\" : null,\n" +
                "          \"fontSize\" : null,\n" +
                "          \"bold\" : false,\n" +
                "          \"italic\" : false\n" +
                "        }\n" +
                "      }\n" +
                "    }\n" +
                "  },\n" +
                "  \"zaxisConfiguration\" : {\n" +
                "    \"id\" : \"z1\",\n" +
                "    \"minValue\" : null,\n" +
                "    \"maxValue\" : null,\n" +
                "    \"logarithmic\" : false,\n" +
                "    \"plotLines\" : [ ],\n" +
                "    \"styleConfiguration\" : {\n" +
                "      \"title\" : null,\n" +
                "      \"titleStyle\" : {\n" +
                "        \"color\" : null,\n" +
                "        \"fontSize\" : null,\n" +
                "        \"bold\" : false,\n" +
                "        \"italic\" : false\n" +
                "      },\n" +
                "      \"opposite\" : false,\n" +
                "      \"reversed\" : false,\n" +
                "      \"decimalsAllowed\" : true,\n" +
                "      \"visible\" : true,\n" +
                "      \"tickInterval\" : null,\n" +
                "      \"axisColor\" : null,\n" +
                "      \"gridLineType\" : \"SOLID\",\n" +
                "      \"gridLineColor\" : null,\n" +
                "      \"gridLineWidth\" : null,\n" +
                "      \"labelConfiguration\" : {\n" +
                "        \"enabled\" : true,\n" +
                "        \"format\" : null,\n" +
                "        \"labelInterval\" : 0,\n" +
                "        \"style\" : {\n" +
                "          \"color\" : null,\n" +
                "          \"fontSize\" : null,\n" +
                "          \"bold\" : false,\n" +
                "          \"italic\" : false\n" +
                "        }\n" +
                "      }\n" +
                "    }\n" +
                "  }\n" +
                "}");
    }

    /**
     * Adds this operator's three settings to those of the superclass.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Images per second, limited to 1 to 200 with a default of 5, which doWork turns into a
        // default frame delay of 200 ms.
        types.add(new ParameterTypeInt(PARAM_IMGS_PER_SECOND, "Configure the rate of images per second for the resulting GIF", 1, 200, 5));
        // Looping is on by default and is passed straight to the writer.
        types.add(new ParameterTypeBoolean(PARAM_LOOP, "Activate to let the GIF loop and never stop", true));
        // The GIF suffix makes property panels use RepositoryLocationWithSuffixValueCellEditor, as
        // registered in PluginInitAnimatedPlots. Its chooser then offers folders and binary
        // entries ending in gif. doWork saves only when this parameter is set.
        types.add(new ParameterTypeRepositoryLocationWithSuffix(PARAM_FILE, "Store result in repository", true, GIF_SUFFIX));
        return types;
    }
}
