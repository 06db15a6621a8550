package com.sysarel.natteron.activities;

import android.widget.Toast;

import com.sysarel.natteron.core.basecore.CoreApp;

import core.data.api.network.listener.TaskListener;

import org.json.JSONObject;

/**
 * The answer to a posted comment: on success the input is cleared and the newest comment is
 * loaded; else a toast tells of the failure.
 */
public class CommentSendListener implements TaskListener {

    final KastCommentsSheet sheet;

    public CommentSendListener(KastCommentsSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onTaskStarted() {
    }

    @Override
    public void onTaskCompleted(String taskId, JSONObject response, String errorMessage) {
        sheet.progressDialog.dismiss();
        if (response.optInt("status_value") == 1) {
            sheet.commentInput.setText("");
            sheet.loading = false;
            sheet.fetchLatest = true;
            sheet.loadComments();
        } else {
            CoreApp.instance.utility.showToast("The comment could not be sent.", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onTaskFailed(String taskId, int responseCode, String responseMessage, String errorMessage) {
        sheet.progressDialog.dismiss();
        CoreApp.instance.utility.showToast("The comment could not be sent.", Toast.LENGTH_SHORT);
    }

    @Override
    public void onUploadProgress(String taskId, long bytesUploaded, long totalBytes) {
        sheet.onUploadProgress(taskId, bytesUploaded, totalBytes);
    }
}
