/*
 * Turns a search-response JSON string into a list of SearchedItem objects numbered by their order.
 * It shows a short parsing-error toast when the status is not ok or the JSON is malformed, and it
 * still returns a list, which may be empty.
 */
package com.jalriza.mp3.video.play.free.download;

import android.widget.Toast;

import com.jalriza.mp3.video.play.free.R;
import com.jalriza.mp3.video.play.free.activities.MainActivity;
import com.jalriza.mp3.video.play.free.models.SearchedItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultParser {
    MainActivity activity;

    public SearchResultParser(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public SearchResultParser() {
    }

    public ArrayList<SearchedItem> parseSearchResults(String jsonResult) {
        ArrayList<SearchedItem> result = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonResult);
            // A missing status key throws and reaches the catch, while a status other than ok
            // gives an empty list.
            if (!jsonObject.getString("status").equals("ok")) {
                Toast.makeText(activity, activity.getString(R.string.parsing_error), Toast.LENGTH_SHORT).show();
            } else {
                JSONArray resultsJson = jsonObject.getJSONArray("items");
                int position = 0;
                for (int i = 0; i < resultsJson.length(); i++) {
                    SearchedItem model = SearchedItem.fromJSON(resultsJson.getJSONObject(i));
                    // position always equals i, so items are numbered 0, 1, 2 in response order.
                    model.setPosition(position++);
                    result.add(model);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Items parsed before a failing entry are kept, so a bad third item returns the first
            // two.
            Toast.makeText(activity, activity.getString(R.string.parsing_error), Toast.LENGTH_SHORT).show();
        }
        return result;
    }
}
