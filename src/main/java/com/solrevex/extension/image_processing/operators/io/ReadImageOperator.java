/*
 * Reads an image file into an ImageIOObject. PDF, PPTX and EMF files are handled separately, and
 * everything else goes to OpenCV. The file comes from the "file" port or the file parameter
 * through FileInputPortHandler. getFileTypeParameter picks the reader, using file-type rules that
 * depend on the compatibility level: 0.4.0 and below use enforce_pdf and the ".pdf" suffix, while
 * later versions use the file_type category. A metadata rule predicts whether a single image or a
 * collection will be produced. Multi-page PDFs and PPTX files yield collections, and single-page
 * PDFs, EMF and ordinary images yield one image.
 */
package com.solrevex.extension.image_processing.operators.io;

import com.solrevex.extension.image_processing.ImageUtility;
import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorVersion;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.operator.UserError;
import com.solrevex.operator.nio.file.FileInputPortHandler;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.AboveOperatorVersionCondition;
import com.solrevex.parameter.conditions.BelowOrEqualOperatorVersionCondition;
import com.solrevex.parameter.conditions.BooleanParameterCondition;

import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.poi.hemf.usermodel.HemfPicture;
import org.apache.poi.util.Units;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Read an image from file
 */
public class ReadImageOperator extends Operator {


    // Parameter Keys
    public static final String PARAMETER_FILE = "file";
    public static final String PARAMETER_FILE_TYPE = "file_type";

    // Parameter Values
    public static final String FILE_TYPE_AUTO = "AUTO";
    /**
     * The order of FILE_TYPES sets the category indices, and index 0 (AUTO) is the default of the
     * file_type parameter.
     */
    public static final String FILE_TYPE_IMAGE = "Image";
    public static final String FILE_TYPE_PPTX = "PPTX";
    public static final String FILE_TYPE_PDF = "PDF";
    public static final String FILE_TYPE_EMF = "EMF";
    public static final String[] FILE_TYPES = {FILE_TYPE_AUTO, FILE_TYPE_IMAGE, FILE_TYPE_PDF, FILE_TYPE_PPTX, FILE_TYPE_EMF};
    //PDF parameters
    public static final String PARAMETER_SHOW_PDF_OPTIONS = "show_pdf_options";
    /**
     * Only consulted by getFileTypeParameter below compatibility level 0.4.1, where it forces the
     * PDF reader whatever the file name.
     */
    public static final String PARAMETER_ENFORCE_PDF = "enforce_pdf";
    public static final String PARAMETER_DPI = "dpi";
    public static final String PARAMETER_READ_ALL_PAGES = "read_all_pages";
    public static final String PARAMETER_PDF_IMAGE_TYPE = "image_type";
    // Supported input filetypes for parameter
    protected static final String[] PARAMETER_SUPPORTED_FILE_TYPES = {"png", "jpg", "pdf", "pptx", "emf"};
    private static final String BINARY = "Binary";
    private static final String GRAY = "Gray";
    private static final String RGB = "RGB";
    private static final String ARGB = "ARGB";
    private static final String BGR = "BGR";
    /**
     * getPDFImageType maps these names to PDFBox image types. Index 0 (ARGB) is the category
     * default.
     */
    protected static final String[] SUPPORTED_PDF_TYPES = {ARGB, BINARY, BGR, GRAY, RGB};
    // OperatorVersion constants when PPTX support was added
    private static final OperatorVersion OPERATOR_VERSION_NO_PPTX = new OperatorVersion(0,4,0);
    /**
     * getIncompatibleVersionChanges registers both versions. getFileTypeParameter's new rules
     * apply when the compatibility level is at least this one.
     */
    private static final OperatorVersion OPERATOR_VERSION_WITH_PPTX = new OperatorVersion(0,4,1);
    public InputPort fileInput = getInputPorts().createPort("file");
    public OutputPort imageOutput = getOutputPorts().createPort("img");
    /**
     * Resolves the file from the connected port, or otherwise from the "file" parameter.
     */
    public FileInputPortHandler fileInputPortHandler = new FileInputPortHandler(this, fileInput, PARAMETER_FILE);


    public ReadImageOperator(OperatorDescription description) {
        super(description);

        // what it will output
        getTransformer().addRule(new MDTransformationRule() {
            @Override
            public void transformMD() {
                // must be a try-catch because parameters are not set yet
                try {
                    // getParameterAsString throws UndefinedParameterError when the value is not
                    // set yet, and the catch below then assumes a single image.
                    String fileType = getParameterAsString(PARAMETER_FILE_TYPE);
                    // A collection is predicted for PPTX, and for PDF only when read_all_pages is
                    // on. For example, PDF with read_all_pages off gives a single ImageIOObject.
                    if((fileType.equals(FILE_TYPE_PDF) && getParameterAsBoolean(PARAMETER_READ_ALL_PAGES)) || fileType.equals(FILE_TYPE_PPTX) ){
                        // will be a collection of images
                        MetaData md = new CollectionMetaData(new MetaData(ImageIOObject.class));
                        imageOutput.deliverMD(md);
                    }else if(fileType.equals(FILE_TYPE_IMAGE)){
                        // will be an imageIOObj containing 1 image
                        MetaData md = new MetaData(ImageIOObject.class);
                        imageOutput.deliverMD(md);
                    }else{ // automatic selection
                        // Any other file_type, including AUTO and EMF, lands here and decides by
                        // file name. When the port is connected the name is not known at metadata
                        // time, so a single image is assumed.
                        if(!fileInput.isConnected()){
                            String fileName = getParameterAsString(PARAMETER_FILE);
                            // Suffix tests are case-sensitive, so "slides.PPTX" is predicted as a
                            // single image.
                            if ((fileName.endsWith(".pdf") && getParameterAsBoolean(PARAMETER_READ_ALL_PAGES)) || fileName.endsWith(".pptx") ) {
                                MetaData md = new CollectionMetaData(new MetaData(ImageIOObject.class));
                                imageOutput.deliverMD(md);
                            }else{
                                MetaData md = new MetaData(ImageIOObject.class);
                                imageOutput.deliverMD(md);
                            }
                        }else{
                            MetaData md = new MetaData(ImageIOObject.class);
                            imageOutput.deliverMD(md);
                        }
                    }
                }catch(UndefinedParameterError e){
                    // Just in case parameters are not set yet the default input is imageIOObject presumed
                    MetaData md = new MetaData(ImageIOObject.class);
                    imageOutput.deliverMD(md);
                }
            }
        });
    }

    @Override
    public void doWork() throws OperatorException {
        File file = fileInputPortHandler.getSelectedFile();

        if (!file.exists()) {
            // Error 301 reports the absolute path of the missing file.
            throw new UserError(this, 301, new Object[]{file.getAbsolutePath()});
        }
        // Old process versions take the enforce_pdf path, while newer ones use the file_type
        // category.
        String fileType = getFileTypeParameter(file.getName(), getCompatibilityLevel().isAtLeast(OPERATOR_VERSION_WITH_PPTX));
        //If file is PDF it uses PDFRenderer instead of OpenCV
        if(fileType.equals(FILE_TYPE_PDF)){
            try {
                imageOutput.deliver(readFromPDF(file));
            }catch (IOException e) {
                // Wraps the IOException in an OperatorException.
                throw new OperatorException("Cannot read PDF File: "+e.getMessage());
            }
        }else if(fileType.equals(FILE_TYPE_PPTX)){
            imageOutput.deliver(readFromPPTX(file));
        }else if(fileType.equals(FILE_TYPE_EMF)){
            imageOutput.deliver(readEMF(file));
        }else{ //Read normal image
            Mat matrix;
            // With the port connected the resolved file's path is read. Otherwise the raw
            // parameter string is passed to imread.
            if (fileInput.isConnected()) {
                matrix = Imgcodecs.imread(file.getAbsolutePath());
            } else {
                matrix = Imgcodecs.imread(getParameterAsString(PARAMETER_FILE));
            }

            // imread returns an empty Mat when the file cannot be decoded, and that becomes a user
            // error naming the path.
            if (matrix.empty()) {
                throw new UserError(this, "image_processing.cannot_load_image", file.getAbsolutePath());
            }

            ImageIOObject image = new ImageIOObject(matrix);

            imageOutput.deliver(image);

        }

    }

    /**
     * Returns one of the FILE_TYPE_ constants. In the old mode, enforce_pdf wins over the suffix.
     * In the new mode, AUTO resolves by suffix and any explicit choice is returned unchanged.
     * Suffixes are case-sensitive: "scan.PDF" in AUTO mode resolves to FILE_TYPE_IMAGE and goes to
     * OpenCV.
     */
    public String getFileTypeParameter(String fileName, boolean atLeastPPTX) throws UndefinedParameterError {
        if (!atLeastPPTX) {
            if (getParameterAsBoolean(PARAMETER_ENFORCE_PDF)) {
                return FILE_TYPE_PDF;
            }
            if (fileName.endsWith(".pdf")) {
                return FILE_TYPE_PDF;
            }
            return FILE_TYPE_IMAGE;
        } else {
            String fileType = getParameterAsString(PARAMETER_FILE_TYPE);
            if (fileType.equals(FILE_TYPE_AUTO)) {
                if (fileName.endsWith(".pdf")) {
                    return FILE_TYPE_PDF;
                }
                if (fileName.endsWith(".pptx")) {
                    return FILE_TYPE_PPTX;
                }
                if (fileName.endsWith(".emf")) {
                    return FILE_TYPE_EMF;
                }
                return FILE_TYPE_IMAGE;
            }
            return fileType;
        }
    }

    private ResultObjectAdapter readFromPDF(File file) throws IOException, OperatorException{
        // try-with-resources closes the document on both return paths and on exceptions.
        try(PDDocument document = Loader.loadPDF(file)) {
            PDFRenderer pdfRenderer = new PDFRenderer(document);

            if(!getParameterAsBoolean(PARAMETER_READ_ALL_PAGES)){
                // Without read_all_pages only the first page (index 0) is rendered, and a bare
                // ImageIOObject is returned instead of a collection.
                return new ImageIOObject(ImageUtility.ImageToMat(pdfRenderer.renderImageWithDPI(0, getParameterAsInt(PARAMETER_DPI), getPDFImageType())));
            }else{
                IOObjectCollection<ImageIOObject> collection = new IOObjectCollection<>();
                for (int p = 0; p < document.getNumberOfPages(); ++p) {
                    BufferedImage image = pdfRenderer.renderImageWithDPI(p, getParameterAsInt(PARAMETER_DPI), getPDFImageType());
                    collection.add(new ImageIOObject(ImageUtility.ImageToMat(image)));
                    // Progress and stop checks happen only on pages 0, 5, 10, and so on. For
                    // example, a 12-page PDF steps progress three times, at p = 0, 5 and 10.
                    if(p % 5 == 0){
                        getProgress().step(10);
                        checkForStop();
                    }
                }
                return collection;
            }
        }
    }

    private ResultObjectAdapter readFromPPTX(File file) {
        // Slides without decodable pictures add nothing, so the collection can be empty.
        IOObjectCollection<ImageIOObject> images = new IOObjectCollection<>();
        try (InputStream fis = new FileInputStream(file);
             XMLSlideShow ppt = new XMLSlideShow(fis)) {
            List<XSLFSlide> slides = ppt.getSlides();
            // The 1-based slide number is written to each image's "slide" annotation. It advances
            // per slide, not per picture, so two pictures on slide 2 both carry "2".
            int pageCounter = 1;
            for (XSLFSlide slide : slides) {
                for (XSLFShape shape : slide.getShapes()) {
                    // Only picture shapes are read, and every other shape is skipped.
                    if (shape instanceof XSLFPictureShape) {
                        XSLFPictureShape image = (XSLFPictureShape) shape;
                        // picture data is written to a temporary file so OpenCV can read it
                        File temp = new File(String.valueOf(Files.createTempFile("rmtemplateimage", ".png")));
                        FileOutputStream outputStream = new FileOutputStream(temp);
                        outputStream.write(image.getPictureData().getData());
                        outputStream.close();

                        Mat mat = Imgcodecs.imread(temp.getAbsolutePath());
                        temp.delete();
                        // Pictures OpenCV cannot decode are skipped silently, and the slide
                        // counter is unaffected.
                        if (mat.empty()) {
                            continue;
                        }
                        ImageIOObject img = new ImageIOObject(mat);
                        img.getAnnotations().put("file", file.getName());
                        img.getAnnotations().put("slide", String.valueOf(pageCounter));
                        images.add(img);
                    }
                }
                pageCounter++;

            }
        } catch (IOException e) {
            // I/O failures escape as an unchecked RuntimeException, not as an OperatorException.
            throw new RuntimeException(e);
        }
        return images;
    }

    private ResultObjectAdapter readEMF(File file){
        try(FileInputStream emfInputStream = new FileInputStream(file)) {
            HemfPicture emf = new HemfPicture(emfInputStream);

            Dimension2D dim = emf.getSize();
            // The EMF size in points becomes pixels at 96 per 72 points, so a 72×36 pt picture
            // gives a 96×48 px image.
            int width = Units.pointsToPixel(dim.getWidth()),
                    height = Units.pointsToPixel(dim.getHeight());
            // The ARGB buffer is exactly the picture's pixel size, and the EMF is drawn to fill it
            // from the origin.
            BufferedImage bufImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = bufImg.createGraphics();
            emf.draw(g, new Rectangle2D.Double(0,0,width, height));

            return new ImageIOObject(ImageUtility.ImageToMat(bufImg));
        } catch(Exception e){
            // Any failure while parsing or drawing is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    private ImageType getPDFImageType() throws UndefinedParameterError {
        String type = getParameterAsString(PARAMETER_PDF_IMAGE_TYPE);
        // Unknown names fall back to ARGB, the same as the category default.
        switch(type){
            case BINARY: return ImageType.BINARY;
            case GRAY: return ImageType.GRAY;
            case RGB: return ImageType.RGB;
            case BGR: return ImageType.BGR;
            case ARGB: return ImageType.ARGB;
            default: return ImageType.ARGB;
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // The file parameter is tied to the "file" port and limited to the suffixes in
        // PARAMETER_SUPPORTED_FILE_TYPES.
        ParameterType type = FileInputPortHandler.makeFileParameterType(this, PARAMETER_FILE, "Name of the file to read the data from.", () -> fileInput, PARAMETER_SUPPORTED_FILE_TYPES);
        types.add(type);

        //File Type parameter
        AboveOperatorVersionCondition PPTXSupport = new AboveOperatorVersionCondition(this, OPERATOR_VERSION_NO_PPTX);
        // Default index 0 is AUTO. The condition shows this parameter only when the operator
        // version is above 0.4.0.
        ParameterTypeCategory fileTypes = new ParameterTypeCategory(PARAMETER_FILE_TYPE, "File Type", FILE_TYPES, 0, false);
        fileTypes.registerDependencyCondition(PPTXSupport);
        types.add(fileTypes);

        // PDF parameter
        ParameterType pdfOptions = new ParameterTypeBoolean(PARAMETER_SHOW_PDF_OPTIONS, "if set to true, PDF options will be shown", false);
        types.add(pdfOptions);
        // DPI must be at least 1 and defaults to 300.
        ParameterType dpi = new ParameterTypeInt(PARAMETER_DPI, "dpi for PDF reading", 1, Integer.MAX_VALUE, 300);
        ParameterType allPages = new ParameterTypeBoolean(PARAMETER_READ_ALL_PAGES, "Reads all pages (only for PDF)", false, true);
        dpi.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_SHOW_PDF_OPTIONS, true, true));
        allPages.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_SHOW_PDF_OPTIONS, true, true));
        ParameterTypeCategory imageType = new ParameterTypeCategory(PARAMETER_PDF_IMAGE_TYPE, "the type of image to return", SUPPORTED_PDF_TYPES, 0);
        imageType.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_SHOW_PDF_OPTIONS, true, true));
        types.add(imageType);
        types.add(dpi);
        types.add(allPages);

        //This ParameterType is only kept around for compatibility reasons, since old versions do not support the File Type selection.
        BelowOrEqualOperatorVersionCondition noPPTXSupport = new BelowOrEqualOperatorVersionCondition(this, OPERATOR_VERSION_NO_PPTX);
        ParameterType enforcePDF = new ParameterTypeBoolean(PARAMETER_ENFORCE_PDF, "if set to true it will always use a pdf parser", false);
        enforcePDF.registerDependencyCondition(noPPTXSupport);
        types.add(enforcePDF);


        return types;
    }

    /**
     * Adds Version of Operator that changed to the version change list of the superclass.
     * @return Version change list.
     */
    @Override
    public OperatorVersion[] getIncompatibleVersionChanges(){
        OperatorVersion[] old = super.getIncompatibleVersionChanges();
        // The superclass list grows by two slots, which are filled with the versions before and
        // after PPTX support. For example, three inherited entries become five, with 0.4.0 and
        // 0.4.1 at indices 3 and 4.
        old = Arrays.copyOf(old, old.length + 2);
        old[old.length -2] = OPERATOR_VERSION_NO_PPTX;
        old[old.length -1]= OPERATOR_VERSION_WITH_PPTX;
        return old;
    }
}
