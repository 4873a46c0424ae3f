/*
 * Aligns one image to a template image. It detects keypoints in both images, matches their
 * descriptors, estimates a perspective homography from the matched point pairs and warps the image
 * with it. doWork reads the chosen detector (AKAZE, ORB or SIFT) and its tuning parameters, then
 * runs that same detector on both inputs to fill two keypoint and descriptor pairs, which the
 * matcher and the homography step then use. The static maps turn the display names offered by
 * getParameterTypes into OpenCV constants, so the names listed in a category parameter and the
 * keys read back in doWork must stay identical. When the intermediate port is connected, the
 * detected keypoints are also sent out, attached to clones of both inputs.
 */
package com.solrevex.extension.image_processing.operators.complex_transform;

import com.solrevex.extension.image_processing.ioobject.image.ImageIOObject;
import com.solrevex.extension.image_processing.ioobject.image.imageresults.KeyPointResult;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.conditions.EqualStringCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.DMatch;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.features2d.AKAZE;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.KAZE;
import org.opencv.features2d.ORB;
import org.opencv.features2d.SIFT;
import org.opencv.imgproc.Imgproc;

/**
 * An operator with two image inputs and two outputs. Its state lives in the ports and in the
 * parameter values read on each run, so runs share nothing beyond the static lookup maps.
 */
public class AlignImageOperator extends Operator {

    public static final String PARAMETER_N_FEATURES = "number_of_features";
    public static final String PARAMETER_MATCHING_METHOD = "matching_method";
    public static final String PARAMETER_HOMOGRAPHY_METHOD = "homography_method";

    public static final String PARAMETER_KEYPOINT_METHOD = "keypoint_detection_method";

    /**
     * The three detector names serve both as the category choices and as the switch labels in
     * doWork. AVAILABLE_KEYPOINT_METHODS lists AKAZE first, so index 0 makes AKAZE the default.
     */
    public static final String ORB_METHOD = "ORB";
    public static final String AKAZE_METHOD = "AKAZE";
    public static final String SIFT_METHOD = "SIFT";
    public static final String[] AVAILABLE_KEYPOINT_METHODS ={AKAZE_METHOD, ORB_METHOD, SIFT_METHOD};

    public static final String PARAMETER_ORB_SCALE_FACTOR = "ORB_scale_factor";
    public static final String PARAMETER_ORB_NLEVELS = "ORB_nlevels";

    public static final String PARAMETER_ORB_EDGE_THRESHOLD = "ORB_edge_threshold";

    public static final String PARAMETER_ORB_FIRST_LEVEL = "ORB_first_level";

    public static final String PARAMETER_ORB_WKTA_K = "ORB_wkta_k";

    public static final String PARAMETER_ORB_SCORE_TYPE = "ORB_score_type";

    public static final String PARAMETER_ORB_PATCH_SIZE = "ORB_patch_size";

    public static final String PARAMETER_ORB_fastThreshold = "ORB_fast_threshold";

    /**
     * Maps the ORB score-type display names to OpenCV's ORB constants. The anonymous HashMap
     * subclass fills itself in its instance initializer when the class loads.
     */
    public static final HashMap<String, Integer> PARAMETER_ORB_SCORE_METHODS = new HashMap<String, Integer>() {
        {
            put("FAST Score", ORB.FAST_SCORE);
            put("Harris Score", ORB.HARRIS_SCORE);
        }
    };

    public static final String PARAMETER_AKAZE_DESCRIPTOR = "AKAZE_descriptor";

    public static final String PARAMETER_AKAZE_DESCRIPTOR_SIZE = "AKAZE_descriptor_size";

    public static final String PARAMETER_AKAZE_DESCRIPTOR_CHANNELS = "AKAZE_descriptor_channels";

    public static final String PARAMETER_AKAZE_THRESHDOLD = "AKAZE_threshold";

    public static final String PARAMETER_AKAZE_OCTAVES = "AKAZE_octaves";

    public static final String PARAMETER_AKAZE_NOCTAVELAYERS = "AKAZE_octave_layers";

    public static final String PARAMETER_AKAZE_DIFFUSITY = "AKAZE_diffusity";

    /**
     * Display names for the AKAZE diffusivity setting, which doWork resolves to the KAZE constants
     * that AKAZE.create accepts.
     */
    public static final HashMap<String, Integer> PARAMETER_AKAZE_DIFFUSITY_METHODS = new HashMap<String, Integer>() {
        {
            put("PM G1", KAZE.DIFF_PM_G1);
            put("PM G2", KAZE.DIFF_PM_G2);
            put("Weickert", KAZE.DIFF_WEICKERT);
            put("Charbonnier", KAZE.DIFF_CHARBONNIER);
        }
    };

    public static final String PARAMETER_SIFT_NOCTAVE_LAYERS = "SIFT_noctave_layers";

    public static final String PARAMETER_SIFT_CONTRAST_THRESHOLD = "SIFT_contrast_threshold";

    public static final String PARAMETER_SIFT_EDGE_THRESHOLD = "SIFT_edge_threshold";

    public static final String PARAMETER_SIFT_SIGMA = "sift_sigma";

    /**
     * Maps matcher names to DescriptorMatcher type codes. As with each map here, the category
     * lists the keys in HashMap iteration order, which is not the order of the put calls, so the
     * default index 0 picks whichever key the map yields first.
     */
    public static final HashMap<String, Integer> PARAMETER_AVAILABLE_MATCHING_METHODS = new HashMap<String, Integer>(){
        {
            put("Brute Force", DescriptorMatcher.BRUTEFORCE);
            put("Brute Force (L1)", DescriptorMatcher.BRUTEFORCE_L1);
            put("Brute Force (Hamming)", DescriptorMatcher.BRUTEFORCE_HAMMING);
            put("Brute Force (Hamminglut)", DescriptorMatcher.BRUTEFORCE_HAMMINGLUT);
            put("Brute Force (SL2)", DescriptorMatcher.BRUTEFORCE_SL2);
        }
    };

    /**
     * Robust estimation methods for Calib3d.findHomography, passed as its method argument.
     */
    public static final HashMap<String, Integer> PARAMETER_AVAILABLE_HOMOGRAPHY_METHODS = new HashMap<String, Integer>(){
        {
            put("RANSAC", Calib3d.RANSAC);
            put("LMEDS", Calib3d.LMEDS);
            put("RHO", Calib3d.RHO);
        }
    };

    /**
     * AKAZE descriptor types, looked up by name in doWork and passed as the first argument to
     * AKAZE.create.
     */
    public static final HashMap<String, Integer> PARAMETER_AVAILABALE_AKAZE_DESCRIPTORS = new HashMap<String, Integer>(){
        {
            put("KAZE Upright", AKAZE.DESCRIPTOR_KAZE_UPRIGHT);
            put("MLDB Upright", AKAZE.DESCRIPTOR_MLDB_UPRIGHT);
            put("KAZE", AKAZE.DESCRIPTOR_KAZE);
            put("MLDB", AKAZE.DESCRIPTOR_MLDB);
        }
    };


    /**
     * The image that gets warped. Its keypoints are the query side of matching, and its size sets
     * the output size.
     */
    public InputPort imgInput = getInputPorts().createPort("img", ImageIOObject.class);
    /**
     * The reference whose coordinate frame the image is warped into. Its keypoints are the train
     * side of matching.
     */
    public InputPort templateInput = getInputPorts().createPort("template", ImageIOObject.class);
    public OutputPort resultOutput = getOutputPorts().createPort("aligned_image");

    /**
     * Receives both inputs as a collection, each cloned and tagged with its detected keypoints. It
     * is filled only when the port is connected.
     */
    public OutputPort originalImages = getOutputPorts().createPort("intermediate_results");


    public AlignImageOperator(OperatorDescription description) {
        super(description);
        // These metadata rules let downstream operators see the output types before execution. The
        // aligned output is declared as a new image, and the custom rule below declares the
        // intermediate port as a collection of images.
        getTransformer().addGenerationRule(resultOutput, ImageIOObject.class);
        getTransformer().addRule(new MDTransformationRule() {
            @Override
            public void transformMD() {
                CollectionMetaData md = new CollectionMetaData(new MetaData(ImageIOObject.class));
                originalImages.deliverMD(md);
            }
        });
    }

    @Override
    public void doWork() throws OperatorException {
        // nFeatures is read for every detector but is passed only to ORB.create and SIFT.create,
        // since AKAZE.create takes no feature count.
        int nFeatures = getParameterAsInt(PARAMETER_N_FEATURES);
        // Turns the chosen display name into OpenCV's matcher code. The names offered by the
        // category come from this same map's keys.
        int matchingMethod = PARAMETER_AVAILABLE_MATCHING_METHODS.get(getParameterAsString(PARAMETER_MATCHING_METHOD));
        int homographyMethod = PARAMETER_AVAILABLE_HOMOGRAPHY_METHODS.get(getParameterAsString(PARAMETER_HOMOGRAPHY_METHOD));

        ImageIOObject img = imgInput.getData(ImageIOObject.class);
        ImageIOObject templateImage = templateInput.getData(ImageIOObject.class);
        Mat imgMat = img.getImageMatrix();
        Mat templateMat = templateImage.getImageMatrix();

        // An empty mask sets no region restriction, so detection searches the whole of each image.
        // The same empty mask is reused for every detectAndCompute call.
        Mat blankMask = new Mat();
        Mat descriptors1 = new Mat();
        MatOfKeyPoint keypoints1 = new MatOfKeyPoint();
        Mat descriptors2 = new Mat();
        MatOfKeyPoint keypoints2 = new MatOfKeyPoint();
        MatOfDMatch matches = new MatOfDMatch();

        String keypointMethod = getParameterAsString(PARAMETER_KEYPOINT_METHOD);
        // Each branch builds one detector and runs it on both images. So keypoints1 and
        // descriptors1 always describe the image, keypoints2 and descriptors2 always describe the
        // template, and both descriptor sets are of the same kind, as the matcher needs.
        switch (keypointMethod) {
            case ORB_METHOD:
                int scoreType = PARAMETER_ORB_SCORE_METHODS.get(getParameterAsString(PARAMETER_ORB_SCORE_TYPE));
                // Arguments follow ORB.create's order: feature count, pyramid scale factor,
                // levels, edge threshold, first level, the wkta_k value, score type, patch size
                // and FAST threshold.
                ORB orb_detector = ORB.create(nFeatures, (float) getParameterAsDouble(PARAMETER_ORB_SCALE_FACTOR),
                        getParameterAsInt(PARAMETER_ORB_NLEVELS), getParameterAsInt(PARAMETER_ORB_EDGE_THRESHOLD),
                        getParameterAsInt(PARAMETER_ORB_FIRST_LEVEL), getParameterAsInt(PARAMETER_ORB_WKTA_K),
                        scoreType, getParameterAsInt(PARAMETER_ORB_PATCH_SIZE), getParameterAsInt(PARAMETER_ORB_fastThreshold));
                orb_detector.detectAndCompute(imgMat, blankMask, keypoints1, descriptors1);
                orb_detector.detectAndCompute(templateMat, blankMask, keypoints2, descriptors2);
                break;

            case AKAZE_METHOD:
                int descriptor = PARAMETER_AVAILABALE_AKAZE_DESCRIPTORS.get(getParameterAsString(PARAMETER_AKAZE_DESCRIPTOR));
                int descriptorSize = getParameterAsInt(PARAMETER_AKAZE_DESCRIPTOR_SIZE);
                int descriptorChannels = getParameterAsInt(PARAMETER_AKAZE_DESCRIPTOR_CHANNELS);
                float threshold = (float) getParameterAsDouble(PARAMETER_AKAZE_THRESHDOLD);
                int nOctaves = getParameterAsInt(PARAMETER_AKAZE_OCTAVES);
                int nOctaveLayers = getParameterAsInt(PARAMETER_AKAZE_NOCTAVELAYERS);
                int diffusityMethod = PARAMETER_AKAZE_DIFFUSITY_METHODS.get(getParameterAsString(PARAMETER_AKAZE_DIFFUSITY));
                // Arguments follow AKAZE.create's order: descriptor type, size, channels, detector
                // threshold, octaves, layers per octave and diffusivity type.
                AKAZE akaze_detector = AKAZE.create(descriptor, descriptorSize, descriptorChannels, threshold, nOctaves, nOctaveLayers, diffusityMethod);
                akaze_detector.detectAndCompute(imgMat, blankMask, keypoints1, descriptors1);
                akaze_detector.detectAndCompute(templateMat, blankMask, keypoints2, descriptors2);
                break;

            case SIFT_METHOD:
                // Arguments follow SIFT.create's order: feature count, layers per octave, contrast
                // threshold, edge threshold and sigma.
                SIFT sift_detector = SIFT.create(nFeatures, getParameterAsInt(PARAMETER_SIFT_NOCTAVE_LAYERS),
                        getParameterAsDouble(PARAMETER_SIFT_CONTRAST_THRESHOLD), getParameterAsDouble(PARAMETER_SIFT_EDGE_THRESHOLD),
                        getParameterAsDouble(PARAMETER_SIFT_SIGMA));
                sift_detector.detectAndCompute(imgMat, blankMask, keypoints1, descriptors1);
                sift_detector.detectAndCompute(templateMat, blankMask, keypoints2, descriptors2);
                break;

            default:
                // Reached when the parameter holds a name that none of the three cases handles.
                throw new OperatorException("Unknown keypoint detection method: " + keypointMethod);
        }

        DescriptorMatcher matcher = DescriptorMatcher.create(matchingMethod);

        // match gives each image descriptor its single nearest template descriptor, so poor pairs
        // are kept along with good ones. Rejecting outliers is left to the homography method.
        matcher.match(descriptors1, descriptors2, matches);
        ArrayList<Point> sourcePointList = new ArrayList<>();
        ArrayList<Point> trainPointList = new ArrayList<>();
        // findHomography needs at least four point pairs to estimate a 3x3 matrix, so fewer
        // matches are rejected here.
        if (matches.empty()) {
            throw new OperatorException("Found no match between image and template");
        }
        // For example, 3 matches stop here, while 4 matches reach findHomography, which may still
        // return an empty matrix if it cannot fit them.
        if (matches.total() < 4) {
            throw new OperatorException("Found fewer than four matches between image and template");
        }
        //Creating a list of finding matches
        for (DMatch dMatch : matches.toList()) {
            // queryIdx indexes the image keypoints and trainIdx the template keypoints, following
            // the argument order of match. Swapping them would index the wrong list.
            Point queryImagePoint = keypoints1.toArray()[dMatch.queryIdx].pt;
            Point trainImagePoint = keypoints2.toArray()[dMatch.trainIdx].pt;
            sourcePointList.add(queryImagePoint);
            trainPointList.add(trainImagePoint);
        }
        //Converting the list to MatOfPoint2f
        MatOfPoint2f p1 = new MatOfPoint2f();
        // Both lists were filled in the same loop, so index i in p1 and in p2 forms one matched
        // pair, which findHomography relies on.
        p1.fromList(sourcePointList);
        MatOfPoint2f p2 = new MatOfPoint2f();
        p2.fromList(trainPointList);

        // The homography maps image coordinates onto template coordinates, because p1 holds image
        // points and p2 holds template points.
        Mat homography = Calib3d.findHomography(p1, p2, homographyMethod);
        // An empty result means the estimator found no model. It is reported as an operator error
        // rather than passing an empty matrix to warpPerspective.
        if (homography.empty()) {
            throw new OperatorException("Could not estimate a homography between image and template");
        }
        Mat resultMat = new Mat();
        // The output keeps the image's own size, not the template's. For an 800x600 image and a
        // 640x480 template the result is 800x600, with the content placed in template coordinates
        // and pixels outside the warp set to zero by the default constant border.
        Imgproc.warpPerspective(imgMat, resultMat, homography, imgMat.size());
        resultOutput.deliver(new ImageIOObject(resultMat));

        // When nothing is connected, this skips cloning both inputs for a port with no consumer.
        if(originalImages.isConnected()){
            // Keypoints are attached to clones rather than to the input objects received from the
            // ports.
            ImageIOObject firstImage = img.clone(true);
            firstImage.getImageResults().add(new KeyPointResult(keypoints1));
            ImageIOObject secondImage = templateImage.clone(true);
            secondImage.getImageResults().add(new KeyPointResult(keypoints2));
            IOObjectCollection collection = new IOObjectCollection();
            collection.add(firstImage);
            collection.add(secondImage);
            originalImages.deliver(collection);
        }
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        // New parameters are appended after the superclass ones. The keypoint method parameter,
        // which each detector-specific parameter below depends on, is added first.
        List<ParameterType> types = super.getParameterTypes();

        types.add(new ParameterTypeCategory(PARAMETER_KEYPOINT_METHOD, "keypoint detection method to use",
                AVAILABLE_KEYPOINT_METHODS, 0));

        types.add(new ParameterTypeCategory(PARAMETER_MATCHING_METHOD, "matching method to use",
                PARAMETER_AVAILABLE_MATCHING_METHODS.keySet().toArray(new String[0]), 0));

        types.add(new ParameterTypeCategory(PARAMETER_HOMOGRAPHY_METHOD, "homohraphy method to use",
                PARAMETER_AVAILABLE_HOMOGRAPHY_METHODS.keySet().toArray(new String[0]), 0));

        // Ranges from 1 to Integer.MAX_VALUE with a default of 1000. The condition ties it to ORB
        // or SIFT, the two detectors that take a feature count.
        ParameterType nFeatures = new ParameterTypeInt(PARAMETER_N_FEATURES, "number of features to match", 1, Integer.MAX_VALUE,
                1000,false);
        nFeatures.registerDependencyCondition(new EqualStringCondition(this,
                PARAMETER_KEYPOINT_METHOD, true, new String[]{ORB_METHOD, SIFT_METHOD} ));
        types.add(nFeatures);

        // The three helpers append in this order, so ORB parameters come before the AKAZE and SIFT
        // ones in the list.
        addORBParameters(types);
        addAKAZEparameters(types);
        addSIFTParameters(types);

        return types;
    }

    /**
     * Collects the AKAZE-only parameters in a local list first, so that one loop can attach the
     * same AKAZE condition to each before appending it to types.
     */
    private void addAKAZEparameters(List<ParameterType> types) {
        List<ParameterType> params = new ArrayList<>();

        params.add(new ParameterTypeCategory(PARAMETER_AKAZE_DESCRIPTOR, "descriptor",
                PARAMETER_AVAILABALE_AKAZE_DESCRIPTORS.keySet().toArray(new String[0]), 0));

        params.add(new ParameterTypeInt(PARAMETER_AKAZE_DESCRIPTOR_SIZE, "descriptor size", 0, Integer.MAX_VALUE,
                0));

        params.add(new ParameterTypeInt(PARAMETER_AKAZE_DESCRIPTOR_CHANNELS, "descriptor channels", 1, Integer.MAX_VALUE,
                3));

        params.add(new ParameterTypeDouble(PARAMETER_AKAZE_THRESHDOLD, "threshold", 0, Double.MAX_VALUE,
                0.001));

        params.add(new ParameterTypeInt(PARAMETER_AKAZE_OCTAVES, "Number of octave layers", 0, Integer.MAX_VALUE,
                4));

        params.add(new ParameterTypeInt(PARAMETER_AKAZE_NOCTAVELAYERS, "Number of octave layers", 0, Integer.MAX_VALUE,
                4));

        params.add(new ParameterTypeCategory(PARAMETER_AKAZE_DIFFUSITY, "diffusity_method_to use",
                PARAMETER_AKAZE_DIFFUSITY_METHODS.keySet().toArray(new String[0]), 1));

        for(ParameterType p : params){
            p.registerDependencyCondition(new EqualStringCondition(this,
                    PARAMETER_KEYPOINT_METHOD, true, new String[]{AKAZE_METHOD} ));
            types.add(p);
        }


    }

    /**
     * Follows the same pattern as the AKAZE helper: each ORB parameter is tied to the keypoint
     * method being ORB before it is appended. Defaults are scale 1.2, 8 levels, edge threshold 31,
     * first level 0, wkta_k 2, patch size 31 and FAST threshold 20.
     */
    private void addORBParameters(List<ParameterType> types) {
        List<ParameterType> params = new ArrayList<>();

        params.add(new ParameterTypeDouble(PARAMETER_ORB_SCALE_FACTOR, "scaling factor", 0, Double.MAX_VALUE,
                1.2));

        params.add(new ParameterTypeInt(PARAMETER_ORB_NLEVELS, "nlevels", 0, Integer.MAX_VALUE,
                8));

        params.add(new ParameterTypeInt(PARAMETER_ORB_EDGE_THRESHOLD, "edge treshold", 0, Integer.MAX_VALUE,
                31));

        params.add(new ParameterTypeInt(PARAMETER_ORB_FIRST_LEVEL, "first level", 0, Integer.MAX_VALUE,
                0));

        params.add(new ParameterTypeInt(PARAMETER_ORB_WKTA_K, "wkta_k", 0, Integer.MAX_VALUE,
                2));

        // The choices are the keys of PARAMETER_ORB_SCORE_METHODS, which doWork reads back to get
        // the score constant. Default index 1 depends on HashMap iteration order.
        params.add(new ParameterTypeCategory(PARAMETER_ORB_SCORE_TYPE, "diffusity_method_to use",
                PARAMETER_ORB_SCORE_METHODS.keySet().toArray(new String[0]), 1));

        params.add(new ParameterTypeInt(PARAMETER_ORB_PATCH_SIZE, "patch size", 0, Integer.MAX_VALUE,
                31));

        params.add(new ParameterTypeInt(PARAMETER_ORB_fastThreshold, "fast treshhold", 0, Integer.MAX_VALUE,
                20));

        for(ParameterType p : params){
            p.registerDependencyCondition(new EqualStringCondition(this,
                    PARAMETER_KEYPOINT_METHOD, true, new String[]{ORB_METHOD} ));
            types.add(p);
        }
    }

    /**
     * Adds the SIFT-only parameters, each tied to the SIFT choice. Defaults are 3 layers, contrast
     * threshold 0.04, edge threshold 10 and sigma 1.
     */
    private void addSIFTParameters(List<ParameterType> types) {
        List<ParameterType> params = new ArrayList<>();

        params.add(new ParameterTypeInt(PARAMETER_SIFT_NOCTAVE_LAYERS, "\tThe number of layers in each octave. 3 is the value used in D. Lowe paper." +
                " The number of octaves is computed automatically from the image resolution.", 0, Integer.MAX_VALUE,
                3));

        params.add(new ParameterTypeDouble(PARAMETER_SIFT_CONTRAST_THRESHOLD, "The contrast threshold used to filter out weak " +
                "features in semi-uniform (low-contrast) regions. The larger the threshold, the less features are produced " +
                "by the detector.", 0, Double.MAX_VALUE,
                0.04));

        params.add(new ParameterTypeDouble(PARAMETER_SIFT_EDGE_THRESHOLD,
                "The threshold used to filter out edge-like features. Note that the its meaning is different " +
                        "from the contrastThreshold, i.e. the larger the edgeThreshold, the less features are filtered out " +
                        "(more features are retained).", 0, Double.MAX_VALUE,
                10));

        params.add(new ParameterTypeDouble(PARAMETER_SIFT_SIGMA,
                "\tThe sigma of the Gaussian applied to the input image at the octave #0. If your image is " +
                        "captured with a weak camera with soft lenses, you might want to reduce the number. ", 0, Double.MAX_VALUE,
                1));

        // Every SIFT parameter gets its own condition instance naming SIFT as the required
        // keypoint method.
        for (ParameterType p : params){
            p.registerDependencyCondition(new EqualStringCondition(this,
                    PARAMETER_KEYPOINT_METHOD, true, new String[]{SIFT_METHOD}));
            types.add(p);
        }
    }
}
