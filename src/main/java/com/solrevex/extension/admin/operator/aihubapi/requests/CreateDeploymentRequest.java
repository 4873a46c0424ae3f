/*
 * Holds the fields for creating a deployment, with Lombok generating accessors, constructors and a
 * builder.
 */
package com.solrevex.extension.admin.operator.aihubapi.requests;

import java.util.HashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * JSON Value object data class for creating a deployment request
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CreateDeploymentRequest {
	private String deploymentName;
	private boolean continuous;
	/**
	 * The builder uses a sleep of 1 when the caller sets none.
	 */
	@Builder.Default
	private Long sleep = 1L;
	/**
	 * This has no builder default, so it stays null unless set.
	 */
	private Set<CreateDeploymentProcessLocationRequest> processLocations;
	@Builder.Default
	private Set<String> additionalLocations = new HashSet<>(0);
}
