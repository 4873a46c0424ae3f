/*
 * Builds an animated GIF from every image in an input collection, including nested collections. It
 * delivers the GIF bytes as an in-memory image object and can also write them to a repository
 * binary entry. doWork reads the frame rate and loop setting. createAnimatedGif decodes each image
 * once to find the largest width and height, then reopens it for encoding. GifWriter encodes the
 * reopened streams into one buffer at that canvas size. Non-image objects and images that cannot
 * be decoded are dropped, and an empty collection ends the run without output.
 */
package com.solrevex.extension.animated_plots.image;

import com.solrevex.extension.animated_plots.ioo.ImageFileObject;
import com.solrevex.extension.animated_plots.parameter.ParameterTypeRepositoryLocationWithSuffix;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorProgress;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.Folder;
import com.solrevex.repository.RepositoryLocation;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The animate operation that combines n collected charts to a single GIF image.
 */
public class CreateGifOperator extends Operator {

    /**
     * Parameter keys shared by getParameterTypes and the lookups in doWork and createAnimatedGif.
     */
    private static final String PARAM_IMGS_PER_SECOND = "imgs_per_second";
    private static final String PARAM_LOOP = "loop";
    private static final String PARAM_FILE = "file";
    /**
     * Serves as the file type of the delivered object and as the extension of the stored
     * repository file.
     */
    public static final String GIF_SUFFIX = "gif";

    private final InputPort inputPort = getInputPorts().createPort("collection");

    private OutputPort imgOutputPort = getOutputPorts().createPort("img");

    /**
     * Constructor.
     *
     * @param description the operator description
     */
    public CreateGifOperator(final OperatorDescription description) {
        super(description);
        // At design time, requires the connected input to deliver a collection.
        inputPort.addPrecondition(new SimplePrecondition(inputPort, new MetaData(IOObjectCollection.class)));
        // At design time, the output is announced as a file object whatever the input is.
        getTransformer().addRule(() -> imgOutputPort.deliverMD(new MetaData(FileObject.class)));
    }

    /**
     * Combines the images of the input collection into an animated GIF.
     *
     * @throws OperatorException if the GIF could not be created
     */
    @Override
    public void doWork() throws OperatorException {
        super.doWork();

        IOObjectCollection data = inputPort.getData(IOObjectCollection.class);

        List<IOObject> ioObjects = data.getObjectsRecursive();
        // With no objects, nothing is delivered on the img port.
        if (ioObjects.isEmpty()) {
            return;
        }
        getProgress().setTotal(ioObjects.size());

        boolean loopParam = getParameterAsBoolean(CreateGifOperator.PARAM_LOOP);
        // Integer division turns the rate into a frame delay: 5 images per second gives 200 ms, 3
        // gives 333 ms and the maximum of 200 gives 5 ms. The parameter's lower bound of 1 keeps
        // the divisor above zero.
        int timeBetweenFramesMS = 1000/ getParameterAsInt(CreateGifOperator.PARAM_IMGS_PER_SECOND);

        byte[] bytes = createAnimatedGif(ioObjects, loopParam, timeBetweenFramesMS, getProgress());
        if (bytes == null) {
            return;
        }
        imgOutputPort.deliver(new ImageFileObject(bytes, GIF_SUFFIX));
    }

    private byte[] createAnimatedGif(List<IOObject> ioObjects, boolean loopParam, int timeBetweenFramesMS,
                                     OperatorProgress progress) throws OperatorException {
        // All streams are collected before encoding starts, because the encoder needs the final
        // canvas size before the first frame is written.
        List<InputStream> sourceImages = new ArrayList<>();
        int maxWidth = 0;
        int maxHeight = 0;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            for (IOObject ioObject : ioObjects) {
                InputStream imageBytes = getImageBytes(ioObject);
                // objects that are no images are skipped
                if (imageBytes == null) {
                    continue;
                }
                BufferedImage bimg = ImageIO.read(imageBytes);
                // images that cannot be decoded are skipped too
                if (bimg == null) {
                    continue;
                }
                // The canvas takes the largest width and the largest height seen, which may come
                // from different images. For example, 800x300 and 400x600 give 800x600.
                maxWidth = Math.max(bimg.getWidth(), maxWidth);
                maxHeight = Math.max(bimg.getHeight(), maxHeight);

                // the first stream was consumed for measuring, open a fresh one for encoding
                imageBytes = getImageBytes(ioObject);
                sourceImages.add(imageBytes);
            }
            GifWriter.createAnimatedGif(sourceImages, baos, timeBetweenFramesMS, loopParam, maxWidth, maxHeight,
                progress);
            byte[] bytes = baos.toByteArray();

            if (isParameterSet(PARAM_FILE)) {
                String imgOutputFile = getParameter(PARAM_FILE);
                // The target is resolved relative to this operator as a binary entry location,
                // after checkSuffix has made sure the name ends in .gif.
                RepositoryLocation repoLocation = RepositoryLocation.getRepositoryLocationData(checkSuffix(imgOutputFile, GIF_SUFFIX), this, BinaryEntry.class);
                getParameterAsRepositoryLocationData(PARAM_FILE, null);

                Object o = repoLocation.locateData();
                // If nothing exists at the location, any missing parent folders are created and a
                // new binary entry is made there.
                if (o == null) {
                    Folder parentFolder = repoLocation.parent().createFoldersRecursively();
                    o = parentFolder.createBinaryEntry(repoLocation.getName());
                }
                // Existing data that is not a binary entry is left untouched, and the GIF is still
                // delivered on the port.
                if (o instanceof BinaryEntry) {
                    try (OutputStream entryOutput = ((BinaryEntry) o).openOutputStream()) {
                        IOUtils.write(bytes, entryOutput);
                    }
                }
            }
            return bytes;
        } catch (OperatorException oe) {
            throw oe;
        } catch (Exception e) {
            throw new OperatorException("Gif creation failed", e);
        }
    }

    /**
     * Returns null for null or blank input. A location whose lower-cased form already ends with
     * the dot and suffix is kept, so 'Plots/Anim.GIF' stays as it is. Otherwise '.gif' is
     * appended, so 'Plots/anim' becomes 'Plots/anim.gif'.
     */
    private String checkSuffix(String location, String suffix) {
        if (StringUtils.trimToNull(location) == null) {
            return null;
        }
        return location.toLowerCase(Locale.ENGLISH).endsWith("." + suffix) ? location : (location + ".gif");
    }

    /**
     * createAnimatedGif calls this twice per image, once for measuring and once for encoding.
     * Objects of other types give null rather than an error, which is how non-images are skipped.
     */
    private InputStream getImageBytes(IOObject ioObject) throws OperatorException {
        if (!(ioObject instanceof ImageFileObject)) {
            return null;
        }
        try {
            return ((ImageFileObject) ioObject).openStream();
        } catch (Exception e) {
            throw new OperatorException("Failed to read an image", e);
        }
    }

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

    @Override
    public List<ParameterType> getParameterTypes() {
        // Adds three settings to the inherited parameters: the rate (1 to 200, default 5), the
        // loop switch (on by default) and the optional repository target.
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeInt(PARAM_IMGS_PER_SECOND,
            "Configure the rate of images per second for the resulting GIF", 1, 200, 5));
        types.add(new ParameterTypeBoolean(PARAM_LOOP, "Activate to let the GIF loop and never stop", true));
        types.add(new ParameterTypeRepositoryLocationWithSuffix(PARAM_FILE, "Store result in repository", true, GIF_SUFFIX));
        return types;
    }
}
