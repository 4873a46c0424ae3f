package com.solrevex.extension.operator;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.solrevex.tools.ParameterService;
import com.solrevex.tools.config.AbstractConfigurable;

import java.io.IOException;

/**
 * A Facebook connection (type "FB", parameter "access_token") and the Graph API requests made with it. The Graph
 * address is the setting {@value #PROPERTY_GRAPH_URL}, else the Graph API's own.
 */
public class FBConfigurable extends AbstractConfigurable {

	public static final String PROPERTY_GRAPH_URL = "solrevex.facebook.graph_url";

	private static final String DEFAULT_GRAPH_URL = "https://graph.facebook.com/v3.2";

	/** Mode 3: the fields of a post with the total of each reaction type, each under its own alias. */
	private static final String POST_WITH_REACTIONS = "type,id,created_time,message,shares,link,reactions.summary(total_count),"
			+ "reactions.type(LIKE).summary(total_count).limit(0).as(like),reactions.type(LOVE).summary(total_count).limit(0).as(love),"
			+ "reactions.type(WOW).summary(total_count).limit(0).as(wow),reactions.type(HAHA).summary(total_count).limit(0).as(haha),"
			+ "reactions.type(SAD).summary(total_count).limit(0).as(sad),reactions.type(ANGRY).summary(total_count).limit(0).as(angry),"
			+ "reactions.type(THANKFUL).summary(total_count).limit(0).as(thankful)";

	public FBConfigurable() {}

	@Override
	public String getTypeId() {
		return FBConfigurator.TYPE_ID;
	}

	/** The Graph API address, without a trailing slash. */
	public static String getGraphUrl() {
		String url = ParameterService.getParameterValue(PROPERTY_GRAPH_URL);
		return url == null || url.isEmpty() ? DEFAULT_GRAPH_URL : url;
	}

	/** The Graph object's JSON as the mode asks for it (3: a post with its reaction totals). */
	public String connect(String token, String objectId, int mode) throws UnirestException, IOException {
		if (mode != 3) {
			throw new IllegalArgumentException("Unknown request mode: " + mode);
		}
		HttpResponse<String> response = Unirest.get(getGraphUrl() + "/" + objectId).queryString("fields", POST_WITH_REACTIONS)
				.queryString("access_token", token).header("cache-control", "no-cache").asString();
		if (response.getStatus() >= 400) {
			throw new IOException("The Graph API answered " + response.getStatus() + ": " + response.getBody());
		}
		return response.getBody();
	}
}
