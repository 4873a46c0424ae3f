/*
 * Searches a public table search page for keywords and outputs the result links as an example set.
 * doWork builds the query address from the corpus, keyword and limit parameters, fetches and
 * parses the page with Jsoup, and passes it to extractAnchorTags. That method counts the target
 * URL of each result link and builds the output set, which also replaces the held exampleSet field
 * before doWork delivers it. The constructor fills that field with a link-only set, and the
 * metadata rule reads the field whenever it runs, so after a run it describes the last result.
 */
package com.solrevex.extension.datasearch.operator;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MDTransformationRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.solrevex.tools.ParameterService;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GoogleTableSearchOperator extends Operator {

	public static final String PARAMETER_TABULAR_CORPUS = "tabular corpus";
	/**
	 * These are display labels. doWork turns them into the corpus query values "web" and "fusion",
	 * so the array order matters.
	 */
	public static final String[] CORPUS_TYPES = new String[] { "Google Web Tables", "Google Fusion Tables" };
	/**
	 * Index into CORPUS_TYPES, so the default corpus is "Google Web Tables".
	 */
	public static final int CORPUS_TYPE_DEFAULT = 0;
	public static final String PARAMETER_KEYWORDS = "keywords";
	/** The setting naming the table search page (by default the public one). */
	public static final String PROPERTY_TABLE_SEARCH_URL = "solrevex.data_search.table_search_url";
	public static final String PARAMETER_RESULT_LIMIT = "maximum results";
	private static final String PARAMETER_USER_AGENT = "user agent";
	private static final String PARAMETER_UNIQUE_RESULTS = "unique results";
	private static final String DEFAULT_USER_AGENT = "Mozilla";
	private static final String ATTRIBUTE_LINK = "link";
	/**
	 * This column exists only when unique results is on.
	 */
	private static final String ATTRIBUTE_SEARCH_COUNT = "search_count";
	
	private final OutputPort outputPort = getOutputPorts().createPort("output");
	
	private static Logger LOGGER = LogService.getRoot();
	/**
	 * This holds the placeholder set until a run. The metadata rule, extractAnchorTags and the
	 * final delivery all read it.
	 */
	private ExampleSet exampleSet = null;
	
	/**
	 * A placeholder set with only the link column lets metadata be delivered before the operator
	 * runs.
	 */
	public GoogleTableSearchOperator(OperatorDescription description) {
		super(description);
		List<Attribute> listOfAttributes = new LinkedList<Attribute>();
        Attribute linkAttribute = AttributeFactory.createAttribute(ATTRIBUTE_LINK, Ontology.STRING);
        listOfAttributes.add(linkAttribute);
        ExampleSetBuilder exampleSetBuilder = ExampleSets.from(listOfAttributes);
		exampleSet = exampleSetBuilder.build();
		getTransformer().addGenerationRule(outputPort, exampleSet.getClass());
		// The rule reads the field at transform time rather than capturing the placeholder, so the
		// delivered metadata follows later replacements.
		getTransformer().addRule(new MDTransformationRule() {
			@Override
			public void transformMD() {
				outputPort.deliverMD(new ExampleSetMetaData(exampleSet));
			}
		});
	}
	
	@Override
	public void transformMetaData() {
		super.transformMetaData();
	}
	
	@Override
	public void doWork() throws OperatorException {
		InputStream inputStream = null;
		Document doc = null;
		// The category parameter yields the display label, which is mapped to its query value
		// below.
		String corpusSelected = getParameter(PARAMETER_TABULAR_CORPUS);
		// Any other value is passed into the query string unchanged.
		if(corpusSelected.equals(CORPUS_TYPES[0])) {
			corpusSelected = "web";
		} else if(corpusSelected.equals(CORPUS_TYPES[1])) {
			corpusSelected = "fusion";
		}
		String keywords = getParameterAsString(PARAMETER_KEYWORDS);
		// Runs of spaces collapse, and the words are joined with '+'. For example, "  open   data
		// " becomes "open+data".
		keywords = keywords.trim();
		keywords = keywords.replaceAll("( )+", " ");
		try {
			// Beyond turning spaces into '+', this percent-encodes other characters as UTF-8, so
			// "é" becomes "%C3%A9".
			keywords = URLEncoder.encode(keywords, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new OperatorException("Keywords could not be encoded: " + e.getMessage());
		}
		int resultsToFetch = getParameterAsInt(PARAMETER_RESULT_LIMIT);
		// The address comes from a global setting; a null or empty value falls back to the public
		// page.
		String tableSearchAddress = ParameterService.getParameterValue(PROPERTY_TABLE_SEARCH_URL);
		if (tableSearchAddress == null || tableSearchAddress.isEmpty()) {
			tableSearchAddress = "https://research.google.com/tables";
		}
		// For example, corpus "web", keywords "open+data" and limit 20 give
		// "<address>?corpus=web&hl=en&q=open+data&num=20".
		String urlString = tableSearchAddress+"?corpus="+corpusSelected+"&hl=en&q="+keywords;
		// A value below 1 leaves out the num argument, and the page then picks its own count.
		if(resultsToFetch>=1) {
			urlString = urlString + "&num="+resultsToFetch;
		}
		String documentTitle = null;
		try {
			// validates the url before connecting
			new URL(urlString);
			long startTimeInMilliseconds = System.currentTimeMillis();
			String userAgentValue = getParameter(PARAMETER_USER_AGENT);
			String userAgent = userAgentValue != null && userAgentValue.trim().length() > 0 ? userAgentValue : DEFAULT_USER_AGENT;
			// Jsoup throws an IOException on connection failures and error status codes, which the
			// catch below turns into an OperatorException.
			doc = Jsoup.connect(urlString).userAgent(userAgent).get();
			
			documentTitle = doc.title();
			
			if(doc != null) {

				startTimeInMilliseconds = System.currentTimeMillis();
				exampleSet  = extractAnchorTags(doc, urlString, documentTitle);
				
			} else {
				LOGGER.log(Level.INFO, "Search Page could not be parsed");
			}
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Error accessing the given url " + e.getMessage());
			e.printStackTrace();
			throw new OperatorException("Error accessing the given url " + e.getMessage());
		} finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LOGGER.log(Level.WARNING, "Error closing the input stream" + e.getMessage());
					e.printStackTrace();
					inputStream = null;
				}
			}
		}
		outputPort.deliver(exampleSet);
		

	}
	/**
	 * The method walks the names offered for the corpus parameter and returns the position of the
	 * selected one. If no name matches, the loop runs out and the result equals the number of
	 * names. An UndefinedParameterError is logged, and the count reached so far is returned.
	 */
	private int getIndexOfSelectedSubjectIdAttribute() {
		int selectedCorpusIndex = 0;
		try {
			String selectedCorpusName = getParameterAsString(PARAMETER_TABULAR_CORPUS);
			Vector<String> vector =  ((ParameterTypeAttribute)getParameterType(PARAMETER_TABULAR_CORPUS)).getAttributeNames();
			for(String value: vector) {
				if(value.equals(selectedCorpusName))
					return selectedCorpusIndex;
				selectedCorpusIndex++;
			}
			
		} catch(UndefinedParameterError e) {
			LOGGER.log(Level.WARNING, "UndefinedParameterError = "+e.getMessage());
		}
		return selectedCorpusIndex;
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The category's default is CORPUS_TYPE_DEFAULT, and its choices are exactly the labels
		// that doWork maps.
		ParameterType type = new ParameterTypeCategory(PARAMETER_TABULAR_CORPUS, "Choose a public tabular corpus",
				CORPUS_TYPES, CORPUS_TYPE_DEFAULT, false);
		types.add(type);
		
		type = new ParameterTypeString(PARAMETER_KEYWORDS, "Keyword(s) to search for", false,
				false);
		types.add(type);
		
		// The limit ranges from 1 to 500, and the default is 20.
		type = new ParameterTypeInt(PARAMETER_RESULT_LIMIT, "Specifies the index value till where the results of the query will be fetched",
				1, 500, 20, false);
		types.add(type);
		
		// Off by default, so each occurrence of a URL gives its own row.
		type = new ParameterTypeBoolean(PARAMETER_UNIQUE_RESULTS, "Specifies if only unique values should be output",
				false);
		types.add(type);
		
		// This parameter is optional. An empty or blank value falls back to DEFAULT_USER_AGENT.
		type = new ParameterTypeString(PARAMETER_USER_AGENT, "user agent",
				true, true);
		types.add(type);
		return types;
	}
	
	/**
	 * Builds the output from the result links on the page. It also replaces the operator's held
	 * exampleSet.
	 */
	public ExampleSet extractAnchorTags(Document doc, String urlString, String documentTitle) {
		// Every anchor with an href counts, including navigation links. The filter below keeps
		// only result links.
		Elements links = doc.select("a[href]");
		LOGGER.log(Level.INFO, "Total HREFs = "+links.size());
		// Insertion order is kept, so rows follow the order in which URLs first appear on the
		// page.
		LinkedHashMap<String, Integer> mapOfSearchCounts = new LinkedHashMap<String, Integer>();
		for (Element link : links) {
			String absHref = link.attr("href");
			// Only result links carrying "&url=" are counted.
			if(absHref.contains("&url=")) {
				int searchCount = 0;
				// the target url lies between "&url=" and "&source"
				String prefixUrlFromHref = absHref.substring(absHref.lastIndexOf("&url=")+5);
				int sourceIndex = prefixUrlFromHref.indexOf("&source");
				String suffixUrlFromHref = sourceIndex >= 0 ? prefixUrlFromHref.substring(0, sourceIndex) : prefixUrlFromHref;
				// The first occurrence stores 1, and each repeat adds one, so the value is the
				// number of result links pointing at that URL.
				if(!mapOfSearchCounts.containsKey(suffixUrlFromHref)) {
					mapOfSearchCounts.put(suffixUrlFromHref, 1);
				} else {
					searchCount = mapOfSearchCounts.get(suffixUrlFromHref);
					searchCount++;
					mapOfSearchCounts.put(suffixUrlFromHref, searchCount);
				}
			}
		}
		Iterator<String> keys = mapOfSearchCounts.keySet().iterator();
		int rowIndex = 0;
		List<Attribute> listOfAttributes = new ArrayList<Attribute>();
        // The link attribute of the set held at call time is reused rather than created anew, so
        // the output column is that same attribute.
        Attribute linkAttribute = exampleSet.getAttributes().get(ATTRIBUTE_LINK);
        listOfAttributes.add(linkAttribute);
        // The parameter is read again for each URL below. The column layout here and the row width
        // there both depend on it, so they must agree.
        if(getParameterAsBoolean(PARAMETER_UNIQUE_RESULTS)) {
        	Attribute searchCountAttribute = AttributeFactory.createAttribute(ATTRIBUTE_SEARCH_COUNT, Ontology.INTEGER);
    		listOfAttributes.add(searchCountAttribute);
        }
        ExampleSetBuilder exampleSetBuilder = ExampleSets.from(listOfAttributes);
		while (keys.hasNext()) {
			String key = keys.next();
			int count = mapOfSearchCounts.get(key);
			// In unique mode, each URL gives one row with its occurrence count. Otherwise the URL
			// is repeated once per occurrence.
			if(getParameterAsBoolean(PARAMETER_UNIQUE_RESULTS)) {
				double[] doubleArray = new double[2];
				// A row stores numbers only, so the URL is stored as the nominal index that the
				// link attribute's mapping gives it.
				doubleArray[0] = linkAttribute.getMapping().mapString(key);
				doubleArray[1] = count;
				exampleSetBuilder.addDataRow(new DoubleArrayDataRow(doubleArray));
			} else {
				// For example, a URL seen 3 times gives three identical rows.
				for(int i=0; i<count; i++) {
					double[] doubleArray = new double[1];
					doubleArray[0] = linkAttribute.getMapping().mapString(key);
					exampleSetBuilder.addDataRow(new DoubleArrayDataRow(doubleArray));
				}
			}
			// This counts distinct URLs, not output rows.
			rowIndex++;
		}
		LOGGER.log(Level.INFO, "Total websites = "+rowIndex);
		// The annotations travel with the output set.
		Annotations annotations = new Annotations();
		// The annotations record the request URL and the page title with the result.
		annotations.setAnnotation("Source Query", urlString);
		annotations.setAnnotation("Document Title", documentTitle);
		// Building replaces the held field here, before the value is returned, so the caller and
		// the metadata rule see the same set.
		this.exampleSet = exampleSetBuilder.build();
		this.exampleSet.getAnnotations().addAll(annotations);
		return exampleSet;
	}


}
