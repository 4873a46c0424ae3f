/*
 * Builds a read-only table for one deployment, under a label giving its name, model type and
 * active state. Model rows come from the deployment's model list in its order. For a monitoring
 * location, score counts and errors are looked up per model ID in the logging cache. A failure to
 * read the statistics or the models is logged, and the table is left without those values or rows.
 */
package com.solrevex.extension.mdm.gui.deployment;

import com.solrevex.extension.mdm.Deployment;
import com.solrevex.extension.mdm.Model;
import com.solrevex.extension.mdm.logging.MDMLogging;
import com.solrevex.tools.LogService;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Shows one deployment: its models in the deployment's order (active, challengers, inactive) with their status and,
 * for a monitored location, the number of logged scores and the error on the scores with actual values.
 */
public class DeploymentPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** The views of a deployment. */
	public enum Views {
		MODELS
	}

	/**
	 * Overriding isCellEditable keeps every cell read-only.
	 */
	private final DefaultTableModel models = new DefaultTableModel(new Object[] { "Model", "Status", "Author", "Scores", "Error" }, 0) {

		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	public DeploymentPanel(Deployment deployment, Views view) {
		super(new BorderLayout());
		add(new JLabel(deployment.getName() + " (" + deployment.getModelTypeAsString() + ", " + (deployment.isActive() ? "active" : "inactive") + ")"),
				BorderLayout.NORTH);
		add(new JScrollPane(new JTable(models)), BorderLayout.CENTER);
		// Empty maps are the default, so a location that is not monitoring, or a failed statistics
		// read, yields a score of 0 and no error for each model.
		Map<String, Number> scores = Collections.emptyMap();
		Map<String, Number> errors = Collections.emptyMap();
		try {
			if (deployment.getDeploymentLocation().isMonitoring()) {
				// If this lookup succeeds and the next one throws, the scores keep their values
				// while the errors stay empty.
				scores = MDMLogging.getInstance().getCache().getDeploymentStatistics(deployment);
				errors = MDMLogging.getInstance().getCache().getPerformanceStatistics(deployment);
			}
		} catch (Exception e) {
			LogService.getRoot().log(Level.WARNING, "Cannot read the logged scores: " + e.getMessage(), e);
		}
		try {
			List<Model> deployed = deployment.getModels();
			for (Model model : deployed) {
				// A model ID missing from the scores map shows 0, while a missing error stays
				// null. For example, with scores {m1=120} and no errors, m1 shows 120 and m2 shows
				// 0, both with no error.
				models.addRow(new Object[] { model.getName(), model.getStatus().getStatusText(), model.getAuthor(), scores.getOrDefault(model.getID(), 0),
						errors.get(model.getID()) });
			}
		} catch (Exception e) {
			// If reading the models fails partway through, the rows already added stay in the
			// table.
			LogService.getRoot().log(Level.WARNING, "Cannot read the models of the deployment: " + e.getMessage(), e);
		}
	}
}
