package core.data.api.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import core.data.api.model.KastComment;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The rows of the comments list, oldest at the top. The server answers newest first.
 */
public class CommentsAdapter extends BaseAdapter {

    final ArrayList<KastComment> comments;
    final Context context;

    public CommentsAdapter(ArrayList<KastComment> comments, Context context) {
        this.comments = comments == null ? new ArrayList<>() : comments;
        this.context = context;
    }

    /** A page loaded by scrolling goes above the shown rows; the newest-comment refresh after them. */
    public void addComments(ArrayList<KastComment> list, boolean latest, boolean scroll) {
        Collections.reverse(list);
        if (scroll && !latest) {
            comments.addAll(0, list);
        } else {
            comments.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public KastComment getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        KastComment comment = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(comment.author);
        ((TextView) row.findViewById(android.R.id.text2)).setText((comment.content + " " + comment.fileName).trim());
        return row;
    }
}
