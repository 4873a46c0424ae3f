/*
 * Lets the user edit named repository subsets in a modal dialog and hands the result to the
 * RepositorySubsetManager when OK is pressed. At construction it copies the manager's subsets into
 * tmpSubsetConfiguration, one SubsetContainer per name. A container is either a LIST of
 * hand-picked names or a DYNAMIC expression whose matching names are recomputed. Every list is
 * kept in the order of allRepositoryNames. Selecting or typing a name in the combo box goes
 * through updateAndShowSubset, which renames the current entry if the text is new and then
 * installs that container's model in the right-hand list. Add and remove actions therefore edit
 * the container directly, and selectedSubset and selectedIndex say which entry they apply to.
 */
package com.solrevex.extension.subset.gui;

import com.solrevex.extension.subset.ContainsMatchingSet;
import com.solrevex.extension.subset.RepositorySubsetManager;
import com.solrevex.extension.subset.model.FilterType;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.repository.Repository;
import com.solrevex.tools.LogService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog class for the configuration of subsets of the SolreVex Studio repository.
 *
 */
public class RepositorySubsetConfigurationDialog extends ButtonDialog {

	/**
	 * changeUI shows REGEXP_ICON on the toggle button while a LIST subset is shown and FILTER_ICON
	 * while a DYNAMIC one is shown.
	 */
	private static final ImageIcon REGEXP_ICON = SwingTools.createIcon("16/"
			+ "function.png");
	private static final ImageIcon FILTER_ICON = SwingTools.createIcon("16/"
			+ "photographic_filters.png");

	/**
	 * These three buttons are enabled by changeUI only while the shown subset is of type LIST.
	 */
	private final JButton remAllReposBtn;
	private final JButton remRepoFromSubsetBtn;
	private final JButton addRepoToSubsetBtn;

	/**
	 * Holds the working state of one subset; listModel is the very model installed in the
	 * right-hand JList, so edits made there land in this container.
	 */
	private class SubsetContainer {

		private FilterType type;

		private DefaultListModel<String> listModel;

		private String filterString;

		SubsetContainer(FilterType type) {
			this(type, new DefaultListModel<>());
		}

		SubsetContainer(FilterType type, DefaultListModel<String> listModel) {
			this.listModel = listModel;
			// listModel must be assigned before setType, because a DYNAMIC type at once clears and
			// refills it.
			setType(type);
		}

		/**
		 * this(type) with DYNAMIC sees a null filterString and only clears the list; the given
		 * expression is applied after that.
		 */
		SubsetContainer(FilterType type, String dynamicExpression) {
			this(type);
			setFilterString(dynamicExpression);
		}

		FilterType getType() {
			return type;
		}

		void setType(FilterType type) {
			this.type = type;
			//keep the listModel up2date

			if (getType() == FilterType.DYNAMIC) {
				setFilterString(filterString);
			}
		}

		private void setFilterString(String filterString) {

			// The list is emptied before the input is checked, so blank or invalid input leaves an
			// empty list while the stored filterString keeps its previous value.
			listModel.clear();

			if (filterString == null || filterString.trim().isEmpty()) {
				return;
			}

			ContainsMatchingSet stringSet;
			try {
				stringSet = new ContainsMatchingSet(filterString);
			} catch (PatternSyntaxException e) {
				// a bad expression is refused: the last good one stays, the field shows why
				filterTextInput.setForeground(Color.RED);
				filterTextInput.setToolTipText(e.getDescription());
				return;
			}
			filterTextInput.setForeground(Color.BLACK);
			filterTextInput.setToolTipText(null);
			this.filterString = filterString;
			// Matches are collected by walking allRepositoryNames, so they appear in the dialog's
			// repository order.
			allRepositoryNames.stream().filter(stringSet::contains)
					.forEach(listModel::addElement);
		}

		DefaultListModel<String> getListModel() {
			return listModel;
		}

		String getFilterString() {
			return filterString;
		}

	}

	private final RepositorySubsetManager repositorySubsetManager;

	/**
	 * Holds names in the order the constructor received them; this order decides where names go in
	 * every subset list.
	 */
	private List<String> allRepositoryNames = new ArrayList<>();

	/**
	 * Working copy of all subsets keyed by name; the manager sees it only in storeData when OK is
	 * pressed.
	 */
	private final Map<String, SubsetContainer> tmpSubsetConfiguration = new HashMap<>();

	private transient Map<String, Icon> repoIcons;

	// selected values of subset on last change
	private String selectedSubset;

	/**
	 * Combo box position of selectedSubset, used to replace that item when the subset is renamed.
	 */
	private int selectedIndex;

	private JComboBox<String> subsetCombobox;

	/**
	 * Starts with a placeholder model until showSubset installs a container's model.
	 */
	private JList<String> repositorySubset = new JList<>(new DefaultListModel<>());

	private static final String NEW_SUBSET_NAME = "Enter name";

	/**
	 * The manager's current subset name when the dialog opened; ok asks the manager to show it
	 * again.
	 */
	private String currentRepoBrowserSubset;

	/**
	 * Set when the current browser subset is renamed in the combo box, so ok shows it under its
	 * new name.
	 */
	private String newCurrentRepoBrowserSubsetName = null;

	private final JButton toggleFilterTypeButton;

	private final JTextField filterTextInput = new JTextField();

	public RepositorySubsetConfigurationDialog(Window owner, RepositorySubsetManager repositorySubsetManager,
			List<Repository> allRepositoriesList) {
		super(owner, "repository_subset", Dialog.ModalityType.APPLICATION_MODAL);
		this.repositorySubsetManager = repositorySubsetManager;

		setLayout(new BorderLayout());
		setDefaultSize(1);
		setMinimumSize(getDefaultSize(1));
		setDefaultLocation();

		// Must run before the combo box is filled, since the combo box items are the keys of
		// tmpSubsetConfiguration.
		initFromData(allRepositoriesList);

		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new GridBagLayout());

		// the drop down with all subsets
		subsetCombobox = new JComboBox<>();
		subsetCombobox.setEditable(true);
		List<String> list = new ArrayList<>(tmpSubsetConfiguration.keySet());
		list.sort(String::compareToIgnoreCase);
		list.forEach(subsetCombobox::addItem);
		subsetCombobox.addActionListener(e -> {
			// Typing a new name into the editable combo box also arrives here; trim drops
			// surrounding spaces before the name is used as a key.
			String subsetName = String.valueOf(((JComboBox<?>) e.getSource()).getSelectedItem()).trim();
			updateAndShowSubset(subsetName);
		});

		JButton createNewSubset = new JButton(SwingTools.createIcon("16/plus.png"));
		createNewSubset.addActionListener(e -> {
			// create new subset
			String myNewSubsetName = checkSubsetName(NEW_SUBSET_NAME);
			int count = 1;
			while (contains(subsetCombobox.getModel(), myNewSubsetName)) {
				myNewSubsetName = NEW_SUBSET_NAME + " (" + count + ")";
				count++;
			}
			// Clearing selectedSubset keeps updateAndShowSubset from treating the new name as a
			// rename; getSubset then creates a fresh LIST container, as there is no current
			// container.
			selectedSubset = null;
			subsetCombobox.hidePopup();
			subsetCombobox.addItem(myNewSubsetName);
			// The text change fires the document listener, but with selectedSubset null no
			// existing subset is touched.
			filterTextInput.setText("");
			subsetCombobox.setSelectedItem(myNewSubsetName);
			subsetCombobox.getEditor().selectAll();
			subsetCombobox.requestFocusInWindow();
		});

		JButton removeSubset = new JButton(SwingTools.createIcon("16/minus.png"));
		removeSubset.addActionListener(e -> removeSubset(String.valueOf(subsetCombobox.getSelectedItem())));

		toggleFilterTypeButton = new JButton(REGEXP_ICON);
		toggleFilterTypeButton.setToolTipText("Toggle between list or input matching style");
		// LIST becomes DYNAMIC and DYNAMIC becomes LIST; with no current container, only a
		// relayout happens.
		toggleFilterTypeButton.addActionListener(e -> SwingTools.invokeLater(() -> {
			SubsetContainer subsetContainer = getSubsetContainer();
			if (subsetContainer != null && subsetContainer.getType() == FilterType.LIST) {
				subsetContainer.setType(FilterType.DYNAMIC);
				changeUIsetupForDynamicFilter();
				filterTextInput.requestFocusInWindow();
			} else if (subsetContainer != null && subsetContainer.getType() == FilterType.DYNAMIC) {
				subsetContainer.setType(FilterType.LIST);
				changeUIsetupForList();
			}
			revalidate();
			repaint();
		}));

		GridBagConstraints cgbc = new GridBagConstraints();
		cgbc.anchor = GridBagConstraints.NORTHWEST;
		cgbc.gridx = 0;
		cgbc.gridy = 0;
		cgbc.fill = GridBagConstraints.VERTICAL;
		cgbc.insets = new Insets(4, 16, 8, 16);
		contentPanel.add(new JLabel("All repositories"), cgbc);
		cgbc.gridx++;

		// The second increment leaves column 1 of the header row empty, so buttonPanel sits above
		// the subset list in column 2.
		cgbc.gridx++;
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 6));
		buttonPanel.add(toggleFilterTypeButton);
		buttonPanel.add(subsetCombobox);
		buttonPanel.add(createNewSubset);
		buttonPanel.add(removeSubset);

		contentPanel.add(buttonPanel, cgbc);

		// Stays hidden until a DYNAMIC subset is shown.
		filterTextInput.setVisible(false);
		filterTextInput.setColumns(20);
		filterTextInput.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				update();
			}

			// Each edit re-applies the whole text as the expression of the shown subset.
			private void update() {
				SubsetContainer sc = getSubsetContainer();
				if (sc != null) {
					sc.setFilterString(filterTextInput.getText());
				}
			}
		});
		String name = "Learn";
		if (!allRepositoriesList.isEmpty()) {
			// Takes at most five characters, and always one fewer than the full name. For example,
			// "Samples" gives "Sampl" and "abc" gives "ab".
			name = allRepositoriesList.get(0).getName().substring(0, Math.min(allRepositoriesList.get(0).getName()
					.length() - 1, 5));
		}
		SwingTools.setPrompt("Filter Repositories like '" + name + "'", filterTextInput);

		final JList<String> allRepositories = new JList<>(allRepositoryNames.toArray(new String[0]));

		final JPopupMenu contextMenu = new JPopupMenu();
		contextMenu.add(new AbstractAction("Add to all subsets") {
			@Override
			public void actionPerformed(ActionEvent e) {
				addToAllSubsets(allRepositories.getSelectedValuesList());
				contextMenu.setVisible(false);
			}
		});
		contextMenu.add(new AbstractAction("Remove from all subsets") {

			@Override
			public void actionPerformed(ActionEvent e) {
				removeFromAllSubsets(allRepositories.getSelectedValuesList());
				contextMenu.setVisible(false);
			}
		});
		allRepositories.setComponentPopupMenu(contextMenu);
		// The menu acts on every LIST subset, not only the shown one.
		allRepositories.setInheritsPopupMenu(false);

		allRepositories.setDragEnabled(true);
		// Both lists share this handler; each dropped name is added to the shown subset one at a
		// time.
		RepositoryNamesTransferHandler newHandler = new RepositoryNamesTransferHandler(reponame -> addToSubset(Collections
				.singletonList(reponame)));
		allRepositories.setTransferHandler(newHandler);
		allRepositories.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(final MouseEvent e) {
				// In DYNAMIC mode the list is computed from the expression, so clicks are
				// swallowed.
				if (getSubsetContainer() != null && getSubsetContainer().getType() == FilterType.DYNAMIC) {
					e.consume();
					return;
				}
				if (e.getButton() == MouseEvent.BUTTON3 || e.isPopupTrigger()) {
					// select the clicked item for the context menu
					int location = allRepositories.locationToIndex(e.getPoint());
					// A right-click on an item that is already selected keeps a multi-selection
					// for the context menu; otherwise only the clicked item is selected.
					boolean contained = Arrays.stream(allRepositories.getSelectedIndices()).anyMatch(indi -> indi == location);
					if (!contained) {
						allRepositories.setSelectedIndex(location);
						allRepositories.repaint();
					}
				} else if (e.getButton() == MouseEvent.BUTTON1) {
					if (e.getClickCount() == 2) {
						addToSubset(allRepositories.getSelectedValuesList());
					}
				}
			}
		});

		DefaultListCellRenderer listCellRenderer = new DefaultListCellRenderer() {

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				String repoName = (String) value;
				// A new label is built for each cell; the icon is looked up by name in repoIcons.
				JLabel label = new JLabel();
				label.setOpaque(true);
				label.setIcon(repoIcons.get(repoName));
				label.setText(repoName);

				if (isSelected) {
					label.setBackground(Colors.TEXT_HIGHLIGHT_BACKGROUND);
				} else {
					label.setBackground(Colors.TEXTFIELD_BACKGROUND);
				}
				label.setForeground(Colors.TEXT_FOREGROUND);
				label.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
				return label;
			}
		};
		allRepositories.setCellRenderer(listCellRenderer);
		ExtendedJScrollPane pane = new ExtendedJScrollPane(allRepositories);
		cgbc.gridx = 0;
		cgbc.weighty = 1;
		cgbc.weightx = .7;
		cgbc.fill = GridBagConstraints.BOTH;
		cgbc.gridy++;
		// The repository list goes into row 1, column 0 and takes a share of the spare width and
		// height.
		contentPanel.add(pane, cgbc);

		JPanel actionButtons = new JPanel();
		actionButtons.setLayout(new BoxLayout(actionButtons, BoxLayout.Y_AXIS));

		addRepoToSubsetBtn = new JButton(new ResourceAction(
				"repository_subset.dialog.add_repo_to_subset") {

			@Override
			public void actionPerformed(ActionEvent e) {
				addToSubset(allRepositories.getSelectedValuesList());
			}
		});
		addRepoToSubsetBtn.setPreferredSize(new Dimension(30, 30));
		actionButtons.add(addRepoToSubsetBtn);

		remRepoFromSubsetBtn =
				new JButton(new ResourceAction(
						"repository_subset.dialog.rem_repo_from_subset") {

					@Override
					public void actionPerformed(ActionEvent e) {
						removeFromSubset(repositorySubset.getSelectedValuesList());
					}
				});
		remRepoFromSubsetBtn.setPreferredSize(new Dimension(30, 30));
		actionButtons.add(remRepoFromSubsetBtn);

		remAllReposBtn = new JButton(new ResourceAction(
				"repository_subset.dialog.rem_all_repos_from_subset") {

			@Override
			public void actionPerformed(ActionEvent e) {
				clearSubset();
			}
		});
		remAllReposBtn.setPreferredSize(new Dimension(30, 30));
		actionButtons.add(remAllReposBtn);

		cgbc.gridx++;
		cgbc.fill = GridBagConstraints.VERTICAL;
		cgbc.weightx = 0;
		Insets insets = cgbc.insets;
		// The middle column of action buttons gets no side insets and, with weightx 0, doesn't
		// widen.
		cgbc.insets = new Insets(insets.top, 0, insets.bottom, 0);
		contentPanel.add(actionButtons, cgbc);

		cgbc.insets = insets;
		cgbc.gridx++;
		cgbc.weightx = .7;
		cgbc.fill = GridBagConstraints.BOTH;

		repositorySubset.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// Double-click removal applies only to LIST subsets, matching the disabled buttons
				// in DYNAMIC mode.
				if (getSubsetContainer() != null && getSubsetContainer().getType() == FilterType.LIST
						&& e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					removeFromSubset(repositorySubset.getSelectedValuesList());
				}
			}

		});
		repositorySubset.setCellRenderer(listCellRenderer);
		// Drops go onto an item, but addToSubset still places each name by repository order.
		repositorySubset.setDropMode(DropMode.ON);
		repositorySubset.setTransferHandler(newHandler);
		ExtendedJScrollPane pane2 = new ExtendedJScrollPane(repositorySubset);

		JPanel subsetPanel = new JPanel();
		subsetPanel.setLayout(new BorderLayout());
		subsetPanel.add(filterTextInput, BorderLayout.NORTH);
		subsetPanel.add(pane2, BorderLayout.CENTER);

		contentPanel.add(subsetPanel, cgbc);

		add(contentPanel, BorderLayout.CENTER);
		add(makeButtonPanel(new AbstractButton[] { makeOkButton(), makeCancelButton() }),
				BorderLayout.SOUTH);

		// With no default button, pressing Enter in the combo box editor or the filter field
		// doesn't trigger OK.
		getRootPane().setDefaultButton(null);
		pack();
		// Deferred so that selecting index 0 runs through the combo box listener after the dialog
		// is built.
		SwingTools.invokeLater(this::showFirstSubset);
	}

	private SubsetContainer getSubsetContainer() {
		// Returns null when no subset is selected.
		return tmpSubsetConfiguration.get(selectedSubset);
	}

	@Override
	protected void ok() {
		// The configuration is stored first, so the manager already knows any renamed subset when
		// asked to show it.
		storeData();
		try {
			repositorySubsetManager.showSubset((newCurrentRepoBrowserSubsetName != null ? newCurrentRepoBrowserSubsetName
					: currentRepoBrowserSubset));
		} catch (Exception e) {
			// A failure here is only logged; the dialog still closes with the data stored.
			LogService.getRoot().log(Level.INFO, "Could not update the Repository Browser shown tree", e);
		}
		super.ok();
	}

	/**
	 * Compares with equals; a null model or element counts as not contained.
	 */
	private boolean contains(ListModel<String> model, String element) {
		if (model == null || element == null) {
			return false;
		}
		for (int i = 0; i < model.getSize(); i++) {
			if (model.getElementAt(i).equals(element)) {
				return true;
			}
		}
		return false;
	}

	private void showFirstSubset() {
		if (subsetCombobox.getItemCount() > 0) {
			// Selecting index 0 fires the combo box listener, which shows that subset.
			subsetCombobox.setSelectedIndex(0);
		} else {
			selectedSubset = null;
			selectedIndex = -1;
		}
	}

	private void removeSubset(String item) {
		if (item != null) {
			// Removes the entry under selectedSubset, which normally matches the selected combo
			// box item.
			tmpSubsetConfiguration.remove(selectedSubset);
			subsetCombobox.removeItem(item);
		}
		showFirstSubset();
	}

	private void updateAndShowSubset(String subsetName) {
		subsetName = checkSubsetName(subsetName);

		// A name that isn't yet a key, typed while some subset is selected, renames that subset
		// rather than creating one.
		if (!tmpSubsetConfiguration.keySet().contains(subsetName) && selectedSubset != null) {
			// item added to or changed the combobox -> store it
			if (newCurrentRepoBrowserSubsetName == null && selectedSubset.equals(currentRepoBrowserSubset)
					|| (newCurrentRepoBrowserSubsetName != null && newCurrentRepoBrowserSubsetName.equals(selectedSubset))) {
				// Tracks the browser's subset through several renames. For example, "Work" renamed
				// to "Job" sets this to "Job", and a later rename of "Job" to "Jobs" matches the
				// second test and sets it to "Jobs".
				newCurrentRepoBrowserSubsetName = subsetName;
			}
			SubsetContainer subsetContainer = getSubsetContainer();

			// The same container moves to the new key, so its list and expression survive the
			// rename.
			tmpSubsetConfiguration.remove(selectedSubset);
			tmpSubsetConfiguration.put(subsetName, subsetContainer);
			// The old combo box item is replaced in place, keeping the position that selectedIndex
			// points to.
			subsetCombobox.removeItemAt(selectedIndex);
			subsetCombobox.insertItemAt(subsetName, selectedIndex);
		}
		showSubset(subsetName);
	}

	/**
	 * Clears the shown model, which is the current container's own list.
	 */
	private void clearSubset() {
		((DefaultListModel<?>) repositorySubset.getModel()).clear();
	}

	private void removeFromSubset(List<String> value) {
		if (value != null) {
			// Names not in the list are ignored by removeElement.
			value.forEach(((DefaultListModel<String>) repositorySubset.getModel())::removeElement);
		}
	}

	private void addToSubset(List<String> value) {
		if (value != null) {
			DefaultListModel<String> model = (DefaultListModel<String>) repositorySubset.getModel();
			// Names already present are skipped, and each new name is inserted where repository
			// order puts it.
			value.stream().filter(element -> !model.contains(element))
					.forEach(element -> model.insertElementAt(element, findPositionForElement(allRepositoryNames, model,
							element)));
		}
	}

	private void addToAllSubsets(List<String> repoNames) {
		if (repoNames != null) {
			// DYNAMIC subsets are skipped, since their lists come from the expression.
			tmpSubsetConfiguration.values().stream()
					.filter(value -> value.type != FilterType.DYNAMIC)
					.forEach(subsetContainer -> repoNames.stream().filter(element -> !subsetContainer.getListModel()
							.contains(element)).forEach(
									element -> subsetContainer
											.getListModel()
											.insertElementAt(
													element,
													findPositionForElement(allRepositoryNames, subsetContainer.getListModel(),
															element)))
					);
		}
	}

	private void removeFromAllSubsets(List<String> repoNames) {
		if (repoNames != null) {

			// Only LIST subsets are changed, each losing every given name it contains.
			tmpSubsetConfiguration.values().stream()
					.filter(sc -> sc.getType() != FilterType.DYNAMIC).forEach(subsetContainer -> repoNames.stream()
							.filter(element -> subsetContainer.getListModel()
									.contains(element))
							.forEach(subsetContainer.getListModel()::removeElement));
		}
	}

	/**
	 * Finds the position at which the element should be inserted into the target list, directly after the nearest
	 * preceding element of the original list that is contained in the target list.
	 *
	 * @param original
	 * 		The original list
	 * @param targetList
	 * 		the target list
	 * @param element
	 *        The element that should be inserted
	 * @return The position of the element in the new list
	 */
	static int findPositionForElement(List<String> original, ListModel<String> targetList, String element) {
		// A name not found in original gives -1, which falls through to the loop; the loop doesn't
		// run, so such names go to the front.
		final int index = original.indexOf(element);

		if (index == 0) {
			// it will go to beginning
			return 0;
		}
		// This shortcut also catches an empty original: -1 equals size-1, so the element is
		// appended.
		if (index == original.size() - 1) {
			// at the end
			return targetList.getSize();
		}
		// Walks back to the nearest earlier name the target already holds. For example, with
		// original [a,b,c,d], target [a,d] and element c, b is absent and a is at 0, so the result
		// is 1, giving [a,c,d].
		for (int i = index - 1; i >= 0; i--) {
			String prevElement = original.get(i);
			for (int k = 0; k < targetList.getSize(); k++) {
				if (targetList.getElementAt(k).equals(prevElement)) {
					return k + 1;
				}
			}
		}
		// no preceding element found in the target list
		return 0;
	}

	/**
	 * sorts the elements of the sortme list according to the occurences of those in the sortedCompleteList
	 *
	 * @param sortme
	 * @param sortedCompleteList
	 */
	private static void sort(DefaultListModel<String> sortme, List<String> sortedCompleteList) {
		if (sortme == null || sortedCompleteList == null) {
			return;
		}
		// The elements are copied out before clearing, because the model is refilled in place.
		Enumeration<String> elements = sortme.elements();
		// copy elements
		ArrayList<String> list = new ArrayList<>();
		while (elements.hasMoreElements()) {
			list.add(elements.nextElement());
		}
		// clear listmodel
		sortme.clear();
		// sort the elements
		list.forEach(element -> {
			// Each reinsertion lands after its nearest predecessor already placed, so the final
			// order follows sortedCompleteList.
			int positionForElement = findPositionForElement(sortedCompleteList, sortme, element);
			if (positionForElement == sortme.size()) {
				sortme.addElement(element);
			} else {
				sortme.insertElementAt(element, positionForElement);
			}
		});
	}

	private void initFromData(List<Repository> allRepositoriesList) {
		// repository names
		allRepositoriesList.forEach(x -> allRepositoryNames.add(x.getName()));

		// Icons of Repos, kept in a field so they don't need to be added to each individual subset
		repoIcons = new HashMap<>();
		// Icons are keyed by repository name and shared by both lists' renderer.
		allRepositoriesList
				.forEach(repo -> {
					Icon icon = repoIcons.put(repo.getName(), SwingTools.createIcon("16/" + repo.getIconName()));
				});
		// fill tmpSubsetConfiguration from given repos
		tmpSubsetConfiguration.clear();
		// Remembered so that ok can show the browser's subset again, possibly under a new name.
		currentRepoBrowserSubset = repositorySubsetManager.getCurrentSubsetName();
		Map<String, Set<String>> subsets = repositorySubsetManager.getSubsets();
		for (Map.Entry<String, Set<String>> entry : subsets.entrySet()) {
			SubsetContainer subset;
			// Expression subsets are recognised by their set type, and their expression is
			// reapplied against the current names.
			if (entry.getValue() instanceof ContainsMatchingSet) {
				subset = new SubsetContainer(FilterType.DYNAMIC, ((ContainsMatchingSet) entry.getValue()).getPart());
				tmpSubsetConfiguration.put(entry.getKey(), subset);
			} else {
				subset = new SubsetContainer(FilterType.LIST);
				tmpSubsetConfiguration.put(entry.getKey(), subset);
				// LIST contents come from the manager in whatever order it returns, and sort below
				// puts them into repository order.
				Arrays.stream(repositorySubsetManager.getRepositories(entry.getKey()))
						.forEach(subset.getListModel()::addElement);

			}
			// For DYNAMIC subsets the list is already in repository order, so this reordering
			// leaves it as it is.
			sort(subset.getListModel(), allRepositoryNames);
		}
	}

	private void storeData() {
		Map<String, Collection<String>> update = new HashMap<>();
		// Null containers are skipped and left out of the update.
		tmpSubsetConfiguration.forEach((k, v) -> {
			if (v == null) {
				return;
			}
			switch (v.getType()) {
				case DYNAMIC:
					// DYNAMIC subsets are stored as their expression, not as the names currently
					// matched.
					update.put(k, new ContainsMatchingSet(v.getFilterString()));
					break;
				case LIST:
					ArrayList<String> value = new ArrayList<>();
					// LIST subsets are copied in the order shown in the dialog.
					Arrays.stream(v.getListModel()
							.toArray()).forEach(s -> value.add((String) s));
					update.put(k, value);
					break;
				default:
					System.err.println("Unknown type " + v.getType() + " when storing data");
					break;
			}
		});
		// All subsets are handed to the manager in a single call.
		repositorySubsetManager.updateConfiguration(update);
	}

	private void showSubset(String subsetName) {
		subsetName = checkSubsetName(subsetName);
		final SubsetContainer subsetContainer = getSubset(subsetName);
		if (subsetContainer != null) {
			// selectedSubset is set before the deferred setText below, so the document listener
			// applies the text to this container.
			selectedSubset = subsetName;
			selectedIndex = subsetCombobox.getSelectedIndex();
			SwingTools.invokeLater(() -> {
				if (subsetContainer.getType() == FilterType.LIST) {
					changeUIsetupForList();
					repositorySubset.setModel(subsetContainer.getListModel());
				} else if (subsetContainer.getType() == FilterType.DYNAMIC) {
					changeUIsetupForDynamicFilter();
					// Setting the text re-applies the expression through the document listener; a
					// null expression clears the field.
					filterTextInput.setText(subsetContainer.getFilterString());
					repositorySubset.setModel(subsetContainer.getListModel());
				}
				revalidate();
				repaint();
			});
		}
	}

	private void changeUIsetupForList() {
		changeUI(true);
	}

	private void changeUIsetupForDynamicFilter() {
		changeUI(false);
	}

	private void changeUI(boolean isList) {
		filterTextInput.setVisible(!isList);
		toggleFilterTypeButton.setIcon(isList ? REGEXP_ICON : FILTER_ICON);
		addRepoToSubsetBtn.setEnabled(isList);
		remAllReposBtn.setEnabled(isList);
		remRepoFromSubsetBtn.setEnabled(isList);
		// Only the list case revalidates here, because hiding the field changes the panel's
		// layout.
		if (isList) {
			filterTextInput.getParent().revalidate();
		}
	}

	private String checkSubsetName(String subsetName) {
		if (RepositorySubsetManager.isReservedName(subsetName)) {
			// A reserved name gets a suffix. For example, a reserved name "X" becomes "X is
			// reserved".
			subsetName += " is reserved";
		}
		return subsetName;
	}

	private SubsetContainer getSubset(String subset) {
		if (subset == null) {
			return null;
		}
		if (!tmpSubsetConfiguration.containsKey(subset)) {
			// A missing entry is created with the type of the current subset, or LIST if there is
			// none.
			FilterType type = FilterType.LIST;
			//try to use the filter type of the current subset, if it is available and for all changes
			SubsetContainer subsetContainer = getSubsetContainer();
			if (subsetContainer != null) {
				type = subsetContainer.getType();
			}

			tmpSubsetConfiguration.put(subset, new SubsetContainer(type));
		}
		return tmpSubsetConfiguration.get(subset);
	}
}
