package com.solrevex.extension.statistical_process_control.process_capability;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;

import static com.solrevex.extension.statistical_process_control.utility.Constants.CLOWER;
import static com.solrevex.extension.statistical_process_control.utility.Constants.CP;
import static com.solrevex.extension.statistical_process_control.utility.Constants.CPK;
import static com.solrevex.extension.statistical_process_control.utility.Constants.CUPPER;

/**
 * Estimator for process capabilities of the data set, computed over a moving window:
 * <br/><br/>
 * <p>
 * &emsp; Cp = (Upper Specification Limit - Lower Specification Limit) / (6 * Std Dev Window)
 * <br/>
 * &emsp; CpL = (Mean Window - Lower Specification Limit) / (3 * Std Dev Window)
 * <br/>
 * &emsp; CpU = (Upper Specification Limit - Mean Window) / (3 * Std Dev Window)
 * <br/>
 * &emsp; Cpk = min(CpL, CpU)
 * </p>
 */
public class CapabilityCalculator {


    /**
     * calculates all process capabilities
     */
    public static Map<String, NumericBuffer> calculateCapabilityIndex(Column data, int windowLength, double USL, double LSL) {
        // The input column is copied once into a real-valued buffer, so every window below reads
        // from this copy.
        NumericBuffer buffer = Buffers.realBuffer(data);

        // container for the calculated capability indices
        HashMap<String, NumericBuffer> resultBuffers = new HashMap<>();

        // All four result buffers have one slot per input row. Only rows from windowLength-1 on
        // are written by the loop.
        resultBuffers.put(CP, Buffers.realBuffer(data.size()));
        resultBuffers.put(CLOWER, Buffers.realBuffer(data.size()));
        resultBuffers.put(CUPPER, Buffers.realBuffer(data.size()));
        resultBuffers.put(CPK, Buffers.realBuffer(data.size()));

        // start at the first full window
        for (int i = windowLength - 1; i < buffer.size(); i++) {
            // get the window values
            double[] values = new double[windowLength];
            // Window for row i is rows i, i-1, ..., i-windowLength+1 (window 3 at i=5 reads rows
            // 5, 4, 3). Starting i at windowLength-1 keeps i-lookback at 0 or more. If windowLength
            // exceeds the row count, no row is written.
            for (int lookback = 0; lookback < windowLength; lookback++) {
                double value = buffer.get(i - lookback);
                values[lookback] = value;
            }

            // calculate mean and standard deviation (!)
            StandardDeviation sdCalculator = new StandardDeviation();

            // Commons Math StandardDeviation divides by n-1 here. A window of identical values
            // gives sd 0, and the divisions below then yield infinity or NaN instead of throwing.
            double sd = sdCalculator.evaluate(values);
            double mu = Arrays.stream(values).sum() / values.length;

            // Example: USL 10, LSL 4, sd 1 gives Cp = 6 / 6 = 1.
            resultBuffers.get(CP).set(i, (USL - LSL) / (6 * sd));
            double clower = (mu - LSL) / (3 * sd);
            double cupper = (USL - mu) / (3 * sd);
            // With mu 8: CpL = 4/3 = 1.33 and CpU = 2/3 = 0.67, so Cpk is 0.67. Cpk is never above
            // Cp; they are equal only when the mean is centred between the limits.
            double cpk = Math.min(clower, cupper);
            resultBuffers.get(CLOWER).set(i, clower);
            resultBuffers.get(CUPPER).set(i, cupper);
            resultBuffers.get(CPK).set(i, cpk);


        }
        return resultBuffers;
    }

}
