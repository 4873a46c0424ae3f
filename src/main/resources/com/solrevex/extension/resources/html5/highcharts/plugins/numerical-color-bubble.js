/* Points of bubble series take their color from the chart's color axis, by their value 'bGC'. */
(function (H) {
	var series = H.seriesTypes.bubble.prototype;
	var translateColors = (H.colorSeriesMixin && H.colorSeriesMixin.translateColors) || H.seriesTypes.heatmap.prototype.translateColors;
	series.colorKey = 'bGC';
	series.axisTypes = ['xAxis', 'yAxis', 'colorAxis'];
	series.optionalAxis = 'colorAxis';
	H.wrap(series, 'translate', function (proceed) {
		proceed.apply(this, Array.prototype.slice.call(arguments, 1));
		translateColors.call(this);
	});
}(Highcharts));
