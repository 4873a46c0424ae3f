/*
 * Operator that reads a PDF from a file or URL chosen by parameters, extracts its tables with
 * PdfDataTableExtractor, and delivers them as one collection of ExampleSets on a single output
 * port. doWork resolves the path from the source-type parameter, calls decideAndExtract with that
 * same source type, and turns each returned grid into an ExampleSet through createTable.
 * createTable uses the first grid row as attribute names and every later row as data, with all
 * attributes nominal at first. Each set is then annotated with its source path and passed through
 * GuessValueTypes, while checkMetaData only validates the file or URL parameter and extracts
 * nothing.
 */
package com.solrevex.extension.pdftableextraction.operator;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.utils.ExampleSetBuilder;
import com.solrevex.example.utils.ExampleSets;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.preprocessing.GuessValueTypes;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.EqualTypeCondition;
import com.solrevex.tools.LogService;
import com.solrevex.tools.Ontology;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PdfToExampleSetOperator  extends Operator {

    public static final String PARAMETER_FILENAME = "filename";
    public static final String PARAMETER_URL = "url";
    /**
     * Category labels for the source-type parameter; SOURCE_TYPE_FILE and SOURCE_TYPE_URL are
     * their indices and are also the values decideAndExtract expects as its source type.
     */
    public static final String[] SOURCE_TYPES = {"file", "URL"};
    public static final String PARAMETER_SOURCE_TYPE = "resource_type";
    public static final int SOURCE_TYPE_FILE = 0;
    public static final int SOURCE_TYPE_URL = 1;
    private OutputPort exampleSetCollectionOutput;
    
    private static Logger LOGGER = LogService.getRoot();
    /**
     * Prefixed to the path in error 313 so the message shows which URL failed to parse.
     */
    private final String ERROR_PREFIX = "Please check that the protocol is specified in the url: ";
    
    public PdfToExampleSetOperator(OperatorDescription description) {
        super(description);
        exampleSetCollectionOutput = getOutputPorts().createPort("collection of pdf data tables as ExampleSets");        
        // Declaring the collection as the generated type lets metadata propagation describe this
        // port before the operator runs.
        getTransformer().addGenerationRule(exampleSetCollectionOutput, IOObjectCollection.class);
    }

    
    /**
     * Checks the chosen source without reading it: a file must exist (error 301) and be readable
     * (error 302), and a URL must parse (error 313). If a needed parameter is undefined, the check
     * is skipped silently and the failure is left to doWork.
     */
    protected void checkMetaData() throws UserError {
        try {
            int sourceType = getParameterAsInt(PARAMETER_SOURCE_TYPE);
            switch (sourceType) {
                case SOURCE_TYPE_FILE:
                    File file = getParameterAsFile(PARAMETER_FILENAME);
                    if (!file.exists()) {
                        throw new UserError(this, "301", new Object[]{file});
                    } else if (!file.canRead()) {
                        throw new UserError(this, "302", new Object[]{file, ""});
                    }
                    break;
                case SOURCE_TYPE_URL:
                    String urlName = getParameterAsString(PARAMETER_URL);
                    try {
                    	new URL(urlName);
                    } catch (MalformedURLException e) {
                        throw new UserError(this, e, "313", new Object[]{ERROR_PREFIX+urlName});
                    }
                    break;
                default:
                    break;
            }
        } catch (UndefinedParameterError e) {
        }
    }
    
    
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        // Defaults to index 0, the file source.
        ParameterType type = new ParameterTypeCategory(PARAMETER_SOURCE_TYPE, "Choose whether to open a file or a URL.", SOURCE_TYPES, 0, false);
        types.add(type);

        type = new ParameterTypeFile(PARAMETER_FILENAME, "File to open", null, true, false);
        // Each path parameter is shown only while the source type selects it.
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SOURCE_TYPE, SOURCE_TYPES, true, SOURCE_TYPE_FILE));
        types.add(type);

        type = new ParameterTypeString(PARAMETER_URL, "URL to open", true, false);
        type.registerDependencyCondition(new EqualTypeCondition(this, PARAMETER_SOURCE_TYPE, SOURCE_TYPES, true, SOURCE_TYPE_URL));
        types.add(type);

        return types;
    }
 

    public void doWork() throws UserError {        
    	IOObjectCollection<ExampleSet> collection = new IOObjectCollection();
    	
   		PdfDataTableExtractor myExtractor = new PdfDataTableExtractor();
   		// Stays empty when the needed parameter is undefined; that case is only logged, and the
   		// empty path is still handed to the extractor.
   		String path = ""; 
   		
   		try {
	   		if(this.getParameterAsInt(PARAMETER_SOURCE_TYPE) == SOURCE_TYPE_FILE) 
	   			path = getParameterAsString(PARAMETER_FILENAME);
	   		else if(this.getParameterAsInt(PARAMETER_SOURCE_TYPE) == SOURCE_TYPE_URL) 
	   			path = getParameterAsString(PARAMETER_URL);
		} catch (UndefinedParameterError e) {
			LOGGER.log(Level.WARNING, e.getMessage());
		}
   		List< String[][] > listOfTables = null;
   		try {
			// Any exception here, including an undefined source type, is logged and turned into a
			// UserError: a malformed URL keeps its cause under error 313, and everything else
			// becomes read_pdf.2001.
			listOfTables = myExtractor.decideAndExtract(path, this.getParameterAsInt(PARAMETER_SOURCE_TYPE));
   		} catch(Exception e) {
   			LOGGER.log(Level.WARNING, "Error extracting data: " + e.getMessage());
   			if(e instanceof MalformedURLException)
                throw new UserError(this, (MalformedURLException)e, "313", new Object[]{ERROR_PREFIX+path});
			else 
				throw new UserError(this, "read_pdf.2001");
   		}
   		
   		// A document with no tables still delivers an empty collection rather than failing.
   		if(listOfTables != null && listOfTables.size() > 0) {
	        for (String[][] table: listOfTables) {
	        	ExampleSet exampleSet = createTable(table);
	        	if(exampleSet != null) {
		        	Annotations annotations = new Annotations();
		            annotations.setAnnotation("Source Document", path);
		            exampleSet.getAnnotations().addAll(annotations);
		            // If type guessing fails, the error is only logged and the all-nominal
		            // ExampleSet is kept and still added.
		            GuessValueTypes valueGuesser = new GuessValueTypes(this.getOperatorDescription());
        	      	try {
	                    exampleSet = valueGuesser.apply(exampleSet);
	                } catch (OperatorException e) {
	                    LOGGER.log(Level.WARNING, "Error  : " + e.getMessage());
	                }
		            collection.add(exampleSet);
	        	}
	        }
   		}
               		    	
        exampleSetCollectionOutput.deliver(collection);
    }

	/**
	 * Builds the attribute list from row 0, then adds one data row for each later row. It expects
	 * at least one row, which decideAndExtract's length filter provides.
	 */
	private ExampleSet createTable(String[][] extractedTable) throws UserError {
	  int rows = extractedTable.length;
	  int col = extractedTable[0].length;
	  List<Attribute> listOfAttributes = new LinkedList<Attribute>();
	  ExampleSetBuilder exampleSetBuilder = null;
	  Map<String, Integer> mapOfAttributeNames = new HashMap<String, Integer>();
	  for(int rowIndex = 0; rowIndex < rows; rowIndex++) {
		  if(rowIndex == 0) {					  
			  String header = "";
			  for(int columnIndex = 0; columnIndex < col; columnIndex++) {
				  String attributeName = "";
				  Attribute tableAttribute = null;
				  // Blank or null header cells get a positional name, so a blank third column
				  // becomes Attribute 3.
				  if(extractedTable[rowIndex][columnIndex] == null || extractedTable[rowIndex][columnIndex].trim().length() == 0) {
					  attributeName = "Attribute " + (columnIndex+1);
					  header = header + attributeName + "";
					  tableAttribute = AttributeFactory.createAttribute(attributeName, Ontology.NOMINAL);
				  }
				  else {
					  String columnName = extractedTable[rowIndex][columnIndex]; 
					  // Repeated header text gets a counter suffix, with the map holding how many
					  // repeats have been seen. Example: headers Total, Total, Total become Total,
					  // Total-1, Total-2.
					  if(mapOfAttributeNames.containsKey(columnName)) {
						  int countOfAttributeWithSameName = mapOfAttributeNames.get(columnName).intValue();
						  countOfAttributeWithSameName++;
						  mapOfAttributeNames.put(columnName, new Integer(countOfAttributeWithSameName));
						  columnName = columnName + "-" + countOfAttributeWithSameName;
					  }
					  else {
						  mapOfAttributeNames.put(columnName, new Integer(0));
					  }
					  header = extractedTable[rowIndex][columnIndex] + " ";
					  tableAttribute = AttributeFactory.createAttribute(columnName, Ontology.NOMINAL);
				  }
				  listOfAttributes.add(tableAttribute);
			  }
			  // The builder exists only after the header row is processed, which is why row 0 must
			  // be handled first.
			  exampleSetBuilder = ExampleSets.from(listOfAttributes);			    
		  }
		  else {
			  double [] doubleArray = new double[listOfAttributes.size()]; 
			  String row = "";
			  for(int columnIndex = 0; columnIndex < col; columnIndex++) {
				  row = row + extractedTable[rowIndex][columnIndex] + " ";
				  // Each cell string is registered in its column's nominal mapping, and the
				  // returned index is stored as the double value.
				  doubleArray[columnIndex] = listOfAttributes.get(columnIndex).getMapping().mapString(extractedTable[rowIndex][columnIndex]);
			  }				   
			    exampleSetBuilder.addDataRow(new DoubleArrayDataRow(doubleArray));				   
		  }		
		   
	  }
	  
	  // A grid with only a header row yields an ExampleSet with attributes and no examples.
	  return exampleSetBuilder.build();
	} 
    
}
