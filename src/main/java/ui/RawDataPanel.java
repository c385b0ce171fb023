/*
 * Shows one test's raw trial table next to a per-block summary compared with age and sex norms.
 * The constructor runs the analysis, builds a radio button for each block group, sets up the table
 * and draws the initial summary. Choosing a button calls showBlock, which points the table model
 * at that block and rebuilds the summary through recalcStats. showBlock removes the current
 * summary panel from statsTop before recalcStats adds the next one.
 */
package ui;

import data.Norms;
import data.SessionSettings;
import data.TestInfo;
import data.TestPattern;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import reports.Analysis;
import reports.Group;

import util.MeanVariance;

@SuppressWarnings("unchecked")
public class RawDataPanel extends JPanel {
	/**
	 * Sets the button order from top to bottom. Buttons are enabled from the start of this array,
	 * as many as the analysis returned.
	 */
	private static final Group[] blockGroups = {Group.T, Group.H1, Group.H2, Group.Q1, Group.Q2, Group.Q3, Group.Q4};

	private final Map<Group,Analysis> stats;
	private final RawDataTableModel rawDataTableModel;
	private final JPanel statsTop;
	/**
	 * Norm values keyed by measure, each array indexed by the same block number the table uses. It
	 * is null when loading the norms failed.
	 */
	private final Map<Norms,MeanVariance[]> norms;
	private final TestPattern pattern;

	/**
	 * The loop locates g in blockGroups, then b is replaced by g's enum ordinal, lowered by 4 for
	 * format 6 tests. That number selects the table block and indexes the norm arrays in
	 * recalcStats.
	 */
	private void showBlock(TestInfo test, Group g) {
		int b = 0;
		while (!blockGroups[b].equals(g))
			b++;
		b = blockGroups[b].ordinal();
		if (test.getFormat() == 6)
			b -= 4;
		rawDataTableModel.setBlock(b);
		// Drops the old summary panel. recalcStats adds the new one and revalidate lays it out.
		statsTop.remove(0);
		recalcStats(b, g);
		statsTop.revalidate();
	}
	@SuppressWarnings({"serial"})
	public RawDataPanel(final TestInfo test) {
		super(new BorderLayout());

		Map<Norms,MeanVariance[]> n;
		try {
			n = Norms.getNorms(test.isVisual(), test.getFormat(), test.getAge(), test.getSubject().isMale());
		} catch (IOException e) {
			n = null;
		}
		this.norms = n;

		Box blocks = Box.createVerticalBox();
		ButtonGroup blocksGroup = new ButtonGroup();
		boolean firstBlock = true;
		int numBlocks = 0;
		stats = Analysis.analyze(test, SessionSettings.DEFAULT_ANTICIPATORY_TIME);
		for (final Group g: blockGroups)  {
			// The action's name, g.name(), also serves as its action command, which showBlock
			// turns back into the Group with valueOf.
			JRadioButton block = new JRadioButton(new AbstractAction(g.name()) {
				public void actionPerformed(ActionEvent e) {
					showBlock(test, Group.valueOf(e.getActionCommand()));
				}
			});
			blocks.add(block);
			blocksGroup.add(block);
			// The first button, T, starts selected, matching the initial summary drawn below.
			if (firstBlock)
				block.setSelected(true);
			firstBlock = false;
			// Buttons are enabled for the first stats.size() groups in blockGroups order and
			// disabled after that; null stats disables all of them. For example, three analysed
			// groups enable T, H1 and H2, leave Q1 to Q4 off, and numBlocks ends at 3.
			if (stats == null || numBlocks == stats.size())
				block.setEnabled(false);
			else
				numBlocks++;
		}
		pattern = TestPattern.getForTest(test);

		rawDataTableModel = new RawDataTableModel(test, SessionSettings.DEFAULT_ANTICIPATORY_TIME);
		JTable table = new JTable(rawDataTableModel);
		table.getTableHeader().setReorderingAllowed(false);
		DefaultTableCellRenderer rightAlign = new DefaultTableCellRenderer();
		rightAlign.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
		DefaultTableCellRenderer centerAlign = new DefaultTableCellRenderer();
		centerAlign.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
		TableColumnModel colModel = table.getColumnModel();
		// The first two columns are narrow with capped widths, right and centre aligned; the third
		// gets only a preferred width.
		colModel.getColumn(0).setMaxWidth(40);
		colModel.getColumn(0).setPreferredWidth(40);
		colModel.getColumn(0).setCellRenderer(rightAlign);
		colModel.getColumn(1).setMaxWidth(80);
		colModel.getColumn(1).setPreferredWidth(80);
		colModel.getColumn(1).setCellRenderer(centerAlign);
		colModel.getColumn(2).setPreferredWidth(80);

		statsTop = new JPanel(new BorderLayout());
		// Draws the initial summary for T at block index numBlocks - 1. With no analysis that
		// index is -1 and recalcStats draws nothing.
		recalcStats(numBlocks - 1, Group.T);

		add(blocks, BorderLayout.WEST);
		add(new JScrollPane(table), BorderLayout.CENTER);
		add(statsTop, BorderLayout.EAST);
	}
	private void recalcStats(int block, Group g) {
		// Draws nothing when there is no analysis or the block index falls outside the analysis
		// count.
		if (stats == null || block < 0 || stats.size() <= block)
			return;
		Analysis analysis = stats.get(g);
		String normCorrectLabel = "";
		String normVarianceLabel = "";
		String normCommissionsLabel = "";
		String normOmissionsLabel = "";
		if (norms != null) {
			// Norm values are formatted to one decimal, like the summary values.
			normCorrectLabel = String.format("%.1f", norms.get(Norms.RESPONSE)[block].getMean());
			normVarianceLabel = String.format("%.1f", norms.get(Norms.VARIANCE)[block].getMean());
			MeanVariance[] commissionNorms = norms.get(Norms.COMMISSION);
			// Commission and omission norms are percentages scaled to the shown block's counts; for
			// example, 5.0% of 400 nontargets gives 20.0. Halves and quarters are cut as
			// RawDataTableModel cuts them.
			int targets = pattern.targets(block);
			int nontargets = (g == Group.T ? pattern.size() : g == Group.H1 || g == Group.H2
					? pattern.size() / 2 : pattern.sectionSize()) - targets;
			double normCommissions = commissionNorms[block].getMean() * nontargets / 100;
			normCommissionsLabel = String.format("%.1f", normCommissions);
			MeanVariance[] omissionNorms = norms.get(Norms.OMISSION);
			double normOmissions = omissionNorms[block].getMean() * targets / 100;
			normOmissionsLabel = String.format("%.1f", normOmissions);
		}
		// Three-column grid filled row by row with a label, this test's value and the norm. The
		// Ant and Mult rows have blank cells because they have no norm.
		JPanel statsPanel = new JPanel(new GridLayout(0, 3));
		statsPanel.add(new JLabel());
		statsPanel.add(new JLabel("Summary", SwingConstants.RIGHT));
		statsPanel.add(new JLabel("Norms", SwingConstants.RIGHT));
		statsPanel.add(new JLabel("RT:", SwingConstants.RIGHT));
		statsPanel.add(new JLabel(String.format("%.1f", analysis.getCorrectResponse().getMean()), SwingConstants.RIGHT));
		statsPanel.add(new JLabel(normCorrectLabel, SwingConstants.RIGHT));
		statsPanel.add(new JLabel("Var:", SwingConstants.RIGHT));
		// The Var row shows the standard deviation of correct responses.
		statsPanel.add(new JLabel(String.format("%.1f", analysis.getCorrectResponse().getStddev()), SwingConstants.RIGHT));
		statsPanel.add(new JLabel(normVarianceLabel, SwingConstants.RIGHT));
		statsPanel.add(new JLabel("Comm:", SwingConstants.RIGHT));
		statsPanel.add(new JLabel(Long.toString(analysis.getCommissionTimes().getResponseCount()), SwingConstants.RIGHT));
		statsPanel.add(new JLabel(normCommissionsLabel, SwingConstants.RIGHT));
		statsPanel.add(new JLabel("Om:", SwingConstants.RIGHT));
		statsPanel.add(new JLabel(Integer.toString(analysis.getOmission()), SwingConstants.RIGHT));
		statsPanel.add(new JLabel(normOmissionsLabel, SwingConstants.RIGHT));
		statsPanel.add(new JLabel("Ant:", SwingConstants.RIGHT));
		// Anticipatory count is target and nontarget anticipations added together.
		statsPanel.add(new JLabel(Integer.toString(analysis.getAnticipatoryNontarget() + analysis.getAnticipatoryTarget()), SwingConstants.RIGHT));
		statsPanel.add(new JLabel());
		statsPanel.add(new JLabel("Mult:", SwingConstants.RIGHT));
		statsPanel.add(new JLabel(Integer.toString(analysis.getMultiple()), SwingConstants.RIGHT));
		statsPanel.add(new JLabel());
		statsTop.add(statsPanel, BorderLayout.NORTH);
	}
}
