/*
 * Builds the input for the ViTraM module browser from a DISTILLER result. parseDistillerResult
 * collects module ids and the zero-based gene and condition indices the modules use. The other
 * parse methods load regulator, motif, GO and condition annotation tables into static fields.
 * makeReducedExpressionAndXML then cuts the expression matrix down to those genes and conditions
 * and writes it out, followed by a JDOM document that refers to genes, experiments, regulators and
 * motifs by renumbered ids. All state is static and shared, so the constructor must run first to
 * clear it. parseDistillerResult must come before the regulator and motif parsers, which read its
 * gene set, and all parsing must finish before makeReducedExpressionAndXML.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;

import javax.swing.JOptionPane;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Creates the reduced expression file and the XML file read by ViTraM.
 * Parses all input files and keeps their data in static data structures.
 *
 * CreateXML parses the DISTILLER output, recovers the module, gene and condition identifiers,
 * matches the identifiers of genes and conditions to the names present in the expression data and creates
 * a reduced expression matrix containing only the genes and conditions used by the modules.
 * 
 * It also parses the regulator screening data, the motif screening data, the gene ontology file and
 * the condition annotation file, and keeps the data related to the genes and conditions of the modules.
 * 
 * It finally creates the XML file that is input to the module browser ViTraM. 
 */
public class CreateXML {

	/**
	 * module Ids in the order in which they occur in the DISTILLER output file
	 */
    private static ArrayList<Integer> moduleId= new ArrayList<Integer>();
    /**
     * gene Ids used by all modules, without repetitions, in the order in which they occur in the DISTILLER output file
	 */
    private static LinkedHashSet<Integer> nonRepeatedGenesContainedByAllModules= new LinkedHashSet<Integer>();
    /**
     * condition Ids used by all modules, without repetitions, in the order in which they occur in the DISTILLER output file
	 */
    private static LinkedHashSet<Integer> nonRepeatedCondsContainedByAllModules= new LinkedHashSet<Integer>();
    /**
	 * gene names mapped to the regulator scores of that gene
	 */
    private static HashMap<String, ArrayList<Float>> regulatorScreeningFile_hm = new HashMap<String, ArrayList<Float>>();
    /**
	 * gene names mapped to the motif scores of that gene
	 */
    private static HashMap<String, ArrayList<Float>> motifScreeningFile_hm = new HashMap<String, ArrayList<Float>>();
    /**
     * gene names mapped to the binary scores (1 present, 0 absent) of each GO category
	 */
    private static HashMap<String, ArrayList<Integer>> geneOntology_hm = new HashMap<String, ArrayList<Integer>>();
    /**
	 * condition names mapped to the binary scores of each condition annotation
	 */
    private static HashMap<String, ArrayList<Integer>> conditionAnnotation_hm = new HashMap<String, ArrayList<Integer>>();
    /**
     * condition annotation names read in the header line of the condition annotation file
     */
    private static ArrayList<String> condAnnotationNames = new ArrayList<String>();
    /**
	 * regulator names read in the header line of the regulator file
	 */
    private static ArrayList<String> regulatorNames = new ArrayList<String>();
    /**
	 * motif names read in the header line of the motif file
	 */
    private static ArrayList<String> motifNames = new ArrayList<String>();
    /**
     * GO names read in the header line of the gene ontology file
     */
    private static ArrayList<String> geneOntologyNames = new ArrayList<String>();
    // set when the DISTILLER output contains "tidset1" / "tidset2" lines
    public static boolean moduleDataSource1= false;
    public static boolean moduleDataSource2= false;
    
    /**
     * Clears every static collection and both data-source flags. Because the fields are static, a
     * second run without this would keep the previous run's ids and names; the header parsers
     * append to the name lists, so they would repeat.
     */
    public CreateXML(){
    	  moduleId= new ArrayList<Integer>();
    	  nonRepeatedGenesContainedByAllModules= new LinkedHashSet<Integer>();
    	  nonRepeatedCondsContainedByAllModules= new LinkedHashSet<Integer>();
	   	  regulatorScreeningFile_hm = new HashMap<String, ArrayList<Float>>();
	      motifScreeningFile_hm = new HashMap<String, ArrayList<Float>>();
	      geneOntology_hm = new HashMap<String, ArrayList<Integer>>();
	      conditionAnnotation_hm = new HashMap<String, ArrayList<Integer>>();
	      condAnnotationNames= new ArrayList<String>();
	      regulatorNames= new ArrayList<String>();
	      motifNames= new ArrayList<String>();
	      geneOntologyNames= new ArrayList<String>();
	      moduleDataSource1 = false;
	      moduleDataSource2 = false;
    }

    /**
     * Parses the DISTILLER output file line by line and keeps the identifiers it contains:
     * <ul>
     * <li>lines starting with <code>Significances</code> give the module Id between braces,
     * <li>lines starting with <code>items</code> give the gene Ids between brackets,
     * <li>lines starting with <code>boxtidset</code> give the condition Ids between brackets,
     * <li>lines starting with <code>tidset1</code> or <code>tidset2</code> mark the use of the first or second data source.
     * </ul>
	 * @param fileName the DISTILLER output file
	 * @throws IOException
	 * @throws Exception
     */
    public void parseDistillerResult(String fileName) throws IOException, Exception{
    	  // Every line is tested against all five prefixes in turn, so a line can set at most the
    	  // values its own prefix selects. The prefix tests do not overlap: "boxtidset" lines do
    	  // not start with "tidset1" or "tidset2".
    	  BufferedReader in = new BufferedReader(new FileReader(fileName));
          String str;
          try {
          while ((str=in.readLine())!=null){
	        	if (str.startsWith("Significances")) {
	        		// The module id is the text between the first "{" and the first "}", so
	        		// "Significances{3} ..." gives 3. A non-numeric id makes parseInt throw, and
	        		// the whole parse stops.
	        		String oneModuleId= str.substring(str.indexOf("{")+1,str.indexOf("}"));
	        		moduleId.add(Integer.parseInt(oneModuleId));
	        	}
	        	if (str.startsWith("items")) {
	        		// The gene list runs from the first "[" to the last "]" and is split on ", ",
	        		// so "items{3}=[4, 7, 9]" yields 4, 7 and 9. An empty list "[]" gives one
	        		// empty string, which parseInt rejects.
	        		String[] gene=(str.substring(str.indexOf("[")+1,str.lastIndexOf("]"))).split(", ");
	        		for (int i=0;i<gene.length;i++){
	    				// The LinkedHashSet keeps a gene only at its first appearance. If module 1
	    				// lists 4, 7 and module 2 lists 7, 2, the order is 4, 7, 2, and every
	    				// later table row and XML gene id follows this order.
	    				nonRepeatedGenesContainedByAllModules.add(Integer.parseInt(gene[i].trim()));
	        		}
	        	}
	        	if (str.startsWith("boxtidset")) {
	        	      String[] cond = (str.substring(str.indexOf("[")+1,str.lastIndexOf("]"))).split(", ");
	        		  for (int i=0;i<cond.length;i++){
	        			  // Condition indices are merged the same way as genes, first appearance
	        			  // first, across all modules.
	        			  nonRepeatedCondsContainedByAllModules.add(Integer.parseInt(cond[i].trim()));
	        		  }
	        	 }
	        	// Only the presence of these lines is recorded here; their index lists are read
	        	// later from the map passed to makeReducedExpressionAndXML.
	        	if (str.startsWith("tidset1")) {
	           		 moduleDataSource1= true;
	        	 }
	        	if (str.startsWith("tidset2")) {
	           		 moduleDataSource2= true;
	        	 }
	       }
          } finally {
          in.close();
          }
          // These calls hand the same collections back to their setters, so the fields keep the
          // references that were just filled.
          setModuleId(moduleId);
		  setNonRepeatedGenesContainedByAllModules(nonRepeatedGenesContainedByAllModules);
		  setNonRepeatedCondsContainedByAllModules(nonRepeatedCondsContainedByAllModules);
	}
    /**
     * Parses a regulator file and keeps the regulator scores of all genes used by the modules.
     * The header line (starting with a tab) holds the regulator names.
     * @param fileName the regulator file
     * @throws IOException
     * @throws Exception
     */
public void parseRegulatorScreeningFile(String fileName) throws IOException, Exception{
        
        // Must run after parseDistillerResult; with an empty gene set, only the header names are
        // loaded.
        LinkedHashSet<Integer> geneUseful= getNonRepeatedGenesContainedByAllModules();
        // The whole file is kept so that list index n is file line n. Gene rows can then be
        // reached by position rather than by name.
        ArrayList<String> geneId_regulatorValue_all = new ArrayList<String>();
        BufferedReader in = new BufferedReader(new FileReader(fileName));
        String str;
        while ((str=in.readLine())!=null){
        	geneId_regulatorValue_all.add(str);
        	// Any line starting with a tab is taken as a header. Its cells from column 1 onward
        	// become regulator names, and each such line appends more names.
        	if (str.startsWith("\t")) {
        		String[] temp= (str).split("\t");
        		for (int i=1;i<temp.length;i++){
        			regulatorNames.add(temp[i]);
        		}
        		setRegulatorNames(regulatorNames);
        	}
        }
        in.close();

        for (int i = 0; i < geneUseful.size(); i++) {
        	// toArray is rebuilt on every pass; index i picks the i-th gene in first-seen order.
        	String oneGene= geneUseful.toArray()[i].toString();
        	int id= Integer.parseInt(oneGene)+1; // the orig regulator file includes a header
        	String oneLine= geneId_regulatorValue_all.get(id);
        	String[] temp= oneLine.split("\t");
            // Scores are stored under the name in column 0, not under the index.
            // makeReducedExpressionAndXML later looks them up by the expression file's gene name,
            // so both files must name each gene the same way. A repeated name keeps only the last
            // row.
            String geneName= temp[0];
            ArrayList<Float> regulatorScoresForOneGene= new ArrayList<Float>();
            // Every cell after the name must parse as a float; an empty cell makes parseFloat
            // throw and ends the parse.
            for (int j=1;j<temp.length;j++){
            	regulatorScoresForOneGene.add(Float.parseFloat(temp[j]));
            }
            regulatorScreeningFile_hm.put(geneName, regulatorScoresForOneGene);
        }
     setRegulatorScreeningFile_hm(regulatorScreeningFile_hm);
      }

/**
 * Parses a motif file and keeps the motif scores of all genes used by the modules.
 * The header line (starting with a tab) holds the motif names.
 * @param fileName the motif file
 * @throws IOException
 * @throws Exception
 */
public void parseMotifScreeningFile(String fileName) throws IOException, Exception{
        // Works like parseRegulatorScreeningFile but fills the motif names and motif scores. It
        // also relies on a single header line and on gene index g sitting at file line g+1.
        LinkedHashSet<Integer> geneUseful= getNonRepeatedGenesContainedByAllModules();
        ArrayList<String> geneId_motifValue_all = new ArrayList<String>();
        BufferedReader in = new BufferedReader(new FileReader(fileName));
        String str;
        while ((str=in.readLine())!=null){
        	geneId_motifValue_all.add(str);
        	// Each tab-led line appends its cells from column 1 onward to the motif names.
        	if (str.startsWith("\t")) {
        		String[] temp= (str).split("\t");
        		for (int i=1;i<temp.length;i++){
        			motifNames.add(temp[i]);
        		}
        		setMotifNames(motifNames);
        	}
        }
        in.close();
        
        for (int i = 0; i < geneUseful.size(); i++) {
        	String oneGene= geneUseful.toArray()[i].toString();
        	int id= Integer.parseInt(oneGene)+1;// the orig motif file includes a header
        	String oneLine= geneId_motifValue_all.get(id);
        	String[] temp= oneLine.split("\t");
            String geneName= temp[0];
            ArrayList<Float> motifScoresForOneGene= new ArrayList<Float>();
            for (int j=1;j<temp.length;j++){
            	motifScoresForOneGene.add(Float.parseFloat(temp[j]));
            }
            // Keyed by the gene name in column 0, so the XML step finds the scores by the
            // expression file's gene name.
            motifScreeningFile_hm.put(geneName, motifScoresForOneGene);
        }
     setMotifScreeningFile_hm(motifScreeningFile_hm);
      }
  
/**
 * Parses a GO file that associates genes to GO categories and keeps, for each gene,
 * the binary value of each GO category. The header line (starting with a tab) holds the GO names.
 * @param fileName the gene ontology file
 * @throws IOException
 * @throws Exception
 */
public void parseGeneOntologyFile(String fileName) throws IOException, Exception{
         // Unlike the regulator and motif parsers, this one does not filter by the module gene set
         // and does not rely on row positions. Every data row is stored under its gene name, so
         // the row order is free.
         BufferedReader in = new BufferedReader(new FileReader(fileName));
         String str;
         while ((str=in.readLine())!=null){
        	 // A fresh list is built for every line but is stored only when the line is a data
        	 // row.
        	 ArrayList<Integer> goBinaryScoresForOneGene= new ArrayList<Integer>();
        	 if (str.startsWith("\t")) {
         		String[] temp= (str).split("\t");
         		for (int i=1;i<temp.length;i++){
         			geneOntologyNames.add(temp[i]);
         		}
         		setGeneOntologyNames(geneOntologyNames);
         	}
        	 
         	// Data rows are lines that neither start with a tab nor are blank. Blank lines are
         	// skipped here, whereas they would shift the positional lookup in the regulator and
         	// motif parsers.
         	if (!(str.startsWith("\t"))&&(!(str.trim().equals("")))) {
        		String[] temp= (str).split("\t");
        		String geneName= temp[0];
        		for (int i=1;i<temp.length;i++){
        			// Values must be whole numbers, such as 0 or 1; a decimal like "1.0" makes
        			// parseInt throw.
        			goBinaryScoresForOneGene.add(Integer.parseInt(temp[i]));
        		}
        		// A gene listed twice keeps the values of its last row.
        		geneOntology_hm.put(geneName, goBinaryScoresForOneGene);
        	}
        	
        }
        in.close();
        setGeneOntology_hm(geneOntology_hm);
        }


/**
 * Parses a condition annotation file and assigns to each condition name the
 * binary value 0,1 of each annotation. The header line (starting with a tab) holds the annotation names.
 * @param fileName the condition annotation file
 * @throws IOException
 * @throws Exception
 * 
 */
public void parseConditionAnnotationFile(String fileName) throws IOException, Exception{
 
         // Mirrors parseGeneOntologyFile for conditions. Rows are keyed by condition name, and the
         // XML step matches these names against the expression file's header cells.
         BufferedReader in = new BufferedReader(new FileReader(fileName));
         String str;
         while ((str=in.readLine())!=null){
        	 ArrayList<Integer> expPropBinaryScoreForOneCondition= new ArrayList<Integer>();
        	 // Each tab-led line appends its cells from column 1 onward to the annotation names.
        	 if (str.startsWith("\t")) {
         		String[] temp= (str).split("\t");
         		for (int i=1;i<temp.length;i++){
         			condAnnotationNames.add(temp[i]);
         		}
         		setCondAnnotationNames(condAnnotationNames);
         	}
        	 
         	// Lines that are neither header nor blank are taken as condition rows; their cells
         	// after the name must be integers.
         	if (!(str.startsWith("\t"))&&(!(str.trim().equals("")))) {
        		String[] temp= (str).split("\t");
        		String condName= temp[0];
        		for (int i=1;i<temp.length;i++){
        			expPropBinaryScoreForOneCondition.add(Integer.parseInt(temp[i]));
        		}
        		// The key is the first cell, which must equal a condition name in the expression
        		// header for the annotations to be found.
        		conditionAnnotation_hm.put(condName, expPropBinaryScoreForOneCondition);
        	}
        	
        }
        setConditionAnnotation_hm(conditionAnnotation_hm);
        in.close();
}



/**
 * Create the reduced expression data matrix and the XML file suitable to view in ViTraM
 * @param expressionfileName the expression data matrix file to be reduced (with genes in rows and conditions in columns) 
 * Note that conditions must be named using the same names as in the condition annotations
 * @param outPut the name of the reduced expression data matrix 
 * @param outputXML the name of the XML file  
 * @param hashDISTILLERoutput the hash map containing all modules obtained from DISTILLER output
 * @throws Exception
 */
public static void makeReducedExpressionAndXML(String expressionfileName, String outPut, String outputXML, HashMap<String, Object> hashDISTILLERoutput)
	  throws Exception {
	  
	  // The sets and maps filled by the parse methods are read once here. Any parser that did not
	  // run leaves its collection empty, or, after the constructor, reset.
	  ArrayList<Integer> moduleIds= getModuleId();
	  HashMap<String, String> geneId_geneName_useful = new HashMap<String, String>();
      HashMap<String, String> condId_condName_useful = new HashMap<String, String>();
	  LinkedHashSet<Integer> geneUseful= getNonRepeatedGenesContainedByAllModules();
      // This map goes from an original DISTILLER gene index, without the +1
      // offset, to the new sequential XML gene id.
      HashMap<String, String> geneIndex_geneOrderedIdHash= new HashMap<String, String>();
	  LinkedHashSet<Integer> expUseful= getNonRepeatedCondsContainedByAllModules();
	  HashMap<String, String> condIndex_condOrderedIdHash= new HashMap<String, String>();
	  
	  HashMap<String, ArrayList<Float>> regulatorScreenFile= getRegulatorScreeningFile_hm();
	  ArrayList<String> regulatorsNames= getRegulatorNames();
	  HashMap<String, ArrayList<Float>> motifScreenFile= getMotifScreeningFile_hm();
	  ArrayList<String> motifsNames= getMotifNames();
	  HashMap<String, ArrayList<Integer>> geneOntologyFile= getGeneOntology_hm();
	  ArrayList<String> GONames= getGeneOntologyNames();
	  HashMap<String, ArrayList<Integer>> condAnnotationFile=getConditionAnnotation_hm();
	  
	  ArrayList<String> originalExpressionData= new ArrayList<String>();
	  
      try { 
    	  // Process the original expression file
          BufferedReader in = new BufferedReader(new FileReader(expressionfileName),65535);
          String str;
  	      while ((str=in.readLine())!=null){
          	originalExpressionData.add(str);
          }
          in.close();
          BufferedWriter out = new BufferedWriter(new FileWriter(outPut));
          StringBuffer reducedMatrix = new StringBuffer();
          // Header line: names of the conditions kept
          String allCondNames= originalExpressionData.get(0);
          String[] temp1= allCondNames.split("\t");
          for (int j=0;j<expUseful.size();j++){ 
            String oneCond= expUseful.toArray()[j].toString();
            // For example, header "\tc0\tc1\tc2" splits into 4 cells. Condition 2 reads cell 3,
            // "c2", while condition 3 gives 4 >= 4, shows the dialog and returns before any XML is
            // built.
            if ((Integer.parseInt(oneCond))+1>=temp1.length){
            	out.close();
            	JOptionPane.showMessageDialog(null, "There is at least one condition present in the DISTILLER output that " +
            			"could not be found in the expression data. Please check your input files.");
            	return;
            }
            String usefulCond= temp1[Integer.parseInt(oneCond)+1];
            String id= String.valueOf(Integer.parseInt(oneCond)+1);
            // Names are stored under the key c+1 as a string. The experiments section later
            // rebuilds the same key from c to get the name back.
            condId_condName_useful.put(id, usefulCond);
            reducedMatrix.append("\t"+usefulCond);
          }
          // Lines end with CRLF whatever the platform.
          reducedMatrix.append("\r\n");
          // One line per gene kept, with the values of the conditions kept
          for (int i = 0; i < geneUseful.size(); i++) {
          	String oneGene= geneUseful.toArray()[i].toString();
            // Gene index g is row g+1. There is no check on the row count here, so an index past
            // the last row makes get throw IndexOutOfBoundsException.
            String oneLine= originalExpressionData.get(Integer.parseInt(oneGene)+1);
            String id= String.valueOf(Integer.parseInt(oneGene)+1);
          	String[] temp= oneLine.split("\t");
          	reducedMatrix.append(temp[0]);
            // Gene names are stored under g+1 as a string; the genes section recomputes that key
            // to find them.
            geneId_geneName_useful.put(id, temp[0]);
            for (int j=0;j<expUseful.size();j++){
            String oneCond= expUseful.toArray()[j].toString();
            // This checks that the gene's row has a cell for condition c. A row with too few cells
            // stops the whole method.
            if ((Integer.parseInt(oneCond))+1>=temp.length){
            	out.close();
            	JOptionPane.showMessageDialog(null, "There is at least one gene present in the DISTILLER output that " +
            			"could not be found in the expression data. Please check your input files.");
            	return;
            }
            // Values are copied as text, unparsed, in the same condition order as the header line,
            // so the columns stay aligned.
            String usefulExpressionValue= temp[Integer.parseInt(oneCond)+1];
            reducedMatrix.append("\t"+usefulExpressionValue);
            }
            reducedMatrix.append("\r\n");
          }
          // The complete reduced matrix is built in memory and written in one call.
          out.write(reducedMatrix.toString());
          out.flush();
          out.close();
      } catch (FileNotFoundException e) {
          throw e;
      } catch (IOException e) {
          throw e;
      }
      
	  //Write properties in XML format according to the specs of ViTraM
	  Element root = new Element("module_network");
	  Document Doc = new Document(root);
	  Element xmlversion = new Element("xml_definition_version").setText("0.1.2.1");
	  Element algoname = new Element("algorithm").setText("DISTILLER");
	  // Date fields are not zero-padded, so month 3, minute 7 and second 3 are written as 3, 7 and
	  // 3.
	  Calendar cal =Calendar.getInstance();
	  int y = cal.get(Calendar.YEAR);
	  int m = cal.get(Calendar.MONTH) + 1; // Calendar months start at 0
	  int d = cal.get(Calendar.DATE);
	  int h = cal.get(Calendar.HOUR_OF_DAY);
	  int mi = cal.get(Calendar.MINUTE);
	  int s = cal.get(Calendar.SECOND);
	  Element date = new Element("date").setText(y+"-"+m+"-"+d+" "+h+":"+mi+":"+s);
	  root.addContent(xmlversion);
	  root.addContent(algoname);
	  root.addContent(date);
	  //Genes
	  Element geneNode = new Element("genes");
      for (int i = 0; i < geneUseful.size(); i++) {
    	  
    	// XML gene ids are 1..n in first-seen order. If the genes were first seen as 4, 7 and 9,
    	// they become ids 1, 2 and 3, and a module listing gene 9 refers to id 3.
    	String gene= geneUseful.toArray()[i].toString();
      	int geneInt= Integer.parseInt(gene)+1;
      	String geneString= String.valueOf(geneInt);
      	String geneName= geneId_geneName_useful.get(geneString);
        
        geneIndex_geneOrderedIdHash.put(gene, String.valueOf(i+1));
        
      	Element genes = new Element("gene");
      	genes.setAttribute("id", i+1+"");
      	genes.setAttribute("name",geneName+"");
      	  // Property ids R1..Rk follow the column order of the regulator header: the j-th score
      	  // becomes Rj+1. A gene name missing from the regulator map stops the method with a
      	  // dialog and no XML is written. A row with fewer scores than names makes get(j) throw.
      	  if (DISTILLERFrame.loadRegulatorFile) {
      	    	for (int j=0;j<regulatorsNames.size();j++){
      	        	Element geneProps = new Element("property");
      	        	geneProps.setAttribute(new Attribute("id","R" + (String.valueOf(j+1))));
      	        	if (!(regulatorScreenFile.containsKey(geneName))){
      	        		JOptionPane.showMessageDialog(null, "The regulator file does not contain this gene "+geneString+", " +
      	        				"although this"+" gene is present in the DISTILLER output. " +
      	        				"Please check your input files.");
      	        		return;
      	        	}
      	        	geneProps.addContent(regulatorScreenFile.get(geneName).get(j).toString());
      	        	genes.addContent(geneProps);
      	    	}
        	}
        	  // Same scheme as for regulators, with ids M1..Mk taken from the motif header order.
        	  if (DISTILLERFrame.loadMotifFile) {
        		  for (int j=0;j<motifsNames.size();j++){
        			  Element geneProps = new Element("property");
        			  geneProps.setAttribute(new Attribute("id","M" + (String.valueOf(j+1))));
        			  if (!(motifScreenFile.containsKey(geneName))){
          	        		JOptionPane.showMessageDialog(null, "The motif file does not contain this gene "+geneString+", " +
              	        		 "although this"+" gene is present in the DISTILLER output. "
              	        		 +"Please check your input files.");
          	        		return;
          	        		}
      	        	geneProps.addContent(motifScreenFile.get(geneName).get(j).toString());
      	        	genes.addContent(geneProps);
              	}
        	}		
        	// Here the property id is the GO name itself rather than a positional code. The value
        	// is that gene's 0/1 entry for the j-th GO column.
        	if (DISTILLERFrame.loadGoFile) {
            	for (int j=0;j<GONames.size();j++){
            		Element geneProps = new Element("property");
            		geneProps.setAttribute(new Attribute("id", GONames.get(j)));
            		if (!(geneOntologyFile.containsKey(geneName))){
        	        		JOptionPane.showMessageDialog(null, "The gene ontology file does not contain this gene "+geneString+
        	        				", although this" +
        	        				" gene is present in the DISTILLER output. Please check your input files.");
        	        		return;
        	        		}
        	        	geneProps.addContent(geneOntologyFile.get(geneName).get(j).toString());
        	        	genes.addContent(geneProps);
                	}
        	  }
            geneNode.addContent(genes);
      }
      root.addContent(geneNode);
      //Experiments
      Element expNode = new Element("experiments");
      // Experiments are numbered 1..m in first-seen order. condIndex_condOrderedIdHash maps each
      // original condition index to this id for the modules section.
      for (int i = 0; i < expUseful.size(); i++) {
      String cond= expUseful.toArray()[i].toString();
      int condInt= Integer.parseInt(cond)+1;
      String condString= String.valueOf(condInt);
      String condName= condId_condName_useful.get(condString);
      
      condIndex_condOrderedIdHash.put(cond, String.valueOf(i+1));
      
      Element exps = new Element("experiment");
      exps.setAttribute("id", i+1+"");
      exps.setAttribute("name",condName);
      ArrayList<String> condAnnotationsNames=getCondAnnotationNames();
      // Annotation values are found by the condition name from the expression header. A name
      // missing from the annotation map stops the method without writing the XML.
      if (DISTILLERFrame.loadCondAnnotationCategoryFile) {
      	for (int j=0;j<condAnnotationsNames.size();j++){
      		Element expProps = new Element("property");
      		expProps.setAttribute(new Attribute("id", condAnnotationsNames.get(j)));
      		if (!(condAnnotationFile.containsKey(condName))){
	        		JOptionPane.showMessageDialog(null, "The condition annotation file does not contain this condition "
	        		+condString+", " +
	        		"although this"+" condition is present in the DISTILLER output. " +
	        		"Please check your input files.");
	        		return;
	        		}
	        	expProps.addContent(condAnnotationFile.get(condName).get(j).toString());
	        	exps.addContent(expProps);
      	}
      } 
      expNode.addContent(exps);
      }
      root.addContent(expNode);
      // The regulator list gives each id, R1, R2 and so on, the header name at that position,
      // which is how the R ids in gene properties and modules get a name.
      if (DISTILLERFrame.loadRegulatorFile) {
	      Element regulatorNode = new Element("regulators");
	      for (int i = 0; i < regulatorsNames.size(); i++) {
	      String reg= regulatorsNames.get(i);
	      Element regs = new Element("regulator");
	      regs.setAttribute("id", "R" + (String.valueOf(i+1)));
	      regs.setAttribute("name",reg);
	      regulatorNode.addContent(regs);
	      }
	      root.addContent(regulatorNode);
      }
      if (DISTILLERFrame.loadMotifFile) {
	      Element motifNode = new Element("motifs");
	      for (int i = 0; i < motifsNames.size(); i++) {
	      String motif= motifsNames.get(i);
	      Element motifs = new Element("motif");
	      motifs.setAttribute("id", "M" + (String.valueOf(i+1)));
	      motifs.setAttribute("name",motif);
	      motifNode.addContent(motifs);
	      }
	      root.addContent(motifNode);
      }
      // GO entries use the GO name as both id and name, matching the property ids written for
      // genes.
      if (DISTILLERFrame.loadGoFile) {
      	  Element goNode = new Element("gos");
      	  for (int i = 0; i < GONames.size(); i++) {
      	  String go= GONames.get(i);
      	  Element gos = new Element("go");
      	  gos.setAttribute("id", go);
      	  gos.setAttribute("name",go);
      	  goNode.addContent(gos);
      	  }
      	  root.addContent(goNode);
      }
      //Modules
      Element moduleNode = new Element("modules");
      // Modules keep their DISTILLER ids and the Significances order; only genes and experiments
      // are renumbered.
      for (int i = 0; i < moduleIds.size(); i++) {
    	String moduleid= String.valueOf(moduleIds.get(i));
      	Element nodeModule = new Element ("module");
      	nodeModule.setAttribute("id", moduleIds.get(i).toString());
      	//genes
      	Element nodeGenes = new Element ("genes");
      	// The lookup key has the form "items{3}". The value's text is taken to start with "[" at
      	// position 0, so its list runs from position 1 to the last "]". A missing key gives null,
      	// and toString then throws NullPointerException.
      	String genes= hashDISTILLERoutput.get("items{"+moduleid+"}").toString();
      	String geneArray=genes.substring(1,genes.lastIndexOf("]"));
      	String[] tempGene= geneArray.split(", ");
      	for (int j=0;j<tempGene.length;j++){
      		int gene= Integer.parseInt(tempGene[j]);
      		// Translates the DISTILLER gene index into the sequential id assigned in the genes
      		// section.
      		String geneOrderedId= geneIndex_geneOrderedIdHash.get(String.valueOf(gene));
          	Element nodeGene = new Element("gene");
          	nodeGene.setAttribute(new Attribute("id",geneOrderedId));
          	nodeGenes.addContent(nodeGene);
      	}
      	nodeModule.addContent(nodeGenes);
      	//experiments
      	Element nodeExps = new Element ("experiments");
      	// Condition indices are always read under "boxtidset1{id}", whatever suffix the file's
      	// boxtidset lines had.
      	String conds= hashDISTILLERoutput.get("boxtidset1{"+moduleid+"}").toString();
      	String condArray=conds.substring(1,conds.lastIndexOf("]"));
      	String[] tempCond= condArray.split(", ");
      	for (int j=0;j<tempCond.length;j++){
      		int exp= Integer.parseInt(tempCond[j]);
      		String condOrderedId= condIndex_condOrderedIdHash.get(String.valueOf(exp));
          	Element nodeExp = new Element("experiment");
          	nodeExp.setAttribute(new Attribute("id",condOrderedId));
          	nodeExps.addContent(nodeExp);
      	}
      	nodeModule.addContent(nodeExps);
      	//regulators and motifs
        // tidset1 holds the first data source, tidset2 the second; the frame settings tell which one holds regulators or motifs
      	if (moduleDataSource1&&!moduleDataSource2&&DISTILLERFrame.regulatorIsDataSource1){
        Element nodeRegulators = new Element("regulators");
        String regs= hashDISTILLERoutput.get("tidset1{"+moduleid+"}").toString();
        String regArray=regs.substring(1,regs.lastIndexOf("]"));
        String[] tempReg= regArray.split(", ");
        for (int j=0;j<tempReg.length;j++){
          int regulator= Integer.parseInt(tempReg[j]);
          Element nodeRegulator = new Element ("regulator");
          if ((regulator+1)>getRegulatorNames().size()){
        	  JOptionPane.showMessageDialog(null, "There is at least one regulator present in the DISTILLER output that " +
              				"could not be found in the regulator data. Please check your input files.");
              	return;
          }
          nodeRegulator.setAttribute(new Attribute("id","R" + (String.valueOf(regulator+1))));
          nodeRegulators.addContent(nodeRegulator);
      	}
      	nodeModule.addContent(nodeRegulators);
      	} 
      	// Checked on its own, separately from the regulator case. If the frame marks both
      	// regulators and motifs as source 1, the same tidset1 list is written both as regulators
      	// and as motifs.
      	if (moduleDataSource1&&!moduleDataSource2&&DISTILLERFrame.motifIsDataSource1){
            Element nodeMotifs = new Element("motifs");
            String motifs= hashDISTILLERoutput.get("tidset1{"+moduleid+"}").toString();
            String motifArray=motifs.substring(1,motifs.lastIndexOf("]"));
            String[] tempMotif= motifArray.split(", ");
            for (int j=0;j<tempMotif.length;j++){
              int motif= Integer.parseInt(tempMotif[j]);
              Element nodeMotif = new Element ("motif");
              if ((motif+1)>getMotifNames().size()){
                  JOptionPane.showMessageDialog(null, "There is at least one motif present in the DISTILLER output that " +
                  				"could not be found in the motif data. Please check your input files.");
                  	return;
              }
              nodeMotif.setAttribute(new Attribute("id","M" + String.valueOf((motif+1))));
              nodeMotifs.addContent(nodeMotif);
          	}
          	nodeModule.addContent(nodeMotifs);
          }
      	// With both sources present and regulators as source 1, tidset1 gives regulators and
      	// tidset2 gives motifs. Each list is written only if its names were loaded. If both frame
      	// flags are set or both are clear, neither this block nor the reverse one runs, and the
      	// module gets no regulators or motifs.
      	if (moduleDataSource1&&moduleDataSource2&&DISTILLERFrame.regulatorIsDataSource1&&!DISTILLERFrame.motifIsDataSource1){
            if (getRegulatorNames().size()!=0){
                String regs= hashDISTILLERoutput.get("tidset1{"+moduleid+"}").toString();
                String regArray=regs.substring(1,regs.lastIndexOf("]"));
                String[] tempReg= regArray.split(", ");
                Element nodeRegulators = new Element("regulators");
                for (int j=0;j<tempReg.length;j++){
                  int regulator= Integer.parseInt(tempReg[j]);
                  Element nodeRegulator = new Element ("regulator");
                  if ((regulator+1)>getRegulatorNames().size()){
                      JOptionPane.showMessageDialog(null, "There is at least one regulator present in the " +
                      		"DISTILLER output that " +
                      				"could not be found in the regulator data. Please check your input files.");
                      	return;
                  }
                  nodeRegulator.setAttribute(new Attribute("id","R" + (String.valueOf(regulator+1))));
                  nodeRegulators.addContent(nodeRegulator);
              	}
              	nodeModule.addContent(nodeRegulators);
            }
              
              // When no motif names were loaded, tidset2 is not read, so a module without that key
              // causes no error here.
              if (getMotifNames().size()!=0){
                  Element nodeMotifs = new Element("motifs");
                  String motifs= hashDISTILLERoutput.get("tidset2{"+moduleid+"}").toString();
                  String motifArray=motifs.substring(1,motifs.lastIndexOf("]"));
                  String[] tempMotif= motifArray.split(", ");
                  for (int j=0;j<tempMotif.length;j++){
                    int motif= Integer.parseInt(tempMotif[j]);
                    Element nodeMotif = new Element ("motif");
                    if ((motif+1)>getMotifNames().size()){
                        JOptionPane.showMessageDialog(null, "There is at least one motif present in the DISTILLER" +
                        		" output that " +
                        				"could not be found in the motif data. Please check your input files.");
                        	return;
                    }
                    nodeMotif.setAttribute(new Attribute("id","M" + (String.valueOf(motif+1))));
                    nodeMotifs.addContent(nodeMotif);
                	}
                	nodeModule.addContent(nodeMotifs);
              }
         }
      	
      	// The reverse assignment: tidset1 holds motif indices and tidset2 holds regulator indices.
      	// Ids are again M(index+1) and R(index+1).
      	if (moduleDataSource1&&moduleDataSource2&&DISTILLERFrame.motifIsDataSource1&&!DISTILLERFrame.regulatorIsDataSource1){
          if (getMotifNames().size()!=0){
            Element nodeMotifs = new Element("motifs");
            String motifs= hashDISTILLERoutput.get("tidset1{"+moduleid+"}").toString();
            String motifArray=motifs.substring(1,motifs.lastIndexOf("]"));
            String[] tempMotif= motifArray.split(", ");
            for (int j=0;j<tempMotif.length;j++){
              int motif= Integer.parseInt(tempMotif[j]);
              Element nodeMotif = new Element ("motif");
              if ((motif+1)>getMotifNames().size()){
                  JOptionPane.showMessageDialog(null, "There is at least one motif present in the DISTILLER output " +
                  		"that " +
                  				"could not be found in the motif data. Please check your input files.");
                  	return;
              }
              nodeMotif.setAttribute(new Attribute("id","M" + (String.valueOf(motif+1))));
              nodeMotifs.addContent(nodeMotif);
          	}
          	nodeModule.addContent(nodeMotifs);
          } 
          
          // Regulators come from tidset2 here, and the bounds check compares index+1 with the
          // number of regulator names.
          if (getRegulatorNames().size()!=0){
            Element nodeRegulators = new Element("regulators");
            String regs= hashDISTILLERoutput.get("tidset2{"+moduleid+"}").toString();
            String regArray=regs.substring(1,regs.lastIndexOf("]"));
            String[] tempReg= regArray.split(", ");
            for (int j=0;j<tempReg.length;j++){
              int regulator= Integer.parseInt(tempReg[j]);
              Element nodeRegulator = new Element ("regulator");
              if ((regulator+1)>getRegulatorNames().size()){
            	  JOptionPane.showMessageDialog(null, "There is at least one regulator present in the DISTILLER output " +
            			  "that " +
                          "could not be found in the regulator data. Please check your input files.");
                  return;
              }
              nodeRegulator.setAttribute(new Attribute("id","R" + (String.valueOf(regulator+1))));
              nodeRegulators.addContent(nodeRegulator);
          	}
          	nodeModule.addContent(nodeRegulators);
          }
        }
      	moduleNode.addContent(nodeModule);
      } 
      root.addContent(moduleNode);

      // The compact format removes surrounding whitespace from text. The two-space indent then
      // puts each element on its own indented line.
      XMLOutputter XMLOut = new XMLOutputter();
      Format format = Format.getCompactFormat( );
      format.setIndent("  ");
      XMLOut.setFormat(format);
      FileOutputStream xmlOut= new FileOutputStream(outputXML);
      XMLOut.output(Doc, xmlOut);
      xmlOut.close();
      // This dialog is reached only when no check above returned early.
      JOptionPane.showMessageDialog(null, "XML for ViTraM is ready");
	  }

/**
 * The getters return the live static collections, not copies. The parse methods depend on this:
 * they add to the list returned here and then store the same list again.
 */
public static ArrayList<String> getMotifNames() {
	return motifNames;
}
public static void setMotifNames(ArrayList<String> motifNames) {
	CreateXML.motifNames = motifNames;
}
public static ArrayList<String> getCondAnnotationNames() {
	return condAnnotationNames;
}
public static void setCondAnnotationNames(ArrayList<String> condAnnotationNames) {
	CreateXML.condAnnotationNames = condAnnotationNames;
}
public static ArrayList<String> getGeneOntologyNames() {
	return geneOntologyNames;
}
/**
 * An instance method, unlike most of the setters, so it is called from the parse methods on a
 * CreateXML object.
 */
public void setGeneOntologyNames(ArrayList<String> geneOntologyNames) {
	CreateXML.geneOntologyNames = geneOntologyNames;
}
public static ArrayList<String> getRegulatorNames() {
	return regulatorNames;
}
/**
 * Also an instance method; parseRegulatorScreeningFile calls it after each header line with the
 * list it has just extended.
 */
public void setRegulatorNames(ArrayList<String> regulatorNames) {
	CreateXML.regulatorNames = regulatorNames;
}
  
    
public static HashMap<String, ArrayList<Integer>> getGeneOntology_hm() {
	return geneOntology_hm;
}
public static void setGeneOntology_hm(
		HashMap<String, ArrayList<Integer>> geneOntology_hm) {
	CreateXML.geneOntology_hm = geneOntology_hm;
}
public static HashMap<String, ArrayList<Float>> getMotifScreeningFile_hm() {
	return motifScreeningFile_hm;
}
public static void setMotifScreeningFile_hm(
		HashMap<String, ArrayList<Float>> motifScreeningFile_hm) {
	CreateXML.motifScreeningFile_hm = motifScreeningFile_hm;
}
public static HashMap<String, ArrayList<Float>> getRegulatorScreeningFile_hm() {
	return regulatorScreeningFile_hm;
}
public static void setRegulatorScreeningFile_hm(
		HashMap<String, ArrayList<Float>> aRegulatorScreeningFile_hm) {
	regulatorScreeningFile_hm = aRegulatorScreeningFile_hm;
}
public static HashMap<String, ArrayList<Integer>> getConditionAnnotation_hm() {
	return conditionAnnotation_hm;
}
public static void setConditionAnnotation_hm(
		HashMap<String, ArrayList<Integer>> aConditionAnnotation_hm) {
	conditionAnnotation_hm = aConditionAnnotation_hm;
}


/**
 * Module ids in Significances order; makeReducedExpressionAndXML writes the modules in this order.
 */
public static ArrayList<Integer> getModuleId() {
	return moduleId;
}


public static void setModuleId(ArrayList<Integer> moduleId) {
	CreateXML.moduleId = moduleId;
}


/**
 * The set's order is the first-seen gene order. It decides both the row order of the reduced
 * matrix and the XML gene ids, so it must not be replaced by an unordered set.
 */
public static LinkedHashSet<Integer> getNonRepeatedGenesContainedByAllModules() {
	return nonRepeatedGenesContainedByAllModules;
}


public static void setNonRepeatedGenesContainedByAllModules(
		LinkedHashSet<Integer> nonRepeatedGenesContainedByAllModules) {
	CreateXML.nonRepeatedGenesContainedByAllModules = nonRepeatedGenesContainedByAllModules;
}


/**
 * Its order decides both the reduced matrix columns and the XML experiment ids.
 */
public static LinkedHashSet<Integer> getNonRepeatedCondsContainedByAllModules() {
	return nonRepeatedCondsContainedByAllModules;
}


public static void setNonRepeatedCondsContainedByAllModules(
		LinkedHashSet<Integer> nonRepeatedCondsContainedByAllModules) {
	CreateXML.nonRepeatedCondsContainedByAllModules = nonRepeatedCondsContainedByAllModules;
}

}
