/*
 * Shows how a migration ended: a large success icon, a status label with an optional icon, and a
 * scrollable list of entries that need attention. setMigrationResult fills these on the Swing
 * event thread and stores the project id that the "open project" link uses. The list holds FAILED
 * entries first, then RENAMED ones. When the list is empty it is hidden and the success icon shows
 * instead. If the browser cannot be opened, the desktop provider calls setBrowserOpenFailed, which
 * puts the URL in a text area at the bottom of the content panel; the next result removes that
 * area again.
 */
package com.solrevex.extension.saas_migration.migrationgui.cards;

import com.solrevex.extension.saas_migration.migration.dto.MigrationResult;
import com.solrevex.extension.saas_migration.migration.utils.ConfigReader;
import com.solrevex.extension.saas_migration.migrationgui.Wizard;
import com.solrevex.extension.saas_migration.migrationgui.cards.provider.SolreVexDesktopProvider;
import com.solrevex.extension.saas_migration.migrationgui.cards.renderer.ResultListCellRenderer;
import com.solrevex.extension.saas_migration.migrationgui.tools.Colors;
import com.solrevex.extension.saas_migration.migrationgui.tools.CommonComponents;
import com.solrevex.extension.saas_migration.migrationgui.tools.Fonts;
import com.solrevex.extension.saas_migration.migrationgui.tools.ImageTools;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Communicates the results and failures of the migration
 */
public class MigrationResultCard extends AbstractCard {

	/**
	 * Receives setBrowserOpenFailed as its callback; its click count is reset each time
	 * setMigrationResult is called.
	 */
	private final SolreVexDesktopProvider desktopProvider = new SolreVexDesktopProvider(this::setBrowserOpenFailed);
	private JList<Map.Entry<String, MigrationResult.Result>> list;
	private JScrollPane verticalScrollbar;
	private JLabel successLarge;
	private Icon failed;
	private Icon warning;
	private JLabel status;
	/**
	 * Written on the event thread by setMigrationResult and read by the link's click handler; it
	 * stays null until a non-null result arrives.
	 */
	private final AtomicReference<String> projectId = new AtomicReference<>();
	private JPanel contentPanel;
	/**
	 * The browser-fallback panel currently added at SOUTH, or null; it is kept so a later failure
	 * or result can remove it from the container.
	 */
	private JPanel southPanel;

	/**
	 * @param wizard the wizard this card is a part of
	 */
	public MigrationResultCard(Wizard wizard) {
		super(wizard);
	}

	@Override
	void initContentPanel(JPanel contentPanel) {
		this.contentPanel = contentPanel;
		contentPanel.setLayout(new BorderLayout());
		JPanel innerContentPanel = new JPanel();
		innerContentPanel.setBackground(Color.WHITE);
		contentPanel.add(innerContentPanel, BorderLayout.CENTER);

		innerContentPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// GridBagLayout copies the constraints on each add, so the same object is reused and
		// changed before the scroll pane is added.
		c.insets.top = 12;
		list = new JList<>();


		int iconSize = 42;
		failed = ImageTools.createSVGImageIcon("img/cross-circle.svg", iconSize, iconSize);
		// A grey check is shown when entries were only renamed and none failed.
		warning = ImageTools.createSVGImageIcon("img/check-circle-grey.svg", iconSize, iconSize);
		status = CommonComponents.createBigLabel("");
		successLarge = ImageTools.createSVGImageComponent("img/check-circle.svg", 54, 54);
		// REMAINDER gives each component its own row, stacking the icon, status and list
		// vertically.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1.0;
		innerContentPanel.add(successLarge, c);
		innerContentPanel.add(status, c);

		list.setCellRenderer(new ResultListCellRenderer());
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		Fonts.setRegularFont(list);
		list.setFont(list.getFont().deriveFont(10.0F));

		verticalScrollbar = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		verticalScrollbar.setBackground(Color.WHITE);
		verticalScrollbar.setViewportBorder(BorderFactory.createEmptyBorder());
		verticalScrollbar.setBorder(BorderFactory.createLineBorder(Colors.RM_BORDER_GRAY));
		c.insets.top = 18;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		innerContentPanel.add(verticalScrollbar, c);
		// Must run last, because it uses status, successLarge and verticalScrollbar, which are
		// created above.
		setNoResult();
	}

	@Override
	void initButtonPanel(JPanel buttonPanel) {
		JButton cancel = CommonComponents.createStyledButton(I18N.getGUILabel("saas_migration.migration_dialog.finish.label"));
		cancel.addActionListener(e -> getWizard().dispose());
		buttonPanel.add(cancel);
		JLabel hyperlink = new JLabel(I18N.getGUILabel("saas_migration.migration_dialog.open_project.label"));
		hyperlink.setForeground(Colors.RM_DARK_BLUE);
		hyperlink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		hyperlink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A click before any result has supplied a project id hides the link instead of
				// opening a page.
				if (projectId.get() == null) {
					hyperlink.setVisible(false);
					return;
				}
				// No separator is inserted between the configured base URL and "projects/".
				String url = ConfigReader.INSTANCE.readOnce().getProjectCatalogFrontendUrl() + "projects/" + projectId.get();
				try {
					desktopProvider.browse(new URI(url));
				} catch (IOException | URISyntaxException e1) {
					LogService.getRoot().log(Level.SEVERE, e1, () -> "Open link failed: " + url);
				}
			}
		});
		buttonPanel.add(hyperlink);

		JButton logoutButton = CommonComponents.createSecondaryStyledButton(I18N.getGUILabel("saas_migration.migration_dialog.logout.label"));
		logoutButton.addActionListener(e -> {
			// Clears the stored login before closing the wizard.
			LoginCard.clearLogin();
			getWizard().dispose();
		});
		buttonPanel.add(logoutButton);
	}

	private void setBrowserOpenFailed(URI uri) {
		LogService.getRoot().severe(() -> "We could not open your Browser, please visit this URL manually:\n" + uri);
		System.out.println(uri);
		// The panel is built inside invokeLater, so this callback can be called from any thread.
		SwingUtilities.invokeLater(() -> {
			JPanel workaround = new JPanel(new GridBagLayout());
			workaround.setBackground(Color.WHITE);
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = GridBagConstraints.REMAINDER;
			JTextArea area = CommonComponents.createStyledTextArea();
			area.setLineWrap(true);
			area.setText(uri.toString());
			JLabel infoLabel = CommonComponents.createLabel(I18N.getGUILabel("saas_migration.migration_dialog.browser_not_open.label"));
			workaround.add(infoLabel, c);
			workaround.add(area, c);
			// BorderLayout does not remove the old child when a new one is added at SOUTH, so the
			// previous fallback panel is removed explicitly to keep just one.
			if (southPanel != null) {
				contentPanel.remove(southPanel);
			}
			southPanel = workaround;
			contentPanel.add(southPanel, BorderLayout.SOUTH);
			// Revalidate and repaint are needed so the changed children are laid out and drawn.
			contentPanel.revalidate();
			contentPanel.repaint();
		});
	}

	/**
	 * Communicates {@link MigrationResult}
	 * @param result the result to communicate
	 */
	public void setMigrationResult(MigrationResult result) {
		desktopProvider.resetClickCount();
		SwingUtilities.invokeLater(() -> {
			// A new result clears any browser-fallback text. The field is not reset, and removing
			// a component that is no longer a child does nothing.
			if (southPanel != null) {
				contentPanel.remove(southPanel);
				contentPanel.revalidate();
				contentPanel.repaint();
			}
			// A null result shows the "no results" state; projectId keeps its previous value.
			if (result == null) {
				setNoResult();
				return;
			}
			projectId.set(result.getProjectId());
			// Only FAILED and RENAMED entries are listed, with failures first. For example, 3
			// succeeded, 1 failed and 2 renamed give a list of 3 with the failure at the top.
			ArrayList<Map.Entry<String, MigrationResult.Result>> failures =
					result.getResults().entrySet().stream().filter(e -> e.getValue().getResultState() == MigrationResult.ResultState.FAILED).collect(Collectors.toCollection(ArrayList::new));
			failures.addAll(result.getResults().entrySet().stream().filter(e -> e.getValue().getResultState() == MigrationResult.ResultState.RENAMED).collect(Collectors.toList()));
			// The model reads the local list directly; nothing changes that list after this point.
			list.setModel(new AbstractListModel<Map.Entry<String, MigrationResult.Result>>() {
				@Override
				public int getSize() {
					return failures.size();
				}

				@Override
				public Map.Entry<String, MigrationResult.Result> getElementAt(int i) {
					return failures.get(i);
				}
			});
			verticalScrollbar.setVisible(!failures.isEmpty());
			successLarge.setVisible(failures.isEmpty());
			Icon icon;
			String title;
			// No entries gives "done" with no status icon, because the large check is shown. Only
			// renamed entries (getFailedResults empty) give the grey icon. Any failure gives the
			// cross icon.
			if (failures.isEmpty()) {
				icon = null;
				title = I18N.getGUILabel("saas_migration.migration_dialog.migration_done.label");
			} else {
				if (result.getFailedResults().isEmpty()) {
					icon = warning;
					title = I18N.getGUILabel("saas_migration.migration_dialog.migration_renamed.label");
				} else {
					icon = failed;
					title = I18N.getGUILabel("saas_migration.migration_dialog.migration_some_not.label");
				}
			}
			status.setIcon(icon);
			status.setText(title);
		});

	}

	/**
	 * Hides both the large icon and the list, leaving only the "no results" text.
	 */
	private void setNoResult() {
		status.setText(I18N.getGUILabel("saas_migration.migration_dialog.no_results.label"));
		successLarge.setVisible(false);
		status.setIcon(null);
		verticalScrollbar.setVisible(false);
	}

}
