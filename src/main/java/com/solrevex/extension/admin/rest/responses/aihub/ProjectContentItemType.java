/*
 * Enumerates the two kinds of project content item: folders and files.
 */
package com.solrevex.extension.admin.rest.responses.aihub;

public enum ProjectContentItemType {
    FOLDER,
    FILE
}
