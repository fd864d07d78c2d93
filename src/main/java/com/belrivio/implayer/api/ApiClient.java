package com.belrivio.implayer.api;

import com.belrivio.implayer.no.Subtitle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests to the providers and mapping of their answers to the models.
 */
public class ApiClient {

    /**
     * Maps an OpenSubtitles REST search answer (an array of hits) to subtitles: SubDownloadLink,
     * SubFileName and LanguageName (SubLanguageID when there is no name). Hits without a download
     * link are skipped.
     */
    public static List<Subtitle> parseSubtitles(JSONArray hits) throws JSONException {
        List<Subtitle> subtitles = new ArrayList<>();
        for (int i = 0; i < hits.length(); i++) {
            JSONObject hit = hits.getJSONObject(i);
            String link = hit.optString("SubDownloadLink", "");
            if (link.isEmpty()) {
                continue;
            }
            String language = hit.optString("LanguageName", "");
            if (language.isEmpty()) {
                language = hit.optString("SubLanguageID", "");
            }
            subtitles.add(new Subtitle(link, hit.optString("SubFileName", ""), language));
        }
        return subtitles;
    }
}
