/*
 * Computes additive Holt-Winters triple exponential smoothing over a list of doubles with season
 * length slen. triple_exponential_smoothing seeds per-position seasonal offsets from
 * initial_seasonal_components, starts the level at the first value and the trend from
 * initial_trend, updates all three across the observed values, then returns only the n_periods
 * projected values.
 */
package com.solrevex.extension.operator;

import java.util.ArrayList;
import java.util.List;

/*
       Calculate initial Trend (b0)
       Here we take the average of the differences between two seasons for
       the first season.
       Eg. if slen = 4, we take the average of difference of
       series[4]-[0], series[5]-[1], series[6]-[2], series[7]-[3]
  */
public class HoltWinter {
    /**
     * Reads indices 0 through 2*slen-1, so the series needs at least two full seasons; with slen =
     * 4 it touches elements 0 to 7.
     */
    public static double initial_trend(List<Double> series, int slen) {
        double sum = 0.0;
        for (int i = 0; i < slen; i++) {
            sum += (series.get(i+slen)-series.get(i))/slen;
        }
        sum = sum/slen;
        return sum;
    }

    public static List<Double> initial_seasonal_components(List<Double> series, int slen) {
        List<Double> seasonal = new ArrayList<>();
        List<Double> season_averages = new ArrayList<>();
        // Integer division drops a partial trailing season; with 10 values and slen 4, n_seasons
        // is 2 and values 8 and 9 are ignored.
        int n_seasons = series.size()/slen;
        for (int j = 0; j < n_seasons;j++) {
            double sum = 0.0;
            for (int i = slen*j; i < slen*j+slen; i++) {
                sum += series.get(i);
            }
            sum = sum/slen;
            season_averages.add(sum);
        }
        // Each offset is the mean deviation of that position from its season's average; for
        // [1,3,5,7] with slen 2 the averages are 2 and 6, giving offsets [-1, 1].
        for (int i = 0; i < slen;i++) {
            double sum_of_vals_over_avg = 0.0;
            for (int j = 0; j < n_seasons;j++) {
                sum_of_vals_over_avg += series.get(slen*j+i) - season_averages.get(j);
            }
            sum_of_vals_over_avg = sum_of_vals_over_avg / n_seasons;
            seasonal.add(i,sum_of_vals_over_avg);

        }
        return seasonal;
    }

    public static List<Double> triple_exponential_smoothing(List<Double> series, int slen, double alpha, double beta, double gamma, int n_periods) {
        List<Double> result = new ArrayList<>();
        List<Double> output = new ArrayList<>();
        List<Double> seasonal = initial_seasonal_components(series, slen);
        double val = 0;
        double trend = 0;
        double smooth = 0;
        double last_smooth = 0;
        for (int i=0; i< series.size()+n_periods;i++) {
            int m = 0;
            if (i == 0) {
                smooth = series.get(0);
                trend = initial_trend(series, slen);
                result.add(series.get(0));
                continue;
            }
            else if (i>=series.size()) {
                // m counts steps past the last observation, starting at 1, and the offset comes
                // from season position i % slen as it was last updated.
                m = i - series.size() + 1;
                double t = smooth+ m*trend+seasonal.get(i%slen);
                result.add(t);
                output.add(t);
            }
            else {
                val = series.get(i);
                last_smooth = smooth;
                // Order matters: the level uses the old trend and old offset, the trend uses the
                // new and previous level, and the offset is refreshed from the new level before
                // the fitted value is formed.
                smooth = alpha*(val- seasonal.get(i%slen)) + (1-alpha)*(smooth+trend);
                trend = beta*(smooth-last_smooth) + (1-beta)*trend;
                double t = gamma*(val-smooth) + (1-gamma)*(seasonal.get(i%slen));
                seasonal.set(i%slen, t);
                t =smooth + trend + seasonal.get(i%slen);
                result.add(t);
            }

        }
        return output;
    }

}
