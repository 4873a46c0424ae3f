package com.solrevex.extension.operator.text_processing.modelling.mallet;

import cc.mallet.pipe.CharSequence2TokenSequence;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.pipe.TokenSequence2FeatureSequence;
import cc.mallet.types.Instance;
import cc.mallet.types.InstanceList;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.text.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * This helper class provides useful methods for usage of the Mallet library.
 */
public class MalletHelper {

	/**
	 * Takes a collection of documents and returns an InstanceList which you will need to train
	 * a Topic Model
	 * @param docs IOObjectCollection of documents
	 * @return InstanceList of the Documents given
	 */
	public static InstanceList convertDocsToInstances(IOObjectCollection<Document> docs) {
		ArrayList<Pipe> pipeList = getDefaultPipeList();

		// Each call builds fresh pipes, so lists from separate calls do not share one feature
		// alphabet.
		InstanceList instances = new InstanceList(new SerialPipes(pipeList));
		int docId = 0;
		for (Document doc : docs.getObjects()) {
			// Instance names are sequential ids from 0 in collection order, so a topic result can
			// be traced back to its document; the target is left empty.
			instances.addThruPipe(new Instance(doc.getTokenText(), "", docId++, doc.getDisplayText()));
		}
		return instances;
	}

	/**
	 * Converts an ExampleSet to an Mallet InstanceList
	 */
	public InstanceList convertToInstanceList(ExampleSet inputSet, Attribute textAtt) {
		ArrayList<Pipe> pipeList = getDefaultPipeList();

		InstanceList instances = new InstanceList(new SerialPipes(pipeList));

		for (Example e : inputSet) {
			// Every instance gets an empty name and the same source "RM", so rows cannot be told
			// apart by name.
			instances.addThruPipe(new Instance(e.getNominalValue(textAtt), "", "", "RM"));
		}
		return instances;
	}

	/**
	 * Extracts the meta-data attributes of Documents and saves the names and types to an HashMap
	 * @param docs Collection of Documents
	 * @return HashMap of the Metadata Attributes
	 */
	public static HashMap<String, Attribute> getMetaDataHashMap(IOObjectCollection<Document> docs) {
		HashMap<String, Attribute> attributes = new HashMap<String, Attribute>();

		for (Document doc : docs.getObjects()) {
			for (String key : doc.getMetaDataKeys()) {
			    // The first document declaring a key fixes its type; later documents with another
			    // type for it are ignored.
			    if (!attributes.containsKey(key))
			        attributes.put(key, AttributeFactory.createAttribute(key, doc.getMetaDataType(key)));
			}

		}

		return attributes;
	}

	/**
	 * Returns the default Pipe-Sequence to convert a document to Mallet Format
	 */
	private static ArrayList<Pipe> getDefaultPipeList() {
		ArrayList<Pipe> pipeList = new ArrayList<>();
		// Tokens are at least three characters, starting and ending with a letter, with letters or
		// punctuation between, so "e-mail" stays one token while "a" and "of" are dropped.
		pipeList.add(new CharSequence2TokenSequence(Pattern.compile("\\p{L}[\\p{L}\\p{P}]+\\p{L}")));
		pipeList.add(new TokenSequence2FeatureSequence());
		return pipeList;
	}

}
