/*
 * Converts images between OpenCV matrices, AWT images, Base64 strings and belt tables, and builds
 * a one-row table that describes an image object. The Mat and BufferedImage conversions go through
 * encoded image bytes, either JPEG in memory or a temporary PNG file. matToString and
 * matFromString work as a pair: the element type picks a Java-serialized int, float or double
 * array or plain bytes, so the same type, rows and cols must be passed back to rebuild the matrix.
 * The description table hashes the matToString form of the image with its results drawn, so it
 * depends on that encoding. The table methods map each table to one channel of a 32-bit float
 * matrix.
 */
package com.solrevex.extension.image_processing;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.reader.NumericRowReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.table.Writers;
import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.LogService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Provides utility functions for Image handling
 */
public class ImageUtility {


    protected static final Logger LOGGER = LogService.getRoot();

    /**
     * Phrases the columns that describe Images in the IOTable given to in and outputs for image operations
     */
    public final static List<String> imageDescriptionColumnNames = Arrays.asList("HashOfMat", "Type", "Width", "Height", "Channel", "Regions");

    /**
     * Phrases the column types that describe Images in the IOTable given to in and outputs for image operations
     */
    public final static List<Column.TypeId> imageDescriptionColumnTypes = Arrays.asList(Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.INTEGER_53_BIT,Column.TypeId.INTEGER_53_BIT ,Column.TypeId.INTEGER_53_BIT , Column.TypeId.INTEGER_53_BIT);


    /**
     * Transforms an {@link Mat mat} into an {@link BufferedImage image}.
     *
     * @param mat
     *            An {@link Mat mat} which should be transformed.
     * @return A {@link BufferedImage image} which contains the given {@link Mat
     *         mat}, or null if the conversion fails
     */
    public static BufferedImage MatToImage(Mat mat) {
        // Converts by encoding to JPEG bytes in memory and decoding them again with ImageIO. JPEG
        // is lossy, so the decoded pixels can differ slightly from the matrix.
        try {
            MatOfByte matOfByte = new MatOfByte();
            Imgcodecs.imencode(".jpg", mat.clone(), matOfByte);
            byte[] byteArray = matOfByte.toArray();
            InputStream in = new ByteArrayInputStream(byteArray);
            return ImageIO.read(in);
        } catch (Exception e) {
            // Every failure, whether in encoding or decoding, ends here as null, so callers must
            // test the result rather than catch an exception.
            return null;
        }
    }


    /**
     * Transforms an {@link BufferedImage image} into an {@link Mat mat} .
     *
     * @param sourceImg
     *            An {@link BufferedImage image} which should be transformed.
     * @return A {@link Mat mat} which contains the given image
     * @throws OperatorException
     * @throws IOException
     */
    public static Mat ImageToMat(BufferedImage sourceImg) throws OperatorException, IOException {
        // Makes a round trip through a temporary PNG file, which is lossless. imread loads it as a
        // three-channel BGR image by default, so alpha or grayscale input comes back with three
        // channels.
        File temp = new File(String.valueOf(Files.createTempFile("rmtemplateimage", ".png")));
        // Serves as a fallback so the file is still removed at JVM exit if writing or reading
        // throws before the explicit delete below.
        temp.deleteOnExit();
        ImageIO.write(sourceImg, "png", temp);
        // imread gives an empty Mat rather than an exception when it cannot read the file.
        Mat resultMat = Imgcodecs.imread(temp.getAbsolutePath());
        boolean deleted = temp.delete();
        // A failed delete throws even though the matrix was already read, so the caller never
        // receives it.
        if(!deleted){
            throw new OperatorException("Cannot delete temp file in ImageToMat");
        }
        return resultMat;
    }

    /**
     * takes a {@link Mat} and serializes it into a base64 string
     *
     * @param mat
     *            the mat that should be serialized.
     * @return the base64 encoded byte array { @link String} string
     */
    public static String matToString(Mat mat){
        // Only continuous matrices are accepted, because get(0, 0, array) copies the whole matrix
        // as one flat buffer.
        if(mat.isContinuous()){
            int cols = mat.cols();
            int rows = mat.rows();
            int elemSize = (int) mat.elemSize();
            int type = mat.type();
            String dataString;
            // Signed 32-bit types are stored as a Java-serialized int[] and then Base64.
            // matFromString must receive the same type to pick the matching decoding branch.
            if (type == CvType.CV_32S|| type == CvType.CV_32SC2|| type == CvType.CV_32SC3 || type == CvType.CV_32SC4){
                int[] data = new int[cols * rows * elemSize];
                mat.get(0, 0, data);
                dataString = new String(org.apache.commons.codec.binary.Base64.encodeBase64(SerializationUtils.serialize(data)));
            }else{
                if (type == CvType.CV_32F || type == CvType.CV_32FC2 || type == CvType.CV_32FC3 || type == CvType.CV_32FC4){
                    float[] data = new float[cols * rows * elemSize];
                    mat.get(0, 0, data);
                    dataString = new String(org.apache.commons.codec.binary.Base64.encodeBase64(SerializationUtils.serialize(data)));
                }else{
                    if (type == CvType.CV_64F || type == CvType.CV_64FC2 || type == CvType.CV_64FC3 || type == CvType.CV_64FC4){
                        double[] data = new double[cols * rows * elemSize];
                        mat.get(0, 0, data);
                        dataString = new String(org.apache.commons.codec.binary.Base64.encodeBase64(SerializationUtils.serialize(data)));
                    }else{
                        // Every other type, including the 8-bit ones, goes through the raw byte
                        // path. If get rejects a byte array for that depth, the error is rethrown
                        // with the type name.
                        try{
                            byte[] data = new byte[cols * rows * elemSize];
                            mat.get(0, 0, data);
                            // Bytes are Base64-encoded directly, not Java-serialized, so this
                            // format differs from the three array branches above.
                            dataString = new String(org.apache.commons.codec.binary.Base64.encodeBase64(data));
                        }catch(Exception e){
                            String message = "Cannot convert Image to String. Maybe this is an unsupported type: " + CvType.typeToString(type) + " " + type;
                            throw new UnsupportedOperationException(message);
                        }
                    }
                }
            }
            return dataString;
        }else{
            throw new UnsupportedOperationException("Cannot convert Image to String: Mat not continuous.");
        }
    }


    /**
     * takes a {@link String} ans reconstructs the {@link Mat} it represents
     *
     * @param dataString
     *            the base64 encoded byte array { @link String} string that should be reconstructed into a Mat
     *
     * @return the {@link Mat}
     */
    public static Mat matFromString(String dataString, int rows, int cols, int type){
        // The matrix is allocated from the given rows, cols and type before decoding. The type
        // picks the same branch that matToString used, so a mismatch reads the data in the wrong
        // format.
        Mat mat = new Mat(rows,cols,type);
        if (type == CvType.CV_32S|| type == CvType.CV_32SC2|| type == CvType.CV_32SC3 || type == CvType.CV_32SC4){
            // deserializeArray refuses any stream whose object is not an int[].
            int[] data = deserializeArray(dataString, int[].class);
            mat.put(0,0,data);
        }else{
            if (type == CvType.CV_32F || type == CvType.CV_32FC2 || type == CvType.CV_32FC3 || type == CvType.CV_32FC4){
                float[] data = deserializeArray(dataString, float[].class);
                mat.put(0,0,data);
            }else{
                if (type == CvType.CV_64F || type == CvType.CV_64FC2 || type == CvType.CV_64FC3 || type == CvType.CV_64FC4){
                    double[] data = deserializeArray(dataString, double[].class);
                    mat.put(0,0,data);
                }else{
                    try{
                        // Plain Base64 bytes, matching the byte branch of matToString, are written
                        // into the matrix from its first element.
                        byte[] data = org.apache.commons.codec.binary.Base64.decodeBase64(dataString.getBytes());
                        mat.put(0,0,data);
                    }catch(Exception e){
                        String message = "Cannot convert String to Matrix. Maybe this is an unsupported type: " + CvType.typeToString(type) + " " + type + ". Message: " + e.getMessage();
                        throw new UnsupportedOperationException(message);
                    }
                }
            }
        }
        return mat;
    }

    /**
     * Reads a base64 encoded, java serialized primitive array of the given array type.
     */
    private static <T> T deserializeArray(String dataString, Class<T> arrayType) {
        byte[] bytes = org.apache.commons.codec.binary.Base64.decodeBase64(dataString.getBytes());
        // resolveClass checks every class descriptor in the stream against the expected array
        // class name, for example "[I" for int[]. Any other class fails with InvalidClassException
        // before it is loaded.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!desc.getName().equals(arrayType.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in serialized image data");
                }
                return super.resolveClass(desc);
            }
        }) {
            // The cast also rejects a null or wrongly typed object. Every failure becomes the
            // unchecked SerializationException from commons-lang.
            return arrayType.cast(in.readObject());
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new SerializationException(e);
        }
    }

    /**
     * takes a {@link ImageIOObject} and creates an {@link IOTable} that describes it
     *
     * @param imageIOObject
     *            the imageIOObject
     *
     * @return the IOTable descriing the image
     */
    public static IOTable imageIOObjectToDescriptionTable(ImageIOObject imageIOObject){
        // The writer builds a table with the six description columns. move() must come before set
        // to open the single row.
        MixedRowWriter writer = Writers.mixedRowWriter(imageDescriptionColumnNames, imageDescriptionColumnTypes, false);
        writer.move();


        MessageDigest digest;
        try
        {
            // Every Java platform must support SHA-256, so a failure here is treated as an
            // AssertionError, not a recoverable error.
            digest = MessageDigest.getInstance ( "SHA-256" );
        }
        catch ( NoSuchAlgorithmException e )
        {
            throw new AssertionError ( "Failed to get instance of SHA-256" , e );
        }
        // The hash covers the copy with regions and results drawn on it, so two objects with equal
        // pixels but different regions get different hashes.
        String matrixAsstring = matToString(imageIOObject.getImageMatrixWithResults());
        byte[] hash = digest.digest ( matrixAsstring.getBytes ( StandardCharsets.UTF_8 ) );
        // Gives 64 uppercase hex characters for the 32-byte digest.
        String s = DatatypeConverter.printHexBinary ( hash );

        // Column indices follow the order of imageDescriptionColumnNames.
        writer.set(0,s);
        // Type, width, height and channels come from the plain matrix, not from the copy with
        // results drawn on it.
        writer.set(1, CvType.typeToString(imageIOObject.getImageMatrix().type()));
        writer.set(2,imageIOObject.getImageMatrix().width());
        writer.set(3,imageIOObject.getImageMatrix().height());
        writer.set(4,imageIOObject.getImageMatrix().channels());
        writer.set(5,imageIOObject.getRegions().size());
        return new IOTable(writer.create());

    }

    /**
     * Converts one channel of a {@link Mat} into a {@link Table} with one real column per matrix column.
     */
    public static Table matToTable(Mat m, int channel, Context context) {
        // The channel index must be below the channel count. For a three-channel image only 0, 1
        // and 2 pass.
        if(channel >= m.channels()){
            throw new UnsupportedOperationException("Image only has " + m.channels() + " Cannot access channel " + channel);
        }
        Mat dst = new Mat();
        // convertTo changes only the depth to 32-bit float and keeps the channel count, so
        // indexing by channel below stays valid.
        m.convertTo(dst, CvType.CV_32F);
        List<String> columnLabels = new ArrayList<>();
        List<Column.TypeId> columnTypes = new ArrayList<>();
        for (int i = 0; i < dst.cols(); i++) {
            columnLabels.add("Column" + i);
            columnTypes.add(Column.TypeId.REAL);
        }
        // The table height equals the matrix row count.
        TableBuilder tableBuilder = Builders.newTableBuilder(dst.rows());
        for (int i = 0; i < dst.cols(); i++) {
            // A copy of the loop variable is needed because the lambda may only capture
            // effectively final locals.
            int index = i;
            // Each cell reads dst.get(row, col), a double array with one entry per channel, and
            // keeps entry [channel]. Example: a 2x3 three-channel image with channel 1 gives a
            // table of 2 rows, Column0 to Column2, holding each pixel's second channel.
            tableBuilder.addReal("Column" + i, j -> dst.get(j, index)[channel]);
        }
        Table table = tableBuilder.build(context);
        return table;
    }


    public static Mat TableToMat(Table t){
        // Gives a one-channel float matrix of table height by width. Each numeric row value is
        // stored at its row and column index, narrowed to float.
        Mat m = new Mat(t.height(),t.width(),CvType.CV_32F);
        NumericRowReader reader = Readers.numericRowReader(t.columnList());
        int rowCounter = 0;
        while(reader.hasRemaining()){
            // move() must run before get, to step onto the next row.
            reader.move();
            for(int columnCounter = 0;columnCounter < reader.width();columnCounter++){
                double value = reader.get(columnCounter);
                m.put(rowCounter,columnCounter,value);
            }
            rowCounter++;
        }
        return m;
    }

    public static Mat TablesToMat(Table t1,Table t2,Table t3){
        // Size comes from t1 alone. Table t1, t2, t3 fill channels 0, 1, 2, which reverses
        // matToTable applied per channel.
        Mat m = new Mat(t1.height(),t1.width(),CvType.CV_32FC3);
        NumericRowReader reader1 = Readers.numericRowReader(t1.columnList());
        NumericRowReader reader2 = Readers.numericRowReader(t2.columnList());
        NumericRowReader reader3 = Readers.numericRowReader(t3.columnList());

        int rowCounter = 0;
        // Reading stops as soon as any table runs out of rows. Each row loops over t1's width, so
        // t2 and t3 need at least that many columns.
        while(reader1.hasRemaining() && reader2.hasRemaining() && reader3.hasRemaining()){
            reader1.move();
            reader2.move();
            reader3.move();

            for(int columnCounter = 0;columnCounter < reader1.width();columnCounter++){
                double value1 = reader1.get(columnCounter);
                double value2 = reader2.get(columnCounter);
                double value3 = reader3.get(columnCounter);
                m.put(rowCounter,columnCounter,value1,value2,value3);
            }
            rowCounter++;
        }
        return m;
    }

    public static Mat TablesToMat(Table t1,Table t2,Table t3, Table t4){
        // Works like the three-table version with a fourth channel from t4. Size comes from t1,
        // and rows stop when any of the four readers runs out.
        Mat m = new Mat(t1.height(),t1.width(),CvType.CV_32FC4);
        NumericRowReader reader1 = Readers.numericRowReader(t1.columnList());
        NumericRowReader reader2 = Readers.numericRowReader(t2.columnList());
        NumericRowReader reader3 = Readers.numericRowReader(t3.columnList());
        NumericRowReader reader4 = Readers.numericRowReader(t4.columnList());

        int rowCounter = 0;
        while(reader1.hasRemaining() && reader2.hasRemaining() && reader3.hasRemaining() && reader4.hasRemaining()){
            reader1.move();
            reader2.move();
            reader3.move();
            reader4.move();

            for(int columnCounter = 0;columnCounter < reader1.width();columnCounter++){
                double value1 = reader1.get(columnCounter);
                double value2 = reader2.get(columnCounter);
                double value3 = reader3.get(columnCounter);
                double value4 = reader4.get(columnCounter);
                m.put(rowCounter,columnCounter,value1,value2,value3,value4);
            }
            rowCounter++;
        }
        return m;
    }

    public void cleanZooFiles() throws IOException {
        // Deletes everything inside the plugin directory's "ZooFiles" folder but keeps the folder
        // itself.
        final File pluginSolreVexDir = FileSystemService.getPluginSolreVexDir("rmx_image_processing");
        File zooDir = new File(FilenameUtils.concat(pluginSolreVexDir.getAbsolutePath(), "ZooFiles"));
        FileUtils.cleanDirectory(zooDir);
    }


}
