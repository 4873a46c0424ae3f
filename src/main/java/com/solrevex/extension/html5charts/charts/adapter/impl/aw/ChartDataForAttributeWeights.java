/*
 * Adapts an AttributeWeights object into two columns: attribute names as a nominal column and
 * their weights as a numerical column, both ordered by descending weight. The columns are built
 * once by the static initAdapter from copies, so later changes to the weights object are not
 * reflected; only the source string is kept besides them.
 */
package com.solrevex.extension.html5charts.charts.adapter.impl.aw;

import com.solrevex.example.AttributeWeights;
import com.solrevex.extension.html5charts.charts.data.impl.AbstractChartDataSimple;
import com.solrevex.extension.html5charts.charts.data.impl.ChartDataColumnSimple;
import com.solrevex.extension.html5charts.charts.data.impl.ChartDataColumnSimpleNominal;
import com.solrevex.extension.html5charts.charts.data.impl.ChartDataColumnSimpleNumerical;
import com.solrevex.extension.html5charts.charts.util.Pair;
import com.solrevex.tools.I18N;
import com.solrevex.tools.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * {@link ChartData} adapter for an {@link AttributeWeights} object.
 */
public class ChartDataForAttributeWeights extends AbstractChartDataSimple {

	private String source;

	/**
	 * Creates a new {@link ChartData} adapter for the given {@link AttributeWeights} object.
	 *
	 * @param weights
	 * 		to adapt. Must not be {@code null}.
	 */
	public ChartDataForAttributeWeights(AttributeWeights weights) {
		// initAdapter must be static because it runs inside the super call; it also does the null
		// check, so weights is known to be non-null on the next line.
		super(initAdapter(weights), null, null);
		this.source = weights.getSource();
	}

	@Override
	public String getName() {
		return I18N.getGUILabel("persistent_charts.adapter.attribute_weights.name.label");
	}

	@Override
	public String getSource() {
		return source;
	}

	private static List<ChartDataColumnSimple> initAdapter(AttributeWeights weights) {
		if (weights == null) {
			throw new IllegalArgumentException("weights must not be null!");
		}
		List<ChartDataColumnSimple> columns = new ArrayList<>(2);

		List<Pair<String, Double>> namesAndWeights = new ArrayList<>(weights.size());
		weights.getAttributeNames().forEach(key -> namesAndWeights.add(new Pair<>(key, weights.getWeight(key))));
		// sort by weight
		namesAndWeights.sort(Comparator.comparingDouble(Pair::getSecond));
		// descending
		Collections.reverse(namesAndWeights);

		// After the ascending sort and the reverse, weights a=0.2, b=0.9, c=0.5 come out as b, c,
		// a; Double.compare ranks NaN above every number, so NaN weights end up first, and equal
		// weights appear in reverse of their input order.
		List<String> names = new ArrayList<>();
		List<Double> weightList = new ArrayList<>();
		namesAndWeights.forEach(p -> {
			names.add(p.getFirst());
			weightList.add(p.getSecond());
		});

		// add columns
		columns.add(new ChartDataColumnSimpleNominal(I18N.getGUILabel("persistent_charts.adapter.attribute_weights.column.name.label"),
				names, false));
		// Each non-NaN weight is rendered by Tools.formatNumber and parsed back into a double; NaN
		// skips this and is kept as is.
		columns.add(new ChartDataColumnSimpleNumerical(I18N.getGUILabel("persistent_charts.adapter.attribute_weights.column.weight.label"),
				weightList.stream().mapToDouble(d -> !Double.isNaN(d) ? Double.valueOf(Tools.formatNumber(d)) : d).toArray(), false));

		return columns;
	}
}
