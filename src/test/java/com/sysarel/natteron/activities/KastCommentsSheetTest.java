package com.sysarel.natteron.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.TextView;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;
import com.sysarel.natteron.R;
import com.sysarel.natteron.core.basecore.CoreApp;
import com.sysarel.natteron.views.AudioPlayerView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Drives the comments sheet from the start activity against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class KastCommentsSheetTest {

    Application app = RuntimeEnvironment.getApplication();
    StubServer server;
    ActivityController<StartActivity> controller;
    StartActivity activity;
    KastCommentsSheet sheet;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(0);
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("server_url", "http://localhost:" + server.port() + "/").commit();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void seed(long kastId, int count) throws Exception {
        for (int i = 1; i <= count; i++) server.insert(new JSONObject().put("kastid", kastId).put("commentcontent", "c" + i), "", null);
    }

    void start(long kastId) {
        Intent intent = new Intent(app, StartActivity.class).putExtra("title", "Trip").putExtra("kastid", kastId);
        controller = Robolectric.buildActivity(StartActivity.class, intent).setup();
        activity = controller.get();
        sheet = activity.sheet;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    View view(int id) {
        return sheet.rootView.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    String lastRow() {
        return sheet.adapter.getItem(sheet.adapter.getCount() - 1).content;
    }

    void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    // Opening the sheet.

    @Test
    public void opensOfflineWithBannerAndProgressAndNoRequest() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start(7);
        assertTrue(sheet.getDialog().isShowing());
        assertEquals("Trip", text(R.id.kc_title));
        assertTrue(sheet.progressDialog.isShowing());
        assertEquals("Please wait...", shadowOf(sheet.progressDialog).getMessage());
        assertEquals(View.VISIBLE, view(R.id.networkError).getVisibility());
        assertEquals(0, server.requests);

        sheet.progressDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        sheet.progressDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sheet.progressDialog.isShowing());
        assertFalse(sheet.isAdded());
    }

    @Test
    public void recreatedActivityShowsOneSheetOfTheSameKast() throws Exception {
        seed(7, 2);
        start(7);
        controller.recreate();
        activity = controller.get();
        sheet = activity.sheet;
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        await(() -> sheet.adapter.getCount() == 2);
        assertEquals("Trip", text(R.id.kc_title));
    }

    // Loading, paging and posting comments.

    @Test
    public void loadsNewestPageThenOlderPageOnScrollToTop() throws Exception {
        seed(7, 25);
        seed(8, 3);
        start(7);
        await(() -> sheet.adapter.getCount() == 10);
        assertEquals("25 comments", text(R.id.commentsCount));
        assertEquals("c16", sheet.adapter.getItem(0).content);
        assertEquals("c25", lastRow());
        assertFalse(sheet.progressDialog.isShowing());

        sheet.messageList.setSelection(9);
        shadowOf(Looper.getMainLooper()).idle();
        sheet.messageList.smoothScrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> sheet.adapter.getCount() == 20);
        assertEquals("c6", sheet.adapter.getItem(0).content);
        assertEquals(10, sheet.messageList.getFirstVisiblePosition());
    }

    @Test
    public void postsTrimmedTextAndShowsItLast() throws Exception {
        seed(7, 25);
        CoreApp.instance.utility.userId = 42;
        start(7);
        await(() -> sheet.adapter.getCount() == 10);
        ((EditText) view(R.id.comment_text)).setText("  hello ");
        view(R.id.comment_send).performClick();
        await(() -> "hello".equals(lastRow()));
        JSONObject stored = server.comments.get(25);
        assertEquals(0, stored.getInt("commenttype"));
        assertEquals("hello", stored.getString("commentcontent"));
        assertEquals(42, stored.getLong("commentedby"));
        assertEquals("26 comments", text(R.id.commentsCount));
        assertEquals(11, sheet.adapter.getCount());
        assertEquals("", text(R.id.comment_text));
    }

    @Test
    public void countsOneCommentAndHidesCountWhenNone() throws Exception {
        seed(7, 1);
        start(7);
        await(() -> sheet.adapter.getCount() == 1);
        assertEquals("1 comment", text(R.id.commentsCount));

        start(9);
        await(() -> view(R.id.countBackground).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, view(R.id.kc_empty).getVisibility());
        sheet.onTaskCompleted("", new JSONObject().put("status_value", 1), null);
        assertEquals(0, sheet.adapter.getCount());
    }

    @Test
    public void emptyTextPostsNothing() throws Exception {
        start(7);
        await(() -> !sheet.progressDialog.isShowing());
        ((EditText) view(R.id.comment_text)).setText("   ");
        view(R.id.comment_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.requests);
    }

    @Test
    public void serverDownTakesTheFailurePaths() throws Exception {
        seed(7, 2);
        start(7);
        await(() -> sheet.adapter.getCount() == 2);
        server.stop();
        ((EditText) view(R.id.comment_text)).setText("hello");
        view(R.id.comment_send).performClick();
        await(() -> "The comment could not be sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sheet.progressDialog.isShowing());

        start(7);
        await(() -> !sheet.progressDialog.isShowing());
        assertTrue(sheet.loading);
        assertEquals(0, sheet.adapter.getCount());
    }

    // Recording, previewing and sending an audio comment.

    void holdRecordWithPermissions() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start(7);
        await(() -> !sheet.progressDialog.isShowing());
        touch(view(R.id.record_audio), MotionEvent.ACTION_DOWN);
        await(() -> sheet.audioPath != null);
    }

    @Test
    public void holdRecordsReleasePreviewsAndSendUploadsAudio() throws Exception {
        holdRecordWithPermissions();
        assertEquals(View.VISIBLE, view(R.id.audio_recorder).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.chronometer_chat).getVisibility());
        byte[] recorded = {1, 2, 3, 0, (byte) 255};
        Files.write(new File(sheet.audioPath).toPath(), recorded);
        touch(view(R.id.record_audio), MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, view(R.id.preview_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.audio_player).getVisibility());
        view(R.id.audio_play).performClick();
        assertTrue(AudioPlayerView.playback.isPlaying());

        view(R.id.audio_editor_send).performClick();
        assertEquals(null, sheet.audioPath);
        await(() -> sheet.adapter.getCount() == 1);
        assertEquals(3, server.comments.get(0).getInt("commenttype"));
        assertTrue(sheet.adapter.getItem(0).fileName.startsWith("audio-"));
        assertTrue(Arrays.equals(recorded, server.files.get(0)));
    }

    @Test
    public void recordingPastTheLimitStopsAndIsNotSent() throws Exception {
        holdRecordWithPermissions();
        try (RandomAccessFile file = new RandomAccessFile(sheet.audioPath, "rw")) {
            file.setLength(10 * 1024 * 1024 + 1);
        }
        // Robolectric does not tick a chronometer in a dialog's window: the test ticks it.
        Chronometer chronometer = (Chronometer) view(R.id.chronometer_chat);
        chronometer.getOnChronometerTickListener().onChronometerTick(chronometer);
        assertEquals(View.VISIBLE, view(R.id.preview_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.chronometer_chat).getVisibility());
        view(R.id.audio_editor_send).performClick();
        assertEquals(app.getString(R.string.toast_maxsize) + " 10Mb", ShadowToast.getTextOfLatestToast());
        sheet.audioPath = new File(app.getCacheDir(), "missing.mp3").getPath();
        view(R.id.audio_editor_send).performClick();
        assertEquals(app.getString(R.string.error_media_sending), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.requests);
    }

    @Test
    public void tapShowsHintCancelResetsAndPermissionsAreAsked() throws Exception {
        start(7);
        await(() -> !sheet.progressDialog.isShowing());
        touch(view(R.id.record_audio), MotionEvent.ACTION_DOWN);
        touch(view(R.id.record_audio), MotionEvent.ACTION_UP);
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());

        touch(view(R.id.record_audio), MotionEvent.ACTION_DOWN);
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        sheet.onRequestPermissionsResult(KastCommentsSheet.PERMISSION_RECORD, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission Granted", ShadowToast.getTextOfLatestToast());
        touch(view(R.id.record_audio), MotionEvent.ACTION_UP);
        view(R.id.audio_editor_send).performClick();
        assertEquals(app.getString(R.string.error_media_sending), ShadowToast.getTextOfLatestToast());

        sheet.audioPath = "pending.mp3";
        view(R.id.audio_editor_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, sheet.audioPath);
        assertEquals(View.GONE, view(R.id.audio_recorder).getVisibility());
    }

    @Test
    public void closingTheSheetStopsThePreview() throws Exception {
        start(7);
        await(() -> !sheet.progressDialog.isShowing());
        File audio = new File(app.getCacheDir(), "a.mp3");
        Files.write(audio.toPath(), new byte[]{1});
        sheet.audioPath = audio.getPath();
        sheet.showAudioPreview();
        view(R.id.audio_play).performClick();
        assertTrue(AudioPlayerView.playback.isPlaying());
        view(R.id.back_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AudioPlayerView.playback.isPlaying());
    }

    // The media panel, pickers, camera, crop and the editors.

    @Test
    public void mediaButtonAsksForPermissionThenTogglesThePanel() {
        start(7);
        view(R.id.comment_media).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Media access permission denied.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.kastcomment_pview).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        view(R.id.comment_media).performClick();
        assertEquals(View.VISIBLE, view(R.id.kastcomment_pview).getVisibility());
        view(R.id.comment_media).performClick();
        assertEquals(View.GONE, view(R.id.kastcomment_pview).getVisibility());
    }

    File makeFile(File dir, String name, byte[] bytes) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    Intent nextEditor(Class<?> editor) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(editor.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getLongExtra("kastid", 0));
        assertTrue(intent.getBooleanExtra("kastcomment", false));
        return intent;
    }

    /** Picks through the button's picker, posts through the editor, and hands its result back. */
    void sendPicked(int button, Uri picked, Class<? extends ChatEditorActivity> editor, int type, byte[] bytes) throws Exception {
        view(button).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (picked == null) {
            ActivityController<DocBrowserActivity> browser = Robolectric.buildActivity(DocBrowserActivity.class, picker).setup();
            assertEquals(2, browser.get().getListAdapter().getCount());
            int chosen = browser.get().getListAdapter().getItem(0).equals("b.pdf") ? 0 : 1;
            shadowOf(browser.get().getListView()).performItemClick(chosen);
            picked = shadowOf(browser.get()).getResultIntent().getData();
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        Intent editorIntent = nextEditor(editor);
        int stored = server.comments.size();
        ChatEditorActivity screen = Robolectric.buildActivity(editor, editorIntent).setup().get();
        screen.findViewById(R.id.editor_send).performClick();
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(type, server.comments.get(stored).getInt("commenttype"));
        assertTrue(Arrays.equals(bytes, server.files.get(stored)));
        shadowOf(activity).receiveResult(editorIntent, Activity.RESULT_OK, null);
        String name = new File(picked.getPath()).getName();
        await(() -> sheet.adapter.getCount() == stored + 1 && name.equals(sheet.adapter.getItem(stored).fileName));
    }

    @Test
    public void eachPickedMediaGoesThroughItsEditorToTheServer() throws Exception {
        start(7);
        await(() -> !sheet.progressDialog.isShowing());
        File dir = app.getCacheDir();
        sendPicked(R.id.newc_showimagebtn, Uri.fromFile(makeFile(dir, "p.jpg", new byte[]{1, 2})), ChatImageEditorActivity.class, 1, new byte[]{1, 2});
        sendPicked(R.id.newc_showvideobtn, Uri.fromFile(makeFile(dir, "v.mp4", new byte[]{3})), ChatVideoEditorActivity.class, 2, new byte[]{3});
        sendPicked(R.id.newc_showaudiobtn, Uri.fromFile(makeFile(dir, "s.mp3", new byte[]{4})), ChatAudioEditorActivity.class, 3, new byte[]{4});
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        makeFile(documents, "a.txt", new byte[]{5});
        makeFile(documents, "b.pdf", new byte[]{6, 7});
        sendPicked(R.id.newc_showdocbtn, null, ChatPDFEditorActivity.class, 4, new byte[]{6, 7});
    }

    @Test
    public void backingOutOfAnEditorPostsNothing() {
        Intent intent = new Intent(app, ChatPDFEditorActivity.class).putExtra("selectedmedia", "file:///x.pdf").putExtra("kastid", 7L);
        ChatEditorActivity screen = Robolectric.buildActivity(ChatPDFEditorActivity.class, intent).setup().get();
        assertFalse(screen.findViewById(R.id.editor_send).isEnabled());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(0, server.requests);
    }

    @Test
    public void cameraCapturesToAProviderFileAndOpensTheImageEditor() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        android.content.ComponentName camera = new android.content.ComponentName("cam", "cam.Camera");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        android.content.IntentFilter filter = new android.content.IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        start(7);
        view(R.id.newc_showcamerabtn).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.sysarel.natteron.fileprovider", output.getAuthority());
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        String photo = nextEditor(ChatImageEditorActivity.class).getStringExtra("selectedmedia");
        assertTrue(new File(photo).exists());
        assertTrue(output.getPath().endsWith(new File(photo).getName()));
    }

    @Test
    public void cropResultOpensTheImageEditorOnTheCroppedFile() throws Exception {
        start(7);
        File picked = makeFile(app.getCacheDir(), "p.jpg", new byte[]{1});
        activity.onActivityResult(Crop.REQUEST_PICK, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        assertEquals(Uri.fromFile(picked), crop.intent.getData());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        activity.onActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        assertEquals(output.getPath(), nextEditor(ChatImageEditorActivity.class).getStringExtra("selectedmedia"));
    }
}
