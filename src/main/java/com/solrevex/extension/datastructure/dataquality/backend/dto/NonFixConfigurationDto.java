/*
 * Empty implementation of the fix configuration marker type, holding no settings at all.
 */
package com.solrevex.extension.datastructure.dataquality.backend.dto;

public class NonFixConfigurationDto implements FixConfigurationDto {
}
