/*
 * Renders rows of the background process list as labels with an icon and text. A process execution
 * shows its name, repository folder and scheduled time in small gray text, with an icon chosen by
 * execution state through ICON_MAP. Operator executions get a larger font, a wider indent and a
 * fixed icon. createProcessDisplayString can produce the process text either as HTML or as plain
 * text.
 */
package com.solrevex.extension.concurrency.gui.helper;

import com.solrevex.extension.concurrency.execution.OperatorBackgroundExecution;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.studio.concurrency.internal.util.BackgroundExecution;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecution;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecutionState;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecutionState.State;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 *
 * The Renderer for the process list.
 * This will render the different elements in the list and displays them according to the status they have.
 *
 */
public class ProcessListRenderer extends HoverListRenderer {

	private static final long serialVersionUID = 1L;
	private static final Icon PROCESS_PENDING_ICON = SwingTools.createIcon("16/clock.png");
	private static final Icon PROCESS_RUNNING_ICON = SwingTools.createIcon("16/media_play.png");
	private static final Icon PROCESS_STOPPED_ICON = SwingTools.createIcon("16/media_stop.png");
	private static final Icon PROCESS_FAILED_ICON = SwingTools.createIcon("16/sign_warning.png");
	private static final Icon PROCESS_DONE_ICON = SwingTools.createIcon("16/check.png");

	private static final Icon OPERATOR_RUNNING_ICON = SwingTools.createIcon("16/element_refresh.png");

	/**
	 * Maps each listed execution state to its icon; a state with no entry yields a null icon, and
	 * the row then shows no icon.
	 */
	private static final Map<State, Icon> ICON_MAP = new HashMap<>();


	/**
	 * Both fonts reuse the family of a default JLabel font, at 10 points for process rows and 12
	 * points for operator rows.
	 */
	private static final Font DEFAULT_FONT = new Font(new JLabel().getFont().getName(), Font.PLAIN, 10);
	private static final Color DEFAULT_COLOR = new Color(119, 119, 119);
	private static final Border DEFAULT_BORDER = new EmptyBorder(4, 12, 4, 0);

	private static final Font BIGGER_FONT = new Font(new JLabel().getFont().getName(), Font.PLAIN, 12);
	private static final Border BIGGER_BORDER = new EmptyBorder(3, 20, 3, 0);

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The pattern
	 * prints the full month name, a two-digit day, a four-digit year and 24-hour time.
	 */
	private static final ThreadLocal<DateFormat> DATE_FORMAT = new ThreadLocal<DateFormat>() {

		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("MMMMM dd, yyyy - HH:mm:ss");
		}
	};

	static {
		ICON_MAP.put(State.PENDING, PROCESS_PENDING_ICON);
		ICON_MAP.put(State.RUNNING, PROCESS_RUNNING_ICON);
		ICON_MAP.put(State.FINISHED, PROCESS_DONE_ICON);
		ICON_MAP.put(State.CANCELED, PROCESS_STOPPED_ICON);
		ICON_MAP.put(State.FAILED, PROCESS_FAILED_ICON);
	}




	public static String createProcessDisplayString(ProcessBackgroundExecution execution, boolean useHTML) {

		// The scheduled time is read as epoch milliseconds.
		String dateString = DATE_FORMAT.get().format(new Date(execution.getScheduledTime()));
		// Without a location the name falls back to a placeholder and the folder stays empty, so
		// the plain output is the placeholder, two spaces, then "@" and the date.
		String processName = "Unsaved process";
		if (execution.getLocation() != null) {
			processName = execution.getLocation().getName();
		}

		String location = "";
		if (execution.getLocation() != null) {
			// The "/name" segment is removed from the absolute path to leave the folder. For
			// example, "/repo/folder/proc" with name "proc" gives "/repo/folder". Only the matching
			// segment at the end of the path is removed; earlier ones stay.
			String absoluteLocation = execution.getLocation().getAbsoluteLocation();
			String nameSegment = "/" + processName;
			location = absoluteLocation.endsWith(nameSegment)
					? absoluteLocation.substring(0, absoluteLocation.length() - nameSegment.length())
					: absoluteLocation;
		}


		// Only the HTML form underlines the name in blue and separates it from the folder with
		// non-breaking spaces. The plain form joins name, folder and date with single spaces and "
		// @ ".
		if (useHTML) {
			return "<html>&nbsp;<span style='font-size: 12pt; color:blue; text-decoration:underline;'>"+processName+"</span>&nbsp;&nbsp;"+location+" @ "+dateString+"</html>";
		}else {
			return processName + " " + location + " @ " +dateString;
		}
	}

	@Override
	public Component getListCellRendererComponentHighlighted(JList<? extends Object> list, Object value, int index, boolean isSelected, boolean cellHasFocus, boolean isHovered) {
		// The same label renders every cell, so border, color and font are reset first and a
		// previous row's values for them do not carry over.
		setBorder(DEFAULT_BORDER);
		setForeground(DEFAULT_COLOR);
		setFont(DEFAULT_FONT);



		// Branches are tested in order and the first match wins, so operator executions get the
		// larger styling before the general BackgroundExecution branch can apply.
		if (value instanceof OperatorBackgroundExecution) {
			setBorder(BIGGER_BORDER);
			setFont(BIGGER_FONT);

			BackgroundExecution execution = (BackgroundExecution) value;

			this.setText(execution.getName());
			this.setIcon(OPERATOR_RUNNING_ICON);
		}else if (value instanceof ProcessBackgroundExecution) {
			ProcessBackgroundExecution execution = (ProcessBackgroundExecution) value;

			this.setText(createProcessDisplayString(execution, true));
			ProcessBackgroundExecutionState executionState = ((ProcessBackgroundExecution)value).getBackgroundExecutionState();
			this.setIcon(ICON_MAP.get(executionState.getState()));
		}else if (value instanceof BackgroundExecution) {
			BackgroundExecution execution = (BackgroundExecution) value;

			this.setText(execution.getName());
			this.setIcon(OPERATOR_RUNNING_ICON);
		}
		return this;
	}
}
