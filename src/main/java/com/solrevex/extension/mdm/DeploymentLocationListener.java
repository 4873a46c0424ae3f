package com.solrevex.extension.mdm;

/**
 * Told by the {@link DeploymentLocationManager} when a location is added, removed or becomes the default.
 */
public interface DeploymentLocationListener {

	void deploymentLocationAdded(DeploymentLocationManager manager, DeploymentLocation location);

	void deploymentLocationRemoved(DeploymentLocationManager manager, DeploymentLocation location);

	void deploymentLocationNewDefault(DeploymentLocationManager manager, DeploymentLocation location);
}
