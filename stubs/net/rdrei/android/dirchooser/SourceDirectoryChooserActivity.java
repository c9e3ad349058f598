/*
 * Stand-in for the chooser screen of the outside directory-chooser library, which no registry
 * here serves. It lists the folders of the current folder, starting at the config's
 * initialDirectory; a tap on one (or on "..") opens it, and the button returns the current
 * folder with result code 1 and its path in the extra "selected_dir". A read-only folder can be
 * returned only when the config allows it. It creates no folders.
 */
package net.rdrei.android.dirchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SourceDirectoryChooserActivity extends Activity {
    static final int RESULT_CODE_DIR_SELECTED = 1;
    DirectoryChooserConfig config;
    File currentDirectory;
    TextView textViewCurrentDirectory;
    Button buttonSelect;
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = getIntent().getParcelableExtra("config");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        textViewCurrentDirectory = new TextView(this);
        layout.addView(textViewCurrentDirectory);
        buttonSelect = new Button(this);
        buttonSelect.setText(android.R.string.ok);
        buttonSelect.setOnClickListener(v -> {
            setResult(RESULT_CODE_DIR_SELECTED, new Intent().putExtra("selected_dir", currentDirectory.getAbsolutePath()));
            finish();
        });
        layout.addView(buttonSelect);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String name = adapter.getItem(position);
            showDirectory(name.equals("..") ? currentDirectory.getParentFile() : new File(currentDirectory, name));
        });
        layout.addView(listView);
        setContentView(layout);

        showDirectory(new File(config.initialDirectory));
    }

    void showDirectory(File directory) {
        currentDirectory = directory;
        textViewCurrentDirectory.setText(directory.getAbsolutePath());
        buttonSelect.setEnabled(config.allowReadOnlyDirectory || directory.canWrite());

        List<String> names = new ArrayList<>();
        File[] folders = directory.listFiles(File::isDirectory);
        if (folders != null) {
            for (File folder : folders) {
                names.add(folder.getName());
            }
        }
        Collections.sort(names);
        if (directory.getParentFile() != null) {
            names.add(0, "..");
        }
        adapter.clear();
        adapter.addAll(names);
    }
}
