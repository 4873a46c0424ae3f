package com.solrevex.extension.iot.studio.gui.connection;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.gui.AbstractConnectionGUI;
import com.solrevex.connection.gui.DefaultConnectionGUI;
import com.solrevex.connection.gui.model.ConnectionModel;
import com.solrevex.connection.gui.model.ConnectionParameterGroupModel;
import com.solrevex.connection.gui.model.ConnectionParameterModel;
import com.solrevex.repository.RepositoryLocation;

import java.awt.Window;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;

/**
 * UI rules for AltairIot connection type. Ensure the existence of parameters for client_id and secret
 * with password field for client secret.
 */
public class AltairIotConnectionGUI extends DefaultConnectionGUI {

	/**
	 * Wrapper for passing the parameter visibility wrapper to the super method after their creation
	 * that the super method itself can't access.
	 */
	private static class VisibilityWrapperCreator {

		private JComponent component;
		private ConnectionParameterModel parameter;

		/**
		 * Creates a wrapper for a component and its support parameter.
		 *
		 * @param component Used component
		 * @param parameter Used parameter
		 */
		VisibilityWrapperCreator(JComponent component, ConnectionParameterModel parameter) {
			this.component = component;
			this.parameter = parameter;
		}

		/**
		 * Creates the wrapper or does nothing if the needed components around the result are missing.
		 */
		void run() {
			// The input only has a parent once the group component has been built; without one, or
			// with a non-JComponent parent, nothing is wrapped.
			if (component.getParent() instanceof JComponent) {
				AbstractConnectionGUI.visibilityWrapper((JComponent) component.getParent(), parameter);
			}
		}

	}

	// Hash set ensures no duplication.
	private Set<VisibilityWrapperCreator> visibilityWrapperCreators = new HashSet<>();

	public AltairIotConnectionGUI(Window parent, ConnectionInformation connection, RepositoryLocation location, boolean editable) {
		super(parent, connection, location, editable);
	}

	@Override
	public JComponent getComponentForGroup(ConnectionParameterGroupModel groupModel, ConnectionModel connectionModel) {
		// Missing parameters are added before the super call so that rows are built for all four
		// of them.
		addOrSetParameter(groupModel, "base_url");
		addOrSetParameter(groupModel, "client_id");
		// Password field needed for UI.
		addOrSetParameter(groupModel, "secret");
		addOrSetParameter(groupModel, "space_name");

		// Queued wrapper creators run only after the group component exists, when the input
		// components have been placed in their parents.
		JComponent result = super.getComponentForGroup(groupModel, connectionModel);
		visibilityWrapperCreators.forEach(c -> c.run());

		return result;
	}

	@Override
	protected JComponent getParameterLabelComponent(String type, ConnectionParameterModel parameter) {
		// Labels can be wrapped at once, unlike inputs, whose wrapper needs their parent.
		return visibilityWrapper(super.getParameterLabelComponent(type, parameter), parameter);
	}

	@Override
	protected JComponent getParameterInputComponent(String type, ConnectionParameterModel parameter) {
		JComponent result = super.getParameterInputComponent(type, parameter);
		// The wrapper is created later, once the component has been placed in its parent
		visibilityWrapperCreators.add(new VisibilityWrapperCreator(result, parameter));
		return result;
	}

	/**
	 * If a parameter value does not exist in the connection, add a default value.
	 * A non-existing parameter can occur due to a transition with new parameter(s) in place
	 * of existing parameter(s) when upgrading an extension.
	 *
	 * @param group elements for the connection information form
	 * @param paramName parameter to append to the group
	 */
	private void addOrSetParameter(ConnectionParameterGroupModel group, String paramName) {
		if (null == group.getParameter(paramName)) {
			// Only "secret" is stored encrypted. Parameters that already exist keep their values;
			// added ones start empty.
			boolean isEncrypted = "secret".equals(paramName);
			group.addOrSetParameter(paramName, "", isEncrypted, null, Boolean.TRUE);
		}
	}

}
