/*
 * Names the endpoint kinds that RestUtility.getEndpointPath turns into server paths.
 */
package com.solrevex.extension.admin.rest;

public enum RequestPath {
	METRICS,
	JOBS,
	JOBS_STOP,
	JOBS_KILL,
	LOGS_JOBS,
	SCHEDULES,
	REPOSITORIES,
	GIT,
	INSTANCE,
	AUTH
}
