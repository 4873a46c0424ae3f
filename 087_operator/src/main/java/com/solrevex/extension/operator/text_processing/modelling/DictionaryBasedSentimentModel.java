/*
 * Scores tokenized documents against a word-to-score dictionary and produces one row per document
 * with the total score, the positive and negative sums, token counts and a per-word trace string.
 * learn fills the dictionary. addNegations and addIntensities fill the optional negation and
 * intensifier tables and switch those features on, so they must run before applyOnDocuments for
 * their words to count. During scoring each token becomes a Word whose sign and weight are
 * adjusted by sliding windows over recent negations and intensifiers, and the Words are then
 * summed. createExampleSetMetaData describes the same nine columns that applyOnDocuments builds.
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
import com.solrevex.tools.Ontology;
import com.solrevex.tools.container.Triple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class DictionaryBasedSentimentModel extends AbstractDocumentModel{
	private static final long serialVersionUID = -2413367866399344006L;
	
	/**
	 * Per-token scoring state built inside applyOnDocuments; the dictionary value is fixed at
	 * construction and later scaled by intensify and flipNegation calls before getScore is read.
	 */
	public class Word {
		
		String token;
		private Double value;
		private boolean negate = false;
		boolean containsNegation = false;
		/**
		 * Set for tokens absent from the dictionary; such words carry value 0.0, so their score is
		 * zero and toString prints nothing for them.
		 */
		boolean uncoveredToken = false;
		String negationToken = null;
		double negationStrength = 1.0;
		int negationCount = 0;
		double intensity = 1.0;
		List<String> intensifier = new LinkedList<String>();
		Boolean intensified = false;
		
		public Word(String token, Double value){
			this.token = token;
			this.value = value;		
		}
		
		/**
		 * Each call toggles the sign, so an even number of negations restores the original
		 * polarity, while the strengths multiply regardless: two negations of strength 0.5 leave
		 * the sign unchanged but scale the score by 0.25. Negation token names accumulate
		 * comma-separated for the trace string.
		 */
		public void flipNegation(String negationToken, double negationStrength){
			if (this.negationToken == null){
				this.negationToken = negationToken;
			}else{
				this.negationToken +=  ", ";
				this.negationToken += negationToken;
			}
			this.negate = !this.negate;
			this.containsNegation = true;
			this.negationCount ++;
			this.negationStrength *= negationStrength;
		}
		
		/**
		 * Strengths multiply, so intensifiers of 2.0 and 1.5 give 3.0; the result only matters
		 * while no negation has touched this word.
		 */
		public void intensify(String word, double strength){
			this.intensity *= strength;
			intensifier.add(word);
			intensified = true;
		}
		
		@Override
		public String toString(){
			// Uncovered words are left out of the trace; every other entry ends with "), " which
			// applyOnDocuments trims from the final one.
			if (!uncoveredToken){
				String resultString = token + " (" + String.format("%.2f",getScore());
				if (negationCount > 0){
					resultString += " NegationToken: " + negationToken;
				}
				if (intensified && !containsNegation){
					resultString += " Intensifier: ";
					for (String i:intensifier){
						resultString += i + " ";
					}
					resultString += "(" + String.format("%.2f", intensity) + ")";
				}
				resultString += "), ";
				return resultString;
			}else{
				return "";
			}
		}
		
		/**
		 * Intensity is dropped once any negation has been applied. Example: value 2.0 with
		 * intensity 1.5 gives 3.0; the same word with one negation of strength 0.5 gives -1 * 1.0
		 * * 0.5 * 2.0 = -1.0.
		 */
		public double getScore(){
			double usedIntensity = 1.0;
			if (this.intensified && !containsNegation){
				usedIntensity = this.intensity;
			}
			if (negate){
				return -1.0 * usedIntensity * this.negationStrength * value;
				
			}else{
				return usedIntensity * this.negationStrength * value;
			}
		}
	}
	
	//Word, Score
	private HashMap<String, Double> lookUpHasMap = new HashMap<String, Double>();
	
	private boolean hasIntensities = false;
	private HashMap<String,Double> intensityHashMap = new HashMap<String,Double>();
	/**
	 * Number of preceding tokens whose intensifiers reach a word; the word's own token is also
	 * checked.
	 */
	private int intensifierWindow = 5;
	private boolean useSymetricIntensifierWindow = false;
	
	//Negation Word, Strength
	private HashMap<String, Double> negationMap = new HashMap<String, Double>();
	private int negationWindow = 5;
	private boolean hasNegations = false;
	private boolean useSemetricNegationWindow = false;
	
	/**
	 * Keys are the string form of the key attribute; a repeated word keeps the value from the last
	 * example read, and entries from earlier calls persist.
	 */
	public void learn(ExampleSet exa, Attribute key, Attribute value){
		 for(Example e:exa){
			 lookUpHasMap.put(e.getValueAsString(key), e.getNumericalValue(value));
		 }
	}
	
	/**
	 * Strength defaults to 1.0 when no strength attribute is given, which flips the sign without
	 * scaling. A non-positive strength throws, but entries read before that row stay in the map
	 * and hasNegations is already set.
	 */
	public void addNegations(ExampleSet exa, Attribute negationAtt,@Nullable Attribute negationStrengthAtt) throws OperatorException{
		hasNegations = true;
		for (Example e:exa){
			double val = 1.0;
			if (negationStrengthAtt != null){
				val = e.getNumericalValue(negationStrengthAtt);
				if (val <= 0){
					throw new OperatorException("Intensifiers are supposed to be positive values. Encountered negative value for word: "+ e.getNominalValue(negationAtt));
				}
			}
			
			this.negationMap.put(e.getValueAsString(negationAtt), val);
		}
	}
	
	/**
	 * Unlike addNegations, keys come from the nominal value and a strength attribute is required;
	 * as there, the first non-positive value throws after earlier rows have been stored.
	 */
	public void addIntensities(ExampleSet exa, Attribute intensintyAtt, Attribute intensitiyStrenghtAtt) throws OperatorException{
		this.hasIntensities = true;
		for (Example e:exa){
			double val = e.getNumericalValue(intensitiyStrenghtAtt);
			if (val <= 0){
				throw new OperatorException("Intensifiers are supposed to be positive values. Encountered negative value for word: "+ e.getNominalValue(intensintyAtt));
			}
			this.intensityHashMap.put(e.getNominalValue(intensintyAtt), val);
		}
	}
	
	
	/**
	 * Column names, types and order must match the attribute list built in applyOnDocuments so
	 * that the declared metadata agrees with the produced set.
	 */
	public static ExampleSetMetaData createExampleSetMetaData() {
		ExampleSetMetaData md = new ExampleSetMetaData();
		// nominal
		AttributeMetaData textAMD = new AttributeMetaData("Text", Ontology.NOMINAL);
		md.addAttribute(textAMD);
		
		//real valued
		AttributeMetaData scoreAMD = new AttributeMetaData("Score", Ontology.REAL);
		md.addAttribute(scoreAMD);
		
		AttributeMetaData positiveAMD = new AttributeMetaData("Positivity", Ontology.REAL);
		md.addAttribute(positiveAMD);
		
		AttributeMetaData negativeAMD = new AttributeMetaData("Negativity", Ontology.REAL);
		md.addAttribute(negativeAMD);
		
		AttributeMetaData uncoveredAMD = new AttributeMetaData("Uncovered Tokens", Ontology.INTEGER);
		md.addAttribute(uncoveredAMD);
		
		md.addAttribute(new AttributeMetaData("Positive Tokens", Ontology.INTEGER));
		md.addAttribute(new AttributeMetaData("Negative Tokens", Ontology.INTEGER));
		md.addAttribute(new AttributeMetaData("Total Tokens", Ontology.INTEGER));
		
		AttributeMetaData scoringStringAMD = new AttributeMetaData("Scoring String", Ontology.NOMINAL);
		md.addAttribute(scoringStringAMD);
		
		return md;
	}
	
	/**
	 * Delegates unchanged to applyOnDocuments.
	 */
	@Deprecated
	public ExampleSet apply(IOObjectCollection<Document> docs){
		return this.applyOnDocuments(docs);
	}
	
	/**
	 * This method applies the model to a collection of documents (IOObjectCollection<Document>).
	 * It scores every document in the collection and returns one row per document.
	 * 
	 * Each token is looked up in the dictionary, then intensified and negated by the
	 * intensifiers and negations found within the configured windows.
	 */
	@Override
	public ExampleSet applyOnDocuments(IOObjectCollection<Document> docs) {
		
		// The index noted on each line is the slot written into rows below, so reordering this
		// list requires updating those indices and createExampleSetMetaData.
		List<Attribute> listOfAtts = new LinkedList<>();
		listOfAtts.add(AttributeFactory.createAttribute("Text", Ontology.NOMINAL)); //0
		listOfAtts.add(AttributeFactory.createAttribute("Score", Ontology.REAL)); //1
		listOfAtts.add(AttributeFactory.createAttribute("Positivity", Ontology.REAL)); //2
		listOfAtts.add(AttributeFactory.createAttribute("Negativity", Ontology.REAL)); //3
		listOfAtts.add(AttributeFactory.createAttribute("Uncovered Tokens", Ontology.INTEGER)); //4
		listOfAtts.add(AttributeFactory.createAttribute("Positive Tokens", Ontology.INTEGER)); //5
		listOfAtts.add(AttributeFactory.createAttribute("Negative Tokens", Ontology.INTEGER)); //6
		listOfAtts.add(AttributeFactory.createAttribute("Total Tokens", Ontology.INTEGER)); //7
		listOfAtts.add(AttributeFactory.createAttribute("Scoring String", Ontology.NOMINAL)); //8
		
		ExampleSetBuilder builder = ExampleSets.from(listOfAtts);
		
		for (Document d: docs.getObjects()){
			double score = 0.0;
			double positivity = 0.0;
			double negativity = 0.0;
			int positiveTokens = 0;
			int negativeTokens = 0;
			int totalTokens = 0;
			int uncoveredTokens = 0;
			StringBuffer sb = new StringBuffer();
			
			double[] rows = new double[listOfAtts.size()];
			// Nominal cells hold the index returned by the attribute's mapping, not the text
			// itself.
			rows[0] = listOfAtts.get(0).getMapping().mapString(d.getDisplayText());
			for (int i=1; i< listOfAtts.size();i++){
				rows[i] = 0.0;
			}
			
			@SuppressWarnings("unused")
			double negationValue = 1.0;
			
			int lastNegation = Integer.MAX_VALUE;
			int lastIntensity = Integer.MAX_VALUE;
			// Queue of per-token entries (flag, token, strength); capacity window+1 holds the
			// current token plus the previous window tokens before the oldest is dropped.
			List<Triple<Boolean, String, Double>> pastIntensityList = new ArrayList<>(this.intensifierWindow+1);
			String lastNegationString = "";
			List<Word> wordList = new ArrayList<>();
			List<Triple<Boolean,String,Double>> pastNegationList = new ArrayList<>(this.negationWindow+1);
			
			// Index of the current token in wordList, used by the symmetric windows to reach back
			// to earlier words.
			int i = 0;
			
			for (Token t:d.getTokenSequence()){
				Word word = null;
				
				if (lookUpHasMap.containsKey(t.getToken())){
					word = new Word(t.getToken(), lookUpHasMap.get(t.getToken()));
				}else{
					word = new Word(t.getToken(), 0.0);
					word.uncoveredToken = true;
				}
				
				if (hasIntensities){
					if (this.intensityHashMap.containsKey(t.getToken())){
						lastIntensity = 0;
						//contains Intensifier
						pastIntensityList.add(new Triple<Boolean, String, Double>(true, t.getToken(), intensityHashMap.get(t.getToken())));
						//If symmetric window, also look into the past
						if (this.useSymetricIntensifierWindow){
							// Reaches back window-1 words: with window 5 at i=10, words 9 down to
							// 6 are intensified, and k>=0 stops at the start of the document.
							for (int k = i-1; (k > (i-this.intensifierWindow)) && (k>= 0) ;k--){
								if (k >= 0){
									wordList.get(k).intensify(t.getToken(), this.intensityHashMap.get(t.getToken()));
								}
							}
						}
					}else{
						lastIntensity += 1;
						//does not contain an intensifier
						pastIntensityList.add(new Triple<Boolean, String, Double>(false, "", 0.0));
					}
					
					//Intensify word with "intensifierWindow" past intensifiers
					for (int k = 0; k <= this.intensifierWindow && k<pastIntensityList.size(); k++){
						// Every intensifier in the queue, including one on the current token
						// itself, scales this word, so a word is affected by intensifiers on
						// itself and on up to intensifierWindow preceding tokens.
						if (pastIntensityList.get(k).getFirst()){
							//if an intensifier token is included
							word.intensify(pastIntensityList.get(k).getSecond(), pastIntensityList.get(k).getThird());
						}
					}					
					//Empty intensifier window queue
					if (pastIntensityList.size() > this.intensifierWindow){
						// Dropping the oldest entry keeps the queue at intensifierWindow entries
						// between tokens; with window 0 the queue empties each time and only the
						// token itself counts.
						pastIntensityList.remove(0);
					}
				}
				
				if (this.hasNegations){
					//Add new negation based on current token
					if (this.negationMap.containsKey(t.getToken())){
						lastNegation = 0;
						lastNegationString = t.getToken();
						//contains a negation
						pastNegationList.add(new Triple<Boolean, String, Double>(true, lastNegationString, negationMap.get(t.getToken())));
						//If symmetric window, also look into the past
						if (this.useSemetricNegationWindow){
							// Same reach as the intensifier case: the window-1 preceding words are
							// flipped, on top of any flips they already received from earlier
							// negations.
							for (int k = i-1; (k > (i-this.negationWindow)) && (k>= 0) ;k--){
								if (k >= 0){
									wordList.get(k).flipNegation(lastNegationString, this.negationMap.get(t.getToken()));
								}
							}
						}
					}else{
						lastNegation += 1;
						//does not contain a negation
						pastNegationList.add(new Triple<Boolean, String, Double>(false, "", 1.0));
					}
					
					//Flip polarity of word for "negationWindow" past negations
					for (int k = 0; k <= this.negationWindow && k<pastNegationList.size(); k++){
						// Each queued negation flips the word once, so two negations inside the
						// window cancel in sign but still multiply their strengths; a negation
						// token also negates itself.
						if (pastNegationList.get(k).getFirst()){
							//if a negation token is included
							word.flipNegation(pastNegationList.get(k).getSecond(), pastNegationList.get(k).getThird());
						}
					}					
					//Empty negation window queue
					if (pastNegationList.size() > this.negationWindow){
						pastNegationList.remove(0);
					}
				}
				
				//store the negated word in word list
				wordList.add(word);
				
				i += 1;
			}
			
			for (Word word:wordList){
				double value = word.getScore();
				score += value;
				// A zero score counts as uncovered only when the token was missing from the
				// dictionary; a dictionary word with value 0 adds only to totalTokens. Negativity
				// accumulates as a negative sum.
				if(value > 0){
					positivity += value;
					
					positiveTokens += 1;
				}else if (value < 0){
					negativity += value;
					
					negativeTokens += 1;
				}else if (word.uncoveredToken){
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
			
			// Dropping the last two characters removes the trailing ", " of the final entry; an
			// empty buffer, for example when every token is uncovered, maps to the empty string.
			if (sb.length() < 2){
				rows[8] = listOfAtts.get(8).getMapping().mapString("");
			}else{
				rows[8] = listOfAtts.get(8).getMapping().mapString(sb.substring(0,sb.length()-2));
			}
			
			builder.addRow(rows);
		}
		ExampleSet resultSet = builder.build();
		return addMetaData(resultSet, docs);
	}
	
	@Override
	public Attribute generatePredictionAttribute() {
		// No prediction attribute is produced, so callers receive null.
		return null;
	}
	
	@Override
	public void setAdvancedParameters(List<String[]> parameters) {
		//Empty default implementation
	}	
	
	/**
	 * Returns the live dictionary, so changes made through it alter later scoring.
	 */
	public Map<String, Double> getHashMap(){
		return lookUpHasMap;
	}

	public HashMap<String, Double> getNegationMap() {
		return negationMap;
	}

	/**
	 * No range check is made; a size of 0 limits negation to the token itself.
	 */
	public void setNegationWindowSize(int newSize) {
		this.negationWindow = newSize;
	}
	
	@Override
	public String toString(){
		return "Dictionary Based Model with "+Integer.toString(this.lookUpHasMap.size())+" words";
	}

	public boolean hasNegations() {
		return hasNegations;
	}

	public void setUseSemetricNegationWindow(boolean useSemetricNegationWindow) {
		this.useSemetricNegationWindow = useSemetricNegationWindow;
	}

	public int getIntensifierWindow() {
		return intensifierWindow;
	}

	public void setIntensifierWindow(int intensifierWindow) {
		this.intensifierWindow = intensifierWindow;
	}

	public boolean isUseSymetricIntensifierWindow() {
		return useSymetricIntensifierWindow;
	}

	public void setUseSymetricIntensifierWindow(boolean useSymetricIntensifierWindow) {
		this.useSymetricIntensifierWindow = useSymetricIntensifierWindow;
	}	
}
