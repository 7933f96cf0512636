/*
 * Turns catalogue JSON into an unmodifiable list of videos and rejects the whole catalogue at the
 * first bad entry rather than skipping it. Each title is trimmed and length-checked, both URLs
 * pass validateUrl, and video hosts on YouTube are refused.
 */
package family.blossom.tv;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parses the catalogue: a "videos" array of {title,imageUrl,videoUrl} entries. */
final class Catalog {
    record Video(String title, String imageUrl, String videoUrl) { }

    static List<Video> parse(String json, boolean allowCleartext) throws Exception {
        JSONArray source = new JSONObject(json).getJSONArray("videos");
        // At most 300 entries; 301 throws before any entry is read.
        if (source.length() > 300) throw new IllegalArgumentException("Too many videos");
        List<Video> videos = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.getJSONObject(i);
            // A missing key makes getString throw; a title of only spaces trims to empty and is
            // rejected, and 200 characters is the longest allowed.
            String title = item.getString("title").trim();
            if (title.isEmpty() || title.length() > 200) throw new IllegalArgumentException("Invalid title");
            String image = item.getString("imageUrl");
            String video = item.getString("videoUrl");
            validateUrl(image, allowCleartext);
            validateUrl(video, allowCleartext);
            // getHost cannot be null here because validateUrl already required a host; Locale.ROOT
            // makes the lowercasing independent of device language.
            String host = URI.create(video).getHost().toLowerCase(Locale.ROOT);
            // Matches youtu.be, youtube.com and subdomains such as m.youtube.com; notyoutube.com
            // passes because it lacks the leading dot.
            if (host.equals("youtu.be") || host.equals("youtube.com") || host.endsWith(".youtube.com"))
                throw new IllegalArgumentException("Use a stored video, not a YouTube page");
            videos.add(new Video(title, image, video));
        }
        return Collections.unmodifiableList(videos);
    }

    static void validateUrl(String value, boolean allowCleartext) {
        URI uri = URI.create(value);
        String scheme = uri.getScheme();
        if (!("https".equals(scheme) || allowCleartext && "http".equals(scheme)) ||
                uri.getHost() == null || uri.getUserInfo() != null)
            throw new IllegalArgumentException("Expected a media URL");
    }
}
