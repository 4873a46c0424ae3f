package com.solrevex.extension.nosql.gui.mongodb;

import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.tools.I18N;

import java.awt.event.ActionEvent;

/**
 * The action used to toggle the URL mode
 *
 */
public class ToggleURLModeAction extends ResourceAction {

	private final transient ConnectionParameterModel useManualUrlParameter;
	private final boolean useConnectionString;
	private final String text;
	private final String activeText;
	private final boolean selected;
	private final transient ConnectionParameterGroupModel baseGroup;

	/**
	 * The constructor which decides based on the use_connection_string flag, if this action
	 * toggles to the connection string mode or to the instance mode
	 *
	 * @param model
	 * 		the connection model
	 * @param useConnectionString
	 * 		to decide, if this is an instance mode or url mode
	 */
	ToggleURLModeAction(ConnectionModel model, boolean useConnectionString) {
		super(useConnectionString ? "connection.mongodb.connection_string" : "connection.mongodb.instance");
		baseGroup = model.getParameterGroup("basic");
		this.useManualUrlParameter = baseGroup.getParameter("use_connection_string");
		this.useConnectionString = useConnectionString;
		text = getValue(NAME).toString();
		activeText = I18N.getGUIMessage("gui.action.connection.url.active.label", text);
		// Registered before SWING_SELECTED_KEY is set below, so the initial selection already
		// switches the label between text and activeText.
		addPropertyChangeListener(evt -> {
			if ("SwingSelectedKey".equals(evt.getPropertyName())) {
				putValue(NAME, Boolean.TRUE.equals(evt.getNewValue()) ? activeText : text);
			}
		});
		// Selected when this action's mode matches the stored flag; any stored value other than
		// "true" counts as instance mode.
		selected = useConnectionString == Boolean.parseBoolean(useManualUrlParameter.getValue());
		// In a read-only model only the currently active option stays enabled.
		setEnabled(model.isEditable() || selected);
		putValue(SWING_SELECTED_KEY, selected);
		if(selected){
			// Applies the enabled states of host, port and connection string for the mode already
			// stored; the event argument is not used.
			loggedActionPerformed(null);
		}
	}

	@Override
	protected void loggedActionPerformed(ActionEvent e) {
		// With a read-only flag the selection is put back to its construction-time state.
		if (!useManualUrlParameter.isEditable()) {
			putValue(SWING_SELECTED_KEY, selected);
		}
		useManualUrlParameter.setValue(String.valueOf(useConnectionString));
		baseGroup.getParameter("instance_host").setEnabled(!useConnectionString);
		baseGroup.getParameter("instance_port").setEnabled(!useConnectionString);
		baseGroup.getParameter("connection_string").setEnabled(useConnectionString);
	}
}
