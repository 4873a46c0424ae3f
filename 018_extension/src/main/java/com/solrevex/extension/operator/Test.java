/*
 * Standalone main that sends one Graph API request for a fixed post, asking in a single query for
 * the post fields and, through aliased reactions.type(...) sub-queries, the total for each
 * reaction type. It parses the reply, prints the last link segment as an object id and then prints
 * each value; any failure, such as a missing key, only prints a stack trace.
 */
package com.solrevex.extension.operator;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;

import java.util.ArrayList;

import org.json.JSONObject;

public class Test {
	public static void main(String[] args) {
		//a request to get both post values and its reactions
		try {
			// Each reactions.type(X).summary(total_count).limit(0).as(name) part asks for no
			// individual reactions, only the summary, under the alias name; that is why like, love
			// and the rest are read below as top-level keys holding summary.total_count.
			HttpResponse<String> response = Unirest.get("https://graph.facebook.com/v2.11/1429396877304650_2014151778829154?fields=type,id,created_time,message,shares,link,reactions.summary(total_count),reactions.type(LIKE).summary(total_count).limit(0).as(like),reactions.type(LOVE).summary(total_count).limit(0).as(love),reactions.type(WOW).summary(total_count).limit(0).as(wow),reactions.type(HAHA).summary(total_count).limit(0).as(haha),reactions.type(SAD).summary(total_count).limit(0).as(sad),reactions.type(ANGRY).summary(total_count).limit(0).as(angry),reactions.type(THANKFUL).summary(total_count).limit(0).as(thankful)&access_token=YOUR_ACCESS_TOKEN")
					.header("cache-control", "no-cache")
					.asString();
			
			
			JSONObject obj1 = new JSONObject(response.getBody());
			
			
			ArrayList<String> link = new ArrayList<>();
			ArrayList<String> shares = new ArrayList<>();
			ArrayList<String> reactions = new ArrayList<>();
			ArrayList<String> like = new ArrayList<>();
			ArrayList<String> love = new ArrayList<>();
			ArrayList<String> wow = new ArrayList<>();
			ArrayList<String> haha = new ArrayList<>();
			ArrayList<String> sad = new ArrayList<>();
			ArrayList<String> angry = new ArrayList<>();
			ArrayList<String> thankful = new ArrayList<>();
			ArrayList<String> message = new ArrayList<>();
			ArrayList<String> createdTime = new ArrayList<>();
			
		
			String id1 = "";
			String link1 = obj1.getString("link");
			// This is the same extraction FindReactions uses for video posts: the last non-empty
			// path segment of the link.
			String[] temp = link1.split("/");
			String objectId = temp[temp.length-1];
			System.out.println("Object Id - "+objectId);
			
			
			// Unlike the operator, a post without a shares object makes this line throw, so none
			// of the values get printed.
			String shares1 = obj1.getJSONObject("shares").getString("count");
			String reactions1 = obj1.getJSONObject("reactions").getJSONObject("summary").getString("total_count");
			
			
			String like1 = obj1.getJSONObject("like").getJSONObject("summary").getString("total_count");
			
			String love1 = obj1.getJSONObject("love").getJSONObject("summary").getString("total_count");
			String wow1 = obj1.getJSONObject("wow").getJSONObject("summary").getString("total_count");
			String haha1 = obj1.getJSONObject("haha").getJSONObject("summary").getString("total_count");
			String sad1 = obj1.getJSONObject("sad").getJSONObject("summary").getString("total_count");
			String angry1 = obj1.getJSONObject("angry").getJSONObject("summary").getString("total_count");
			String thankful1 = obj1.getJSONObject("thankful").getJSONObject("summary").getString("total_count");
			
			
			String message1 = obj1.getString("message");
			String createdTime1 = obj1.getString("created_time");
			id1 = obj1.getString("id");
		
			System.out.println(shares1);
			System.out.println(link1);
			System.out.println(reactions1);
			System.out.println(like1);
			System.out.println(love1);
			System.out.println(wow1);
			System.out.println(haha1);
			System.out.println(sad1);
			System.out.println(angry1);
			System.out.println(thankful1);
			System.out.println(message1);
			System.out.println(createdTime1);
			System.out.println(id1);
		
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
