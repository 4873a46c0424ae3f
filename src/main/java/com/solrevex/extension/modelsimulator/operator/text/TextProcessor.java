/*
 * Builds text features for one or more text attributes. init scans the training data once per
 * attribute, gathering token statistics in a WordCounts and choosing which tokens get a column.
 * apply then adds TF-IDF columns, plus optional language and sentiment columns, to a clone of the
 * data for every row. init must run before apply, since apply only handles the attributes and
 * tokens that init stored. cleanUp trims the stored statistics to the chosen tokens.
 */
package com.solrevex.extension.modelsimulator.operator.text;

import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.OperatorProgress;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.Ontology;

import java.io.IOException;

import com.vader.sentiment.analyzer.SentimentAnalyzer;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Turns the selected text attributes into TF-IDF columns (one per kept token, named
 * "attribute_token"). The token statistics of each attribute are gathered from the training data in
 * {@link #init} and kept in a {@link WordCounts}; pruning keeps the tokens found in most documents. The language
 * column ("attribute_language") holds the ISO 639-1 code of the most probable language of each text, the sentiment
 * column ("attribute_sentiment") its compound VADER polarity.
 */
public class TextProcessor implements Serializable {

	private static final long serialVersionUID = 4373625129648216455L;

	private boolean addSentiment;

	private boolean addLanguage;

	private boolean keepOriginal;

	private boolean storeTrainingDocuments;

	private boolean storeScoringDocuments;

	/** word counts per text attribute name, in the order the columns are made */
	private Map<String, WordCounts> wordCounts = new LinkedHashMap<>();

	/** the tokens that get a column, per text attribute name */
	private Map<String, List<String>> usedTokens = new LinkedHashMap<>();

	/**
	 * Not serialized; it is built on the first detection, so it is built again lazily after
	 * deserialization.
	 */
	private transient LanguageDetector languageDetector;

	protected TextProcessor() {
		// just for serialization
	}

	TextProcessor(boolean addSentiment, boolean addLanguage, boolean keepOriginal, boolean storeTrainingDocuments,
			boolean storeScoringDocuments) {
		this.addSentiment = addSentiment;
		this.addLanguage = addLanguage;
		this.keepOriginal = keepOriginal;
		this.storeTrainingDocuments = storeTrainingDocuments;
		this.storeScoringDocuments = storeScoringDocuments;
	}

	void init(ExampleSet exampleSet, Collection<Attribute> attributes, Attribute labelAttribute, String splitRegExp,
			boolean applyPruning, int desiredNumberOfColumns, Operator operator) throws ProcessStoppedException {
		// Sorted, duplicate-free names set the column order, which wordCounts keeps by insertion.
		TreeSet<String> names = new TreeSet<>();
		for (Attribute attribute : attributes) {
			names.add(attribute.getName());
		}
		for (String name : names) {
			Attribute attribute = exampleSet.getAttributes().get(name);
			WordCounts counts = new WordCounts(splitRegExp, storeTrainingDocuments, storeScoringDocuments);
			for (Example example : exampleSet) {
				// Without a label attribute the documents carry no class.
				String documentClass = labelAttribute == null ? null : example.getNominalValue(labelAttribute);
				counts.processDocument(documentText(example, attribute), documentClass, true);
				if (operator != null) {
					operator.getProgress().step();
				}
			}
			List<String> tokens = new ArrayList<>(counts.getAllTokens());
			if (applyPruning && tokens.size() > desiredNumberOfColumns) {
				// most documents first, ties by name
				tokens.sort((a, b) -> Integer.compare(counts.getTotalNumberOfDocumentsForToken(b),
						counts.getTotalNumberOfDocumentsForToken(a)));
				// Example: tokens a, b and c found in 5, 9 and 7 documents, with 2 desired
				// columns, sort to b, c, a. The first two, b and c, are kept and put back in
				// alphabetical order.
				tokens = new ArrayList<>(new TreeSet<>(tokens.subList(0, desiredNumberOfColumns)));
			}
			wordCounts.put(name, counts);
			usedTokens.put(name, tokens);
		}
	}

	private static String documentText(Example example, Attribute attribute) {
		// A missing value yields a null document, which later gives a missing sentiment and no
		// language.
		return Double.isNaN(example.getValue(attribute)) ? null : example.getNominalValue(attribute);
	}

	ExampleSet apply(ExampleSet exampleSet, boolean firstApply, OperatorProgress progress, Logger logger)
			throws OperatorException {
		// All new columns are added to the clone, which is what gets returned.
		ExampleSet result = exampleSet.clone();
		for (Map.Entry<String, WordCounts> entry : wordCounts.entrySet()) {
			String name = entry.getKey();
			Attribute text = result.getAttributes().get(name);
			// A text attribute seen in init but absent from this data stops the run with a user
			// error naming it.
			if (text == null) {
				throw new UserError(null, 160, name);
			}
			Map<String, Attribute> columns = new LinkedHashMap<>();
			for (String token : usedTokens.get(name)) {
				// For example, attribute review and token good give the column review_good.
				Attribute column = AttributeFactory.createAttribute(name + "_" + token, Ontology.REAL);
				result.getExampleTable().addAttribute(column);
				result.getAttributes().addRegular(column);
				columns.put(token, column);
			}
			Attribute language = null;
			if (addLanguage) {
				language = AttributeFactory.createAttribute(name + "_language", Ontology.POLYNOMINAL);
				result.getExampleTable().addAttribute(language);
				result.getAttributes().addRegular(language);
			}
			Attribute sentiment = null;
			if (addSentiment) {
				sentiment = AttributeFactory.createAttribute(name + "_sentiment", Ontology.REAL);
				result.getExampleTable().addAttribute(sentiment);
				result.getAttributes().addRegular(sentiment);
			}
			List<String> languages = new ArrayList<>();
			for (Example example : result) {
				if (sentiment != null) {
					example.setValue(sentiment, sentiment(documentText(example, text)));
				}
				if (language != null) {
					String code = detectLanguage(documentText(example, text));
					languages.add(code);
					// When no language is detected, a missing value is stored.
					example.setValue(language, code == null ? Double.NaN : language.getMapping().mapString(code));
				}
				// Counts the tokens of this one row and weights them with the statistics gathered
				// in init. A column whose token does not occur in the row gets 0.
				Map<String, AtomicInteger> counts = entry.getValue().processDocument(documentText(example, text));
				Map<String, Double> tfidf = entry.getValue().calculateTFIDF(counts);
				for (Map.Entry<String, Attribute> column : columns.entrySet()) {
					example.setValue(column.getValue(), tfidf.getOrDefault(column.getKey(), 0d));
				}
				if (progress != null) {
					progress.step();
				}
			}
			if (language != null) {
				// With firstApply the languages are set as the training languages; otherwise they
				// are added as scoring languages.
				if (firstApply) {
					entry.getValue().setTrainingLanguages(languages);
				} else {
					entry.getValue().addScoringLanguages(languages);
				}
			}
			// Removed only after the loop, because every row's text is read from it above.
			if (!keepOriginal) {
				result.getAttributes().remove(text);
			}
			if (logger != null) {
				logger.fine("Text vectorization of " + name + ": " + columns.size() + " columns.");
			}
		}
		return result;
	}

	private String detectLanguage(String document) throws OperatorException {
		if (document == null) {
			return null;
		}
		// The built-in profiles are read once per instance; the fixed seed keeps the detector's
		// random sampling repeatable across runs.
		if (languageDetector == null) {
			try {
				languageDetector = LanguageDetectorBuilder.create(NgramExtractors.standard()).seed(0L)
						.withProfiles(new LanguageProfileReader().readAllBuiltIn()).build();
			} catch (IOException e) {
				throw new OperatorException("Cannot read the language profiles: " + e.getMessage(), e);
			}
		}
		List<DetectedLanguage> languages = languageDetector
				.getProbabilities(CommonTextObjectFactories.forDetectingShortCleanText().forText(document));
		// The first entry of the probability list is taken as the language, and only the language
		// part of its locale is returned; an empty list means no language.
		return languages.isEmpty() ? null : languages.get(0).getLocale().getLanguage();
	}

	/** The compound VADER polarity of the text, from -1 (negative) to 1 (positive); missing for no text. */
	private static double sentiment(String document) throws OperatorException {
		if (document == null) {
			return Double.NaN;
		}
		try {
			SentimentAnalyzer analyzer = new SentimentAnalyzer(document);
			analyzer.analyze();
			// Of the polarity scores, only the compound one is returned.
			return analyzer.getPolarity().get("compound");
		} catch (IOException e) {
			throw new OperatorException("Cannot score the sentiment: " + e.getMessage(), e);
		}
	}

	/** Drops the statistics of the tokens that got no column. */
	void cleanUp() {
		for (Map.Entry<String, WordCounts> entry : wordCounts.entrySet()) {
			// Each attribute's counts keep only that attribute's own used tokens.
			entry.getValue().cleanUp(usedTokens.get(entry.getKey()));
		}
	}

	public Collection<String> getAttributeNames() {
		// Names come out in the sorted order in which init stored them.
		return wordCounts.keySet();
	}
}
