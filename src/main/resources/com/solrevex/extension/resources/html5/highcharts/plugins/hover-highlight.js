/* While a series is hovered, the other series fade. */
Highcharts.setOptions({
	plotOptions: {
		series: {
			states: {
				inactive: {
					opacity: 0.2
				}
			}
		}
	}
});
