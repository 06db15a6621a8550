package com.sysarel.natteron.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.sysarel.natteron.R;
import com.sysarel.natteron.core.basecore.CoreApp;

import core.data.api.network.listener.TaskListener;
import core.data.api.network.task.MobCommandTask;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the editor screens share: each shows the picked media (selectedmedia) and posts it as a
 * comment on the kast (kastid), with its comment type, then finishes with RESULT_OK. Without the
 * kastcomment extra there is no kast to post to, and the send button stays disabled.
 */
public abstract class ChatEditorActivity extends Activity implements TaskListener {

    String selectedMedia;
    long kastId;

    abstract int commentType();

    abstract void showMedia();

    File mediaFile() {
        return new File(selectedMedia);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_editor);
        selectedMedia = getIntent().getStringExtra("selectedmedia");
        kastId = getIntent().getLongExtra("kastid", 0);
        ((TextView) findViewById(R.id.editor_name)).setText(mediaFile().getName());
        showMedia();
        findViewById(R.id.editor_send).setEnabled(getIntent().getBooleanExtra("kastcomment", false));
        findViewById(R.id.editor_send).setOnClickListener(v -> send());
    }

    void send() {
        try {
            JSONObject mobParam = new JSONObject();
            mobParam.put("commenttype", commentType());
            mobParam.put("kastid", kastId);
            mobParam.put("commentedbytype", 1);
            mobParam.put("commentedby", CoreApp.instance.utility.userId);
            mobParam.put("parentid", 0);
            mobParam.put("commentcontent", "");
            JSONObject req = new JSONObject();
            req.put("_mob_command", "CommentsInsertKastComments");
            req.put("MobParam", mobParam);
            findViewById(R.id.editor_send).setEnabled(false);
            new MobCommandTask(this, false, req.toString(), mediaFile(), this).start();
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onTaskStarted() {
    }

    @Override
    public void onTaskCompleted(String taskId, JSONObject response, String errorMessage) {
        if (response.optInt("status_value") == 1) {
            setResult(RESULT_OK);
            finish();
        } else {
            onTaskFailed(taskId, 0, null, errorMessage);
        }
    }

    @Override
    public void onTaskFailed(String taskId, int responseCode, String responseMessage, String errorMessage) {
        findViewById(R.id.editor_send).setEnabled(true);
        CoreApp.instance.utility.showToast(getString(R.string.error_media_sending), Toast.LENGTH_SHORT);
    }

    @Override
    public void onUploadProgress(String taskId, long bytesUploaded, long totalBytes) {
    }
}
