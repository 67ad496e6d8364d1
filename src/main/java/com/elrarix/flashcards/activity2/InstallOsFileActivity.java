/*
 * Receives a file shared with or opened in the app, copies it into the app's external files
 * folder, and reports the result through static fields of ClipboardImage before bringing
 * AppActivity to the front. onCreate first empties and recreates Temp/Open and resets all five
 * result fields. It then takes one of three paths: a shared image is saved as Temp/Open/pic.jpg, a
 * shared font is saved under Fonts/, and any other URI is copied into Temp/Open under its own name
 * if its extension is allowed. Each path ends in one finishWith call, which sets the fields and
 * then calls returnToApp.
 */
package com.elrarix.flashcards.activity2;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.elrarix.flashcards.activity.AppActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import data.ClipboardImage;

public class InstallOsFileActivity extends Activity {


    /**
     * Finishes without a transition animation, then starts AppActivity as the launcher entry with
     * FLAG_ACTIVITY_REORDER_TO_FRONT, so an existing instance is brought forward to read the
     * result fields.
     */
    private void returnToApp() {
        finish();
        overridePendingTransition(0, 0);

        Intent intent = new Intent(this, AppActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Tries three column names in order and keeps the first non-null answer; the result is null
     * only when all three fail.
     */
    private String getDisplayName(Uri uri) {
        String name = queryColumn(uri, MediaStore.MediaColumns.DISPLAY_NAME);
        if (name == null) {
            name = queryColumn(uri, OpenableColumns.DISPLAY_NAME);
        }
        if (name == null) {
            name = queryColumn(uri, "_display_name");
        }
        return name;
    }

    /**
     * Returns null when there is no cursor, no row or no such column, and closes the cursor on
     * every path that opened one.
     */
    private String queryColumn(Uri uri, String column) {
        Cursor cursor = getContentResolver().query(uri, new String[]{column}, null, null, null);
        if (cursor == null) return null;
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        int index = cursor.getColumnIndex(column);
        String result = null;
        if (index >= 0) {
            result = cursor.getString(index);
        }
        cursor.close();
        return result;
    }

    /**
     * Children are deleted before their directory because File.delete does not remove a directory
     * that still has entries.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
            fileOrDirectory.delete();
        } else {
            fileOrDirectory.delete();
        }
    }

    /**
     * Also reports success for non-image files: onCreate passes the saved path with a null error.
     */
    private void finishWithError(String path, String error) {
        ClipboardImage.filePath = path;
        ClipboardImage.errorMessage = error;
        returnToApp();
    }

    private void finishWithFontInstalled() {
        ClipboardImage.fontInstalled = true;
        returnToApp();
    }

    private void finishWithPicture(String path, String error) {
        ClipboardImage.picturePath = path;
        ClipboardImage.pictureError = error;
        returnToApp();
    }

    // -----------------------
    // File helpers
    // -----------------------

    public boolean ensureDirectory(String fileName) {
        File file = new File(fileName);
        return file.mkdirs();
    }

    public void clearDirectory(String fileName) {
        File file = new File(fileName);
        if (file.exists()) deleteRecursive(file);
    }

    /**
     * A read error ends the loop and null is returned instead of the bytes read so far.
     */
    public byte[] readAllBytes(InputStream inputStream) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] chunk = new byte[1024];
            int numRead;
            while ((numRead = inputStream.read(chunk)) != -1) {
                bytes.write(chunk, 0, numRead);
            }
        } catch (Exception ignored) {
            return null;
        }

        return bytes.toByteArray();
    }

    /**
     * Returns null on success or a message naming the file. After a failed write the stream is
     * closed before returning.
     */
    public String writeFile(byte[] bytes, String fileName) {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(fileName);
        } catch (FileNotFoundException e) {
            return "File could not be opened: " + fileName;
        }
        try {
            outputStream.write(bytes);
            outputStream.flush();
            outputStream.close();
        } catch (java.io.IOException e) {
            try { outputStream.close(); } catch (java.io.IOException ignored) { }
            return "File could not be saved: " + fileName;
        }
        return null;
    }

    // -----------------------
    // Main
    // -----------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        final String action = intent.getAction();
        final String type = intent.getType();
        // The trailing slash lets the folder names below be appended directly.
        final String appFolder = this.getExternalFilesDir(null).getAbsolutePath() + "/";

        // Clearing and recreating the folder means each incoming file starts with an empty
        // Temp/Open, with nothing left over from earlier runs.
        this.clearDirectory(appFolder + "Temp/Open/");
        this.ensureDirectory(appFolder + "Temp/Open/");

        // Reset first, so AppActivity sees only the outcome of this run.
        ClipboardImage.filePath = null;
        ClipboardImage.errorMessage = null;
        ClipboardImage.picturePath = null;
        ClipboardImage.pictureError = null;
        ClipboardImage.fontInstalled = false;

        if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri == null) {
                this.finishWithPicture(null, "Error reading image file.");
                return;
            }
            InputStream inputStream = null;
            try {
                inputStream = getContentResolver().openInputStream(uri);
            } catch (IOException e) {
                this.finishWithPicture(null, "Error reading image file.");
                return;
            }
            byte[] bytes = this.readAllBytes(inputStream);
            try { inputStream.close(); } catch (Exception ignored) { }
            if (bytes == null) {
                this.finishWithPicture(null, "Error reading image file.");
                return;
            }
            // Any image/ type is saved under this fixed .jpg name whatever its actual format, and
            // later images overwrite earlier ones.
            String filePath = appFolder + "Temp/Open/pic.jpg";
            String error = this.writeFile(bytes, filePath);
            if (error != null) {
                this.finishWithPicture(null, "Picture could not be saved.");
                return;
            }

            this.finishWithPicture(filePath, null);
            return;
        }

        boolean fontInstall = false;
        Uri uri = null;
        // Only a shared font uses EXTRA_STREAM; every other intent supplies its file through
        // getData.
        if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("font/")) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            fontInstall = true;
        } else {
            uri = getIntent().getData();
        }
        if (uri == null) {
            this.finishWithError(null, "No data sent.");
            return;
        }

        String scheme = uri.getScheme();

        if (!scheme.equals("content") && !scheme.equals("file")) {
            this.finishWithError(null, "Unknown scheme: " + scheme);
            return;
        }

        String fileName = null;

        if (scheme.equals("content")) {
            fileName = this.getDisplayName(uri);
        } else if (scheme.equals("file")) {
            fileName = uri.getLastPathSegment();
        }

        if (fileName == null) {
            this.finishWithError(null, "File name not found.");
            return;
        }
        // Keep only the last path part so the name cannot point outside the target folder
        fileName = new File(fileName).getName();

        // The check is case-sensitive, so "Deck.TXT" is rejected. Fonts pass through it too, so a
        // shared font must end in .ttf or .otf.
        if (!fileName.endsWith(".txt") && !fileName.endsWith(".xlsx") && !fileName.endsWith(".zip") && !fileName.endsWith(".fcd") && !fileName.endsWith(".ttf") && !fileName.endsWith(".otf")) {
            this.finishWithError(null, "File extension not .txt .xlsx .zip .fcd .ttf .otf:\n" + fileName);
            return; // Filter unwanted file extensions.
        }

        // Copy data to the app folder
        InputStream inputStream = null;
        try {
            inputStream = getContentResolver().openInputStream(uri);
        } catch (IOException e) {
            this.finishWithError(null, "Error reading file.");
            return;
        }
        byte[] bytes = this.readAllBytes(inputStream);
        try { inputStream.close(); } catch (Exception ignored) { }
        if (bytes == null) {
            this.finishWithError(null, "Error reading file.");
            return;
        }
        String filePath = appFolder + "Temp/Open/" + fileName;
        if (fontInstall) filePath = appFolder + "Fonts/" + fileName;
        String error = this.writeFile(bytes, filePath);
        if (error != null) {
            this.finishWithError(null, "File could not be saved: " + fileName);
            return;
        }

        // For ordinary files, success is signalled by a non-null filePath with a null error.
        if (fontInstall) this.finishWithFontInstalled();
        else this.finishWithError(filePath, null);
    }
}
