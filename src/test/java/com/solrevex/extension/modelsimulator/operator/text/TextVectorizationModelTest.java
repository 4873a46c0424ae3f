/*
 * Tests the text vectorization model built directly with its constructor, without its operator, on
 * small polynominal text columns. Each test builds the model and applies it once to its own
 * training data, as the operator's training pass. It then applies the model to fresh texts and
 * checks the column names and values that come out. The tests cover TF-IDF columns with and
 * without pruning, the language and sentiment columns, and how brackets and HTML entities are kept
 * out of the word columns.
 */
package com.solrevex.extension.modelsimulator.operator.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.solrevex.SolreVex;
import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.extension.Launcher;
import com.solrevex.tools.Ontology;

/**
 * The text vectorization model as its operator builds and applies it (the operator itself refuses in its static
 * block: the installation check).
 */
class TextVectorizationModelTest {

	@BeforeAll
	static void start() throws Exception {
		// Starts the host once in command-line mode, before any test builds attributes or models.
		Launcher.start(SolreVex.ExecutionMode.COMMAND_LINE, null);
	}

	/**
	 * Each document becomes a row whose value is its index in the attribute's nominal mapping. A
	 * repeated document reuses the same index.
	 */
	private static ExampleSet texts(String... documents) {
		Attribute text = AttributeFactory.createAttribute("text", Ontology.POLYNOMINAL);
		ExampleSetBuilder builder = ExampleSets.from(text);
		for (String document : documents) {
			builder.addRow(new double[] { text.getMapping().mapString(document) });
		}
		return builder.build();
	}

	/** Trains on the documents, applies to them once (the operator's training pass) and returns the model. */
	private static TextVectorizationModel train(boolean pruning, int columns, String... documents) throws Exception {
		ExampleSet training = texts(documents);
		// Only pruning and the column count come from the caller; every other argument stays fixed
		// for the TF-IDF tests.
		TextVectorizationModel model = new TextVectorizationModel(training, Set.of(training.getAttributes().get("text")),
				null, false, false, false, "\\s+", pruning, columns, true, false, null);
		// The example set from this first apply is discarded; the caller then applies the returned
		// model to its own texts.
		model.apply(training);
		return model;
	}

	private static List<String> columns(ExampleSet exampleSet) {
		List<String> names = new ArrayList<>();
		// Gathers every attribute name in iteration order, and the tests compare these as ordered
		// lists. Here the word columns come out in alphabetical order.
		exampleSet.getAttributes().allAttributes().forEachRemaining(a -> names.add(a.getName()));
		return names;
	}

	@Test
	void tfidfColumnsOnNewText() throws Exception {
		// Worked pruning example for the block below: banana and cherry each occur in 2 of the 3
		// training documents, apple and date in 1 each. With 2 columns, only banana and cherry
		// remain, even when the new text holds only apple.
		TextVectorizationModel model = train(false, 0, "apple banana apple", "banana cherry", "cherry date");
		ExampleSet scored = model.apply(texts("apple cherry"));

		assertEquals(List.of("text_apple", "text_banana", "text_cherry", "text_date"), columns(scored));
		// Apple occurs in 1 of 3 training documents, so its idf is log 3, and it is 1 of the 2
		// tokens in "apple cherry", so tf is 0.5. Cherry occurs in 2 of 3 documents, giving
		// 0.5·log 1.5. Banana is absent from the new text and scores 0.
		assertEquals(0.5 * Math.log(3), scored.getExample(0).getValue(scored.getAttributes().get("text_apple")), 1e-12);
		assertEquals(0.5 * Math.log(1.5), scored.getExample(0).getValue(scored.getAttributes().get("text_cherry")), 1e-12);
		assertEquals(0, scored.getExample(0).getValue(scored.getAttributes().get("text_banana")));
		// The source text column is gone after scoring; only derived columns remain.
		assertNull(scored.getAttributes().get("text"));

		// pruning keeps the tokens found in most documents
		assertEquals(List.of("text_banana", "text_cherry"),
				columns(train(true, 2, "apple banana apple", "banana cherry", "cherry date").apply(texts("apple"))));
	}

	@Test
	void languageColumn() throws Exception {
		// Only English and German appear in training, yet the unseen French text is labelled "fr"
		// below.
		ExampleSet training = texts("the weather is very nice today and we walk", "das Wetter ist heute sehr schoen und wir gehen");
		TextVectorizationModel model = new TextVectorizationModel(training, Set.of(training.getAttributes().get("text")),
				null, false, true, true, "\\s+", false, 0, true, false, null);
		model.apply(training);
		ExampleSet scored = model.apply(texts("la maison est grande et le jardin est beau", "the house is big and old"));
		Attribute language = scored.getAttributes().get("text_language");
		// Language codes are stored as nominal values of the text_language column.
		assertEquals("fr", scored.getExample(0).getNominalValue(language));
		assertEquals("en", scored.getExample(1).getNominalValue(language));
	}

	@Test
	void sentimentColumn() throws Exception {
		ExampleSet training = texts("a good day", "a bad day");
		TextVectorizationModel model = new TextVectorizationModel(training, Set.of(training.getAttributes().get("text")),
				null, true, false, true, "\\s+", false, 0, true, false, null);
		model.apply(training);
		ExampleSet scored = model.apply(texts("what a wonderful and happy day", "a terrible, awful day"));
		Attribute sentiment = scored.getAttributes().get("text_sentiment");
		// The score is signed: strongly positive words give more than 0.5 and strongly negative
		// words less than -0.5, though training saw only two short texts.
		assertTrue(scored.getExample(0).getValue(sentiment) > 0.5);
		assertTrue(scored.getExample(1).getValue(sentiment) < -0.5);
	}

	@Test
	void punctuationAndEntitiesLeaveTheWords() throws Exception {
		// The brackets around alpha are stripped, and the entities &amp; and &lt; produce no
		// columns, which leaves exactly five word columns.
		TextVectorizationModel model = train(false, 0, "[alpha] beta", "fish &amp; chips &lt; tasty");
		assertEquals(List.of("text_alpha", "text_beta", "text_chips", "text_fish", "text_tasty"),
				columns(model.apply(texts("alpha"))));
	}
}
