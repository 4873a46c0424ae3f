/*
 * Tokenizes documents and keeps the corpus statistics needed for TF-IDF weights: the vocabulary,
 * the document classes, how many training documents of each class contain each token, and the
 * number of training documents. processDocument serves training and scoring; training calls update
 * the class statistics and training lists, while scoring calls only grow the vocabulary and the
 * optional scoring document list. calculateTFIDF weights one document's counts with these
 * statistics, and cleanUp drops tokens not in a given list and clears stored documents if their
 * flags are off. Jackson converters turn the AtomicInteger counters into plain integers and back.
 */
package com.solrevex.extension.modelsimulator.operator.text;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.util.StdConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public class WordCounts implements Serializable {

	private static final long serialVersionUID = 1501675492976942293L;

	/**
	 * Tokens shorter than 3 or longer than 50 characters are dropped.
	 */
	private static final int MIN_TOKEN_LENGTH = 3;
	private static final int MAX_TOKEN_LENGTH = 50;

	public static final String DEFAULT_SPLIT_REG_EXP = "\\s+";

	/**
	 * Class recorded for training documents that come without a class.
	 */
	public static final String DEFAULT_CLASS = "General";

	private String splitRegExp;

	private boolean storeTrainingDocuments;

	private boolean storeScoringDocuments;

	/**
	 * Used as a content converter, so it runs per inner map, turning each class-to-counter map
	 * into a class-to-integer map.
	 */
	private static class DocOccurrencesConverter extends StdConverter<Map<String, AtomicInteger>, Map<String, Integer>> {

		@Override
		public Map<String, Integer> convert(Map<String, AtomicInteger> value) {
			Map<String, Integer> result = new HashMap<String, Integer>(value.size());
			for (Map.Entry<String, AtomicInteger> entry : value.entrySet()) {
				result.put(entry.getKey(), entry.getValue().intValue());
			}
			return result;
		}

	}

	/**
	 * Runs on the whole outer map when reading, rebuilding fresh AtomicInteger counters for every
	 * class.
	 */
	private static class DocOccurrencesDeserializationConverter
			extends StdConverter<Map<String, Map<String, Integer>>, Map<String, Map<String, AtomicInteger>>> {

		@Override
		public Map<String, Map<String, AtomicInteger>> convert(Map<String, Map<String, Integer>> value) {
			Map<String, Map<String, AtomicInteger>> result = new HashMap<String, Map<String, AtomicInteger>>(
					value.size());
			for (Map.Entry<String, Map<String, Integer>> entry : value.entrySet()) {
				Map<String, Integer> innerMap = entry.getValue();
				Map<String, AtomicInteger> newInnerMap = new HashMap<String, AtomicInteger>(innerMap.size());
				for (Map.Entry<String, Integer> innerEntry : innerMap.entrySet()) {
					newInnerMap.put(innerEntry.getKey(), new AtomicInteger(innerEntry.getValue().intValue()));
				}
				result.put(entry.getKey(), newInnerMap);
			}
			return result;
		}

	}

	/**
	 * TreeSet keeps tokens sorted and unique.
	 */
	private Set<String> allTokens = new TreeSet<String>();

	private Set<String> allDocumentClasses = new TreeSet<String>();

	/**
	 * Maps token to class to the number of training documents of that class containing the token
	 * at least once, not to the number of occurrences.
	 */
	@JsonSerialize(contentConverter = DocOccurrencesConverter.class)
	@JsonDeserialize(converter = DocOccurrencesDeserializationConverter.class)
	private Map<String, Map<String, AtomicInteger>> docOccurrences = new HashMap<String, Map<String, AtomicInteger>>();

	/**
	 * Counts only training documents that yielded at least one kept token.
	 */
	private int numberOfTrainingDocs = 0;

	private List<String> trainingDocuments = new ArrayList<String>();

	private List<String> trainingDocumentClasses = new ArrayList<String>();

	private List<String> scoringDocuments = new ArrayList<String>();

	private List<String> trainingSentiments = new ArrayList<String>();

	private List<String> scoringSentiments = new ArrayList<String>();

	private List<String> trainingLanguages = new ArrayList<String>();

	private List<String> scoringLanguages = new ArrayList<String>();

	protected WordCounts() {
		// for serialization
	}

	WordCounts(String splitRegExp, boolean storeTrainingDocuments, boolean storeScoringDocuments) {
		this.splitRegExp = splitRegExp;
		this.storeTrainingDocuments = storeTrainingDocuments;
		this.storeScoringDocuments = storeScoringDocuments;
	}

	/**
	 * Scoring form: no class and no training statistics.
	 */
	Map<String, AtomicInteger> processDocument(String document) {
		return processDocument(document, null, false);
	}

	/**
	 * Returns this document's kept tokens, lowercased, with their counts. Training mode also
	 * updates the class statistics and the training lists; scoring mode may record the document.
	 */
	Map<String, AtomicInteger> processDocument(String document, String documentClass, boolean training) {
		Map<String, AtomicInteger> docCounts = new HashMap<String, AtomicInteger>();
		// A null document yields an empty map and changes no state.
		if (document == null) {
			return docCounts;
		}

		// remove html entities and punctuation characters
		String onlyWordCharacters = document.replaceAll("&#?\\w+;", " ");
		onlyWordCharacters = onlyWordCharacters.replaceAll("[\\(\\{\\[\\)\\}\\]\\.\\,\"'`\\\\/_\\-#@:\\!\\?$\\^><\\*]+", " ");
		String[] tokens = onlyWordCharacters.split(splitRegExp);

		int length = 0;
		Set<String> alreadyAddedToDocCounts = new HashSet<String>();
		for (String token : tokens) {
			token = token.trim();
			// Tokens containing any digit are skipped too, so "mp3" and "2020" never count; length
			// counts only tokens that pass.
			if (token.length() < MIN_TOKEN_LENGTH || token.length() > MAX_TOKEN_LENGTH || token.matches(".*\\d+.*")) {
				continue;
			}
			String lowerToken = token.toLowerCase();
			// The vocabulary grows for scoring documents as well as training ones.
			allTokens.add(lowerToken);
			AtomicInteger count = docCounts.get(lowerToken);
			if (count == null) {
				docCounts.put(lowerToken, new AtomicInteger(1));
			} else {
				count.incrementAndGet();
			}

			if (training) {
				if (documentClass != null) {
					// A class is recorded only once the document has a kept token, so a training
					// document with no valid tokens adds no class.
					allDocumentClasses.add(documentClass);
				} else {
					// same for single label
					allDocumentClasses.add(DEFAULT_CLASS);
				}
				// Counts each token once per document, so "cats cats dogs" adds 1, not 2, to the
				// document count of "cats".
				if (!alreadyAddedToDocCounts.contains(lowerToken)) {
					Map<String, AtomicInteger> docClassCounters = docOccurrences.get(lowerToken);
					if (docClassCounters == null) {
						docClassCounters = new HashMap<String, AtomicInteger>();
						docOccurrences.put(lowerToken, docClassCounters);
					}
					String classToUse = documentClass;
					if (documentClass == null) {
						classToUse = DEFAULT_CLASS;
					}
					AtomicInteger docClassCounter = docClassCounters.get(classToUse);
					if (docClassCounter == null) {
						docClassCounters.put(classToUse, new AtomicInteger(1));
					} else {
						docClassCounter.incrementAndGet();
					}
					alreadyAddedToDocCounts.add(lowerToken);
				}
			}
			length++;
		}
		// Documents without any kept token are not counted or stored. Training documents are
		// always added here, and cleanUp clears them later if storing is off.
		if (length > 0) {
			if (training) {
				numberOfTrainingDocs++;
				trainingDocuments.add(document);
				if (documentClass != null) {
					trainingDocumentClasses.add(documentClass);
				} else {
					// same for single label
					trainingDocumentClasses.add(DEFAULT_CLASS);
				}
			} else {
				if (storeScoringDocuments) {
					// Skips a scoring document equal to a stored training document; the check
					// scans the whole list, and finds nothing once cleanUp has cleared that list.
					if (!trainingDocuments.contains(document)) {
						scoringDocuments.add(document);
					}
				}
			}
		}
		return docCounts;
	}

	public String getSplitRegExp() {
		return splitRegExp;
	}

	Set<String> getAllTokens() {
		return allTokens;
	}

	public Set<String> getAllDocumentClasses() {
		return allDocumentClasses;
	}

	int getNumberOfDocuments() {
		return numberOfTrainingDocs;
	}

	public List<String> getTrainingDocuments() {
		return trainingDocuments;
	}

	public List<String> getTrainingDocumentClasses() {
		return trainingDocumentClasses;
	}
	
	public List<String> getScoringDocuments() {
		return scoringDocuments;
	}

	/**
	 * Sums the per-class document counts. The token must have occurred in training, because an
	 * unknown token has no entry to read.
	 */
	public int getTotalNumberOfDocumentsForToken(String token) {
		Collection<AtomicInteger> allClassCounts = docOccurrences.get(token).values();
		int sum = 0;
		for (AtomicInteger count : allClassCounts) {
			sum += count.intValue();
		}
		return sum;
	}

	/**
	 * Same precondition on the token; a known token never seen in the given class gives 0.
	 */
	public int getNumberOfDocumentsForTokenAndClass(String token, String documentClass) {
		AtomicInteger result = docOccurrences.get(token).get(documentClass);
		if (result != null) {
			return result.intValue();
		} else {
			return 0;
		}
	}

	/**
	 * Returns null for a token unseen in training. With a strict comparison, ties keep the class
	 * met first in the map's iteration order.
	 */
	public String getMajorDocumentClass(String token) {
		Map<String, AtomicInteger> occurrences = docOccurrences.get(token);
		if (occurrences == null) {
			return null;
		}
		String mostFrequentClass = null;
		int mostFrequentCount = -1;
		for (Map.Entry<String, AtomicInteger> entry : occurrences.entrySet()) {
			if (entry.getValue().intValue() > mostFrequentCount) {
				mostFrequentCount = entry.getValue().intValue();
				mostFrequentClass = entry.getKey();
			}
		}
		return mostFrequentClass;
	}

	/**
	 * tf is a token's count over the summed counts, idf is ln(training docs / docs containing the
	 * token). Example: counts {cat:2, dog:1} give tf(cat)=2/3; with 10 training docs and 5
	 * containing "cat", idf=ln 2≈0.693 and the weight is about 0.462.
	 */
	Map<String, Double> calculateTFIDF(Map<String, AtomicInteger> docCounts) {
		Map<String, Double> tfidf = new HashMap<String, Double>();

		int docLength = 0;
		for (AtomicInteger classCount : docCounts.values()) {
			docLength += classCount.intValue();
		}
		// An empty count map gives an empty result and avoids dividing by zero.
		if (docLength != 0) {
			for (Map.Entry<String, AtomicInteger> countEntry : docCounts.entrySet()) {
				String token = countEntry.getKey();
				int count = countEntry.getValue().intValue();
				double tf = (count / (double) docLength);
				Map<String, AtomicInteger> docsWithTerm = docOccurrences.get(token);
				// Tokens unknown to training, or removed by cleanUp, get NaN. A token found in
				// every training document gets 0 because ln 1 is 0.
				if (docsWithTerm == null) {
					// training set did not even have the token
					tfidf.put(token, Double.NaN);
				} else {
					double idf = Math.log(numberOfTrainingDocs / (double) getTotalNumberOfDocumentsForToken(token));
					tfidf.put(token, tf * idf);
				}
			}
		}
		return tfidf;
	}

	/**
	 * Removes every token not in usedTokens from the vocabulary and the class statistics through
	 * the iterator, which avoids a concurrent modification. Training classes, sentiments and
	 * languages are kept; only the document lists depend on the store flags.
	 */
	void cleanUp(List<String> usedTokens) {
		Iterator<String> tokenIterator = allTokens.iterator();
		while (tokenIterator.hasNext()) {
			String token = tokenIterator.next();
			if (!usedTokens.contains(token)) {
				Map<String, AtomicInteger> classToCountMap = docOccurrences.get(token);
				if (classToCountMap != null) {
					classToCountMap.clear();
				}
				docOccurrences.remove(token);
				tokenIterator.remove();
			}
		}
		if (!storeTrainingDocuments) {
			trainingDocuments.clear();
		}
		if (!storeScoringDocuments) {
			scoringDocuments.clear();
		}
	}

	public List<String> getTrainingSentiments() {
		return trainingSentiments;
	}

	void setTrainingSentiments(List<String> trainingSentiments) {
		// Replaces the stored list with the given reference, while the scoring setters below
		// append, so scoring values add up across calls.
		this.trainingSentiments = trainingSentiments;
	}

	public List<String> getScoringSentiments() {
		return scoringSentiments;
	}

	void addScoringSentiments(List<String> scoringSentiments) {
		this.scoringSentiments.addAll(scoringSentiments);
	}

	public List<String> getTrainingLanguages() {
		return trainingLanguages;
	}

	void setTrainingLanguages(List<String> trainingLanguages) {
		this.trainingLanguages = trainingLanguages;
	}

	public List<String> getScoringLanguages() {
		return scoringLanguages;
	}

	void addScoringLanguages(List<String> scoringLanguages) {
		this.scoringLanguages.addAll(scoringLanguages);
	}

}
