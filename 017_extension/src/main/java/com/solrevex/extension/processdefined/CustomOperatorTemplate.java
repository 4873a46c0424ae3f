package com.solrevex.extension.processdefined;

import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.io.process.XMLImporter;
import com.solrevex.io.process.XMLTools;
import com.solrevex.tools.Tools;
import com.solrevex.tools.XMLException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Template of a custom operator, consisting of its defining process and descriptive metadata.
 */
public class CustomOperatorTemplate {

    /**
     * The name of this process-defined operator
     */
    private String name = "unnamed";

    /**
     * A shortened text version to be displayed in tooltip and operator help
     */
    private String synopsis;

    /**
     * The full description of this process-defined operator
     */
    private String description = "none";

    /**
     * The icon name
     */
    private String icon = "painters_palette.png";

    /**
     * The set of parameters that were made available to the user
     */
    private Set<OperatorParameterPair> parameters = new TreeSet<>();

    /**
     * the process defining this operator
     */
    private String templateDefinition;

    /**
     * Keeps the given set itself, not a copy. templateDefinition stays null here; only the stream
     * constructor sets it.
     */
    CustomOperatorTemplate(String name, String icon, String synopsis, String description,
                           Set<OperatorParameterPair> parameters) {
        this.name = name;
        this.synopsis = synopsis;
        this.description = description;
        this.parameters = parameters;
        this.icon = icon;
    }

    /**
     * Creates a template from the given stream.
     *
     * @param ins the input stream, not {@code null}
     * @throws IOException  if reading the stream goes wrong
     * @throws SAXException if parsing the stream goes wrong
     */
    public CustomOperatorTemplate(InputStream ins) throws IOException, SAXException {
        if (!ins.markSupported()) {
            ins = new BufferedInputStream(ins);
        }
        parse(ins);
    }

    /**
     * Parse the given input stream as a template definition.
     */
    private void parse(InputStream ins) throws IOException, SAXException {
        templateDefinition = Tools.readTextFile(ins);
        // The whole stream is read into text and parsed from that text's bytes. The same text
        // later rebuilds the process in getProcess without reading the stream again.
        Document doc = XMLTools.parse(new ByteArrayInputStream(templateDefinition.getBytes(XMLImporter.PROCESS_FILE_CHARSET)));
        name = XMLTools.getTagContents(doc.getDocumentElement(), "title");
        icon = XMLTools.getTagContents(doc.getDocumentElement(), "icon");
        description = XMLTools.getTagContents(doc.getDocumentElement(), "description");
        synopsis = XMLTools.getTagContents(doc.getDocumentElement(), "synopsis");
        // getElementsByTagName searches all descendants, so it finds entries nested in the
        // template-parameters element that getTemplateXML writes.
        NodeList freeParameterElements =
                doc.getDocumentElement().getElementsByTagName("template-parameter");

        for (int i = 0; i < freeParameterElements.getLength(); i++) {
            Element freeParameterElement = (Element) freeParameterElements.item(i);
            String operator = XMLTools.getTagContents(freeParameterElement, "operator");
            String parameterKey = XMLTools.getTagContents(freeParameterElement, "parameter");
            String alias = XMLTools.getTagContents(freeParameterElement, "alias");
            String docu = XMLTools.getTagContents(freeParameterElement, "documentation");
            // The TreeSet orders and deduplicates by operator and parameter key. A repeated pair
            // keeps the first entry and its alias.
            parameters.add(new OperatorParameterPair(operator, parameterKey, alias, docu));
        }
    }

    /**
     * Return the name of the custom operator.
     */
    public String getName() {
        return name;
    }

    /**
     * Return the icon name of the custom operator.
     */
    public String getIcon() {
        return icon;
    }

    /**
     * Return the description of the custom operator.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Return the synopsis of the custom operator.
     */
    public String getSynopsis() {
        return synopsis;
    }

    /**
     * Return the free parameters of this operator.
     */
    public Collection<OperatorParameterPair> getParameters() {
        return parameters;
    }

    /**
     * Stores the operator externally by asking first for the location.
     *
     * @param process the process definition
     * @throws IOException  if the process definition cannot be changed to XML
     * @throws XMLException if writing the XML fails
     */
    public void saveAsCustomOperator(com.solrevex.Process process) throws IOException, XMLException {
        String name = getName();
        // Keeps only the runs of letters, so "My custom-op 2" becomes "MyCustomOp".
        name = makeFileName(name);
        if (!Tools.canFileBeStoredOnCurrentFilesystem(name)) {
            SwingTools.showVerySimpleErrorMessage("name_contains_illegal_chars", new Object[]{name});
            return;
        }
        // opening file chooser
        File folder = SwingTools.chooseFile(SolreVexGUI.getMainFrame(),
                "export_process_operator", null, false, true, null, "Folder");
        if (folder == null) {
            return;  // aborted
        }

        // The first attempt creates the folder silently. Only if it fails is the user asked, and
        // each newly chosen folder is tried again.
        if (!folder.exists() && !folder.mkdirs()) {
            // folder creation failed
            while (!folder.exists() && !folder.mkdirs()) {
                int res = SwingTools.showConfirmDialog(
                        "custom_operator.folder_failed", 0, new Object[0]);
                // Any answer other than 0 stops saving without writing anything.
                if (res != 0) {
                    return; // cancelled
                }
                folder = SwingTools.chooseFile(SolreVexGUI.getMainFrame(),
                        "export_process_operator", null, false, true, null, "Folder");
                if (folder == null) {
                    return;  // aborted
                }
            }
        }

        Document doc = getTemplateXML(process);
        XMLTools.stream(doc, new File(folder, name + ".cusop"), XMLImporter.PROCESS_FILE_CHARSET);
    }

    /**
     * @param name the operator name
     * @return splits the name at non-letter characters and capitalizes the parts
     */
    private static String makeFileName(String name) {
        // A name with no letters yields an empty string.
        return Arrays.stream(name.split("[^a-zA-Z]"))
                .filter(s -> !s.isEmpty())
                .map(String::toLowerCase)
                .map(s -> s.substring(0, 1).toUpperCase() + s.substring(1))
                .collect(Collectors.joining());
    }

    /**
     * Return the XML representation of the template for storing it in the file system. Besides the
     * process XML contains alias and the free parameter of the template.
     *
     * @return the template document
     * @throws IOException if the process cannot be converted to XML
     */
    private Document getTemplateXML(com.solrevex.Process process) throws IOException {
        // Title, icon, description, synopsis and the parameter list are added as children of the
        // process root element; parse reads them back from there.
        Document doc = process.getRootOperator().getDOMRepresentation();
        XMLTools.setTagContents(doc.getDocumentElement(), "title", getName());
        XMLTools.setTagContents(doc.getDocumentElement(), "icon", getIcon());
        XMLTools.setTagContents(doc.getDocumentElement(), "description", getDescription());
        XMLTools.setTagContents(doc.getDocumentElement(), "synopsis", getSynopsis());
        Element opps = doc.createElement("template-parameters");
        doc.getDocumentElement().appendChild(opps);
        for (OperatorParameterPair opp : parameters) {
            Element oppElement = doc.createElement("template-parameter");
            opps.appendChild(oppElement);
            XMLTools.setTagContents(oppElement, "operator", opp.getOperator());
            XMLTools.setTagContents(oppElement, "parameter", opp.getParameter());
            // getAlias returns the snake-case form, so the stored alias may differ from the one
            // set. For example, "maxDepth" is written as "max_depth".
            XMLTools.setTagContents(oppElement, "alias", opp.getAlias());
            String documentation = opp.getDocumentation();
            // Null or empty documentation writes no documentation tag.
            if (documentation != null && !documentation.isEmpty()) {
                XMLTools.setTagContents(oppElement, "documentation", documentation);
            }
        }
        return doc;
    }

    /**
     * gets the process defining this operator
     *
     * @return the process definition, not null
     */
    public com.solrevex.Process getProcess() throws IOException, XMLException {
        return new com.solrevex.Process(templateDefinition);
    }

}
