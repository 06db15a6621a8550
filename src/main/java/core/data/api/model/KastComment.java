package core.data.api.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One comment on a kast, as the server answers it.
 */
public class KastComment {

    public String author, content, fileName;

    public static ArrayList<KastComment> fromJsonArray(JSONArray array) {
        ArrayList<KastComment> comments = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            KastComment comment = new KastComment();
            comment.author = item.optString("commentedby");
            comment.content = item.optString("commentcontent");
            comment.fileName = item.optString("filename");
            comments.add(comment);
        }
        return comments;
    }
}
