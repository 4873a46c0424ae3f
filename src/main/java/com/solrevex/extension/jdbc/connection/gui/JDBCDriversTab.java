/*
 * Lays out the driver parameters and the connection's driver files as grid rows. The driver combo
 * box is filled by scanning the connection's jar files and the studio's JDBC class path for driver
 * classes, and stays editable so a class that was not found can be typed. Adding a jar through the
 * file chooser updates the shown list and the model's library files and appends the classes found
 * in that jar alone. When the model is not editable the inputs are disabled and no add button is
 * shown.
 */
package com.solrevex.extension.jdbc.connection.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.components.ConnectionParameterLabel;
import com.solrevex.connection.gui.components.ConnectionParameterTextField;
import com.solrevex.connection.gui.components.InjectableComponentWrapper;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.extension.jdbc.connection.JDBCConnectionHandler;
import com.solrevex.extension.jdbc.connection.JDBCTools;
import com.solrevex.extension.jdbc.tools.jdbc.JDBCProperties;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

/**
 * The driver tab: the driver class (offered from the driver files found), the URL prefix and database separator, and
 * the connection's own driver files.
 */
class JDBCDriversTab extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Next free grid row; addRow uses and advances it, and the filler row takes the value left at
	 * the end.
	 */
	private int row;

	JDBCDriversTab(JDialog parent, ConnectionModel model) {
		super(new GridBagLayout());
		setBorder(AbstractConnectionGUI.DEFAULT_PANEL_BORDER);
		String type = JDBCConnectionHandler.INSTANCE.getType();

		// The list's own copy of the model's files; the add action updates both so they stay in
		// step.
		DefaultListModel<Path> files = new DefaultListModel<>();
		model.getLibraryFiles().forEach(files::addElement);

		ConnectionParameterModel driverClass = model.getParameter(JDBCConnectionHandler.GROUP_JDBC_DRIVER, JDBCConnectionHandler.PARAM_JDBC_DRIVER);
		// Offers the classes found when the tab opens; the editable box also takes a typed class
		// name.
		JComboBox<String> driverCombo = new JComboBox<>(driverClasses(model.getLibraryFiles()).toArray(new String[0]));
		driverCombo.setEditable(true);
		driverCombo.setEnabled(model.isEditable());
		if (driverClass != null) {
			// Selecting before the listener is added keeps this initial selection from being
			// written back to the parameter.
			driverCombo.setSelectedItem(driverClass.getValue());
			driverCombo.addActionListener(e -> driverClass.setValue((String) driverCombo.getSelectedItem()));
			addRow(new ConnectionParameterLabel(driverClass),
					AbstractConnectionGUI.addInformationIcon(new InjectableComponentWrapper(driverCombo, driverClass), type, driverClass, parent));
		}
		for (String key : new String[] { JDBCConnectionHandler.PARAM_JDBC_URL_PREFIX, JDBCConnectionHandler.PARAM_JDBC_SEPARATOR }) {
			ConnectionParameterModel parameter = model.getParameter(JDBCConnectionHandler.GROUP_JDBC_DRIVER, key);
			if (parameter != null) {
				ConnectionParameterTextField field = new ConnectionParameterTextField(parameter);
				// Disabled rather than hidden when the model is not editable.
				field.setEnabled(model.isEditable());
				addRow(new ConnectionParameterLabel(parameter),
						AbstractConnectionGUI.addInformationIcon(new InjectableComponentWrapper(field, parameter), type, parameter, parent));
			}
		}

		JPanel filePanel = new JPanel(new BorderLayout(5, 5));
		filePanel.add(new JList<>(files), BorderLayout.CENTER);
		if (model.isEditable()) {
			JButton add = new JButton(I18N.getGUILabel("connection.jdbc_connectors.add_driver_file"));
			add.addActionListener(e -> {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileFilter(new FileNameExtensionFilter("JDBC driver (*.jar)", "jar"));
				if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
					Path file = chooser.getSelectedFile().toPath();
					files.addElement(file);
					// Builds a new list instead of changing the one the model returned, then hands
					// it back through setLibraryFiles.
					List<Path> all = new ArrayList<>(model.getLibraryFiles());
					all.add(file);
					model.setLibraryFiles(all);
					// Scans only the new jar and adds the classes not already offered, so existing
					// choices keep their place.
					driverClasses(List.of(file)).stream()
							.filter(c -> ((DefaultComboBoxModel<String>) driverCombo.getModel()).getIndexOf(c) < 0)
							.forEach(driverCombo::addItem);
				}
			});
			filePanel.add(add, BorderLayout.SOUTH);
		}
		addRow(new JLabel(I18N.getGUILabel("connection.jdbc_connectors.driver_files")), filePanel);

		// The filler row takes all extra height, so the rows above stay packed at the top.
		GridBagConstraints glue = new GridBagConstraints();
		glue.gridy = row;
		glue.weighty = 1;
		add(new JLabel(), glue);
	}

	/** The driver classes in the given files and in the studio's JDBC driver files. */
	private static List<String> driverClasses(List<Path> libraryFiles) {
		// Insertion-ordered sets drop duplicate jars and class names while keeping the given files
		// ahead of the studio's driver class path.
		Set<File> jars = new LinkedHashSet<>();
		libraryFiles.stream().filter(Objects::nonNull).map(Path::toFile).forEach(jars::add);
		for (URL url : JDBCProperties.LIB_JDBC_CL.getURLs()) {
			try {
				// URLs that are not file locations throw here and are skipped.
				jars.add(Paths.get(url.toURI()).toFile());
			} catch (URISyntaxException | IllegalArgumentException e) {
				// not a file
			}
		}
		Set<String> classes = new LinkedHashSet<>();
		for (File jar : jars) {
			try {
				// A jar that cannot be read is logged at fine level and the scan goes on, so one
				// bad file still leaves the other jars' classes in the result.
				classes.addAll(JDBCTools.getJDBCDriver(jar));
			} catch (IOException e) {
				LogService.getRoot().log(Level.FINE, "Cannot read JDBC driver file " + jar, e);
			}
		}
		return new ArrayList<>(classes);
	}

	/**
	 * Like the basic tab's rows, but labels anchor north-west so they line up with the top of the
	 * taller file panel.
	 */
	private void addRow(JComponent label, JComponent editor) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = row;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 0, 10, 8);
		add(label, c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(editor, c);
		row++;
	}

	/** The values of this tab that a value provider may inject: driver class, URL prefix and separator. */
	static List<ConnectionParameterModel> getUsedParameter(ConnectionModel model) {
		List<ConnectionParameterModel> used = new ArrayList<>();
		for (String key : new String[] { JDBCConnectionHandler.PARAM_JDBC_DRIVER, JDBCConnectionHandler.PARAM_JDBC_URL_PREFIX,
				JDBCConnectionHandler.PARAM_JDBC_SEPARATOR }) {
			used.add(model.getParameter(JDBCConnectionHandler.GROUP_JDBC_DRIVER, key));
		}
		// Example: a model holding the driver class and URL prefix but no separator yields just
		// those two.
		used.removeIf(Objects::isNull);
		return used;
	}
}
