// Small replacement for the YouTube Data API calls that the app makes (search, playlistItems,
// videos, channels, playlists), computed from a videos data file: filtered by channel, playlist,
// ids or query, paged by maxResults and pageToken (the offset of the page's first video).
package stubserver;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class YouTubeApi {

    private final JSONObject data;

    YouTubeApi(String json) throws JSONException {
        data = new JSONObject(json);
    }

    /**
     * The answer to a request whose path ends in the API method's name.
     */
    JSONObject answer(Uri uri) throws JSONException {
        String method = uri.getLastPathSegment();
        if ("search".equals(method)) {
            // Search results are always sorted newest first and the order parameter is ignored;
            // the real search method sorts by relevance unless order asks otherwise.
            return page(search(uri.getQueryParameter("channelId"), uri.getQueryParameter("q")), uri, true);
        } else if ("playlistItems".equals(method)) {
            return page(playlistVideos(uri.getQueryParameter("playlistId")), uri, false);
        } else if ("videos".equals(method)) {
            JSONArray items = new JSONArray();
            for (JSONObject video : byIds(data.getJSONArray("videos"), uri.getQueryParameter("id"))) {
                // Each video carries only contentDetails.duration and statistics.viewCount,
                // whatever the part parameter names, while the real API returns exactly the parts
                // listed in part.
                items.put(new JSONObject().put("kind", "youtube#video").put("id", video.getString("id"))
                        .put("contentDetails", new JSONObject().put("duration", video.getString("duration")))
                        .put("statistics", new JSONObject().put("viewCount", video.getString("viewCount"))));
            }
            return new JSONObject().put("items", items);
        } else if ("channels".equals(method) || "playlists".equals(method)) {
            String kind = "channels".equals(method) ? "youtube#channel" : "youtube#playlist";
            JSONArray items = new JSONArray();
            for (JSONObject type : byIds(data.getJSONArray(method), uri.getQueryParameter("id"))) {
                items.put(new JSONObject().put("kind", kind).put("id", type.getString("id"))
                        .put("snippet", new JSONObject().put("title", type.getString("title"))));
            }
            return new JSONObject().put("items", items);
        }
        return null;
    }

    private static List<JSONObject> byIds(JSONArray all, String ids) throws JSONException {
        List<String> wanted = Arrays.asList(ids != null ? ids.split(",") : new String[0]);
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (wanted.contains(all.getJSONObject(i).getString("id"))) {
                found.add(all.getJSONObject(i));
            }
        }
        return found;
    }

    /**
     * A channel's videos or the videos whose title holds the query, newest first.
     */
    private List<JSONObject> search(String channelId, String query) throws JSONException {
        JSONArray all = data.getJSONArray("videos");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject video = all.getJSONObject(i);
            boolean matches = channelId != null ? channelId.equals(video.getString("channelId"))
                    : query != null && video.getString("title").toLowerCase().contains(query.toLowerCase());
            if (matches) {
                found.add(video);
            }
        }
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return b.optString("publishedAt").compareTo(a.optString("publishedAt"));
            }
        });
        return found;
    }

    private List<JSONObject> playlistVideos(String playlistId) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject playlist : byIds(data.getJSONArray("playlists"), playlistId)) {
            JSONArray ids = playlist.getJSONArray("videos");
            for (int i = 0; i < ids.length(); i++) {
                found.addAll(byIds(data.getJSONArray("videos"), ids.getString(i)));
            }
        }
        return found;
    }

    /**
     * One page of videos as search items (id.videoId) or playlist items (snippet.resourceId).
     */
    private static JSONObject page(List<JSONObject> videos, Uri uri, boolean searchItems) throws JSONException {
        String token = uri.getQueryParameter("pageToken");
        String max = uri.getQueryParameter("maxResults");
        // The token is read as a plain offset: pageToken 10 with maxResults 5 gives videos 10 to
        // 14. Real tokens are opaque strings, and here a token that is not a number throws
        // NumberFormatException.
        int start = token != null ? Integer.parseInt(token) : 0;
        // maxResults has no upper bound here and defaults to 5 as in the real API, which accepts
        // at most 50.
        int end = Math.min(videos.size(), start + (max != null ? Integer.parseInt(max) : 5));

        JSONArray items = new JSONArray();
        for (JSONObject video : videos.subList(Math.min(start, end), end)) {
            JSONObject snippet = new JSONObject()
                    .put("title", video.getString("title"))
                    .put("channelTitle", video.getString("channelTitle"))
                    .put("publishedAt", video.getString("publishedAt"))
                    .put("thumbnails", new JSONObject().put("medium", new JSONObject()
                            .put("url", "http://www.example.com/youtube/thumbs/" + video.getString("id") + ".png")));
            JSONObject item = new JSONObject().put("snippet", snippet);
            if (searchItems) {
                item.put("id", new JSONObject().put("kind", "youtube#video").put("videoId", video.getString("id")));
            } else {
                snippet.put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", video.getString("id")));
            }
            items.put(item);
        }
        JSONObject answer = new JSONObject().put("items", items);
        if (end < videos.size()) {
            answer.put("nextPageToken", String.valueOf(end));
        }
        return answer;
    }
}
