package com.solrevex.extension.statistical_process_control.utility;

import com.solrevex.operator.OperatorException;

/**
 * Shared column and index names plus lookup tables for control-chart factors.
 */
public class Constants {

    // Process Capability names
    public static final String CP = "C_p";
    public static final String CLOWER = "C_p_Lower";
    public static final String CUPPER = "C_p_Upper";
    public static final String CPK = "C_pk";

    // Data Column names
    public static final String XBAR_CHART_STATISTICS_NAME = "X-Bar";
    public static final String RANGE_CHART_STATISTICS_NAME = "Range";
    public static final String SIGMA_CHART_STATISTICS_NAME = "Sigma";
    public static final String INDIVIDUAL_CHART_STATISTICS_NAME = "Individual";
    public static final String MR_CHART_STATISTICS_NAME = "Moving Range";
    public static final String P_CHART_STATISTICS_NAME = "p";
    public static final String NP_CHART_STATISTICS_NAME = "np";
    public static final String C_CHART_STATISTICS_NAME = "c";
    public static final String U_CHART_STATISTICS_NAME = "u";
    public static final String TARGET_LINE = "Target Line";
    public static final String LCL_NAME = "LCL";
    public static final String UCL_NAME = "UCL";
    public static final String IN_CONTROL_NAME = "Control Indicator";

    // control indicator value descriptions
    public static final String IN_CONTROL = "In Control Limits";
    public static final String NOT_IN_CONTROL = "Not in Control Limits";
    public static final String UNKNOWN_CONTROL_STATUS = "Unknown Control Status";

    /*
        Tables for the SIGMA estimators and Rbar estimators for pre calculated constants used in estimator and control limit shift detection
    */
    private static double[] d2 = {Double.NaN, 1.128, 1.693, 2.059, 2.326, 2.534, 2.704, 2.847, 2.970, 3.078, 3.173, 3.258, 3.336,
            3.407, 3.472, 3.532, 3.588, 3.640, 3.689, 3.735, 3.778, 3.819, 3.858, 3.895, 3.931, 3.964, 3.997, 4.027, 4.057,
            4.086, 4.113, 4.139, 4.165, 4.189, 4.213, 4.236, 4.259, 4.280, 4.301, 4.322, 4.341, 4.361, 4.379, 4.398, 4.415, 4.433,
            4.450, 4.466, 4.482, 4.498, 4.514, 4.529, 4.543, 4.558, 4.572, 4.586, 4.599, 4.613, 4.626, 4.639, 4.651, 4.663, 4.676,
            4.687, 4.699, 4.711, 4.722, 4.733, 4.744, 4.755, 4.765, 4.776, 4.786, 4.796, 4.806, 4.816, 4.825, 4.835, 4.844, 4.854,
            4.863, 4.872, 4.881, 4.889, 4.898, 4.906, 4.915, 4.923, 4.931, 4.939, 4.947, 4.955, 4.963, 4.971, 4.978, 4.986, 4.993,
            5.001, 5.008, 5.015};

    /**
     * Read by getd3 at windowLength - 1, like d2 and c4: entry 1 is the factor for n=2. getd3 allows
     * window lengths 1 to 99.
     */
    private static double[] d3 = {0.820, 0.8525, 0.88840, 0.87940, 0.86410, 0.84800, 0.83320, 0.81980, 0.80780, 0.79710, 0.78730,
            0.77850, 0.77040, 0.76300, 0.75620, 0.74990, 0.74410, 0.73860, 0.73350, 0.72870, 0.72420, 0.71990, 0.71590, 0.71210, 0.70840, 0.704059,
            0.701158, 0.698327, 0.695565, 0.692872, 0.690245, 0.687685, 0.685188, 0.682755, 0.680385, 0.678075, 0.675825, 0.673634, 0.671501, 0.669424, 0.667402, 0.665435,
            0.663520, 0.661657, 0.659844, 0.658081, 0.656366, 0.654699, 0.653077, 0.651500, 0.649967, 0.648476, 0.647026, 0.645616, 0.644246, 0.642913, 0.641617, 0.640356,
            0.639129, 0.637936, 0.636775, 0.635644, 0.634543, 0.633470, 0.632425, 0.631406, 0.630412, 0.629442, 0.628494, 0.627568, 0.626662, 0.625775, 0.624907, 0.624055,
            0.623219, 0.622397, 0.621589, 0.620793, 0.620007, 0.619232, 0.618465, 0.617706, 0.616953, 0.616206, 0.615462, 0.614722, 0.613983, 0.613244, 0.612505, 0.611764,
            0.611020, 0.610272, 0.609519, 0.608759, 0.607992, 0.607216, 0.606430, 0.605632, 0.604823, 0.604000};

    /**
     * Indexed by windowLength - 1, like d2 and d3. Entry 0 is NaN, so a window length of 1 makes
     * B3 and B4 NaN.
     */
    private static double[] c4 = {Double.NaN, 0.797885, 0.886227, 0.921318, 0.939986, 0.951533, 0.959369, 0.965030, 0.969311, 0.972659,
            0.975350, 0.977559, 0.979406, 0.980971, 0.982316, 0.983484, 0.984506, 0.985410, 0.986214, 0.986934, 0.987583, 0.988170, 0.988705, 0.989193, 0.989640, 0.990052,
            0.990433, 0.990786, 0.991113, 0.991418, 0.991703, 0.991969, 0.992219, 0.992454, 0.992675, 0.992884, 0.993080, 0.993267, 0.993443, 0.993611, 0.993770, 0.993922,
            0.994066, 0.994203, 0.994335, 0.994460, 0.994580, 0.994695, 0.994806, 0.994911, 0.995013, 0.995110, 0.995204, 0.995294, 0.995381, 0.995465, 0.995546, 0.995624,
            0.995699, 0.995772, 0.995842, 0.995910, 0.995976, 0.996040, 0.996102, 0.996161, 0.996219, 0.996276, 0.996330, 0.996383, 0.996435, 0.996485, 0.996534, 0.996581,
            0.996627, 0.996672, 0.996716, 0.996759, 0.996800, 0.996841, 0.996880, 0.996918, 0.996956, 0.996993, 0.997028, 0.997063, 0.997097, 0.997131, 0.997163, 0.997195,
            0.997226, 0.997257, 0.997286, 0.997315, 0.997344, 0.997372, 0.997399, 0.997426, 0.997452, 0.997478};


    /*
     * Obtain the d2 factor for the window length used, which can be used to estimate sigma
     */
    public static double getd2(int windowLength) throws OperatorException {
        // Beyond 50 the table is not used. Window 60 gives 3.4873 + 1.5008 - 0.3536 = 4.6345.
        if (windowLength > 50) {
            return 3.4873 + 0.0250141 * windowLength - 0.00009823 * windowLength * windowLength;
        } else {
            // Entry 1 holds the factor for n=2, so the table is read at windowLength - 1 and a
            // window of 1 returns NaN. A length below 1 throws ArrayIndexOutOfBoundsException
            // rather than OperatorException.
            return d2[windowLength - 1];
        }
    }

    /*
     * Obtain the d3 factor for the window length used, which can be used to estimate sigma
     */
    public static double getd3(int windowLength) throws OperatorException {
        // Rejects lengths below 1 or past the table end, so the direct index below stays in range.
        if (windowLength >= d3.length || windowLength - 1 < 0)
            throw new OperatorException("Cannot determine d2 for window length: " + windowLength);
        return d3[windowLength - 1];
    }

    /*
     * Obtain the D4 factor for the window length used, which can be used to determine the upper control limit on the range chart
     */
    public static double getD4(int windowlength) throws OperatorException {
        // Window 2: 1 + 3 * 0.8525 / 1.128 = 3.267. Lengths outside getd3's range throw.
        return 1.0D + (3.0D * getd3(windowlength)) / (getd2(windowlength));
    }

    /*
     * Obtain the D3 factor for the window length used, which can be used to determine the lower control limit on the range chart
     */
    public static double getD3(int windowlength) throws OperatorException {
        // Clamped at 0. Window 2 gives 1 - 2.267, which becomes 0.
        return Math.max(0.0, 1.0D - (3.0D * getd3(windowlength)) / (getd2(windowlength)));
    }

    /*
     * Obtain the B4 factor for the window length used, which can be used to determine the upper control limit on the s-chart
     */
    public static double getB4(int windowLength) {
        // Window 2: c4 0.797885 gives 1 + 3 * 0.6028 / 0.7979 = 3.267. Window length 0 throws
        // ArrayIndexOutOfBoundsException.
        double thisc4 = c4[windowLength - 1];
        return 1 + 3 * Math.sqrt(1 - Math.pow(thisc4, 2)) / thisc4;
    }

    /*
     * Obtain the B3 factor for the window length used, which can be used to determine the lower control limit on the s-chart
     */
    public static double getB3(int windowLength) {
        double thisc4 = c4[windowLength - 1];
        // Window 2 gives 1 - 2.267, clamped to 0. Math.max passes NaN through, so window 1 still
        // yields NaN.
        return Math.max(0.0, 1 - 3 * Math.sqrt(1 - Math.pow(thisc4, 2)) / thisc4);
    }


}
