/*
 * Sets one group's read, write and execute permissions on one or more remote repository entries,
 * while passing the data on its ports through unchanged. doWork first resolves the main entry and
 * any additional locations into RemoteEntry objects. For each entry it then rewrites the
 * access-rights list and reads it back to confirm the change. Permission choices are category
 * labels mapped to AccessFlag strings through a static table. When all three are "Ignore", the
 * group's rule is removed instead of stored.
 */
package com.solrevex.extension.admin.operator;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.DummyPortPairExtender;
import com.solrevex.operator.ports.PortPairExtender;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeRepositoryLocation;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.repository.AccessFlag;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationType;
import com.solrevex.repository.internal.remote.RemoteEntry;
import com.solrevex.repository.internal.remote.model.AccessRights;
import com.solrevex.tools.PasswordInputCanceledException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This operator is used to edit the access rights of a given repository entry.
 *
 */
public class EditAccessRights extends Operator {

	private static final String PARAMETER_ENTRY = "entry";
	private static final String PARAMETER_ADDITIONAL_ENTRIES = "additional_entries";
	private static final String PARAMETER_GROUP = "group";
	private static final String PARAMETER_READ = "read";
	private static final String PARAMETER_WRITE = "write";
	private static final String PARAMETER_EXECUTE = "execute";

	/**
	 * Order matters: index 0 is the default of all three category parameters and the value
	 * equalsDefaultPermissions checks for.
	 */
	private static final String[] PERMISSIONS = {"Ignore", "Grant", "Reject"};
	/**
	 * Maps each label in PERMISSIONS to the string form of its AccessFlag, which is what
	 * AccessRights stores and what validation compares against.
	 */
	private static final Map<String, String> ACCESS_FLAGS = new HashMap<>(3);

	static {
		ACCESS_FLAGS.put(PERMISSIONS[0], AccessFlag.IGNORE.toString());
		ACCESS_FLAGS.put(PERMISSIONS[1], AccessFlag.GRANT.toString());
		ACCESS_FLAGS.put(PERMISSIONS[2], AccessFlag.REJECT.toString());
	}

	/**
	 * Whatever arrives on the "through" inputs is copied to the matching outputs, so the operator
	 * can sit inside a process chain.
	 */
	private final PortPairExtender throughPorts = new DummyPortPairExtender("through", getInputPorts(),
			getOutputPorts());

	/**
	 * See {@link Operator#Operator(OperatorDescription)}.
	 */
	public EditAccessRights(OperatorDescription description) {
		super(description);

		// Starting the extender creates its first port pair, and the rule lets metadata flow from
		// each input to its output.
		throughPorts.start();
		getTransformer().addRule(throughPorts.makePassThroughRule());
	}

	@Override
	public void doWork() throws OperatorException {
		// Pass input through
		throughPorts.passDataThrough();

		// Resolving every location before the loop means a bad location fails the run before any
		// entry is changed.
		List<RemoteEntry> entries = lookUpEntries();

		String group = getParameterAsString(PARAMETER_GROUP);
		String read = getParameterAsString(PARAMETER_READ);
		String write = getParameterAsString(PARAMETER_WRITE);
		String execute = getParameterAsString(PARAMETER_EXECUTE);
		// The stop check lets a long list be cancelled between entries. Entries already handled
		// keep their new rights.
		for (RemoteEntry entry : entries) {
			checkForStop();
			try {
				updateAccessRights(entry, group, read, write, execute);
				// Reading the rights back confirms the repository applied them. A mismatch raises
				// a UserError.
				validateAccessRights(entry, group, read, write, execute);
			} catch (RepositoryException | PasswordInputCanceledException e) {
				throw new UserError(this, e, "admin.editing_access_rights_failed", entry.getPath());
			}
		}

	}

	private List<RemoteEntry> lookUpEntries() throws UserError, ProcessStoppedException {
		List<RepositoryLocation> locations = new ArrayList<>();
		locations.add(getParameterAsRepositoryLocationData(PARAMETER_ENTRY, DataEntry.class));

		String additionalEntries = getParameterAsString(PARAMETER_ADDITIONAL_ENTRIES);
		if (additionalEntries != null) {
			// Splits the enumeration string into one location string per list item.
			for (String entry : ParameterTypeEnumeration.transformString2List(additionalEntries)) {
				RepositoryLocation location = RepositoryLocation.getRepositoryLocationData(entry, this, DataEntry.class);
				locations.add(location);
			}
		}

		List<RemoteEntry> entries = new ArrayList<>(locations.size());
		for (RepositoryLocation location : locations) {
			checkForStop();
			// With type UNKNOWN, the location can resolve as data or as folder: locateData is
			// tried first, then locateFolder, so folders can be edited too.
			location.setLocationType(RepositoryLocationType.UNKNOWN);
			Object o;
			try {
				o = location.locateData();
				if (o == null) {
					o = location.locateFolder();
				}
			} catch (RepositoryException e) {
				throw new UserError(this, e, "302", location, e.getMessage());
			}
			// Neither data nor a folder exists at this location.
			if (o == null) {
				throw new UserError(this, "301", location);
			}

			// Only remote entries carry access rights, so any other entry type is refused.
			if (!(o instanceof RemoteEntry)) {
				throw new UserError(this, "admin.unsupported_entry", location);
			}

			entries.add((RemoteEntry) o);
		}
		return entries;
	}

	private void updateAccessRights(RemoteEntry entry, String group, String read, String write, String execute)
			throws RepositoryException, PasswordInputCanceledException {
		// Works on a copy with every existing rule for the group removed, so the group ends with
		// at most one rule. Example: group "analysts" with read Grant and the others Ignore drops
		// the old analysts rules and adds one with GRANT, IGNORE, IGNORE.
		List<AccessRights> rights = new ArrayList<>(entry.getAccessRights());
		rights.removeIf(right -> group.equals(right.getGroup()));

		if (!equalsDefaultPermissions(read, write, execute)) {
			AccessRights groupRights = new AccessRights();
			groupRights.setGroup(group);
			groupRights.setRead(ACCESS_FLAGS.get(read));
			groupRights.setWrite(ACCESS_FLAGS.get(write));
			groupRights.setExecute(ACCESS_FLAGS.get(execute));

			rights.add(groupRights);
		}
		// The whole list, including other groups' untouched rules, is written back in one call.
		entry.setAccessRights(rights);
	}

	private void validateAccessRights(RemoteEntry entry, String group, String read, String write, String execute)
			throws RepositoryException, PasswordInputCanceledException, UserError {
		List<AccessRights> rights = new ArrayList<>(entry.getAccessRights());

		// For non-default permissions, one rule for the group must carry exactly the three
		// requested flags. For all-Ignore, no rule for the group may remain.
		if (!equalsDefaultPermissions(read, write, execute)) {
			boolean match = false;
			for (AccessRights groupRights : rights) {
				if (group.equals(groupRights.getGroup())) {
					if (ACCESS_FLAGS.get(read).equals(groupRights.getRead()) &&
							ACCESS_FLAGS.get(write).equals(groupRights.getWrite()) &&
							ACCESS_FLAGS.get(execute).equals(groupRights.getExecute())) {
						match = true;
						break;
					}
				}
			}

			if (!match) {
				throw new UserError(this, "admin.editing_access_rights_failed", entry.getLocation());
			}
		} else {
			for (AccessRights groupRights : rights) {
				if (group.equals(groupRights.getGroup())) {
					throw new UserError(this, "admin.editing_access_rights_failed", entry.getLocation());
				}
			}
		}
	}

	/**
	 * True only when all three permissions are "Ignore", the case where the group gets no rule at
	 * all.
	 */
	private boolean equalsDefaultPermissions(String read, String write, String execute) {
		String ignore = PERMISSIONS[0];
		return ignore.equals(read) && ignore.equals(write) && ignore.equals(execute);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = new ArrayList<>();

		types.add(new ParameterTypeRepositoryLocation(PARAMETER_ENTRY, "Entry to modify.",
				true, true, false));

		// Each list item is itself a repository location, edited the same way as the main entry.
		types.add(new ParameterTypeEnumeration(PARAMETER_ADDITIONAL_ENTRIES, "Additional entries to modify.",
				new ParameterTypeRepositoryLocation(PARAMETER_ENTRY, "Entry to modify.",
						true, true, true), false));

		types.add(new ParameterTypeString(PARAMETER_GROUP, "The group name.", false));

		// Each permission defaults to index 0, "Ignore".
		types.add(new ParameterTypeCategory(PARAMETER_READ, "The read permission.", PERMISSIONS, 0));
		types.add(new ParameterTypeCategory(PARAMETER_WRITE, "The write permission.", PERMISSIONS, 0));
		types.add(new ParameterTypeCategory(PARAMETER_EXECUTE, "The execution permission.", PERMISSIONS, 0));

		return types;
	}


}
