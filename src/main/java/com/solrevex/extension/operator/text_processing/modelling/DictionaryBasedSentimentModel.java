/*
 * Scores tokenized documents against a word-to-value dictionary and returns one example per
 * document with the summed score, positive and negative totals, token counts and a per-word
 * explanation string. The learn, addNegations and addIntensities methods fill three lookup maps,
 * and setters configure the window sizes and symmetric flags; applyOnDocuments reads all of these,
 * so they must be set before it runs. During scoring each token becomes a Word, sliding windows of
 * recent negation and intensifier tokens modify it, and the finished Word list is then summed.
 */
package com.solrevex.extension.operator.text_processing.modelling;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.metadata.AttributeMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.text.Document;
import com.solrevex.operator.text.Token;
import com.solrevex.repository.versioned.JsonStorableIOObject;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.container.Triple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

public class DictionaryBasedSentimentModel extends AbstractDocumentModel implements JsonStorableIOObject {

	private static final long serialVersionUID = -2413367866399344006L;

	/**
	 * One scored token: its dictionary value plus the negations and intensifiers that reached it
	 * from the surrounding windows. A token missing from the dictionary carries value 0 and has
	 * uncoveredToken set.
	 */
	public static class Word {
		private final String token;
		private final Double value;
		private boolean negate = false;
		private boolean containsNegation = false;
		boolean uncoveredToken = false;

		private String negationToken = null;
		/**
		 * Product of the strengths of every negation applied, kept even when an even number of
		 * flips leaves the sign unchanged.
		 */
		private double negationStrength = 1;
		private int negationCount = 0;

		private double intensity = 1.0;
		private final List<String> intensifier = new LinkedList<String>();
		private Boolean intensified = false;

		public Word(String token, Double value) {
			super();
			this.token = token;
			this.value = value;
		}

		/**
		 * Each call toggles the sign and multiplies the strength, so two negations in range cancel
		 * the sign but still scale the value; for example, strengths 0.5 and 0.8 on value 2 give
		 * +0.8.
		 */
		public void flipNegation(String negationToken, double negationStrength) {
			if(this.negationToken == null) {
				this.negationToken = negationToken;
			} else {
				this.negationToken += ", ";
				this.negationToken += negationToken;
			}
			this.negate = !this.negate;
			this.containsNegation = true;
			this.negationCount++;
			this.negationStrength *= negationStrength;
		}

		/**
		 * Strengths multiply, so intensifiers of 1.5 and 2 in range give an intensity of 3.
		 */
		public void intensify(String word, double strength) {
			this.intensity *= strength;
			intensifier.add(word);
			this.intensified = true;
		}

		/**
		 * An uncovered token renders as an empty string. Any other token renders its score and
		 * negation tokens, plus its intensifiers when no negation reached it, and ends with "), ",
		 * which the caller strips from the last entry.
		 */
		@Override
		public String toString() {
			if(!this.uncoveredToken) {
				StringBuilder resultString = new StringBuilder(token + " (" + String.format(Locale.getDefault(), "%.2f", getScore()));
				if(this.negationCount > 0) {
					resultString.append(" NegationToken: ").append(this.negationToken);
				}
				if(this.intensified && !containsNegation) {
					resultString.append(" Intensifier: ");
					for (String intensifier : this.intensifier) {
						resultString.append(intensifier).append(" ");
					}
					resultString.append("(").append(String.format(Locale.getDefault(), "%.2f", this.intensity)).append(")");
				}
				resultString.append("), ");
				return resultString.toString();
			}
			return "";
		}

		/**
		 * Intensity is ignored once any negation has touched the word. For example, value 2 with
		 * intensity 1.5 and one negation of strength 1 scores -2, not -3; without the negation the
		 * same word scores 3.
		 */
		public double getScore() {

			double usedIntensity = 1;
			if(this.intensified && !containsNegation) {
				usedIntensity = this.intensity;
			}
			if(this.negate) {
				return -1 * usedIntensity * this.negationStrength * this.value;
			}
			return usedIntensity * this.negationStrength * this.value;
		}
	}

	/**
	 * The hash map used for scoring.
	 */
	private final HashMap<String, Double> lookUpHasMap = new HashMap();

	/**
	 * "Flag" for intensities
	 */
	private boolean hasIntensities = false;

	/**
	 * Intensity dictionary
	 */
	private final HashMap<String, Double> intensityHashMap = new HashMap();

	/**
	 * The maximum distance between the intensifier (token) and the word to be scored.
	 */
	private int intensifierWindow = 5;

	/**
	 * use a symetric Window for the intensification.
	 */
	private boolean useSymetricIntensifierWindow = false;
	
	/**
	 * The hash map used for negation scoring.
	 */
	private final HashMap<String, Double> negationMap = new HashMap();
	
	/**
	 * size of the flip window. negate  token + flip-window->
	 */
	private int negationWindow = 5;
	
	/**
	 * Indicates, if the model uses negation. (Information for scoring.)
	 */
	private boolean hasNegations = false;
	
	/**
	 * use a Window that is sensitive for negations after as well as before the token.
	 */
	private boolean useSemetricNegationWindow = false;

	public DictionaryBasedSentimentModel() {
		super();

	}

	/**
	 * The key is read as a string and the value numerically; a repeated key keeps the last row's
	 * value.
	 */
	public void learn(ExampleSet exa, Attribute key, Attribute value) {

		for (Example e : exa) {
			this.lookUpHasMap.put(e.getValueAsString(key), e.getNumericalValue(value));
		}
	}

	/**
	 * Sets hasNegations even for an empty set, which turns on negation handling in scoring.
	 * Without a strength attribute each negation word gets strength 1, and a non-positive strength
	 * stops with an exception.
	 */
	public void addNegations(ExampleSet exa, Attribute negationAtt, @Nullable Attribute negationStrengthAtt) throws OperatorException {
		this.hasNegations = true;

		for (Example e : exa) {
			double value = 1;
			if(negationStrengthAtt != null) {
				value = e.getNumericalValue(negationStrengthAtt);
				if(value <= 0) {
					throw new OperatorException("Intensifiers are supposed to be positive values. Encountered negative value for word: " + e.getNominalValue(negationAtt));
				}
			}

			this.negationMap.put(e.getValueAsString(negationAtt), value);
		}
	}

	/**
	 * Works like addNegations, but the strength attribute is required and the key is read as a
	 * nominal value.
	 */
	public void addIntensities(ExampleSet exa, Attribute intensintyAtt, Attribute intensitiyStrenghtAtt) throws OperatorException {
		this.hasIntensities = true;
		for (Example e : exa) {
			double value = e.getNumericalValue(intensitiyStrenghtAtt);
			if(value <= 0) {
				throw new OperatorException("Intensifiers are supposed to be positive values. Encountered negative value for word: " + e.getNominalValue(intensintyAtt));
			}
			this.intensityHashMap.put(e.getNominalValue(intensintyAtt), value);
		}
	}

	/**
	 * Must list the same attributes in the same order as applyOnDocuments, whose rows are filled
	 * by position.
	 */
	public static ExampleSetMetaData createExampleSetMetaData() {
		ExampleSetMetaData md = new ExampleSetMetaData();
		md.addAttribute(new AttributeMetaData("Text", Ontology.NOMINAL));
		md.addAttribute(new AttributeMetaData("Score", Ontology.REAL));
		md.addAttribute(new AttributeMetaData("Positivity", Ontology.REAL));
		md.addAttribute(new AttributeMetaData("Negativity", Ontology.REAL));
		md.addAttribute(new AttributeMetaData("Uncovered Tokens", Ontology.INTEGER));
		md.addAttribute(new AttributeMetaData("Positive Tokens", Ontology.INTEGER));
		md.addAttribute(new AttributeMetaData("Negative Tokens", Ontology.INTEGER));
		md.addAttribute(new AttributeMetaData("Total Tokens", Ontology.INTEGER));
		md.addAttribute(new AttributeMetaData("Scoring String", Ontology.NOMINAL));
		return md;
	}

	/**
	 * Delegates to applyOnDocuments without change.
	 */
	@Deprecated
	/**
	 * Use {@link this#applyOnDocuments} instead.
	 */
	public ExampleSet apply(IOObjectCollection<Document> docs) {
		return applyOnDocuments(docs);
	}

	/**
	 * For each document the tokens are walked once in order, building one Word per token. The
	 * counter i equals the number of Words already added, so wordList.get(k) for k < i addresses
	 * earlier tokens of the same document.
	 */
	@Override
	public ExampleSet applyOnDocuments(IOObjectCollection<Document> docs) {

		List<Attribute> listOfAtts = new LinkedList<Attribute>();
		listOfAtts.add(AttributeFactory.createAttribute("Text", Ontology.NOMINAL));
		listOfAtts.add(AttributeFactory.createAttribute("Score", Ontology.REAL));
		listOfAtts.add(AttributeFactory.createAttribute("Positivity", Ontology.REAL));
		listOfAtts.add(AttributeFactory.createAttribute("Negativity", Ontology.REAL));
		listOfAtts.add(AttributeFactory.createAttribute("Uncovered Tokens", Ontology.INTEGER));
		listOfAtts.add(AttributeFactory.createAttribute("Positive Tokens", Ontology.INTEGER));
		listOfAtts.add(AttributeFactory.createAttribute("Negative Tokens", Ontology.INTEGER));
		listOfAtts.add(AttributeFactory.createAttribute("Total Tokens", Ontology.INTEGER));
		listOfAtts.add(AttributeFactory.createAttribute("Scoring String", Ontology.NOMINAL));

		ExampleSetBuilder builder = ExampleSets.from(listOfAtts);
		for (Document d : docs.getObjects()) {
			double score = 0;
			double positivity = 0;
			double negativity = 0;
			int positiveTokens = 0;
			int negativeTokens = 0;
			int totalTokens = 0;
			int uncoveredTokens = 0;
			StringBuilder sb = new StringBuilder();

			// Indices 0 to 8 follow the attribute order above: index 0 holds the text's nominal
			// mapping and index 8 the scoring string.
			double[] rows = new double[listOfAtts.size()];

			// set the text and all other attribute values to 0
			rows[0] = listOfAtts.get(0).getMapping().mapString(d.getDisplayText());
			for (int i = 1; i < listOfAtts.size(); i++) {
				rows[i] = 0;
			}

			// Variables for negation and intensifier Window
			List<Triple<Boolean,String,Double>> pastIntensityList = new ArrayList(this.intensifierWindow + 1);
			List<Word> wordList = new ArrayList<Word>();
			List<Triple<Boolean,String,Double>> pastNegationList = new ArrayList(negationWindow + 1);

			int i = 0;
			for (Token t : d.getTokenSequence()) {

				Word word;
				if (lookUpHasMap.containsKey(t.getToken())) {
					word = new Word(t.getToken(), lookUpHasMap.get(t.getToken()));
				} else {
					word = new Word(t.getToken(), 0.0);
					word.uncoveredToken = true;
				}

				// Handle the intensity of the words
				if(this.hasIntensities) {
					// Add the word to the intensifier list.
					if(this.intensityHashMap.containsKey(t.getToken())) {
						// The current token is queued before the forward loop, so an intensifier
						// also intensifies itself.
						pastIntensityList.add(new Triple(true, t.getToken(), intensityHashMap.get(t.getToken())));

						if(this.useSymetricIntensifierWindow) {
							// With the symmetric flag, also reaches back over the preceding
							// intensifierWindow - 1 words; with window 5 at i = 10, words 9 down
							// to 6 are intensified.
							for (int k = i - 1; k > (i - this.intensifierWindow) && k >= 0; k--) {
								wordList.get(k).intensify(t.getToken(), intensityHashMap.get(t.getToken()));
							}
						}
					} else {
						pastIntensityList.add(new Triple(false, "", 0.0));
					}

					// Add an intensity to the current word
					for (int k = 0; k <= this.intensifierWindow && k < pastIntensityList.size(); k++) {
						if(pastIntensityList.get(k).getFirst()) {
							word.intensify(pastIntensityList.get(k).getSecond(), pastIntensityList.get(k).getThird());
						}
					}
					// remove the oldest Element
					if(pastIntensityList.size() > this.intensifierWindow) {
						pastIntensityList.remove(0);
					}
				}

				if(this.hasNegations) {

					// If we find a negation word, set the next x tokens as negated.
					if(this.negationMap.containsKey(t.getToken())) {
						String lastNegationString = t.getToken();
						// As with the intensifier queue, the negation token is queued first and so
						// flips its own dictionary value too.
						pastNegationList.add(new Triple(true, lastNegationString, negationMap.get(t.getToken())));		

						if(this.useSemetricNegationWindow) {
							// Flips the preceding negationWindow - 1 words. A word already flipped
							// by a forward negation returns to its original sign but keeps both
							// strengths.
							for (int k = i - 1; k > (i - this.negationWindow) && k >= 0; k--) {
								wordList.get(k).flipNegation(lastNegationString,  negationMap.get(t.getToken()));
							}
						}
					} else {
						pastNegationList.add(new Triple(false, "", 1.0));
					}

					// Every negation among the current token and the last negationWindow tokens
					// flips the word once, so two negations in range restore the sign.
					for (int k = 0; k <= this.negationWindow && k < pastNegationList.size(); k++) {
						if(pastNegationList.get(k).getFirst())  {
							word.flipNegation(pastNegationList.get(k).getSecond(),  pastNegationList.get(k).getThird());
						}
					}

					if(pastNegationList.size() > this.negationWindow) {
						pastNegationList.remove(0);
					}
				}

				wordList.add(word);
				i++;
			}
			// Words are summed only after the whole document is read, because symmetric windows
			// may still change earlier words.
			for (Word word : wordList) {
				double value = word.getScore();

				score += value;
				if (value > 0) {
					positivity += value;
					positiveTokens += 1;
				} else if (value < 0) {
					negativity += value;
					negativeTokens += 1;
				} else if (word.uncoveredToken) {
					uncoveredTokens += 1;
				}
				totalTokens += 1;

				sb.append(word.toString());
			}

			rows[1] = score;
			rows[2] = positivity;
			rows[3] = negativity;
			rows[4] = uncoveredTokens;
			rows[5] = positiveTokens;
			rows[6] = negativeTokens;
			rows[7] = totalTokens;

			// Removes the trailing ", " of the last rendered word. An empty string is stored when
			// no covered word was rendered.
			if (sb.length() < 2) {
				rows[8] = listOfAtts.get(8).getMapping().mapString("");
			} else {
				rows[8] = listOfAtts.get(8).getMapping().mapString(sb.substring(0, sb.length() - 2));
			}

			builder.addRow(rows);
		}

		ExampleSet resultSet = builder.build();

		return addMetaData(resultSet, docs);

	}

	@Override
	public Attribute generatePredictionAttribute() {
		// Returns no prediction attribute; the output columns are created in applyOnDocuments.
		return null;
	}

	/**
	 * Accepts no advanced parameters; calls have no effect.
	 */
	@Override
	public void setAdvancedParameters(List<String[]> parameters) {
	}

	/**
	 * @return the hashMap
	 */
	public Map<String, Double> getHashMap() {
		// Returns the live dictionary, so changes made through it alter later scoring.
		return this.lookUpHasMap;
	}

	/**
	 * @return the negationMap
	 */
	public HashMap<String, Double> getNegationMap() {
		return this.negationMap;
	}

	/**
	 * explicitly sets the size of the negation window.
	 */
	public void setNegationWindowSize(int newSize) {
		// The value is not checked; a size of 0 limits each negation to the negation token itself.
		this.negationWindow = newSize;
	}

	@Override
	public String toString() {
		// Counts dictionary entries only, not negation or intensifier words.
		return "Dictionary Based Model with " + lookUpHasMap.size() + " words";
	}

	/**
	 * @return boolean indicating, if the model uses negations.
	 */
	public boolean hasNegations() {
		return this.hasNegations;
	}

	/**
	 * @param useSemetricNegationWindow the useSemetricNegationWindow to set
	 */
	public void setUseSemetricNegationWindow(boolean useSemetricNegationWindow) {
		this.useSemetricNegationWindow = useSemetricNegationWindow;
	}
	

	/**
	 * @return the intensifierWindow
	 */
	public int getIntensifierWindow() {
		return intensifierWindow;
	}

	/**
	 * @param intensifierWindow the intensifierWindow to set
	 */
	public void setIntensifierWindow(int intensifierWindow) {
		this.intensifierWindow = intensifierWindow;
	}

	/**
	 * @return the useSymetricIntensifierWindow
	 */
	public boolean isUseSymetricIntensifierWindow() {
		return useSymetricIntensifierWindow;
	}

	/**
	 * @param useSymetricIntensifierWindow the useSymetricIntensifierWindow to set
	 */
	public void setUseSymetricIntensifierWindow(boolean useSymetricIntensifierWindow) {
		this.useSymetricIntensifierWindow = useSymetricIntensifierWindow;
	}
}
