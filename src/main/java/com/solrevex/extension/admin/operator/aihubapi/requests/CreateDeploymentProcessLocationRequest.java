package com.solrevex.extension.admin.operator.aihubapi.requests;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * JSON Value object data class for a process locations path
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CreateDeploymentProcessLocationRequest {

	/**
	 * Data-generated equality covers both fields, so a Set of these drops pairs with identical
	 * path and processLocation.
	 */
	private String path;
	private String processLocation;
}
