/*
 * Tests the whole job that the Create XML button runs by calling DISTILLERFrame.createXML on small
 * tab-separated tables written to a temporary folder. Each test then compares the reduced matrix
 * text and a compact summary of the XML tree with expected strings. Before each run the two static
 * data-source flags are set, because they are shared static state that createXML does not reset.
 * The tests rely on a headless JVM, where JOptionPane throws HeadlessException for both the final
 * success dialog and each error dialog; the error checks also assert that no XML file was written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.awt.HeadlessException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program's job as the "Create XML" button does, headless, so that every dialog throws
 * HeadlessException, and checks the reduced matrix and the XML that it writes.
 */
public class DISTILLERFrameTest {

	/**
	 * Two modules, 5 and 8: items are expression row indices, boxtidset1 condition column indices
	 * and tidset1 column indices into the first data source's table. The tests expect genes and
	 * conditions numbered from 1 in order of first appearance, so module 5 gives g3, g1 and c2,
	 * c0, and module 8 adds g4 and c3.
	 */
	private static final String DISTILLER_ONE_SOURCE = "Significances{5}=[0.01]\nitems{5}=[3, 1]\n"
			+ "boxtidset1{5}=[2, 0]\ntidset1{5}=[1]\nSignificances{8}=[0.02]\nitems{8}=[1, 4]\n"
			+ "boxtidset1{8}=[3]\ntidset1{8}=[0]\n";
	/**
	 * Adds tidset2, which the tests map to whichever of regulators or motifs is not data source 1.
	 */
	private static final String DISTILLER_TWO_SOURCES = DISTILLER_ONE_SOURCE
			+ "tidset2{5}=[0, 1]\ntidset2{8}=[1]\n";
	/**
	 * Each value is the row index plus the column index over ten, so the reduced row g3 3.2 3.0
	 * 3.3 traces straight back to columns c2, c0 and c3.
	 */
	private static final String EXPRESSION = "\tc0\tc1\tc2\tc3\ng0\t0.0\t0.1\t0.2\t0.3\n"
			+ "g1\t1.0\t1.1\t1.2\t1.3\ng2\t2.0\t2.1\t2.2\t2.3\ng3\t3.0\t3.1\t3.2\t3.3\ng4\t4.0\t4.1\t4.2\t4.3\n";
	private static final String REGULATORS = "\tRa\tRb\ng0\t0.5\t0.6\ng1\t1.5\t1.6\ng2\t2.5\t2.6\n"
			+ "g3\t3.5\t3.6\ng4\t4.5\t4.6\n";
	private static final String MOTIFS = "\tMx\tMy\ng0\t0.7\t0.8\ng1\t1.7\t1.8\ng2\t2.7\t2.8\n"
			+ "g3\t3.7\t3.8\ng4\t4.7\t4.8\n";
	/**
	 * Rows are out of gene order and include a blank line, so the expected GO properties show
	 * lookup by gene name; g0 and g2 are in no module and do not appear.
	 */
	private static final String GO = "\tGO1\tGO2\ng4\t1\t0\n\ng3\t0\t1\ng1\t1\t1\n";
	private static final String CONDITIONS = "\theat\tcold\nc3\t1\t0\nc0\t0\t1\n\nc2\t1\t1\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File reduced;
	private File xml;

	@Before
	public void setUp() {
		reduced = new File(folder.getRoot(), "reduced.txt");
		xml = new File(folder.getRoot(), "modules.xml");
	}

	@Test
	public void fullRunWithRegulatorsAsDataSource1() throws Exception {
		// The second pass writes over the same output paths and must produce the same files, so
		// state left over from the first pass cannot change the result.
		for (int run = 0; run < 2; run++) {
			// Regulators take tidset1: index 1 in module 5 is Rb, shown as R2, and index 0 in
			// module 8 is Ra, shown as R1; motifs take tidset2, so module 5 gets M1 and M2.
			Element root = run(DISTILLER_TWO_SOURCES, true, false, REGULATORS, MOTIFS, GO, CONDITIONS);
			// The reduced matrix keeps only the used rows and columns in first-appearance order,
			// and every line ends in CR LF.
			assertEquals("\tc2\tc0\tc3\r\ng3\t3.2\t3.0\t3.3\r\ng1\t1.2\t1.0\t1.3\r\ng4\t4.2\t4.0\t4.3\r\n",
					new String(Files.readAllBytes(reduced.toPath()), StandardCharsets.UTF_8));
			assertEquals("genes(gene 1 g3(property R1=3.5, property R2=3.6, property M1=3.7, property M2=3.8, "
					+ "property GO1=0, property GO2=1), "
					+ "gene 2 g1(property R1=1.5, property R2=1.6, property M1=1.7, property M2=1.8, "
					+ "property GO1=1, property GO2=1), "
					+ "gene 3 g4(property R1=4.5, property R2=4.6, property M1=4.7, property M2=4.8, "
					+ "property GO1=1, property GO2=0))", summary(root.getChild("genes")));
			assertEquals("experiments(experiment 1 c2(property heat=1, property cold=1), "
					+ "experiment 2 c0(property heat=0, property cold=1), "
					+ "experiment 3 c3(property heat=1, property cold=0))", summary(root.getChild("experiments")));
			assertEquals("regulators(regulator R1 Ra, regulator R2 Rb)", summary(root.getChild("regulators")));
			assertEquals("motifs(motif M1 Mx, motif M2 My)", summary(root.getChild("motifs")));
			assertEquals("gos(go GO1 GO1, go GO2 GO2)", summary(root.getChild("gos")));
			assertEquals("modules(module 5(genes(gene 1, gene 2), experiments(experiment 1, experiment 2), "
					+ "regulators(regulator R2), motifs(motif M1, motif M2)), "
					+ "module 8(genes(gene 2, gene 3), experiments(experiment 3), "
					+ "regulators(regulator R1), motifs(motif M2)))", summary(root.getChild("modules")));
		}
	}

	@Test
	public void motifsAsDataSource1TakeTidset1AndRegulatorsTidset2() throws Exception {
		// With the flags swapped, tidset1 index 1 now picks My as M2 and tidset2 picks the
		// regulators; the expected module children list motifs before regulators.
		Element root = run(DISTILLER_TWO_SOURCES, false, true, REGULATORS, MOTIFS, "", "");
		assertEquals("modules(module 5(genes(gene 1, gene 2), experiments(experiment 1, experiment 2), "
				+ "motifs(motif M2), regulators(regulator R1, regulator R2)), "
				+ "module 8(genes(gene 2, gene 3), experiments(experiment 3), "
				+ "motifs(motif M1), regulators(regulator R2)))", summary(root.getChild("modules")));
	}

	@Test
	public void oneDataSourceAndRunWithoutOptionalTables() throws Exception {
		Element root = run(DISTILLER_ONE_SOURCE, true, false, REGULATORS, "", "", "");
		assertEquals("modules(module 5(genes(gene 1, gene 2), experiments(experiment 1, experiment 2), "
				+ "regulators(regulator R2)), "
				+ "module 8(genes(gene 2, gene 3), experiments(experiment 3), regulators(regulator R1)))",
				summary(root.getChild("modules")));

		// No regulator or motif path is given, so neither flag matters, the XML has no regulators,
		// motifs or gos section, and genes and experiments carry no properties.
		root = run(DISTILLER_TWO_SOURCES, false, false, "", "", "", "");
		assertEquals("genes(gene 1 g3, gene 2 g1, gene 3 g4)", summary(root.getChild("genes")));
		assertEquals("experiments(experiment 1 c2, experiment 2 c0, experiment 3 c3)",
				summary(root.getChild("experiments")));
		assertNull(root.getChild("regulators"));
		assertNull(root.getChild("motifs"));
		assertNull(root.getChild("gos"));
		assertEquals("modules(module 5(genes(gene 1, gene 2), experiments(experiment 1, experiment 2)), "
				+ "module 8(genes(gene 2, gene 3), experiments(experiment 3)))", summary(root.getChild("modules")));
	}

	/**
	 * The xml file is still absent at each check because every earlier call in this method also
	 * stopped before writing it.
	 */
	@Test
	public void inputErrorsStopBeforeTheXml() throws Exception {
		// a condition index past the expression header
		runToDialog(DISTILLER_ONE_SOURCE.replace("boxtidset1{5}=[2, 0]", "boxtidset1{5}=[4, 0]"), false,
				"", "");
		// gene 3 is named otherwise in the regulator table
		runToDialog(DISTILLER_ONE_SOURCE, false, REGULATORS.replace("g3\t", "x3\t"), "");
		// regulator index 2 with two regulator names
		runToDialog(DISTILLER_ONE_SOURCE.replace("tidset1{5}=[1]", "tidset1{5}=[2]"), true, REGULATORS, "");
		// an expression file that is not there
		try {
			// The missing expression file is expected to surface as FileNotFoundException rather
			// than a dialog, since the shown createXML catches nothing itself.
			DISTILLERFrame.createXML(write(DISTILLER_ONE_SOURCE), new File(folder.getRoot(), "none").getPath(), "",
					"", "", "", reduced.getPath(), xml.getPath());
			fail("no error");
		} catch (FileNotFoundException e) {
			assertFalse(xml.exists());
		}
	}

	/**
	 * Passes motifIsDataSource1 as false and gives no GO or condition table; any dialog counts, so
	 * the only check is that no XML file exists.
	 */
	private void runToDialog(String distiller, boolean regulatorIsDataSource1, String regulators, String motifs)
			throws Exception {
		try {
			createXML(distiller, regulatorIsDataSource1, false, regulators, motifs, "", "");
			fail("no dialog shown");
		} catch (HeadlessException e) {
			assertFalse(xml.exists());
		}
	}

	/** Runs a good job to its final "XML for ViTraM is ready" dialog and parses the XML. */
	private Element run(String distiller, boolean regulatorIsDataSource1, boolean motifIsDataSource1,
			String regulators, String motifs, String go, String conditions) throws Exception {
		try {
			createXML(distiller, regulatorIsDataSource1, motifIsDataSource1, regulators, motifs, go, conditions);
			fail("no dialog shown");
		} catch (HeadlessException e) {
			// the final dialog
		}
		// The written file is parsed with JDOM's SAXBuilder, and its root element is summarised by
		// the callers.
		return new SAXBuilder().build(xml).getRootElement();
	}

	private void createXML(String distiller, boolean regulatorIsDataSource1, boolean motifIsDataSource1,
			String regulators, String motifs, String go, String conditions) throws Exception {
		// Set before every call because these are static fields, and a value from an earlier test
		// would otherwise carry over.
		DISTILLERFrame.regulatorIsDataSource1 = regulatorIsDataSource1;
		DISTILLERFrame.motifIsDataSource1 = motifIsDataSource1;
		DISTILLERFrame.createXML(write(distiller), write(EXPRESSION), write(regulators), write(motifs), write(go),
				write(conditions), reduced.getPath(), xml.getPath());
	}

	/** Writes the text to a new file and gives its path, or "" for an empty text. */
	private String write(String text) throws IOException {
		// An empty path is how createXML is told to skip an optional table, so empty text must not
		// become an empty file.
		if (text.isEmpty()) {
			return "";
		}
		File file = folder.newFile();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/** The element's name, attribute values, text and children, such as "gene 1 g3(property R1=3.5)". */
	private static String summary(Element element) {
		// Attribute names are dropped and only their values are kept, in the order JDOM returns
		// them, so expected strings depend on that order.
		StringBuilder text = new StringBuilder(element.getName());
		for (Object attribute : element.getAttributes()) {
			text.append(' ').append(((Attribute) attribute).getValue());
		}
		if (element.getTextTrim().length() > 0) {
			text.append('=').append(element.getTextTrim());
		}
		String separator = "(";
		for (Object child : element.getChildren()) {
			text.append(separator).append(summary((Element) child));
			separator = ", ";
		}
		// The closing parenthesis is added only when the first child opened one, so leaf elements
		// end with no parentheses.
		return element.getChildren().isEmpty() ? text.toString() : text.append(')').toString();
	}
}
