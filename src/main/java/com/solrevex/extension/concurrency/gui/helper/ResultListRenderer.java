/*
 * Renders the mixed rows of the result list. These include bold headline rows for a process's
 * output or an operator's tasks, subtask rows, data tables, other result objects, errors, running
 * executions and operator stack entries. Each row is a single label whose text, icon, font and
 * border depend on the value's type. Types are tested in a fixed order, so the first matching
 * branch wins. Stack entries look backwards through the list with isAfterSubtask to decide whether
 * they sit under a subtask and need a deeper indent.
 */
package com.solrevex.extension.concurrency.gui.helper;

import com.solrevex.datatable.DataTable;
import com.solrevex.extension.concurrency.execution.OperatorBackgroundExecution;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.studio.concurrency.internal.util.BackgroundExecution;
import com.solrevex.studio.concurrency.internal.util.ProcessBackgroundExecution;
import com.solrevex.studio.concurrency.internal.util.ProcessExecutionStackEntry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 *
 * The Renderer for the result list.
 * This will render the different elements in the list and displays them accordingly.
 *
 */
public class ResultListRenderer extends HoverListRenderer {

	private static final long serialVersionUID = 1L;

	private static final Icon OPERATOR_TASK_RUNNING_ICON = SwingTools.createIcon("16/checkbox_unchecked.png");
	private static final Icon OPERATOR_TASK_QUEUED_ICON = SwingTools.createIcon("16/checkbox.png");
	private static final Icon OPERATOR_RUNNING_ICON = SwingTools.createIcon("16/element_refresh.png");

	private static final Icon FAILED_ICON = SwingTools.createIcon("16/sign_warning.png");
	private static final Icon RESULT_ICON = SwingTools.createIcon("16/plug_lan.png");
	private static final Icon TABLE_ICON = SwingTools.createIcon("16/table.png");
	private static final Icon INFORMATION_ICON = SwingTools.createIcon("16/information.png");
	private static final Icon OPERATOR_ICON = SwingTools.createIcon("16/element_selection.png");

	private static final Border DEFAULT_BORDER = new EmptyBorder(4, 12, 4, 0);

	private static final Font DEFAULT_FONT = new Font(new JLabel().getFont().getName(), Font.PLAIN, 12);
	private static final Font HEADLINE_FONT = new Font(new JLabel().getFont().getName(), Font.BOLD, 12);
	private static final Border HEADLINE_BORDER = new EmptyBorder(6, 12, 4, 0);

	@Override
	public Component getListCellRendererComponentHighlighted(JList<? extends Object> list, Object value, int index, boolean isSelected, boolean cellHasFocus, boolean isHovered) {
		// Border and font are reset on every call because the same label renders each cell.
		setBorder(DEFAULT_BORDER);
		setFont(DEFAULT_FONT);

		// Subtasks are tested first. The stack entries that follow them get the deeper indent.
		if (value instanceof OperatorBackgroundExecution.OperatorBackgroundTask) {
			OperatorBackgroundExecution.OperatorBackgroundTask task = (OperatorBackgroundExecution.OperatorBackgroundTask)value;
			// Apply count 3 gives "Subtask 3". Started tasks get one checkbox icon and tasks not
			// yet started get the other.
			setText("<html>Subtask " + task.applyCount);
			if (task.getState().isStarted()) {
				setIcon(OPERATOR_TASK_RUNNING_ICON);
			}else {
				setIcon(OPERATOR_TASK_QUEUED_ICON);
			}
		}else if (value instanceof ProcessBackgroundExecution){
			// Headline rows take the list's own background and are drawn non-opaque, in black bold
			// text with no icon and a taller top border.
			this.setBackground(list.getBackground());
			this.setOpaque(false);

			ProcessBackgroundExecution execution = (ProcessBackgroundExecution) value;
			isSelected = false;


			setForeground(Color.BLACK);
			setIcon(null);
			setFont(HEADLINE_FONT);
			setBorder(HEADLINE_BORDER);

			String processName = "Unsaved process";
			if (execution.getLocation() != null) {
				processName = execution.getLocation().getName();
			}
			// For example "Process Output (proc)", or "Process Output (Unsaved process)" when the
			// execution has no location.
			this.setText("Process Output ("+processName+")");
		}else if (value instanceof OperatorBackgroundExecution){
			this.setBackground(list.getBackground());
			this.setOpaque(false);

			com.solrevex.Process execution = ((OperatorBackgroundExecution) value).getParentProcess();
			isSelected = false;


			setForeground(Color.BLACK);
			setIcon(null);
			setFont(HEADLINE_FONT);
			setBorder(HEADLINE_BORDER);

			// The operator headline names the operator and its parent process, with a placeholder
			// when the process has no repository location, e.g. "Op Tasks (Unsaved process)".
			String processName = "Unsaved process";
			if (execution.getRepositoryLocation() != null) {
				processName = execution.getRepositoryLocation().getName();
			}

			this.setText(((OperatorBackgroundExecution) value).getParentOperatorName()+" Tasks ("+processName+")");
		}else if (value instanceof DataTable) {
			DataTable table = (DataTable)value;
            this.setText("<html>&nbsp;<span style='font-size: 12pt; color:blue; text-decoration:underline;'>" + table.getName() + " (");
            // The label shows the table name with its size, so a table with 100 rows and 5 columns
            // reads "name (100x5)", underlined in blue.
            StringBuilder builder = new StringBuilder();
			builder.append("<html>&nbsp;<span style='font-size: 12pt; color:blue; text-decoration:underline;'>");
			builder.append(table.getName());
			builder.append(" (");
			builder.append(table.getNumberOfRows());
            builder.append("x");
            builder.append(table.getNumberOfColumns());
            builder.append(")");
            builder.append("</span></html>");
            this.setText(builder.toString());
            this.setIcon(TABLE_ICON);
		} else if (value instanceof IOObject) {
			IOObject object = (IOObject) value;
			StringBuilder builder = new StringBuilder();
			builder.append("<html>&nbsp;<span style='font-size: 12pt; color:blue; text-decoration:underline;'>");
			// Other results are named by RendererService from their class, with the object's
			// source appended in parentheses when it has one.
			builder.append(RendererService.getName(((IOObject) value).getClass()));
			if (object.getSource() != null)  {
				builder.append(" (");
				builder.append(object.getSource());
				builder.append(")");
			}
			builder.append("</span></html>");
            this.setText(builder.toString());
			// RendererService supplies a type-specific icon, and RESULT_ICON is the fallback when
			// it has none.
			Icon resultIcon = RendererService.getIcon(object.getClass());
            if (resultIcon != null) {
            	setIcon(resultIcon);
            }else {
                this.setIcon(RESULT_ICON);
            }
		} else if(value instanceof ProcessStoppedException) {
			Throwable throwable = (ProcessStoppedException)value;
			this.setText(throwable.getLocalizedMessage());
			this.setIcon(INFORMATION_ICON);
		}else if(value instanceof Throwable) {
			Throwable throwable = (Throwable)value;
			this.setText(throwable.getLocalizedMessage());
			this.setIcon(FAILED_ICON);
		}else if (value instanceof BackgroundExecution) {
			BackgroundExecution execution = (BackgroundExecution) value;

			this.setText(execution.getName());
			this.setIcon(OPERATOR_RUNNING_ICON);
		}else if (value instanceof ProcessExecutionStackEntry) {
			// Stack entries below a subtask are indented 30 pixels instead of the default 12.
			if(isAfterSubtask(list, index)) {
				this.setBorder(new EmptyBorder(3, 30, 3, 0));
			}
			ProcessExecutionStackEntry entry = (ProcessExecutionStackEntry)value;

			// Shows the operator name, then its apply count and runtime string in brackets, such
			// as "Op [2, ...]".
			this.setText(entry.getOperatorName()+" ["+entry.getOperatorApplyCount()+", "+entry.getRuntimeAsString()+"]");
			this.setIcon(OPERATOR_ICON);
		}
		return this;
	}

	/**
	 * Scans upward from the row above index. Finding a subtask first means true; reaching a
	 * process or operator headline, or the top of the list, means false. For [headline, Subtask 1,
	 * entry, entry], both entries find the subtask and are indented, while an entry directly under
	 * a headline is not.
	 */
	private static boolean isAfterSubtask(JList<? extends Object> list, int index) {
		for (int i = index - 1; i >= 0; i--) {
			Object previous = list.getModel().getElementAt(i);
			if (previous instanceof OperatorBackgroundExecution.OperatorBackgroundTask) {
				return true;
			}
			if (previous instanceof ProcessBackgroundExecution || previous instanceof OperatorBackgroundExecution) {
				return false;
			}
		}
		return false;
	}
}
