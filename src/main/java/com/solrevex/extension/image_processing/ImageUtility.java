/*
 * Converts images between OpenCV matrices, Java images, Base64 strings and belt tables, and builds
 * a one-row description table for an image object. matToString and matFromString are a pair that
 * branch on the same type groups. The string does not carry rows, cols or type, so the decoder
 * must be given the values the encoder saw. The table conversions all use 32-bit float matrices:
 * matToTable reads one channel into REAL columns, and TableToMat or TablesToMat stack one table
 * per channel back into a float matrix with 1, 3 or 4 channels.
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

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.serialization.ValidatingObjectInputStream;
import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

public class ImageUtility {
    protected static final Logger LOGGER = LogService.getRoot();
    /**
     * Position matters: index i here is the writer column set with index i in
     * imageIOObjectToDescriptionTable and has the type at index i of imageDescriptionColumnTypes.
     */
    public static final List<String> imageDescriptionColumnNames = Arrays.asList("HashOfMat", "Type", "Width", "Height", "Channel", "Regions");
    
    /**
     * The hash and the type name are nominal; width, height, channel count and region count are
     * integers.
     */
    public static final List<Column.TypeId> imageDescriptionColumnTypes = Arrays.asList(Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.INTEGER_53_BIT, Column.TypeId.INTEGER_53_BIT, Column.TypeId.INTEGER_53_BIT, Column.TypeId.INTEGER_53_BIT);
    
    /**
     * Encodes a copy of the matrix as JPEG in memory and decodes it with ImageIO, so the image is
     * lossy. Any exception gives null, and ImageIO.read also returns null when no reader accepts
     * the bytes.
     */
    public static BufferedImage MatToImage(Mat mat) {
        try {
            MatOfByte matOfByte = new MatOfByte();
            Imgcodecs.imencode(".jpg", mat.clone(), matOfByte);
            byte[] byteArray = matOfByte.toArray();
            InputStream in = new ByteArrayInputStream(byteArray);
            return ImageIO.read(in);
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Converts through a temporary PNG file, which is lossless; transparent parts are laid on
     * white, as the three-channel matrix has no alpha. If the file cannot be deleted
     * afterwards, the read matrix is discarded and an OperatorException is thrown.
     */
    public static Mat ImageToMat(BufferedImage sourceImg) throws OperatorException, IOException {
        if (sourceImg.getColorModel().hasAlpha()) {
            BufferedImage opaque = new BufferedImage(sourceImg.getWidth(), sourceImg.getHeight(), BufferedImage.TYPE_INT_RGB);
            opaque.createGraphics().drawImage(sourceImg, 0, 0, Color.WHITE, null);
            sourceImg = opaque;
        }
        File temp = new File(String.valueOf(Files.createTempFile("rmtemplateimage", ".png")));
        // Only a fallback: the file is deleted explicitly once imread has loaded it.
        temp.deleteOnExit();
        ImageIO.write(sourceImg, "png", temp);
        // imread with no flags loads a three-channel BGR matrix, and gives an empty matrix if it
        // cannot read the file.
        Mat resultMat = Imgcodecs.imread(temp.getAbsolutePath());
        boolean deleted = temp.delete();
        if (!deleted) {
            throw new OperatorException("Cannot delete temp file in ImageToMat");
        }
        return resultMat;
    }
    
    /**
     * Encodes the matrix data as Base64. Integer, float and double matrices are serialized as arrays first.
     */
    public static String matToString(Mat mat) {
        // A single get from (0,0) reads the whole data block, so only continuous matrices are
        // accepted.
        if (mat.isContinuous()) {
            int cols = mat.cols();
            int rows = mat.rows();
            int elemSize = (int) mat.elemSize();
            String dataString;

            int type = mat.type();
            // These type groups must match matFromString exactly, or decoding takes a different
            // branch than encoding. 32-bit int matrices are written as a Java-serialized int array.
            if (type == CvType.CV_32S || type == CvType.CV_32SC2 || type == CvType.CV_32SC3 || type == CvType.CV_32SC4) {
                int[] data = new int[cols * rows * elemSize];
                mat.get(0, 0, data);
                // Java-serializes the array before Base64 encoding, so matFromString must
                // deserialize rather than decode raw bytes.
                dataString = new String(Base64.encodeBase64(SerializationUtils.serialize(data)));
            } else if (type == CvType.CV_32F || type == CvType.CV_32FC2 || type == CvType.CV_32FC3 || type == CvType.CV_32FC4) {
                float[] data = new float[cols * rows * elemSize];
                mat.get(0, 0, data);
                dataString = new String(Base64.encodeBase64(SerializationUtils.serialize(data)));
            } else if (type == CvType.CV_64F || type == CvType.CV_64FC2 || type == CvType.CV_64FC3 || type == CvType.CV_64FC4) {
                double[] data = new double[cols * rows * elemSize];
                mat.get(0, 0, data);
                dataString = new String(Base64.encodeBase64(SerializationUtils.serialize(data)));
            } else {
                try {
                    // Here cols*rows*elemSize is the exact byte count. For example, a 2x3 CV_8UC3
                    // matrix has elemSize 3, which gives 18 bytes.
                    byte[] data = new byte[cols * rows * elemSize];
                    mat.get(0, 0, data);
                    // Raw bytes go straight to Base64 with no serialization wrapper.
                    dataString = new String(Base64.encodeBase64(data));
                } catch (Exception e) {
                    // Reached when get cannot fill a byte array for this type, such as 16-bit
                    // depths, which have no branch of their own.
                    throw new UnsupportedOperationException("Cannot convert Image to String. Maybe this is an unsupported type: " + CvType.typeToString(type) + " " + type);
                }

            }
            return dataString;
        } else {
            throw new UnsupportedOperationException("Cannot convert Image to String: Mat not continuous.");
        }
    }
    
    /**
     * Rebuilds a matrix from a string created by {@link #matToString(Mat)}.
     */
    public static Mat matFromString(String dataString, int rows, int cols, int type) {
        // The matrix is allocated from the caller's rows, cols and type before any data is read,
        // and put then fills it from (0,0).
        Mat mat = new Mat(rows, cols, type);
        if (type == CvType.CV_32S || type == CvType.CV_32SC2 || type == CvType.CV_32SC3 || type == CvType.CV_32SC4) {
            int[] data = deserializeArray(dataString, int[].class);
            mat.put(0, 0, data);
        } else if (type == CvType.CV_32F || type == CvType.CV_32FC2 || type == CvType.CV_32FC3 || type == CvType.CV_32FC4) {
            float[] data = deserializeArray(dataString, float[].class);
            mat.put(0, 0, data);
        } else if (type == CvType.CV_64F || type == CvType.CV_64FC2 || type == CvType.CV_64FC3 || type == CvType.CV_64FC4) {
            double[] data = deserializeArray(dataString, double[].class);
            mat.put(0, 0, data);
        } else {
            try {
                // Byte matrices were Base64-encoded without serialization, so plain decoding is
                // enough.
                byte[] data = Base64.decodeBase64(dataString.getBytes());
                mat.put(0, 0, data);
            } catch (Exception e) {
                throw new UnsupportedOperationException("Cannot convert String to Matrix. Maybe this is an unsupported type: " + CvType.typeToString(type) + " " + type + ". Message: " + e.getMessage());
            }
        }
        return mat;
    }
    
    /**
     * Decodes Base64 and reads exactly one object through a ValidatingObjectInputStream. accept
     * runs before readObject, so any class other than arrayClass in the stream is rejected. I/O,
     * class and cast failures are all rethrown as SerializationException.
     */
    private static <T> T deserializeArray(String dataString, Class<T> arrayClass) {
        byte[] bytes = Base64.decodeBase64(dataString.getBytes());
        try (ValidatingObjectInputStream in = new ValidatingObjectInputStream(new ByteArrayInputStream(bytes))) {
            in.accept(arrayClass);
            return arrayClass.cast(in.readObject());
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new SerializationException(e);
        }
    }
    
    /**
     * The hash comes from the matrix with results drawn in, while type, width, height and channels
     * come from the plain image matrix. The last column counts the regions.
     */
    public static IOTable imageIOObjectToDescriptionTable(ImageIOObject imageIOObject) {
        
        MixedRowWriter writer = Writers.mixedRowWriter(imageDescriptionColumnNames, imageDescriptionColumnTypes, false);
        // Moves the writer onto its first and only row; set is called only after this.
        writer.move();
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch only guards the checked
            // exception.
            throw new AssertionError("Failed to get instance of SHA-256", e);
        }

        // matToString throws UnsupportedOperationException for a non-continuous matrix, and that
        // exception leaves this method.
        String matrixAsstring = ImageUtility.matToString(imageIOObject.getImageMatrixWithResults());
        byte[] hash = digest.digest(matrixAsstring.getBytes(StandardCharsets.UTF_8));
        String s = toHex(hash);
        writer.set(0, s);
        writer.set(1, CvType.typeToString(imageIOObject.getImageMatrix().type()));
        writer.set(2, imageIOObject.getImageMatrix().width());
        writer.set(3, imageIOObject.getImageMatrix().height());
        writer.set(4, imageIOObject.getImageMatrix().channels());
        writer.set(5, imageIOObject.getRegions().size());
        return new IOTable(writer.create());
        
    }
    
    /**
     * Writes two uppercase hex digits per byte, so negative bytes print unsigned: -1 becomes "FF"
     * and 10 becomes "0A". A 32-byte SHA-256 digest gives 64 characters.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
    
    public static Table matToTable(Mat m, int channel, Context context) {
        // Only the upper bound is checked. For a 3-channel matrix, channel 3 is rejected here.
        if (channel >= m.channels()) {
            throw new UnsupportedOperationException("Image only has " + m.channels() + " Cannot access channel " + channel);
        }
        Mat dst = new Mat();
        // convertTo changes only the depth, so a CV_8UC3 input becomes CV_32FC3 and every channel
        // can still be read.
        m.convertTo(dst, CvType.CV_32F);
        
        List<String> columnLabels = new ArrayList<>();
        List<Column.TypeId> columnTypes = new ArrayList<Column.TypeId>();
        for (int i=0; i<dst.cols(); i++) {
            columnLabels.add("Column" + i);
            columnTypes.add(Column.TypeId.REAL);
        }
        
        TableBuilder tableBuilder = Builders.newTableBuilder(dst.rows());
        
        for (int i=0; i<dst.cols(); i++) {
            final int index = i;
            // The loop index is copied to a final local because the lambda needs an effectively
            // final value. Each cell is entry channel of the per-pixel array returned by get at
            // (row j, column index).
            tableBuilder.addReal("Column" + i, j -> (dst.get(j, index)[channel]));
        }
        return tableBuilder.build(context);
    }
    
    /**
     * The matrix size comes from the table's height and width. Values are read row by row and put
     * as single-channel floats.
     */
    public static Mat TableToMat(Table t) {
        Mat m = new Mat(t.height(), t.width(), CvType.CV_32F);
        NumericRowReader reader = Readers.numericRowReader(t.columnList());

        int rowCounter = 0;
        while (reader.hasRemaining()) {
            reader.move();
            for (int columnCounter = 0 ; columnCounter < reader.width(); columnCounter++) {
                double value = reader.get(columnCounter);
                m.put(rowCounter, columnCounter, value);
            }
            rowCounter++;
        }
        return m;
    }
    
    /**
     * Builds a three-channel float matrix whose channels hold t1, t2 and t3 in that order.
     * Dimensions and column count come from t1 alone, and the loop ends as soon as any reader runs
     * out of rows.
     */
    public static Mat TablesToMat(Table t1, Table t2, Table t3) {
        Mat m = new Mat(t1.height(), t1.width(), CvType.CV_32FC3);
        NumericRowReader reader1 = Readers.numericRowReader(t1.columnList());
        NumericRowReader reader2 = Readers.numericRowReader(t2.columnList());
        NumericRowReader reader3 = Readers.numericRowReader(t3.columnList());

        int rowCounter = 0;
        while (reader1.hasRemaining() && reader2.hasRemaining() && reader3.hasRemaining()) {
            reader1.move();
            reader2.move();
            reader3.move();
            for (int columnCounter = 0 ; columnCounter < reader1.width(); columnCounter++) {
                double value1 = reader1.get(columnCounter);
                double value2 = reader2.get(columnCounter);
                double value3 = reader3.get(columnCounter);
                m.put(rowCounter, columnCounter, value1, value2, value3);
            }
            rowCounter++;
        }
        return m;
    }
    
    /**
     * Same as the three-table version with a fourth channel from t4. Running matToTable once per
     * channel and feeding the results here rebuilds a CV_32FC4 matrix.
     */
    public static Mat TablesToMat(Table t1, Table t2, Table t3, Table t4) {
        Mat m = new Mat(t1.height(), t1.width(), CvType.CV_32FC4);
        NumericRowReader reader1 = Readers.numericRowReader(t1.columnList());
        NumericRowReader reader2 = Readers.numericRowReader(t2.columnList());
        NumericRowReader reader3 = Readers.numericRowReader(t3.columnList());
        NumericRowReader reader4 = Readers.numericRowReader(t4.columnList());

        int rowCounter = 0;
        while (reader1.hasRemaining() && reader2.hasRemaining() && reader3.hasRemaining() && reader4.hasRemaining()) {
            reader1.move();
            reader2.move();
            reader3.move();
            reader4.move();
            for (int columnCounter = 0 ; columnCounter < reader1.width(); columnCounter++) {
                double value1 = reader1.get(columnCounter);
                double value2 = reader2.get(columnCounter);
                double value3 = reader3.get(columnCounter);
                double value4 = reader4.get(columnCounter);
                m.put(rowCounter, columnCounter, value1, value2, value3, value4);
            }
            rowCounter++;
        }
        return m;
    }
    
    /**
     * Empties the ZooFiles folder under the plugin's directory but keeps the folder itself.
     * Failures from FileUtils.cleanDirectory propagate as thrown. Unlike the other methods, this
     * one needs an instance.
     */
    public void cleanZooFiles() throws IOException {
        File pluginSolreVexDir = FileSystemService.getPluginSolreVexDir("rmx_image_processing");
        File zooDir = new File(FilenameUtils.concat(pluginSolreVexDir.getAbsolutePath(), "ZooFiles"));
        FileUtils.cleanDirectory(zooDir);
    }
    
}
