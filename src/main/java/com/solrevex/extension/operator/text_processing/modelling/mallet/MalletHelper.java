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
import com.solrevex.operator.text.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * This is a helper class which offers a set of static conversion functions for using SolreVex data in Mallet.
 */
public class MalletHelper {

	/**
	 * This method generates a {@link InstanceList}, i.e. a Mallet object, from a given document collection.
	 */
	public static InstanceList convertDocsToInstances(IOObjectCollection<Document> docs) {
		// Instance fields are data = token string, target empty, name = collection position,
		// source = display text. LDAModel reads the name and source back by these positions.
		ArrayList<Pipe> pipeList = getDefaultPipeList();
		InstanceList instances = new InstanceList(new SerialPipes(pipeList));
		int docId = 0;
		for (Document doc : docs.getObjects()) {

			instances.addThruPipe(new Instance(getTokenString(doc), "", Integer.valueOf(docId), doc.getDisplayText()));
			docId++;
		}
		return instances;
	}

	/**
	 * This method converts an ExampleSet to an InstanceList.
	 */
	public static InstanceList convertToInstanceList(ExampleSet inputSet, Attribute textAtt) {
		ArrayList<Pipe> pipeList = getDefaultPipeList();
		int docId = 0;
		InstanceList instances = new InstanceList(new SerialPipes(pipeList));
		for (Example e : inputSet) {
			String text = e.getNominalValue(textAtt);
			// Both data and source are the nominal text of the example.
			instances.addThruPipe(new Instance(text, "", Integer.valueOf(docId), text));
			docId++;
		}
		return instances;
	}

	/**
	 * This method returns a HashMap which maps each metadata key contained in the documents collection to an
	 * Attribute of the key's metadata type.
	 */
	public static HashMap<String, Attribute> getMetaDataHashMap(IOObjectCollection<Document> docs) {
		// Receive meta data keys from document an generate attributes from it.
		HashMap<String, Attribute> attributes = new HashMap<>();
		// The first document defining a key decides its attribute type; later documents with
		// another type for that key are ignored.
		for (Document doc : docs.getObjects()) {
			for (String key : doc.getMetaDataKeys()) {
				if (!attributes.containsKey(key)) {
					attributes.put(key, AttributeFactory.createAttribute(key, doc.getMetaDataType(key)));
				}
			}
		}
		return attributes;
	}

	/**
	 * Returns the default tokenization data pipe.
	 */
	private static ArrayList<Pipe> getDefaultPipeList() {
		ArrayList<Pipe> pipeList = new ArrayList<Pipe>();
		// letters and hyphens
		pipeList.add(new CharSequence2TokenSequence(Pattern.compile("\\p{L}[\\p{L}\\p{P}]+\\p{L}")));
		pipeList.add(new TokenSequence2FeatureSequence());
		return pipeList;
	}

	/**
	 * This function returns a concatenated tokens of a SolreVex document object as string.
	 */
	private static String getTokenString(Document doc) {
		// Tokens are joined with spaces and re-tokenized by the pipe, so a token containing spaces
		// splits and short tokens are dropped.
		StringBuilder buffer = new StringBuilder();
		Iterator iterator = doc.getTokenSequence().iterator();
		while (iterator.hasNext()) {
			Token token = (Token) iterator.next();
			buffer.append(token.getToken());
			buffer.append(" ");
		}
		return buffer.toString();
	}

}
