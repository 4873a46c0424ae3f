/*
 * Marker type shared by the fix configuration classes; it declares no members.
 */
package com.solrevex.extension.datastructure.dataquality.backend.dto;

public interface FixConfigurationDto {
}
