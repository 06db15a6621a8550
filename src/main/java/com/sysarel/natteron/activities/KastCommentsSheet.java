/*
 * A bottom-sheet dialog that shows the comments of one kast, named by kastId. It loads the
 * comments page by page through MobCommandTask and lets the user post text, a recorded audio clip
 * or picked media as a new comment. initViews runs from onCreateView: it wires the list, header
 * and buttons and sends the first load, and onTaskCompleted takes each page, advances pageNumber
 * and hands the comments to the adapter, while the loading flag blocks overlapping requests.
 * Picked media comes back in onActivityResult, which forwards it to an editor activity started
 * with request code 5. When that code returns, only the newest comment is fetched again. Recording
 * runs from a press on the record button through startRecording and stopRecording to a preview,
 * then through checkAudioSize before sendComment uploads the file.
 */
package com.sysarel.natteron.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.soundcloud.android.crop.Crop;
import com.sysarel.natteron.R;
import com.sysarel.natteron.core.basecore.CoreApp;
import com.sysarel.natteron.utils.AppFileManager;
import com.sysarel.natteron.utils.PermissionHelper;
import com.sysarel.natteron.videocompression.UriPathUtil;
import com.sysarel.natteron.views.AudioPlayerView;
import com.sysarel.natteron.views.MediaPanel;
import com.sysarel.natteron.views.MediaPlayerView;

import core.data.api.adapter.CommentsAdapter;
import core.data.api.model.KastComment;
import core.data.api.network.listener.TaskListener;
import core.data.api.network.task.MobCommandTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sheet is the TaskListener for its own page loads, so onTaskCompleted and onTaskFailed handle
 * load responses. Comment inserts report to a separate CommentSendListener instead.
 */
public class KastCommentsSheet extends BottomSheetDialogFragment implements TaskListener, ActivityCompat.OnRequestPermissionsResultCallback {

    ListView messageList;
    EditText commentInput;
    Button mediaButton, sendButton;

    public MediaPanel commentPanel;
    CommentsAdapter adapter;
    /**
     * True while a page request is in flight. onTaskFailed and a non-success response also leave
     * it true, so loadComments does nothing until request code 5 in onActivityResult clears it.
     */
    public boolean loading = false;
    Timer holdTimer = null;
    Boolean recordStopped = false;
    /**
     * Zero-based index of the next page to request. It grows by one only after a successful normal
     * load, never after a fetchLatest load.
     */
    public int pageNumber = 0;
    View rootView;
    String title = "";
    long createdTime = 0;
    long kastId = 0;
    /**
     * With totalRecords 25, pages 0, 1 and 2 are requested. Once pageNumber is 3, 3 * 10 = 30 >
     * 25, so loadComments detaches the scroll listener instead of loading.
     */
    int pageSize = 10;
    /**
     * When true, the next load asks for page 0 with size 1, the single entry the server returns
     * first, and onTaskCompleted leaves pageNumber unchanged and then clears the flag.
     */
    public boolean fetchLatest = false;
    Typeface iconFont;
    String audioPath = null;
    ProgressDialog progressDialog;
    /**
     * Accumulates the raw "data" arrays of every response in arrival order, old entries first.
     */
    JSONArray commentsArray;
    ArrayList<KastComment> comments;
    /**
     * totalRecords is taken only from responses to page 0 and drives the end-of-list check; it
     * becomes -1 after a failure. recordCount is refreshed by every response and feeds the header
     * count.
     */
    int totalRecords = 0, recordCount = 0;
    /**
     * Set by the argument constructor, or from requireContext in onCreate when the sheet is
     * restored.
     */
    public Context context;
    /**
     * When true, the next successful load disables transcript mode and jumps the list to the size
     * of the new batch; the flag is then cleared.
     */
    boolean scrollToBottom = false;

    /**
     * The system re-creates a restored sheet through this constructor; onCreate takes its state
     * back.
     */
    public KastCommentsSheet() {
    }

    /**
     * These four values are written in onSaveInstanceState so the no-argument constructor path can
     * restore them in onCreate.
     */
    public KastCommentsSheet(Context context, String title, long createdTime, long kastId) {
        this.context = context;
        this.title = title;
        this.createdTime = createdTime;
        this.kastId = kastId;
    }

    /**
     * The name starts with the current millisecond count, and createTempFile adds its own unique
     * suffix and ".jpeg". The path is kept in cameraFilePath because the camera writes into this
     * file and launchImageEditorFromCamera needs the path later, even after the sheet is
     * recreated.
     */
    private File createImageFile() throws IOException {
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpeg", storageDir);
        cameraFilePath = image.getAbsolutePath();
        return image;
    }

    private void hideAudioRecorder() {
        // The panel slides down by its own height over 500 ms, and fillAfter keeps it at the end
        // position once the animation finishes.
        TranslateAnimation slide = new TranslateAnimation(0, 0, 0, rootView.findViewById(R.id.audio_recorder).getHeight());
        slide.setAnimationListener(new RecorderHideAnimationListener(this));
        slide.setDuration(500);
        slide.setFillAfter(true);
        rootView.findViewById(R.id.audio_recorder).startAnimation(slide);
    }

    /**
     * The progress dialog is shown before anything else, and the load callbacks dismiss it. When
     * the network is down, only the error view is shown: no load is sent and the media, action and
     * send buttons stay unbound.
     */
    private void initViews() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.setMessage("Please wait...");
        // Not cancelable, so the back key alone does not close the dialog while the first page
        // loads.
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new ProgressKeyListener(this));
        progressDialog.show();

        // The send, media and action buttons are given this icon font, so their text renders as
        // icons.
        iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
        messageList = rootView.findViewById(R.id.comment_msglist);
        messageList.setEmptyView(rootView.findViewById(R.id.kc_empty));
        mediaButton = rootView.findViewById(R.id.comment_media);
        sendButton = rootView.findViewById(R.id.comment_send);
        commentInput = rootView.findViewById(R.id.comment_text);
        mediaButton.setTypeface(iconFont);
        sendButton.setTypeface(iconFont);
        // The adapter starts with no data; each page is appended through addComments in
        // onTaskCompleted.
        adapter = new CommentsAdapter(null, context);
        messageList.setAdapter(adapter);
        // Scrolling drives paging. loadComments removes this listener once every page has been
        // fetched.
        messageList.setOnScrollListener(new CommentsScrollListener(this));
        bindHeader();
        if (!CoreApp.instance.utility.isNetworkAvailable()) {
            rootView.findViewById(R.id.networkError).setVisibility(View.VISIBLE);
        } else {
            adapter.notifyDataSetChanged();
            loadComments();
            bindMediaButton();
            bindButtons();
            bindSendButton();
        }
    }

    /**
     * Nothing happens unless some activity can handle the capture intent. If the file cannot be
     * created, the IOException is swallowed and the camera is not opened.
     */
    final void launchCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
            }
            if (photoFile != null) {
                // The FileProvider authority string must match the provider declared for the app,
                // or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(context,
                        "com.sysarel.natteron.fileprovider",
                        photoFile);
                // With EXTRA_OUTPUT the camera writes the image into the file, and the result
                // comes back under CAMERA_ACTION_REQUEST_CODE.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, CAMERA_ACTION_REQUEST_CODE);
            }
        }

    }

    /**
     * The URI that DocBrowserActivity returns is passed on to the PDF editor as a string, not as a
     * file path.
     */
    final void openDocPicker() {
        Intent docIntent = new Intent(context, DocBrowserActivity.class);
        startActivityForResult(docIntent, DOC_ACTION_REQUEST_CODE);
    }

    final void openImagePicker() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, PICK_IMAGE_ACTION_REQUEST_CODE);
    }

    /**
     * ACTION_GET_CONTENT lets any content source supply the video. onActivityResult turns its URI
     * into a path through UriPathUtil.
     */
    final void openVideoPicker() {
        Intent chooseVideoIntent = new Intent();
        chooseVideoIntent.setType("video/*");
        chooseVideoIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(chooseVideoIntent, PICK_VIDEO_ACTION_REQUEST_CODE);
    }

    private void bindHeader() {
        TextView kcTitle = rootView.findViewById(R.id.kc_title);
        kcTitle.setText(title);
        rootView.findViewById(R.id.back_icon).setOnClickListener(v -> {
            dismiss();
        });
    }

    /**
     * The panel is created on the first call. Later calls flip it between open and closed
     * according to isOpen; the two location views are hidden every time.
     */
    final void toggleCommentPanel() {
        rootView.findViewById(R.id.newc_locbtnbg).setVisibility(View.GONE);
        rootView.findViewById(R.id.newc_showlocbtntxt).setVisibility(View.GONE);
        if (this.commentPanel == null) {
            this.commentPanel = new MediaPanel(context, rootView.findViewById(R.id.kastcomment_pview));
        }
        if (this.commentPanel.isOpen) {
            this.commentPanel.close();
        } else {
            this.commentPanel.open();
        }
    }

    private void showAudioRecorder() {
        // The panel is made visible first, then slides up from its own height to its resting
        // place.
        rootView.findViewById(R.id.audio_recorder).setVisibility(View.VISIBLE);
        TranslateAnimation slide = new TranslateAnimation(0, 0, rootView.findViewById(R.id.audio_recorder).getHeight(), 0);
        slide.setDuration(500);
        slide.setFillAfter(true);
        rootView.findViewById(R.id.audio_recorder).startAnimation(slide);
    }

    public void showAudioPreview() {
        rootView.findViewById(R.id.audio_layout).findViewById(R.id.audio_player).setVisibility(View.VISIBLE);
        // A new player view is built for the current audioPath on every preview, so stopRecording
        // stops any earlier shared player first.
        new AudioPlayerView(requireContext(), rootView.findViewById(R.id.audio_layout).findViewById(R.id.audio_player), audioPath, 0).prepare();
    }

    /**
     * Holds the live recorder. startRecording sets it, stopRecording releases it and
     * resetRecording drops the reference.
     */
    MediaRecorder recorder;

    /**
     * Requests are sent only when no other request is loading. For a normal load, the end-of-list
     * check compares the pages already requested with totalRecords; fetchLatest skips that check.
     */
    public void loadComments() {
        if (!loading) {
            try {
                // totalRecords 0 means no first page has arrived yet, so the check cannot stop the
                // very first load.
                if (totalRecords != 0 && (pageNumber * pageSize) > totalRecords && !fetchLatest) {
                    messageList.setOnScrollListener(null);
                } else {
                    JSONObject mobParams = new JSONObject();
                    if (fetchLatest) {
                        mobParams.put("pageno", 0);
                        mobParams.put("pagesize", 1);
                    } else {
                        mobParams.put("pageno", pageNumber);
                        mobParams.put("pagesize", pageSize);
                    }
                    mobParams.put("kastid", kastId);
                    mobParams.put("parentid", 0);
                    JSONObject body = new JSONObject();
                    body.put("_mob_command", "CommentsGetKastComments");
                    body.put("MobParam", mobParams);
                    // Connectivity is checked again here because the scroll listener and the
                    // editor results can call this long after initViews.
                    if (!CoreApp.instance.utility.isNetworkAvailable()) {
                        rootView.findViewById(R.id.networkError).setVisibility(View.VISIBLE);
                    } else {
                        rootView.findViewById(R.id.networkError).setVisibility(View.GONE);
                        new MobCommandTask(context, false, body.toString(), null, this).start();
                        // loading is set only after the task starts. An offline call or a
                        // JSONException leaves it false, so a later scroll can retry.
                        loading = true;
                    }
                }
            } catch (JSONException ignored) {
            }
        }
    }

    public void openAudioPicker() {
        Intent chooseAudioIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(chooseAudioIntent, PICK_AUDIO_ACTION_REQUEST_CODE);
    }

    /**
     * The chronometer is restarted from elapsedRealtime, so it counts up from zero for each press.
     */
    public void startRecording() {
        recordChronometer.setVisibility(View.VISIBLE);
        showAudioRecorder();
        rootView.findViewById(R.id.preview_layout).setVisibility(View.GONE);
        recordChronometer.setBase(SystemClock.elapsedRealtime());
        recordChronometer.start();
        recorder = null;
        // Without the permission the chronometer still runs, but no recorder exists. The grant
        // callback only shows a toast, so the user has to press again to record.
        if (hasRecordPermissions()) {
            // getDir gives an app-private folder, so the .3gp file named with the current
            // millisecond count needs no storage permission.
            File directory = requireContext().getDir("RecordAudio", Context.MODE_PRIVATE);
            String fileName = "audio-" + System.currentTimeMillis() + ".3gp";
            audioPath = directory.getAbsolutePath() + "/" + fileName;
            // MediaRecorder needs this order: audio source, output format, encoder and output
            // file, then prepare and start. A failure here leaves a recorder that never started,
            // and stopRecording later catches its stop error.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(audioPath);
            try {
                recorder.prepare();
                recorder.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Storage comes first and recording second in this array; onRequestPermissionsResult
            // reads the recording result at index 1 because of this order.
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO
            }, PERMISSION_RECORD);
        }
    }

    public void bindSendButton() {
        sendButton.setOnClickListener(new SendButtonListener(this));
    }

    /**
     * This method also looks up the chronometer, so startRecording and stopRecording depend on it
     * having run, which initViews does only when online.
     */
    public void bindButtons() {
        ((Button) rootView.findViewById(R.id.newc_showdocbtn)).setTypeface(iconFont);
        ((Button) rootView.findViewById(R.id.newc_showimagebtn)).setTypeface(iconFont);
        ((Button) rootView.findViewById(R.id.newc_showaudiobtn)).setTypeface(iconFont);
        ((Button) rootView.findViewById(R.id.newc_showvideobtn)).setTypeface(iconFont);
        ((Button) rootView.findViewById(R.id.newc_showcamerabtn)).setTypeface(iconFont);
        ((Button) rootView.findViewById(R.id.record_audio)).setTypeface(iconFont);

        rootView.findViewById(R.id.newc_showdocbtn).setOnClickListener(new DocButtonListener(this));
        rootView.findViewById(R.id.newc_showimagebtn).setOnClickListener(new ImageButtonListener(this));
        rootView.findViewById(R.id.newc_showvideobtn).setOnClickListener(new VideoButtonListener(this));
        rootView.findViewById(R.id.newc_showaudiobtn).setOnClickListener(new AudioButtonListener(this));
        rootView.findViewById(R.id.newc_showcamerabtn).setOnClickListener(new CameraButtonListener(this));
        recordChronometer = rootView.findViewById(R.id.chronometer_chat);
        recordChronometer.setOnChronometerTickListener(new RecordTickListener(this));
        hideAudioRecorder();
        // Each press starts a fresh Timer that runs RecordHoldTask after 500 ms. Returning false
        // leaves the event to the view's own handling.
        rootView.findViewById(R.id.record_audio).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                holdTimer = new Timer();
                holdTimer.schedule(new RecordHoldTask(this), 500);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (holdTimer != null) {
                    holdTimer.cancel();
                }
                // On release, a true recordStopped means a recording is stopped and previewed.
                // Otherwise a short hint popup appears. The flag is then reset for the next press.
                if (recordStopped) {
                    stopRecording();
                } else {
                    showRecordPopup(v);
                }
                recordStopped = false;
            }
            return false;
        });
        rootView.findViewById(R.id.audio_editor_cancel).setOnClickListener(v -> {
            resetRecording();
        });
        // The size check must pass before sendComment(true) uploads the file at audioPath.
        rootView.findViewById(R.id.audio_editor_send).setOnClickListener(v -> {
            if (checkAudioSize())
                sendComment(true);
        });
    }

    /**
     * Assigned in bindButtons and used by startRecording and stopRecording.
     */
    Chronometer recordChronometer;

    public void stopRecording() {
        recordChronometer.stop();
        try {
            // MediaRecorder.stop() throws if nothing valid was recorded (for example a very short
            // press). The catch keeps the preview flow going, and the recorder is released anyway.
            recorder.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // release runs only for a non-null recorder. After a press made without the recording
            // permission, the recorder is null and only the caught stop error occurs.
            if (recorder != null) recorder.release();
        }
        recordChronometer.setVisibility(View.GONE);
        rootView.findViewById(R.id.preview_layout).setVisibility(View.VISIBLE);
        // Any shared player that is already playing is stopped and released before
        // showAudioPreview builds a new one for this recording.
        if (AudioPlayerView.instance != null) {
            AudioPlayerView.playback.stop();
            AudioPlayerView.resetPlayer();
            AudioPlayerView.releasePlayer();
        }
        showAudioPreview();
    }

    public boolean checkAudioSize() {
        int limitInMegs = 10;
        // 1024 * 1024 * 10 = 10,485,760 bytes. A file exactly that size passes; a missing file
        // or no recording at all gets the generic sending error instead of the size message.
        int maxFileSize = 1024 * 1024 * limitInMegs;
        boolean validationSuccess = false;
        String errorMessage = "";
        if (audioPath != null && !audioPath.isEmpty()) {
            File audioFile = new File(audioPath);
            if (audioFile.exists()) {
                if (audioFile.length() > maxFileSize) {
                    // For a file over the limit, the message is the string resource followed by "
                    // 10Mb".
                    errorMessage = getString(R.string.toast_maxsize) + " " + limitInMegs + "Mb";
                } else {
                    validationSuccess = true;
                }
            }
        }
        if (!validationSuccess) {
            if (errorMessage.isEmpty()) {
                CoreApp.instance.utility.showToast(getString(R.string.error_media_sending), Toast.LENGTH_LONG);
            } else {
                CoreApp.instance.utility.showToast(errorMessage, Toast.LENGTH_LONG);
            }
        }
        return validationSuccess;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This chain and the one below are evaluated independently, so every request code must be
        // unique across both. Crop.REQUEST_PICK and Crop.REQUEST_CROP handle cropping; the
        // constants below handle picking.
        if (requestCode == Crop.REQUEST_PICK) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful pick goes on to cropping; handleCropResult then opens the image
                // editor.
                cropImage(data.getData());
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCropResult(resultCode, data);
        }
        // The camera result is read from cameraFilePath, not from the returned intent.
        if (requestCode == CAMERA_ACTION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                launchImageEditorFromCamera(data);
            }
        } else if (requestCode == PICK_IMAGE_ACTION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri contentURI = data.getData();
                    String selectedImagePath = "";
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // The first row's DATA column supplies a file path. When the resolver returns
                    // no cursor, the URI's own path is used instead.
                    Cursor cursor = context.getContentResolver().query(contentURI, filePathColumn, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        selectedImagePath = cursor.getString(columnIndex);
                        cursor.close();
                    } else {
                        selectedImagePath = contentURI.getPath();
                    }
                    Intent chatImageEditor = new Intent(context, ChatImageEditorActivity.class);
                    chatImageEditor.putExtra("selectedmedia", selectedImagePath);
                    chatImageEditor.putExtra("kastcomment", true);
                    chatImageEditor.putExtra("kastid", kastId);
                    // Code 5 is shared by all editor activities, and its result is handled by the
                    // last branch of this chain.
                    startActivityForResult(chatImageEditor, 5);
                }
            }
        } else if (requestCode == PICK_VIDEO_ACTION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Video URIs go through UriPathUtil, unlike the image and audio branches, which
                // query the resolver themselves.
                String selectedVideoPath = getPathFromUri(data.getData());
                Intent chatVideoEditor = new Intent(context, ChatVideoEditorActivity.class);
                chatVideoEditor.putExtra("selectedmedia", selectedVideoPath);
                chatVideoEditor.putExtra("kastid", kastId);
                chatVideoEditor.putExtra("kastcomment", true);
                startActivityForResult(chatVideoEditor, 5);
            }
        } else if (requestCode == PICK_AUDIO_ACTION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri audioURI = data.getData();
                    String selectedAudioPath = "";
                    String[] audioPathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = context.getContentResolver().query(audioURI, audioPathColumn, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(audioPathColumn[0]);
                        selectedAudioPath = cursor.getString(columnIndex);
                        cursor.close();
                    } else {
                        selectedAudioPath = audioURI.getPath();
                    }
                    Intent chatAudioEditor = new Intent(context, ChatAudioEditorActivity.class);
                    chatAudioEditor.putExtra("selectedmedia", selectedAudioPath);
                    chatAudioEditor.putExtra("kastid", kastId);
                    chatAudioEditor.putExtra("kastcomment", true);
                    startActivityForResult(chatAudioEditor, 5);
                }
            }
        } else if (requestCode == DOC_ACTION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The document's URI is forwarded as text; the PDF editor receives it under the
                // same "selectedmedia" key as the other editors.
                String selectedPdfPath = data.getData().toString();
                Intent chatPdfEditor = new Intent(context, ChatPDFEditorActivity.class);
                chatPdfEditor.putExtra("selectedmedia", selectedPdfPath);
                chatPdfEditor.putExtra("kastid", kastId);
                chatPdfEditor.putExtra("kastcomment", true);
                startActivityForResult(chatPdfEditor, 5);
            }
        } else if (requestCode == 5) {
            //comments posted
            loading = false;
            fetchLatest = true;
            loadComments();
        }
    }

    /**
     * Set by createImageFile and carried through onSaveInstanceState, so the camera result can
     * still find its file after the sheet is recreated.
     */
    String cameraFilePath;

    @Override
    public void onTaskStarted() {
    }

    /**
     * setStyle runs before the dialog exists, so the sheet uses DialogStyle. On first creation the
     * fields come from the constructor; on recreation they come from the Bundle under the same
     * keys that onSaveInstanceState writes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
        if (savedInstanceState != null) {
            context = requireContext();
            title = savedInstanceState.getString("title");
            createdTime = savedInstanceState.getLong("createdtime");
            kastId = savedInstanceState.getLong("kastid");
            cameraFilePath = savedInstanceState.getString("camerafile");
        }
    }

    /**
     * The keys written here must match the ones that onCreate reads.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putLong("createdtime", createdTime);
        outState.putLong("kastid", kastId);
        outState.putString("camerafile", cameraFilePath);
    }

    /**
     * The show listener fully expands the sheet and skips the collapsed state, so a drag hides it
     * directly. initViews needs rootView, so it runs after inflation.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_kast_comments, container, false);
        if (getDialog() != null) {
            getDialog().setOnShowListener(dialog -> {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setSkipCollapsed(true);
                    BottomSheetBehavior.from(bottomSheet).setHideable(true);
                    BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });
        }
        initViews();
        return rootView;
    }

    /**
     * Shared audio and video playback is stopped before the dialog goes away, so no clip keeps
     * playing after the sheet closes.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        if (AudioPlayerView.instance != null) AudioPlayerView.playback.stop();
        if (MediaPlayerView.instance != null) MediaPlayerView.playback.stop();
        super.onDismiss(dialog);
    }

    /**
     * The home item dismisses the sheet; super still handles the item afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            dismiss();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single-permission request counts as granted only when exactly one result came back and
        // it is granted.
        boolean permitted = grantResults.length == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case PERMISSION_MEDIA:
                if (permitted) {
                    toggleCommentPanel();
                } else {
                    CoreApp.instance.utility.showToast("Media access permission denied.", Toast.LENGTH_SHORT);
                }
                break;
            case PERMISSION_CAMERA:
                if (permitted) {
                    launchCamera();
                } else {
                    CoreApp.instance.utility.showToast("Camera access permission denied.", Toast.LENGTH_SHORT);
                }
                break;
            case PERMISSION_RECORD:
                if (grantResults.length > 0) {
                    // Index 0 is storage and index 1 is recording, in the same order as the array
                    // passed to requestPermissions in startRecording. Only recording is needed.
                    boolean permissionToRecord = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    // A grant only shows a toast; the recording itself does not start here.
                    if (permissionToRecord) {
                        Toast.makeText(requireContext(), "Permission Granted", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(requireContext(), "Permission Denied", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * The popup is placed at the button's screen x, raised above its top by the footer's height.
     * It is not focusable, so the touch input stays with the sheet, and a Handler closes it after
     * 2000 ms.
     */
    private void showRecordPopup(View v) {
        PopupWindow window = new PopupWindow(requireContext());
        View attachedview = getLayoutInflater().inflate(R.layout.popup_content, null);
        window.setContentView(attachedview);
        window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        window.setAnimationStyle(R.style.chat_popup_window_animation);
        window.setOutsideTouchable(true);
        window.setFocusable(false);
        window.setBackgroundDrawable(new BitmapDrawable());
        int location[] = new int[2];
        v.getLocationOnScreen(location);
        window.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1] - rootView.findViewById(R.id.chatbody_footersub).getHeight());

        new Handler().postDelayed(window::dismiss, 2000);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Does nothing when the panel was never created or is already closed.
     */
    public void closeCommentPanel() {
        if (commentPanel != null && commentPanel.isOpen) {
            commentPanel.close();
        }
    }

    public void bindMediaButton() {
        mediaButton.setOnClickListener(new MediaButtonListener(this));
    }

    /**
     * A response with status_value 1 is a success. Any other status sets totalRecords to -1 and
     * leaves loading true, which stops further paging. The progress dialog is dismissed in both
     * cases.
     */
    @Override
    public void onTaskCompleted(String taskId, JSONObject response, String errorMessage) {
        if (response.optInt("status_value") == 1) {
            // Only a response to page 0 sets totalRecords; for example, a first response with
            // totalRecords 25 sets the paging limit used by loadComments.
            if (pageNumber == 0) totalRecords = response.optInt("totalRecords", 0);
            recordCount = response.optInt("totalRecords", 0);
            if (recordCount > 0) {
                TextView countText = rootView.findViewById(R.id.commentsCount);
                // 1 shows "1 comment" and 3 shows "3 comments"; a count of 0 hides the count
                // background instead.
                if (recordCount == 1) {
                    countText.setText(recordCount + " comment");
                } else {
                    countText.setText(recordCount + " comments");
                }
            } else {
                rootView.findViewById(R.id.countBackground).setVisibility(View.GONE);
            }
            if (!fetchLatest) pageNumber++;
            comments = KastComment.fromJsonArray(response.optJSONArray("data"));
            JSONArray kastComments = response.optJSONArray("data");
            if (commentsArray == null) {
                commentsArray = kastComments;
            } else {
                if (kastComments != null) {
                    // The old entries are copied first and the new ones appended, so the
                    // accumulated array keeps arrival order.
                    JSONArray resultArray = new JSONArray();
                    for (int i = 0; i < commentsArray.length(); i++)
                        try {
                            resultArray.put(commentsArray.get(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    for (int i = 0; i < kastComments.length(); i++)
                        try {
                            resultArray.put(kastComments.get(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    commentsArray = resultArray;
                } else commentsArray = null;
            }
            // The size of the new batch: 10 new comments make the list select position 10 when
            // scrollToBottom is set.
            int position = kastComments != null ? kastComments.length() : 0;

            adapter.addComments(comments, fetchLatest, scrollToBottom);
            if (scrollToBottom) {
                messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                messageList.setSelection(position);
            }
            loading = false;
            // After a newest-comment load, transcript mode goes back to always scroll if it had
            // been disabled, and fetchLatest is cleared so the next load is a normal page.
            if (fetchLatest) {
                if (messageList.getTranscriptMode() == ListView.TRANSCRIPT_MODE_DISABLED) {
                    messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                }
                fetchLatest = false;
            }
            if (scrollToBottom) scrollToBottom = false;
        } else {
            adapter.notifyDataSetChanged();
            totalRecords = -1;
            loading = true;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Same result as a non-success response: totalRecords becomes -1 and loading stays true, so
     * the scroll listener sends no more page requests.
     */
    @Override
    public void onTaskFailed(String taskId, int responseCode, String responseMessage, String errorMessage) {
        totalRecords = -1;
        loading = true;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onUploadProgress(String taskId, long bytesUploaded, long totalBytes) {
        // Upload progress only hides the empty view.
        rootView.findViewById(R.id.kc_empty).setVisibility(View.GONE);
    }

    /**
     * Type 3 marks an audio attachment taken from audioPath; type 0 sends text only. The trimmed
     * input text is sent in both cases.
     */
    void sendComment(Boolean attachments) {
        try {
            int attachmentType = 0;
            File attachmentFile = null;
            if (attachments) {
                attachmentType = 3;
                // The File captures audioPath now, before resetRecording below sets audioPath to
                // null.
                attachmentFile = new File(audioPath);
            }
            // The dialog is reused from initViews; it stays hidden if initViews never created it.
            if (progressDialog != null && !progressDialog.isShowing()) progressDialog.show();
            JSONObject mobParam = new JSONObject();
            mobParam.put("commenttype", attachmentType);
            mobParam.put("kastid", kastId);
            mobParam.put("commentedbytype", 1);
            mobParam.put("commentedby", CoreApp.instance.utility.userId);
            mobParam.put("parentid", 0);
            mobParam.put("commentcontent", commentInput.getText().toString().trim());

            JSONObject req = new JSONObject();
            req.put("_mob_command", "CommentsInsertKastComments");
            req.put("MobParam", mobParam);

            // Results go to CommentSendListener, not to this sheet, so the paging logic in
            // onTaskCompleted does not run for inserts.
            new MobCommandTask(context, false, req.toString(), attachmentFile, new CommentSendListener(this)).start();
            if (attachments) {
                resetRecording();
            }
        } catch (JSONException e) {
        }
    }

    private void handleCropResult(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
            // Only the final name is kept from the crop output; for example, an output URI ending
            // in "/LK/imageprocesser/123" gives "123", which is then rebuilt as an absolute path
            // under getFilesDir.
            String[] uriParts = Crop.getOutput(result).toString().split("/LK/imageprocesser/");
            String filename = uriParts[uriParts.length - 1];
            String selectedImagePath = context.getFilesDir() + "/LK/imageprocesser/" + filename;
            Intent chatImageEditor = new Intent(context, ChatImageEditorActivity.class);
            chatImageEditor.putExtra("selectedmedia", selectedImagePath);
            chatImageEditor.putExtra("kastcomment", true);
            chatImageEditor.putExtra("kastid", kastId);
            startActivityForResult(chatImageEditor, 5);
        }
    }

    private void cropImage(Uri source) {
        // mkdir creates one level at a time, so LK is made before LK/imageprocesser. The crop
        // output is named by the current millisecond count.
        File LKFolder = new File(context.getFilesDir() + "/LK");
        if (!LKFolder.exists()) {
            LKFolder.mkdir();
        }
        File LKProcessedFolder = new File(context.getFilesDir() + "/LK/imageprocesser");
        if (!LKProcessedFolder.exists()) {
            LKProcessedFolder.mkdir();
        }
        Uri resultUri = Uri.fromFile(new File(context.getFilesDir() + "/LK/imageprocesser", Long.toString(System.currentTimeMillis())));
        // The source URI is resolved through AppFileManager before Crop starts, and any exception
        // from starting the crop is swallowed.
        Uri resolvedUri = new AppFileManager(context).resolveUri(source, false);
        try {
            Crop.of(resolvedUri, resultUri).start(getActivity());
        } catch (Exception e) {
        }
    }

    /**
     * The returned intent is not used; the image comes from cameraFilePath, which the camera
     * filled through EXTRA_OUTPUT.
     */
    private void launchImageEditorFromCamera(Intent data) {
        Intent chatImageEditor = new Intent(context, ChatImageEditorActivity.class);
        chatImageEditor.putExtra("selectedmedia", cameraFilePath);
        chatImageEditor.putExtra("kastcomment", true);
        chatImageEditor.putExtra("kastid", kastId);
        startActivityForResult(chatImageEditor, 5);
        Log.v("CAMERA", cameraFilePath);
    }

    public boolean hasRecordPermissions() {
        // The recording goes to app-private storage, so only the microphone permission is needed.
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Clears audioPath, so checkAudioSize fails until a new recording exists. It also hides the
     * recorder panel and the progress overlay. The recorder is only dereferenced here;
     * stopRecording has already released it.
     */
    public void resetRecording() {
        if (AudioPlayerView.instance != null) {
            AudioPlayerView.playback.stop();
            AudioPlayerView.resetPlayer();
            AudioPlayerView.releasePlayer();
        }
        recorder = null;
        audioPath = null;
        hideAudioRecorder();
        rootView.findViewById(R.id.bg_progress).setVisibility(View.GONE);
    }

    /**
     * Delegates to UriPathUtil with the sheet's context.
     */
    public String getPathFromUri(final Uri uri) {
        return UriPathUtil.getPath(context, uri);
    }

    /**
     * Codes without a case return true. For PERMISSION_MEDIA on an API level below JELLY_BEAN, the
     * case falls through to default and also returns true.
     */
    final boolean checkPermission(int requestCode) {
        switch (requestCode) {
            case PERMISSION_CAMERA:
                return new PermissionHelper(getActivity(), Manifest.permission.CAMERA, PERMISSION_CAMERA).checkAndRequest();
            case PERMISSION_LOCATION:
                return new PermissionHelper(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_LOCATION).checkAndRequest();
            case PERMISSION_MEDIA:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    return new PermissionHelper(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_MEDIA).checkAndRequest();
                }
            default:
                break;
        }
        return true;
    }

    /**
     * The activity request codes must differ from each other, from 5 and from Crop.REQUEST_PICK,
     * because onActivityResult dispatches on them.
     */
    private final int PICK_IMAGE_ACTION_REQUEST_CODE = 1012;
    private final int PICK_VIDEO_ACTION_REQUEST_CODE = 1014;
    private final int PICK_AUDIO_ACTION_REQUEST_CODE = 1013;
    private final int CAMERA_ACTION_REQUEST_CODE = 1015;
    private final int DOC_ACTION_REQUEST_CODE = 1011;
    /**
     * These codes share the switch in onRequestPermissionsResult, so they must differ.
     * PERMISSION_RECORD is requested through the fragment's requestPermissions, while the others
     * go through PermissionHelper with the activity.
     */
    static final int PERMISSION_CAMERA = 105;
    static final int PERMISSION_LOCATION = 104;
    static final int PERMISSION_MEDIA = 103;
    static final int PERMISSION_RECORD = 1;
}
