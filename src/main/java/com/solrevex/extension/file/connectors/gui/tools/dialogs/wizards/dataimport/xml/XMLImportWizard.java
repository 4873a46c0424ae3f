/*
 * Builds the dialog's fields and runs one parse path for both the Preview button and Finish.
 * readExampleSet parses the attribute lines, evaluates the XPaths into string rows, picks each
 * column's type from its values and builds the example set. Preview writes that set into a table
 * model, while Finish parses the file again and stores the result, so what gets stored follows the
 * fields as they are at Finish.
 */
package com.solrevex.extension.file.connectors.gui.tools.dialogs.wizards.dataimport.xml;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.wizards.dataimport.DataImportWizard;
import com.solrevex.operator.OperatorException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.Ontology;

/**
 * Imports an XML file as an example set: an XPath selects the example nodes, and one XPath per attribute (a line
 * "name = XPath", relative to the example node) its value. A column whose values are all numbers becomes numerical.
 * The preview shows the rows; Finish stores the example set in the repository.
 */
public class XMLImportWizard extends DataImportWizard {

	private static final long serialVersionUID = 1L;

	private final JTextField fileField = new JTextField(30);
	private final JTextField examplesField = new JTextField(30);
	private final JTextArea attributesArea = new JTextArea(4, 30);
	private final JTextField locationField = new JTextField(30);
	private final DefaultTableModel preview = new DefaultTableModel();

	public XMLImportWizard() throws OperatorException {
		super("Import XML File");
		fileField.setName("file");
		examplesField.setName("examples");
		attributesArea.setName("attributes");
		locationField.setName("location");
		JPanel fields = new JPanel(new GridLayout(4, 2, 5, 5));
		fields.add(new JLabel("XML file:"));
		fields.add(fileField);
		fields.add(new JLabel("XPath of the examples:"));
		fields.add(examplesField);
		fields.add(new JLabel("Attributes (name = XPath, one per line):"));
		fields.add(new JScrollPane(attributesArea));
		fields.add(new JLabel("Repository location:"));
		fields.add(locationField);
		JButton previewButton = new JButton("Preview");
		previewButton.setName("preview");
		// A read failure shows an error message instead of the preview, and the table keeps what
		// it showed before.
		previewButton.addActionListener(e -> {
			try {
				showPreview(readExampleSet());
			} catch (OperatorException ex) {
				SwingTools.showSimpleErrorMessage("import_failed", ex, ex.getMessage());
			}
		});
		JPanel content = new JPanel(new BorderLayout());
		content.add(fields, BorderLayout.NORTH);
		content.add(previewButton, BorderLayout.CENTER);
		content.add(new JScrollPane(new JTable(preview)), BorderLayout.SOUTH);
		setContent(content);
	}

	private void showPreview(ExampleSet exampleSet) {
		List<Attribute> attributes = new ArrayList<>();
		exampleSet.getAttributes().allAttributes().forEachRemaining(attributes::add);
		preview.setColumnIdentifiers(attributes.stream().map(Attribute::getName).toArray());
		preview.setRowCount(0);
		exampleSet.forEach(example -> preview.addRow(attributes.stream().map(example::getValueAsString).toArray()));
	}

	public DefaultTableModel getPreview() {
		return preview;
	}

	/** Reads the example set that the fields describe. */
	ExampleSet readExampleSet() throws OperatorException {
		List<String> names = new ArrayList<>();
		List<String> paths = new ArrayList<>();
		// A line counts only when its first '=' comes after at least one character, and it is
		// split at that first '=': for 'id = @key = x' the name is 'id' and the XPath is '@key =
		// x'. A line without '=', or one that starts with it, is skipped.
		for (String line : attributesArea.getText().split("\n")) {
			int equals = line.indexOf('=');
			if (equals > 0) {
				names.add(line.substring(0, equals).trim());
				paths.add(line.substring(equals + 1).trim());
			}
		}
		File file = new File(fileField.getText().trim());
		List<String[]> rows = new ArrayList<>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With this parser feature, a document that carries a DOCTYPE declaration fails to
			// parse and ends up as the 'Cannot read' error below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = factory.newDocumentBuilder().parse(file);
			XPath xpath = XPathFactory.newInstance().newXPath();
			NodeList examples = (NodeList) xpath.evaluate(examplesField.getText().trim(), document, XPathConstants.NODESET);
			for (int i = 0; i < examples.getLength(); i++) {
				String[] row = new String[names.size()];
				for (int j = 0; j < row.length; j++) {
					// Each attribute XPath is evaluated against the current example node and
					// converted to its string value, so a path that matches nothing yields an
					// empty string.
					row[j] = xpath.evaluate(paths.get(j), examples.item(i)).trim();
				}
				rows.add(row);
			}
		} catch (XPathExpressionException e) {
			throw new OperatorException("Invalid XPath: " + e.getMessage(), e);
		} catch (Exception e) {
			throw new OperatorException("Cannot read the XML file " + file + ": " + e.getMessage(), e);
		}
		List<Attribute> attributes = new ArrayList<>();
		for (int j = 0; j < names.size(); j++) {
			final int column = j;
			// A column is REAL when each of its values is empty or parses as a double. So '1.5',
			// '' and '3' give REAL, while '1' and 'a' give POLYNOMINAL. A column with only empty
			// values, or any column when no example matched, also comes out REAL.
			boolean numerical = rows.stream().map(row -> row[column]).allMatch(v -> v.isEmpty() || isNumber(v));
			attributes.add(AttributeFactory.createAttribute(names.get(j), numerical ? Ontology.REAL : Ontology.POLYNOMINAL));
		}
		ExampleSetBuilder builder = ExampleSets.from(attributes);
		for (String[] row : rows) {
			double[] values = new double[row.length];
			for (int j = 0; j < row.length; j++) {
				Attribute attribute = attributes.get(j);
				// Empty strings become missing values. A nominal value is stored as the index its
				// attribute's mapping gives the string, and a numerical one as the parsed double,
				// which the type check above guarantees will parse.
				values[j] = row[j].isEmpty() ? Double.NaN
						: attribute.isNominal() ? attribute.getMapping().mapString(row[j]) : Double.parseDouble(row[j]);
			}
			builder.addRow(values);
		}
		return builder.build();
	}

	/**
	 * Accepts whatever Double.parseDouble accepts, such as '1e3' or 'NaN'.
	 */
	private static boolean isNumber(String value) {
		try {
			Double.parseDouble(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	protected void finish() throws Exception {
		RepositoryManager.getInstance(null).store(readExampleSet(), new RepositoryLocation(locationField.getText().trim()), null);
	}
}
