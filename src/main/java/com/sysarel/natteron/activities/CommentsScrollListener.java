package com.sysarel.natteron.activities;

import android.widget.AbsListView;

/**
 * When a scroll ends at the top of the list, while the server holds more comments than are
 * shown, loads the next older page above the shown rows.
 */
public class CommentsScrollListener implements AbsListView.OnScrollListener {

    final KastCommentsSheet sheet;

    public CommentsScrollListener(KastCommentsSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0
                && view.getCount() < sheet.totalRecords && !sheet.loading) {
            sheet.scrollToBottom = true;
            sheet.loadComments();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
