package com.solrevex.extension.concurrency.gui;

import com.solrevex.altair.license.StudioConstraintsManager;
import com.solrevex.core.license.ProductConstraintManager;
import com.solrevex.extension.concurrency.gui.partials.ButtonPanel;
import com.solrevex.extension.concurrency.gui.partials.ProcessList;
import com.solrevex.extension.concurrency.gui.partials.ResultList;
import com.solrevex.extension.professional.tools.ThreadParameterProvider;
import com.solrevex.gui.tools.ResourceDockKey;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.TransparentGlassPanePanel;
import com.solrevex.license.LicenseEvent;
import com.solrevex.license.LicenseManagerListener;
import com.solrevex.tools.I18N;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.RelativeDockablePosition;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

/**
 * 
 * A dockable for displaying {@link BackgroundExecution}s.
 * This view contains a {@link ButtonPanel} to manipulate how the {@link BackgroundExecution} should be displayed in
 * the {@link ProcessList}.
 * Further it contains on the right side a {@link ResultList}, which displays the {@link IOObject}s that resulted from
 * the {@link BackgroundExecution}.
 * 
 * 
 */
public class BackgroundExecutionProcessesView extends JSplitPane implements Dockable {

	/**
	 * The serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The dock key for {@link BackgroundExecutionProcessesView}
	 */
	public static final String BACKGROUND_PROCESS_MONITOR_DOCK_KEY = "background_executions";

	/**
	 * The ResourceDockKey to register this Dockable
	 */
	private ResourceDockKey resourceDockKey = new ResourceDockKey(BACKGROUND_PROCESS_MONITOR_DOCK_KEY);

	/**
	 * If the Dockable has less width than this it will turn its content belonging to the height.
	 * If it has more width than this it will turn its content belonging to the width.
	 */
	private static final int HORIZONTAL_MIN_WIDTH = 550;

	/**
	 * The ration between the ResultList and the ProcessList when the ProcessList displays on the left of the
	 * ResultList.
	 */
	private static final double PROCESSES_RESULT_RATIO = 0.6;

	/** Create Info ImageIcon */
	private static final ImageIcon INFO_ICON = SwingTools.createIcon("48/information.png");

	/**
	 * Register a {@link TransparentGlassPanePanel} as {@link JLayer}
	 */
	private final JLayer<JComponent> licenseLayer = new JLayer<>(this);
	/**
	 * Created in a field initializer, so it takes the split pane's background as it is at
	 * construction time.
	 */
	private final JPanel licenseMessage = new TransparentGlassPanePanel(BackgroundExecutionProcessesView.INFO_ICON,
			I18N.getGUIMessage("gui.action.run_process_in_background.not_allowed.html.tip"), this.getBackground(),
			1.0f);

	/**
	 * Switch the orientation of the {@link JSplitPane} and set the divider location.
	 * On horizontal orientation the ProcessList will be on the left with the ResultList on the right side.
	 * On vertical orientation this is vice versa.
	 */
	private final transient ComponentListener changeListener = new ComponentAdapter() {

		@Override
		public void componentResized(final ComponentEvent e) {
			// Wider than 550 px puts the lists side by side; 550 px or less stacks them. For
			// example, a width of 550 gives VERTICAL_SPLIT.
			int orientation = getWidth() > HORIZONTAL_MIN_WIDTH ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT;
			if (getOrientation() != orientation) {
				setOrientation(orientation);
			}
			// A proportional divider location applies only to the current size, so it is
			// re-applied on every resize.
			setDividerLocation(PROCESSES_RESULT_RATIO);
		}
	};

	/**
	 * Returns the dockable component for this Dockable
	 * @return the Dockable component
	 */
	public Component getComponent() {
		// The layer is docked instead of the split pane itself, so the glass pane can cover the
		// whole view.
		return licenseLayer;
	}

	/**
	 * Returns the DockKey of this Dockable
	 * @return the DockKey
	 */
	@Override
	public DockKey getDockKey() {
		return this.resourceDockKey;
	}

	/**
	 * Creates a BackgroundExecutionProcessesView and sets the dock location.
	 * Initializes the ButtonPanel, the ProcessList and the ResultList.
	 * Also register itself as ComponentListener.
	 */
	public BackgroundExecutionProcessesView() {
		resourceDockKey.putProperty("default_dockable_location", RelativeDockablePosition.BOTTOM_CENTER);

		setDividerLocation(PROCESSES_RESULT_RATIO);
		// Disabled so the divider cannot be dragged; its position always comes from
		// PROCESSES_RESULT_RATIO.
		setEnabled(false);
		setBorder(new EmptyBorder(0, 0, 0, 0));
		setDividerSize(1);


		JPanel leftPanel = new JPanel(new BorderLayout());
		JComponent resultPanel = new ResultList();
		add(JSplitPane.LEFT, leftPanel);
		add(JSplitPane.RIGHT, resultPanel);

		setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		addComponentListener(changeListener);

		JComponent buttonPanel = new ButtonPanel();
		leftPanel.add(buttonPanel, BorderLayout.NORTH);

		JComponent processesPanel = new ProcessList();
		leftPanel.add(processesPanel, BorderLayout.CENTER);

		licenseLayer.setGlassPane(licenseMessage);
		// An empty mouse listener makes the glass pane take mouse events, so clicks do not reach
		// the lists beneath it.
		licenseMessage.addMouseListener(new MouseAdapter() {
		});
		// prevent drops in the process panel if there is no license
		DropTargetListener dtl = new DropTargetAdapter() {

			@Override
			public void dragEnter(DropTargetDragEvent dtde) {
				dtde.rejectDrag();
			}

			@Override
			public void drop(DropTargetDropEvent dtde) {
				dtde.rejectDrop();
			}
		};
		// An active target with ACTION_NONE whose listener rejects every drag and drop. Drops on
		// the message never reach the process list.
		DropTarget disableDrop = new DropTarget(null, DnDConstants.ACTION_NONE, dtl, true);
		this.licenseMessage.setDropTarget(disableDrop);
		licenseMessage.setVisible(true);

		// Always checked once at construction. The listener below re-checks only for a SolreVex
		// license, when the active license changes or expires.
		verifyLicense();

		if (StudioConstraintsManager.isSolreVexLicense()) {
			ProductConstraintManager.INSTANCE.registerLicenseManagerListener(new LicenseManagerListener() {

				@Override
				public <S, C> void handleLicenseEvent(LicenseEvent<S, C> event) {
					if (event.getType() == LicenseEvent.LicenseEventType.ACTIVE_LICENSE_CHANGED
							|| event.getType() == LicenseEvent.LicenseEventType.LICENSE_EXPIRED) {
						verifyLicense();
					}
				}
			});
		}
	}

	/**
	 * Verifies the license and sets the glass pane for the process panel accordingly.
	 */
	private final void verifyLicense() {
		// Allowed with at least one parallel slot, or with any license other than a SolreVex
		// one. For example, a SolreVex license with 0 slots shows the message.
		boolean allowed = ThreadParameterProvider.getNumberOfAllowedParallelProcesses() > 0
				|| !StudioConstraintsManager.isSolreVexLicense();
		// A null glass pane removes the overlay.
		JPanel glassPane = allowed ? null : licenseMessage;
		licenseLayer.setGlassPane(glassPane);
		licenseMessage.setVisible(!allowed);
		// Repaints so the overlay change shows at once.
		repaint();
	}
}
