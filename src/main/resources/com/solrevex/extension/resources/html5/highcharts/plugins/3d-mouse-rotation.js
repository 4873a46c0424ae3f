/* 3D charts turn while the mouse is dragged over them. */
Highcharts.charts.forEach(function (chart) {
	if (!chart || !chart.options.chart.options3d || !chart.options.chart.options3d.enabled) {
		return;
	}
	$(chart.container).on('mousedown.rotation touchstart.rotation', function (start) {
		start = chart.pointer.normalize(start);
		var options3d = chart.options.chart.options3d;
		var alpha = options3d.alpha;
		var beta = options3d.beta;
		$(document).on({
			'mousemove.rotation touchmove.rotation': function (move) {
				move = chart.pointer.normalize(move);
				chart.update({
					chart: {
						options3d: {
							alpha: alpha + (move.chartY - start.chartY) / 5,
							beta: beta + (start.chartX - move.chartX) / 5
						}
					}
				}, undefined, undefined, false);
			},
			'mouseup.rotation touchend.rotation': function () {
				$(document).off('.rotation');
			}
		});
	});
});
