/* Clicks on chart points go to the Java object solrevex_chart_events, where the chart view registered one. */
Highcharts.setOptions({
	plotOptions: {
		series: {
			point: {
				events: {
					click: function () {
						var handler = window.solrevex_chart_events;
						if (handler) {
							var index = parseInt(this.series.chart.renderTo.id.replace('html5chart', ''), 10) || 0;
							var category = this.category !== undefined ? this.category : this.x;
							handler.pointClicked(index, this.series.name, String(category), String(this.y));
						}
					}
				}
			}
		}
	}
});
