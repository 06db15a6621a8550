package com.sysarel.natteron.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.soundcloud.android.crop.Crop;

/**
 * Shows the comments sheet of the kast named by the extras title, createdtime and kastid. It hands
 * the sheet the answers to what the sheet asks for on the activity.
 */
public class StartActivity extends FragmentActivity {

    KastCommentsSheet sheet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created activity gets its sheet back from the fragment manager.
        if (savedInstanceState != null) {
            sheet = (KastCommentsSheet) getSupportFragmentManager().findFragmentByTag("comments");
            return;
        }
        Intent intent = getIntent();
        sheet = new KastCommentsSheet(this, intent.getStringExtra("title"), intent.getLongExtra("createdtime", 0), intent.getLongExtra("kastid", 0));
        sheet.show(getSupportFragmentManager(), "comments");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Crop.REQUEST_PICK || requestCode == Crop.REQUEST_CROP) sheet.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        sheet.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
