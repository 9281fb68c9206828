/*
 * The main window of the program and its start. It takes the paths of the DISTILLER output, the
 * expression data, the optional regulator, motif, GO and condition annotation tables and the two
 * output files, and runs CreateXML on them. The static flags below are read by CreateXML.
 */
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Main window: one text field per input or output file, two check boxes telling which DISTILLER
 * data source holds the regulators and which the motifs, and a button that creates the reduced
 * expression file and the XML file for ViTraM.
 */
public class DISTILLERFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * true when a regulator file is given
	 */
	public static boolean loadRegulatorFile= false;
	/**
	 * true when a motif file is given
	 */
	public static boolean loadMotifFile= false;
	/**
	 * true when a GO file is given
	 */
	public static boolean loadGoFile= false;
	/**
	 * true when a condition annotation file is given
	 */
	public static boolean loadCondAnnotationCategoryFile= false;
	/**
	 * true when the regulators are the first data source (tidset1) of the DISTILLER output
	 */
	public static boolean regulatorIsDataSource1= false;
	/**
	 * true when the motifs are the first data source (tidset1) of the DISTILLER output
	 */
	public static boolean motifIsDataSource1= false;

	private static final String[] fileLabels= {"DISTILLER output file", "Expression data file",
		"Regulator file", "Motif file", "GO file", "Condition annotation file",
		"Reduced expression file (output)", "XML file (output)"};

	private final JTextField[] fileFields= new JTextField[fileLabels.length];
	private final JCheckBox regulatorBox= new JCheckBox("Regulators are data source 1 (tidset1)");
	private final JCheckBox motifBox= new JCheckBox("Motifs are data source 1 (tidset1)");

	/**
	 * Builds the window with its fields, check boxes and the "Create XML" button.
	 */
	public DISTILLERFrame(){
		super("DISTILLER result to ViTraM XML");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		getContentPane().setLayout(new GridLayout(0, 2));
		for (int i=0;i<fileLabels.length;i++){
			fileFields[i]= new JTextField(30);
			add(new JLabel(fileLabels[i]));
			add(fileFields[i]);
		}
		add(regulatorBox);
		add(motifBox);
		JButton createButton= new JButton("Create XML");
		createButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				regulatorIsDataSource1= regulatorBox.isSelected();
				motifIsDataSource1= motifBox.isSelected();
				try {
					createXML(text(0), text(1), text(2), text(3), text(4), text(5), text(6), text(7));
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(DISTILLERFrame.this, ex.toString(), "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		add(createButton);
		pack();
	}

	private String text(int i){
		return fileFields[i].getText().trim();
	}

	/**
	 * Parses the given files and writes the reduced expression file and the XML file. An optional
	 * table is loaded only when its path is not empty.
	 * @param distillerFile the DISTILLER output file
	 * @param expressionFile the expression data matrix
	 * @param regulatorFile the regulator file, or an empty string
	 * @param motifFile the motif file, or an empty string
	 * @param goFile the GO file, or an empty string
	 * @param condAnnotationFile the condition annotation file, or an empty string
	 * @param reducedFile the reduced expression file to write
	 * @param xmlFile the XML file to write
	 * @throws Exception when a file cannot be read or a value does not parse
	 */
	public static void createXML(String distillerFile, String expressionFile, String regulatorFile,
			String motifFile, String goFile, String condAnnotationFile, String reducedFile,
			String xmlFile) throws Exception {
		loadRegulatorFile= regulatorFile.length()!=0;
		loadMotifFile= motifFile.length()!=0;
		loadGoFile= goFile.length()!=0;
		loadCondAnnotationCategoryFile= condAnnotationFile.length()!=0;
		CreateXML createXML= new CreateXML();
		createXML.parseDistillerResult(distillerFile);
		if (loadRegulatorFile) {
			createXML.parseRegulatorScreeningFile(regulatorFile);
		}
		if (loadMotifFile) {
			createXML.parseMotifScreeningFile(motifFile);
		}
		if (loadGoFile) {
			createXML.parseGeneOntologyFile(goFile);
		}
		if (loadCondAnnotationCategoryFile) {
			createXML.parseConditionAnnotationFile(condAnnotationFile);
		}
		// Each "key=value" line of the DISTILLER output, such as "items{3}=[4, 7, 9]"
		HashMap<String, Object> hashDISTILLERoutput= new HashMap<String, Object>();
		BufferedReader in = new BufferedReader(new FileReader(distillerFile));
		String str;
		while ((str=in.readLine())!=null){
			int equals= str.indexOf("=");
			if (equals>=0) {
				hashDISTILLERoutput.put(str.substring(0, equals).trim(), str.substring(equals+1).trim());
			}
		}
		in.close();
		CreateXML.makeReducedExpressionAndXML(expressionFile, reducedFile, xmlFile, hashDISTILLERoutput);
	}

	/**
	 * Opens the main window.
	 * @param args not used
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new DISTILLERFrame().setVisible(true);
			}
		});
	}
}
