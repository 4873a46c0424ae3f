/*
 * Holds a schedule request: a cron expression plus a job with a location, a queue name and string
 * macros.
 */
package com.solrevex.extension.admin.operator.aihubapi.requests;

import java.util.HashMap;
import java.util.Map;

public class CreateScheduleRequest {

	public Job job;
	public String cronExpression;

	public static class Job {
		public Context context;
		public String location;
		public String queueName;
	}

	public static class Context {
		public Map<String, String> macros;

		public Context() {
			// Macros start as an empty map, so entries can be added at once.
			macros = new HashMap<>();
		}
	}
}
