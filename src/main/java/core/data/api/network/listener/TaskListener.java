package core.data.api.network.listener;

import org.json.JSONObject;

/**
 * The callbacks of a MobCommandTask, all called on the main thread.
 */
public interface TaskListener {

    void onTaskStarted();

    void onTaskCompleted(String TaskId, JSONObject response, String errorMessage);

    void onTaskFailed(String TaskId, int responseCode, String responseMessage, String errorMessage);

    void onUploadProgress(String TaskId, long bytesUploaded, long totalBytes);
}
