package core.data.api.network.listener;

import org.json.JSONObject;

/**
 * The callbacks of a MobCommandTask, all called on the main thread.
 */
public interface TaskListener {

    void onTaskStarted();

    void onTaskCompleted(String taskId, JSONObject response, String errorMessage);

    void onTaskFailed(String taskId, int responseCode, String responseMessage, String errorMessage);

    void onUploadProgress(String taskId, long bytesUploaded, long totalBytes);
}
