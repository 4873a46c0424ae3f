/*
 * Immutable pair of a group name and a privilege string, one entry in a project's permission list;
 * neither value is validated.
 */
package com.solrevex.extension.admin.operator.aihubapi.requests;

public class ProjectPermissionRequest {

    private final String groupName;
    private final String privilege;

    public ProjectPermissionRequest(String groupName, String privilege) {
        this.groupName = groupName;
        this.privilege = privilege;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getPrivilege() {
        return privilege;
    }

}
