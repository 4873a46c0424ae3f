/*
 * Runs a standalone check of a Graph API feed query. It builds a request for up to 100 feed
 * entries of one page with selected fields, prints the URL and the raw body, copies each entry's
 * fields into parallel lists, and prints the ids.
 */
package com.solrevex.extension.operator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

class Test {

    public static void main(String args[]) throws Exception{
        String idString="120786031306654";
        // The "(100){...}" part is URL-encoded so its parentheses, braces and commas reach the
        // server as part of the single "fields" value.
        String url="https://graph.facebook.com/v3.2/" + idString + "?fields=feed.limit" +
                URLEncoder.encode("(100){created_time,message,id,type,shares,status_type}")+
                "&access_token=YOUR_ACCESS_TOKEN";
        // toURI throws URISyntaxException if the assembled string is not a valid URI, which stops
        // main before any request is sent.
        System.out.println(new URL(url).toURI());
        HttpResponse<String> response = Unirest.get(url).header("Cache-Control", "no-cache").asString();

        JsonElement jel = new JsonParser().parse(response.getBody().toString());

        JsonObject job = jel.getAsJsonObject();
        // This is null when the reply has no "feed" key, and then the getAsJsonArray call below
        // throws a NullPointerException.
        JsonObject feed = job.getAsJsonObject("feed");

        System.out.println(url);
        System.out.println(response.getBody().toString());


        JsonArray feedData = feed.getAsJsonArray("data");

        int size = feedData.size();

        List<String> ids=new ArrayList<>();
        List<String> created_times=new ArrayList<>();
        List<String> messages=new ArrayList<>();
        List<String> types=new ArrayList<>();
        List<String> status_types=new ArrayList<>();
        List<String> share_counts=new ArrayList<>();

        for (int i=0; i<size; i++){
            JsonElement id=feedData.get(i).getAsJsonObject().get("id") ;
            JsonElement created_time=feedData.get(i).getAsJsonObject().get("created_time") ;
            // A missing message makes get return null, so getAsString throws. The catch below
            // keeps the entry with an empty message.
            String messageString="";
            try{
                JsonElement message=feedData.get(i).getAsJsonObject().get("message") ;
                messageString=message.getAsString();
            }
            catch (Exception e){
                System.out.println("No Messages");
            }

            JsonElement type=feedData.get(i).getAsJsonObject().get("type") ;
            JsonElement status_type=feedData.get(i).getAsJsonObject().get("status_type") ;
            // Shares default to "0" when the entry has no shares object or no count.
            String sharesString="0";
            try {
                JsonElement shares = feedData.get(i).getAsJsonObject().get("shares").getAsJsonObject().get("count");
                sharesString=shares.getAsString();
            }
            catch (Exception e){
                System.out.println("No Shares");
            }

            // An id, created_time, type or status_type that is missing throws here, with no catch,
            // and ends main.
            ids.add(id.getAsString());
            created_times.add(created_time.getAsString());
            messages.add(messageString);
            types.add(type.getAsString());
            status_types.add(status_type.getAsString());
            share_counts.add(sharesString);
        }
        System.out.println(ids);
    }

}
