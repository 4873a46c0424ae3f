/*
 * Builds complete HTML documents as strings for showing Highcharts charts: either a chart page or
 * an error page. A chart page is written in a fixed order: a head with inlined CSS, then the
 * inlined library scripts, then a locale setup script and one div plus init script per chart
 * description, then the footer. Resource files are read through HTML5ChartGenerationUtilities and
 * their text is placed inline rather than linked. The single enum constant holds no mutable state.
 */
package com.solrevex.extension.html5charts.charts.implementations.html5;

import com.solrevex.extension.html5charts.charts.implementations.html5.util.HTML5ChartGenerationUtilities;
import com.solrevex.extension.html5charts.charts.util.HTML5AdditionalScripts;
import com.solrevex.extension.html5charts.charts.util.HTML5ChartDescriptionContainer;
import com.solrevex.extension.html5charts.gui.chart.HTML5PageCreator;
import com.solrevex.tools.I18N;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

/**
 * The page creator for the html5 chart implementation.
 *
 *
 */
public enum HTML5HighChartsPageCreator implements HTML5PageCreator {

	INSTANCE;


	/**
	 * Markers around inline script blocks; code inside the jQuery wrapper runs only once the
	 * document is ready, which is jQuery's `$(function)` behaviour.
	 */
	private static final String JAVASCRIPT_START = "<script type=\"text/javascript\">";
	private static final String JAVASCRIPT_END = "</script>";
	private static final String JQUERY_DELAYED_FUNCTION_START = "$(function () {";
	private static final String JQUERY_DELAYED_FUNCTION_END = "});";

	/**
	 * Inlined in array order: jQuery comes first because the later code calls `$`, and
	 * highcharts-more and the exporting modules extend the core Highcharts object, so they follow
	 * highcharts.js.
	 */
	private static final String[] STANDARD_SCRIPTS = new String[] {
			// jquery
			"/com/solrevex/extension/resources/html5/js/jquery-3.3.1.min.js",
			// highcharts
			"/com/solrevex/extension/resources/html5/highcharts/highcharts.js",
			// highcharts more
			"/com/solrevex/extension/resources/html5/highcharts/highcharts-more.js",
			// exporting
			"/com/solrevex/extension/resources/html5/highcharts/modules/exporting.js",
			"/com/solrevex/extension/resources/html5/highcharts/modules/offline-exporting.js", };

	/**
	 * Both boost scripts are not among the standard imports; writeScript appends them after all
	 * charts have been written.
	 */
	private static final String BOOST_CANVAS_FALLBACK_SCRIPT = "/com/solrevex/extension/resources/html5/highcharts/modules/boost-canvas.js";

	private static final String BOOST_SCRIPT = "/com/solrevex/extension/resources/html5/highcharts/modules/boost.js";

	private static final String[] CSS_FILES = new String[] { "/com/solrevex/extension/resources/html5/css/persistent_charts_results.css" };

	private static final String[] CSS_ERROR_FILES = new String[] { "/com/solrevex/extension/resources/html5/css/error.css" };

	@Override
	public String createChartPageHTML5(final HTML5ChartDescriptionContainer chartDescription) {
		// The order matters: the chart script uses `$` and `Highcharts`, which exist only after
		// writeScriptImports has run.
		StringBuilder sb = new StringBuilder();
		writeHeader(sb, false);
		writeScriptImports(sb);
		writeScript(sb, chartDescription);
		writeFooter(sb);
		return sb.toString();
	}

	@Override
	public String createErrorPageHTML5(final String errorMessage) {
		// The error page has no scripts, only the error CSS, a fixed circled "X" and the message
		// paragraph.
		StringBuilder sb = new StringBuilder();
		writeHeader(sb, true);
		sb.append("<div class='container'>");
		sb.append("<div class='error-circle'>");
		sb.append("<div>X</div>");
		sb.append("</div>");
		sb.append("<p class=\"error-label\">");
		sb.append(errorMessage);
		sb.append("</p>");
		sb.append("</div>");
		writeFooter(sb);
		return sb.toString();
	}

	/**
	 * The error flag only selects which CSS set goes into the head; the body opened here is closed
	 * by writeFooter.
	 */
	private void writeHeader(final StringBuilder sb, final boolean error) {
		sb.append("<html>");
		sb.append("<head>");

		if (error) {
			writeErrorCSSFiles(sb);
		} else {
			writeCSSFiles(sb);
		}

		sb.append("<meta charset=\"utf-8\"/>");
		sb.append("</head>");
		sb.append("<body>");
	}

	private void writeScriptImports(final StringBuilder sb) {
		// A resource whose text loads as an empty string is filtered out, so no empty script tags
		// are written.
		Arrays.stream(STANDARD_SCRIPTS).map(script -> HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources(script))
				.filter(script -> !script.isEmpty())
				.forEach(script -> sb.append(JAVASCRIPT_START).append(script).append(JAVASCRIPT_END));
	}

	private void writeCSSFiles(final StringBuilder sb) {
		Arrays.stream(CSS_FILES).map(css -> HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources(css))
				.filter(css -> !css.isEmpty()).forEach(css -> sb.append("<style>").append(css).append("</style>"));
	}

	private void writeErrorCSSFiles(final StringBuilder sb) {
		Arrays.stream(CSS_ERROR_FILES).map(css -> HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources(css))
				.filter(css -> !css.isEmpty()).forEach(css -> sb.append("<style>").append(css).append("</style>"));
	}

	private void writeScript(final StringBuilder sb, final HTML5ChartDescriptionContainer chartDescription) {
		sb.append(JAVASCRIPT_START);
		// Declared outside the ready handler, so the counter is a page-level variable; each
		// chart's load callback increments it.
		sb.append("var solrevex_chart_ready = 0;");

		sb.append(JQUERY_DELAYED_FUNCTION_START);
		// The separators come from the JVM default locale, so Highcharts formats numbers the same
		// way; under a German locale, for example, decimalPoint becomes ',' and thousandsSep
		// becomes '.'.
		DecimalFormat formatter = (DecimalFormat) DecimalFormat.getInstance(Locale.getDefault());
		String decimalPoint = String.valueOf(formatter.getDecimalFormatSymbols().getDecimalSeparator());
		String thousandsSep = String.valueOf(formatter.getDecimalFormatSymbols().getGroupingSeparator());
		sb.append("Highcharts.setOptions({");
		sb.append("lang: {");
		sb.append("decimalPoint: '").append(decimalPoint).append("',");
		sb.append("thousandsSep: '").append(thousandsSep).append("',");
		// Labels go through escapeJS because they end up inside single-quoted JavaScript string
		// literals.
		sb.append("downloadSVG: '")
				.append(escapeJS(I18N.getGUILabel("persistent_charts.hs.export_svg.label"))).append("',");
		sb.append("downloadPDF: '")
				.append(escapeJS(I18N.getGUILabel("persistent_charts.hs.export_pdf.label"))).append("',");
		sb.append("downloadPNG: '")
				.append(escapeJS(I18N.getGUILabel("persistent_charts.hs.export_png.label"))).append("',");
		sb.append("downloadJPEG: '")
				.append(escapeJS(I18N.getGUILabel("persistent_charts.hs.export_jpeg.label"))).append("',");
		sb.append("noData: '")
				.append(escapeJS(I18N.getGUILabel("persistent_charts.hs.no_data.label"))).append("',");
		sb.append("resetZoom: '")
				.append(escapeJS(I18N.getGUILabel("persistent_charts.hs.reset_zoom.label"))).append("',");
		sb.append("},");
		sb.append("global: {");
		// Highcharts treats timestamps as UTC rather than the browser's time zone.
		sb.append("useUTC: true");
		sb.append("}");
		sb.append("})");
		sb.append(JQUERY_DELAYED_FUNCTION_END);

		sb.append(JAVASCRIPT_END);


		int chartCount = chartDescription.getNumberOfCharts();
		// Charts per row is ceil(sqrt(n)): 5 charts give 3 per row (rows of 3 and 2), and 1 chart
		// gives 1, which selects the single CSS classes; 0 charts give 0, but then the loop never
		// runs, so the modulo below never divides by zero.
		int horizontalAmount = (int) Math.ceil(Math.sqrt(chartCount));

		String containerCSSClass = horizontalAmount > 1 ? "container" : "container-single";
		String itemCSSClass = horizontalAmount > 1 ? "item" : "item-single";

		sb.append("<div class=\"").append(containerCSSClass).append("\">");

		for (int counter = 0; counter < chartDescription.getNumberOfCharts(); counter++) {

			// Closes the current row and opens a new one every horizontalAmount charts; with 3 per
			// row this happens at counters 3 and 6, and counter > 0 stops an empty first row,
			// since one was already opened before the loop.
			if (counter % horizontalAmount == 0 && counter > 0) {
				sb.append("</div>");
				sb.append("<div class=\"").append(containerCSSClass).append("\">");
			}

			// Add (maybe) new "initialize" scripts:
			Collection<HTML5AdditionalScripts> additionalJavaScripts = chartDescription.getAdditionalScripts(counter);
			// BEFORE scripts are not wrapped in the ready function, so they run while the page is
			// parsed, before this chart's div exists.
			if (additionalJavaScripts != null) {
				additionalJavaScripts.stream()
						.filter(script -> script.getScriptPosition() == HTML5AdditionalScripts.Position.BEFORE).forEach(
								script -> sb.append(JAVASCRIPT_START).append(script.getJavaScript()).append(JAVASCRIPT_END));
			}

			// A null description becomes an empty string; the replace turns the two-backslash
			// sequence before "u" into a single backslash.
			String json = chartDescription.getChartDescription(counter);
			// turn doubly escaped unicode sequences back into single escapes
			json = json != null ? json.replace("\\\\u", "\\u") : "";

			// The id is unique per chart within the page and serves as both the div id and the
			// Highcharts render target.
			String chartId = createChartID(counter);
			sb.append("<div class=\"").append(itemCSSClass).append("\" id=\"").append(chartId).append("\"></div>");
			sb.append(JAVASCRIPT_START);
			sb.append(JQUERY_DELAYED_FUNCTION_START);
			sb.append("Highcharts.chart('").append(chartId).append("', ").append(json).append(", function(chart) {");
			sb.append("solrevex_chart_ready++;");
			sb.append("}");
			sb.append(")");
			sb.append(JQUERY_DELAYED_FUNCTION_END);
			sb.append(JAVASCRIPT_END);

			// AFTER scripts are wrapped in the ready function; jQuery runs ready handlers in
			// registration order, so they run after this chart's Highcharts.chart call.
			if (additionalJavaScripts != null) {
				additionalJavaScripts.stream()
						.filter(script -> script.getScriptPosition() == HTML5AdditionalScripts.Position.AFTER).forEach(script -> sb
								.append(JAVASCRIPT_START).append(JQUERY_DELAYED_FUNCTION_START).append(script.getJavaScript())
								.append(JQUERY_DELAYED_FUNCTION_END).append(JAVASCRIPT_END));
			}
		}

		// Unlike the standard imports, these loaded texts are appended even when empty.
		sb.append(JAVASCRIPT_START);
		sb.append(HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources(BOOST_CANVAS_FALLBACK_SCRIPT));
		sb.append(JAVASCRIPT_END);
		sb.append(JAVASCRIPT_START);
		sb.append(HTML5ChartGenerationUtilities.INSTANCE.loadScriptFromResources(BOOST_SCRIPT));
		sb.append(JAVASCRIPT_END);

		// Closes the last row div, the one opened before the loop or at the last row break.
		sb.append("</div>");

	}

	private void writeFooter(final StringBuilder sb) {
		sb.append("</body></html>");
	}

	private static String escapeJS(final String text) {
		// String.valueOf turns null into "null". Backslashes are doubled first, so the backslashes
		// added for quotes are not doubled again; for example, it's becomes it\'s.
		return String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'");
	}

	private String createChartID(final int index) {
		return "html5chart" + index;
	}

}
