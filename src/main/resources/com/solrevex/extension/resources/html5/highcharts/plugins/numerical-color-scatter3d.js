/* Points of scatter3d series take their color from the chart's color axis, by their value 'sGC'. */
(function (H) {
	var series = H.seriesTypes.scatter3d.prototype;
	var translateColors = (H.colorSeriesMixin && H.colorSeriesMixin.translateColors) || H.seriesTypes.heatmap.prototype.translateColors;
	series.colorKey = 'sGC';
	series.axisTypes = ['xAxis', 'yAxis', 'colorAxis'];
	series.optionalAxis = 'colorAxis';
	H.wrap(series, 'translate', function (proceed) {
		proceed.apply(this, Array.prototype.slice.call(arguments, 1));
		translateColors.call(this);
	});
}(Highcharts));
