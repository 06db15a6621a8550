package com.sysarel.natteron.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;

/**
 * Lists the documents in the device's documents folder. Choosing one finishes with its Uri.
 */
public class DocBrowserActivity extends ListActivity {

    File[] documents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).listFiles(File::isFile);
        documents = files == null ? new File[0] : files;
        String[] names = new String[documents.length];
        for (int i = 0; i < documents.length; i++) names[i] = documents[i].getName();
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(documents[position])));
        finish();
    }
}
