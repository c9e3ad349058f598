package com.meldetro.renamephotosandvideos;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Diese Klasse dient dem Speichern der Dateinamen bei Umbenennungen von Fotos
 * und dem Rückgängigmachen dieser Umbenennungen.
 * Log.d-Ausgaben können in der Logcat mit 'PhotoRenamer' gefiltert werden.
 */
class RenameLog {

    String directory;
    /**
     * Null when the four-argument constructor is used; Android's JSONObject.put removes a key
     * whose value is null, so such a log is saved without this key, and the JSON constructor
     * checks has() before reading it.
     */
    String destinationDirectory;
    /**
     * Compared with FileListActivity.MODE_COPY in toHtmlStringUndo; a JSON log without this key is
     * read back as MODE_OVERWRITE.
     */
    int renamingMode;
    /**
     * Saved under the key "undone"; changed only by the JSON constructor and increaseNumberUndone.
     */
    private int numberUndone = 0;
    /**
     * Not written by toJsonString, so a log restored from JSON keeps 0 here; it is read only by
     * one debug message in undoMovingFile.
     */
    private int numberSelected = 0;
    /**
     * Kept in insertion order; the undo methods address entries by this index and number their
     * debug output from it, so index 0 appears as file 1.
     */
    List<RenameLogEntry> entries;
    /**
     * Worked out once at construction: content URIs go through getPathFromUri, which yields ""
     * when the URI's last segment has no colon, and plain paths are copied unchanged.
     */
    String realPath; //reale Pfadbezeichnung, falls ermittelbar; ansonsten leer
    /**
     * Also supplies the localized error word handed to every RenameLogEntry created by addEntry.
     */
    Context context; // wird z.B. für DocumentFile gebraucht

    /**
     * Diese Klasse dient dem Speichern der Dateinamen bei Umbenennungen von Fotos.
     *
     * @param directory      String des Ordners, indem die z.B. Fotos umbenannt werden
     * @param numberSelected Anzahl ausgewählter, umzubenennender Dateien
     */
    RenameLog(String directory, int numberSelected, int renamingMode, Context context) {
        // Delegates with destinationDirectory set to null, so this log records no target folder.
        this(directory, null, numberSelected, renamingMode, context);
    }

    /**
     * Diese Klasse dient dem Speichern der Dateinamen bei Umbenennungen von z.B. Fotos.
     *
     * @param directory            String des Ordners, indem die Fotos umbenannt werden
     * @param destinationDirectory String des Ordners, in die die Fotos kopiert oder verschoben werden, falls das passiert
     * @param numberSelected       Anzahl ausgewählter, umzubenennener Dateien
     * @param context              Context in dem die App gestartet wurde
     */
    RenameLog(String directory, String destinationDirectory, int numberSelected, int renamingMode, Context context) {
        this.directory = directory;
        this.destinationDirectory = destinationDirectory;
        this.numberSelected = numberSelected;
        this.renamingMode = renamingMode;
        entries = new ArrayList<>();
        this.context = context;

        // Example: a tree URI whose last segment is "primary:DCIM" becomes the external storage
        // directory plus "/DCIM".
        if (directory.startsWith("content://")) {
            realPath = getPathFromUri(Uri.parse(directory));
        } else {
            realPath = directory;
        }
    }

    /**
     * Diese Klasse dient dem Speichern der Dateinamen bei Umbenennungen von z.B. Fotos.
     *
     * @param jsonString String in JSON-Format, der aus einem Objekt der Klasse RenameLog
     *                   gewonnen wurde
     * @param context    Context in dem die App gestartet wurde
     */
    RenameLog(String jsonString, Context context) {
        // The list is created before parsing, so a malformed string still leaves an empty, usable
        // list; a JSONException stops parsing at the failing key and keeps whatever was read
        // before it.
        this.entries = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            directory = jsonObject.getString("directory");
            // A log saved without a destination lacks this key, and destinationDirectory then
            // stays null.
            if (jsonObject.has("destinationDirectory")) {
                destinationDirectory = jsonObject.getString("destinationDirectory");
            }
            if (jsonObject.has("renamingMode")) {
                renamingMode = jsonObject.getInt("renamingMode");
            } else {
                renamingMode = FileListActivity.MODE_OVERWRITE;
            }
            // "undone" and "entries" are required: a missing key throws, and since "undone" is
            // read first, its absence leaves the list empty.
            numberUndone = jsonObject.getInt("undone");
            JSONArray jsonArray = jsonObject.getJSONArray("entries");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo_inside = jsonArray.getJSONObject(i);
                String oldName = jo_inside.getString("oldName");
                String newName = jo_inside.getString("newName");
                int result = jo_inside.getInt("result");
                // Uses the context parameter because the context field is assigned only after this
                // loop.
                RenameLogEntry entry = new RenameLogEntry(oldName, newName, result, context.getString(R.string.error));
                entries.add(entry);
            }

        } catch (JSONException ex) {
            Log.e("PhotoRenamer", ex.getMessage());
        }

        this.context = context;

        if (directory.startsWith("content://")) {
            realPath = getPathFromUri(Uri.parse(directory));
        } else {
            realPath = directory;
        }

    }

    /**
     * The undo methods call this on the log passed to them rather than on the log being undone,
     * recording the reverse step as (newName, oldName) with its result.
     */
    void addEntry(String oldName, String newName, int result) {
        entries.add(new RenameLogEntry(oldName, newName, result, context.getString(R.string.error)));
    }

    /**
     * Adds the given amount to the stored total, which is saved with the log as "undone".
     */
    void increaseNumberUndone(int undoneAdditional) {
        numberUndone += undoneAdditional;
    }

    int getNumberUndone() {
        return numberUndone;
    }

    int getNumberOfEntries() {
        return entries.size();
    }

    /**
     * Counts RESULT_OK entries; because wasNotSuccessful is the exact negation of wasSuccessful,
     * this and getNumberFailed always add up to getNumberOfEntries.
     */
    int getNumberSuccessful() {
        int successfulNumber = 0;
        for (int counter = 0; counter < entries.size(); counter++)
            if (entries.get(counter).wasSuccessful()) {
                successfulNumber++;
            }
        return successfulNumber;
    }

    int getNumberFailed() {
        int failedNumber = 0;
        for (int counter = 0; counter < entries.size(); counter++)
            if (entries.get(counter).wasNotSuccessful()) {
                failedNumber++;
            }
        return failedNumber;
    }

    /**
     * Macht die Umbenennung des Eintrags an Position entryNumber rückgängig.
     *
     * @return 1 bei Erfolg, 0 falls nicht nötig, -1 bei Fehler, -3 bei ungültiger Position,
     * -4 falls der alte Name bereits vorhanden ist
     */
    int undoRenamingFile(int entryNumber, RenameLog renameLog, Context context, MediaFolder mediaFolder) {
        // Every outcome except 0 and -3 also adds an entry with swapped names to renameLog: an
        // entry IMG_001.jpg → photo01.jpg is logged there as photo01.jpg → IMG_001.jpg with the
        // undo's result, so renameLog describes the undo run itself.
        int size = entries.size();
        if (entryNumber >= size)
            return -3;
        RenameLogEntry entry = entries.get(entryNumber);
        // A failed original rename left the file under oldName, so there is nothing to reverse and
        // renameLog gets no entry.
        if (entry.wasNotSuccessful()) {
            Log.d("PhotoRenamer", "Renaming file " + (entryNumber + 1) + " of " + size + ": not necessary.");
            return 0;
        } else { //entry.result ist RESULT_OK, also Erfolg
            // Tree URIs cannot be opened as java.io.File, so the file is found by its current name
            // with findFile and renamed inside its tree.
            if (directory.startsWith("content://")) { // Dateinamensänderung über Android's DocumentFile
                Uri uriOfParent = Uri.parse(directory);
                DocumentFile documentFileParent = DocumentFile.fromTreeUri(context, uriOfParent);

                DocumentFile documentFileFile = documentFileParent.findFile(entry.newName);
                if (documentFileFile == null) {
                    renameLog.addEntry(entry.newName, entry.oldName, RenameLogEntry.RESULT_FILE_NOT_FOUND);
                    Log.d("PhotoRenamer", "Renaming file " + (entryNumber + 1) + " of " + size + ": error.");
                    Log.d("PhotoRenamer", entry.newName + " konnte nicht gefunden werden.");
                    return -1;
                }
                // Checked before renaming so that a different file now carrying the old name is
                // left alone; this ends as -4 with RESULT_NEW_NAME_EXISTS.
                DocumentFile alreadyExists = documentFileParent.findFile(entry.oldName);
                if (alreadyExists != null) {
                    renameLog.addEntry(entry.newName, entry.oldName, RenameLogEntry.RESULT_NEW_NAME_EXISTS);
                    Log.d("PhotoRenamer", "Renaming file " + (entryNumber + 1) + " of " + size + ": new name already exists.");
                    Log.d("PhotoRenamer", "Keine Umbenennung, da neuer (bzw. alter) Dateiname bereits vorhanden ist:");
                    Log.d("PhotoRenamer", "Aktueller Dateiname:" + entry.newName);
                    Log.d("PhotoRenamer", "Gewünschter Dateiname:" + entry.oldName);
                    return -4;
                }

                boolean success = documentFileFile.renameTo(entry.oldName);
                if (success) {
                    renameLog.addEntry(entry.newName, entry.oldName, RenameLogEntry.RESULT_OK);
                    Log.d("PhotoRenamer", "Renaming file " + (entryNumber + 1) + " of " + size + ": success.");
                    Log.d("PhotoRenamer", entry.newName + " -> " + entry.oldName);

                    // Folder path for the media updates below: realPath with a trailing slash
                    // added, e.g. "/storage/emulated/0/DCIM" becomes "/storage/emulated/0/DCIM/",
                    // or, when realPath is empty, the part of the URI's last segment after its
                    // last colon as returned by PathsAndUris.getPartAfterLastColon.
                    String path;
                    if (realPath.isEmpty()) {
                        String lastPathSegment = uriOfParent.getLastPathSegment();
                        Log.d("PhotoRenamer", "uri.getLastPathSegment() -> lastPathSegment = " + lastPathSegment);
                        path = PathsAndUris.getPartAfterLastColon(lastPathSegment);
                        Log.d("PhotoRenamer", "partAfterLastColon = " + path);
                    } else {
                        path = realPath;
                        if (!path.endsWith("/")) {
                            path += "/";
                        }
                    }

                    // Runs only on API 28 and lower because of the short-circuit &&: the first
                    // call passes the old name twice, and only when it reports 0 does a second
                    // call pass the old and the new name.
                    if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) && MediaFolder.updateMediaStore(entry.oldName, entry.oldName, path, context) == 0) {
                        Log.d("PhotoRenamer", "nothing updated in MediaStore");

                        Log.d("PhotoRenamer", "UPDATING MediaStore (using filename)");
                        MediaFolder.updateMediaStore(entry.oldName, entry.newName, path, context);
                    }

                    // The scanner needs an absolute path, so it runs only when realPath is known;
                    // with path "/storage/emulated/0/DCIM/" and old name "IMG_001.jpg" it scans
                    // "/storage/emulated/0/DCIM/IMG_001.jpg". The scan is asynchronous and its
                    // callback only logs, so 1 is returned without waiting for it.
                    if (!realPath.isEmpty()) {
                        Log.d("PhotoRenamer", "MediaScannerConnection.scanFile:");
                        MediaScannerConnection.scanFile(context, new String[]{path + entry.oldName}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.d("PhotoRenamer", "File updated: " + path);
                                    }
                                }
                        );
                    }

                    //ToDo Gibt es mehrere "Dateinamen" (z.B. title), müssen diese evtl. auch geändert werden

                    return 1;
                } else {
                    renameLog.addEntry(entry.newName, entry.oldName, RenameLogEntry.RESULT_OTHER_ERROR);
                    Log.d("PhotoRenamer", "Renaming file " + (entryNumber + 1) + " of " + size + ": error.");
                    Log.d("PhotoRenamer", entry.newName + " konnte nicht umbenannt werden.");
                    return -1;
                }
            } else { //Dateinamensänderung über Java
                // Plain paths: File.renameTo moves the file from newName back to oldName in the
                // same folder. There is no separate not-found check here, so a missing newName
                // file ends as -1 with RESULT_OTHER_ERROR through a failed renameTo.
                String path = directory;
                File newFile = new File(path, entry.newName);
                File oldFile = new File(path, entry.oldName);

                // Checked first because a rename onto an existing file could replace it; this ends
                // as -4.
                if (oldFile.exists()) {
                    renameLog.addEntry(entry.newName, entry.oldName, RenameLogEntry.RESULT_NEW_NAME_EXISTS);
                    Log.d("PhotoRenamer", "Renaming file " + (entryNumber + 1) + " of " + size + ": new name already exists.");
                    Log.d("PhotoRenamer", "Keine Umbenennung, da neuer (bzw. alter) Dateiname bereits vorhanden ist:");
                    Log.d("PhotoRenamer", "Aktueller Dateiname:" + entry.newName);
                    Log.d("PhotoRenamer", "Gewünschter Dateiname:" + entry.oldName);
                    return -4;
                }
                if (newFile.renameTo(oldFile)) {
                    renameLog.addEntry(entry.newName, entry.oldName, RenameLogEntry.RESULT_OK);
                    Log.d("PhotoRenamer", "Renaming file " + (entryNumber + 1) + " of " + size + ": success.");
                    Log.d("PhotoRenamer", entry.newName + " -> " + entry.oldName);
                    return 1;
                } else {
                    renameLog.addEntry(entry.newName, entry.oldName, RenameLogEntry.RESULT_OTHER_ERROR);
                    Log.d("PhotoRenamer", "Renaming file " + (entryNumber + 1) + " of " + size + ": error.");
                    Log.d("PhotoRenamer", entry.newName + " konnte nicht umbenannt werden.");
                    return -1;
                }
            }
        }
    }

    /**
     * Löscht die Kopie des Eintrags an Position entryNumber im Zielordner.
     *
     * @param entryNumber Position des oldName im Array entries
     * @param renameLog   diejenige RenameLog-Objekt, in dem wir einen neuen Eintrag vornehmen
     * @return 1 bei Erfolg, 0 falls nicht nötig, -1 bei Fehler, -3 bei ungültiger Position
     */
    int undoCopyingFile(int entryNumber, RenameLog renameLog, Context context) {
        // Undoes a copy by deleting the file named newName in destinationDirectory; the original
        // under oldName in directory is not touched. Outcomes other than 0 and -3 add an entry
        // with swapped names to renameLog.
        int size = entries.size();
        if (entryNumber >= size)
            return -3;
        RenameLogEntry entry = entries.get(entryNumber);
        if (entry.wasNotSuccessful()) {
            Log.d("PhotoRenamer", "Deleting file " + (entryNumber + 1) + " of " + size + ": not neccessary.");
            return 0;
        } else { //entry.result ist RESULT_OK, also Erfolg

            // The branch follows the destination's scheme, since only the destination folder is
            // accessed.
            if (destinationDirectory.startsWith("content://")) {
                Uri uriOfParent = Uri.parse(destinationDirectory);
                DocumentFile documentFileParent = DocumentFile.fromTreeUri(context, uriOfParent);

                DocumentFile documentFile = documentFileParent.findFile(entry.newName); //newName ist kopiertes File
                if (documentFile == null) {
                    renameLog.addEntry(entry.newName, entry.oldName, RenameLogEntry.RESULT_FILE_NOT_FOUND);
                    Log.d("PhotoRenamer", "Deleting file " + (entryNumber + 1) + " of " + size + ": error.");
                    Log.d("PhotoRenamer", entry.newName + " konnte nicht gefunden werden.");
                    return -1;
                }
                boolean success = documentFile.delete();
                if (success) {
                    renameLog.addEntry(entry.newName, entry.oldName, RenameLogEntry.RESULT_OK);
                    Log.d("PhotoRenamer", "Deleting file " + (entryNumber + 1) + " of " + size + ": success.");
                    Log.d("PhotoRenamer", entry.newName + " -> deleted");
                    return 1;
                } else {
                    renameLog.addEntry(entry.newName, entry.oldName, RenameLogEntry.RESULT_OTHER_ERROR);
                    Log.d("PhotoRenamer", "Deleting file " + (entryNumber + 1) + " of " + size + ": error.");
                    Log.d("PhotoRenamer", entry.newName + " konnte nicht gelöscht werden.");
                    return -1;
                }
            } else { // Das copierte, neue File wird gelöscht
                // No existence check here: a missing copy makes File.delete return false and ends
                // as -1 with RESULT_OTHER_ERROR rather than RESULT_FILE_NOT_FOUND.
                String destinationDirectoryWithSlash = destinationDirectory;
                File copiedFile = new File(destinationDirectoryWithSlash, entry.newName);

                if (copiedFile.delete()) {
                    renameLog.addEntry(entry.newName, entry.oldName, RenameLogEntry.RESULT_OK);
                    Log.d("PhotoRenamer", "Deleting file " + (entryNumber + 1) + " of " + size + ": success.");
                    Log.d("PhotoRenamer", entry.newName + " -> deleted");
                    return 1;
                } else {
                    renameLog.addEntry(entry.newName, entry.oldName, RenameLogEntry.RESULT_OTHER_ERROR);
                    Log.d("PhotoRenamer", "Deleting file " + (entryNumber + 1) + " of " + size + ": error.");
                    Log.d("PhotoRenamer", entry.newName + " konnte nicht gelöscht werden.");
                    return -1;
                }
            }
        }
    }

    /**
     * z.B. 1.: Das neue File unter newDir/IMG01.jpg wird nach dem als oldFile angegebenen Pfad IMG01.jpg verschoben/umbenannt.
     * z.B. 2.: Das neue File unter newDir/IMG02.jpg wird nach dem als oldFile angegebenen Pfad IMG02.jpg verschoben/umbenannt.
     *
     * @param entryNumber Position des alten Namens im Array entries
     * @param renameLog   diejenige RenameLog-Objekt, in dem wir einen neuen Eintrag vornehmen
     * @return 1 bei Erfolg, 0 falls nicht nötig, -1 bei Fehler, -3 bei ungültiger Position,
     * -4 falls der alte Name bereits vorhanden ist
     */
    int undoMovingFile(int entryNumber, RenameLog renameLog, Context context) {
        // Undoes a move by bringing the file named newName in destinationDirectory back into
        // directory as oldName. It copies and then deletes instead of renaming, which works
        // between different folders and volumes; deleting only after the copy succeeded keeps the
        // file if copying fails.
        int size = entries.size();
        if (entryNumber >= size)
            return -3;
        RenameLogEntry entry = entries.get(entryNumber);
        if (entry.wasNotSuccessful()) {
            Log.d("PhotoRenamer", "Moving file " + (entryNumber + 1) + " of " + size + ": not necessary.");
            return 0;
        } else { //entry.result ist RESULT_OK, also Erfolg

            // The scheme of directory decides the branch, and both directory and
            // destinationDirectory are then parsed as tree URIs.
            if (this.directory.startsWith("content://")) {
                Uri uriOfOldParent = Uri.parse(directory);
                DocumentFile oldDocumentFileParent = DocumentFile.fromTreeUri(context, uriOfOldParent);
                Uri uriOfNewParent = Uri.parse(destinationDirectory);
                DocumentFile newDocumentFileParent = DocumentFile.fromTreeUri(context, uriOfNewParent);

                DocumentFile newTempDocumentFile = newDocumentFileParent.findFile(entry.newName);
                if (newTempDocumentFile == null) {
                    renameLog.addEntry(entry.newName, entry.oldName, RenameLogEntry.RESULT_FILE_NOT_FOUND);
                    Log.d("PhotoRenamer", "Moving file " + (entryNumber + 1) + " of " + size + ": error.");
                    Log.d("PhotoRenamer", entry.newName + " konnte nicht gefunden werden.");
                    return -1;
                }
                //checken, ob neuer Name noch frei ist:
                DocumentFile alreadyExists = oldDocumentFileParent.findFile(entry.oldName);
                // A file already named oldName in the original folder stops the undo with -4
                // before anything is copied.
                if (alreadyExists != null) {
                    renameLog.addEntry(entry.newName, entry.oldName, RenameLogEntry.RESULT_NEW_NAME_EXISTS);
                    Log.d("PhotoRenamer", "Renaming file " + (entryNumber + 1) + " of " + size + ": new name already exists.");
                    Log.d("PhotoRenamer", "Keine Umbenennung, da neuer (bzw. alter) Dateiname bereits vorhanden ist:");
                    Log.d("PhotoRenamer", "Aktueller Dateiname:" + entry.newName);
                    Log.d("PhotoRenamer", "Gewünschter Dateiname:" + entry.oldName);
                    return -4;
                }

                // Creates a document named oldName in the original tree with the source's MIME
                // type and streams the bytes into it; any exception here is logged and mapped to
                // -1 with RESULT_OTHER_ERROR.
                try {
                    copy(newTempDocumentFile, uriOfOldParent, entry.oldName);
                } catch (Exception ex) {
                    renameLog.addEntry(entry.newName, entry.oldName, RenameLogEntry.RESULT_OTHER_ERROR);
                    Log.e("PhotoRenamer", ex.getMessage());
                    Log.d("PhotoRenamer", "Moving/renaming file " + (entryNumber + 1) + " of " + numberSelected + ": error.");
                    Log.d("PhotoRenamer", entry.newName + " konnte nicht verschoben/umbenannt werden.");
                    return -1;
                }

                //altes File löschen:
                if (!newTempDocumentFile.delete()) {
                    // Reached after a successful copy, so on -1 here the file exists in both
                    // folders.
                    renameLog.addEntry(entry.newName, entry.oldName, RenameLogEntry.RESULT_OTHER_ERROR);
                    return -1;
                }
                renameLog.addEntry(entry.newName, entry.oldName, RenameLogEntry.RESULT_OK);
                Log.d("PhotoRenamer", "Moving/renaming file " + (entryNumber + 1) + " of " + size + ": success.");
                Log.d("PhotoRenamer", entry.newName + " -> " + entry.oldName);

                //Verwaltung der MediaStore (Galerie-App) aktualisieren:
                DocumentFile newFile = oldDocumentFileParent.findFile(entry.oldName);
                if (newFile == null) return 1; // the provider named the copy otherwise
                // The copy is looked up again under oldName to get its document URI, whose last
                // segment getPathFromUri turns into the file path for the media scanner, e.g. a
                // last segment "primary:DCIM/IMG_001.jpg" gives the external storage directory
                // plus "/DCIM/IMG_001.jpg".
                Log.d("PhotoRenamer", "newFile.getUri() = " + newFile.getUri());
                Log.d("PhotoRenamer", "getPathFromUri(newFile.getUri()) = " + getPathFromUri(newFile.getUri()));
                MediaScannerConnection.scanFile(context, new String[]{getPathFromUri(newFile.getUri())}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.d("PhotoRenamer", "File updated: " + path);
                            }
                        }
                );

                return 1;

            } else {
                // Plain paths: the moved file sits under newName in destinationDirectory and
                // returns under oldName in directory.
                File copiedFile = new File(destinationDirectory, entry.newName);
                File movedFile = new File(directory, entry.oldName);

                //checken, ob neuer Name noch frei ist:
                if (movedFile.exists()) {
                    renameLog.addEntry(entry.newName, entry.oldName, RenameLogEntry.RESULT_NEW_NAME_EXISTS);
                    Log.d("PhotoRenamer", "Moving/renaming file " + (entryNumber + 1) + " of " + size + ": new name already exists.");
                    Log.d("PhotoRenamer", "Keine Verschiebung, da neuer (bzw. alter) Dateiname bereits vorhanden ist:");
                    Log.d("PhotoRenamer", "Aktueller Dateiname:" + copiedFile);
                    Log.d("PhotoRenamer", "Gewünschter Dateiname:" + movedFile);
                    return -4;
                }

                try {
                    // copy(File, File) would create or truncate movedFile; the exists check above
                    // keeps it from writing over a file. On an IOException the source stays in
                    // place.
                    copy(copiedFile, movedFile);
                } catch (IOException ex) {
                    renameLog.addEntry(entry.newName, entry.oldName, RenameLogEntry.RESULT_OTHER_ERROR);
                    Log.d("PhotoRenamer", "Moving/renaming file " + (entryNumber + 1) + " of " + size + ": error.");
                    Log.d("PhotoRenamer", entry.newName + " konnte nicht verschoben/umbenannt werden.");
                    return -1;
                }
                //altes File löschen:
                if (!copiedFile.delete()) {
                    // As in the DocumentFile branch, -1 here means the copy was made but the
                    // source could not be deleted.
                    renameLog.addEntry(entry.newName, entry.oldName, RenameLogEntry.RESULT_OTHER_ERROR);
                    return -1;
                }
                renameLog.addEntry(entry.newName, entry.oldName, RenameLogEntry.RESULT_OK);
                Log.d("PhotoRenamer", "Moving/renaming file " + (entryNumber + 1) + " of " + size + ": success.");
                Log.d("PhotoRenamer", entry.newName + " -> " + entry.oldName);

                return 1;
            }

        }
    }

    /**
     * Both streams are closed, also when an IOException ends the copy.
     */
    private void copy(File src, File dst) throws IOException {
        // FileOutputStream creates dst or truncates an existing one; the byte transfer itself is
        // done by MediaFolder.copy.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            MediaFolder.copy(in, out);
        }
    }

    private void copy(DocumentFile src, Uri newParent, String newName) throws IOException {

        DocumentFile newParentForGivenType =
                DocumentFile.fromTreeUri(context, newParent);
        // The new document gets the source's MIME type and the requested name inside the tree
        // resolved from newParent.
        DocumentFile newDocumentFile = newParentForGivenType.createFile(src.getType(), newName);

        InputStream in = null;
        OutputStream out = null;
        in = context.getContentResolver().openInputStream(src.getUri());
        // A null stream from the resolver ends the method without copying and without an
        // exception.
        if(in == null) {return;}

        out = context.getContentResolver().openOutputStream(newDocumentFile.getUri());
        if(out == null) {return;}

        MediaFolder.copy(in, out);
    }

    private void copy(Uri src, Uri dst, String dstName, String mimeType) throws IOException {
        Log.d("PhotoRenamer", "copy src: " + src);
        Log.d("PhotoRenamer", "copy dst: " + dst);
        Log.d("PhotoRenamer", "copy name: " + dstName);
        DocumentFile newTempDocumentFile =
                DocumentFile.fromTreeUri(context, dst).createFile(mimeType, dstName);

        InputStream in = null;
        OutputStream out = null;
        in = context.getContentResolver().openInputStream(src);
        if(in == null) return;

        out = context.getContentResolver().openOutputStream(newTempDocumentFile.getUri());
        if(out == null) return;

        MediaFolder.copy(in, out);
    }

    private String getPathFromUri(Uri uri) {

        // Returns "" unless the URI's last segment has the form volume:relativePath. Example:
        // "primary:DCIM/Camera" splits into "primary" and "DCIM/Camera" and yields the external
        // storage directory plus "/DCIM/Camera"; any other volume name takes its root from
        // getPathOfSdCard instead.
        String path = ""; //default return value

        Log.d("PhotoRenamer", "uri = " + uri.toString());

        // 1. convert to readable uri string
        String uriString = "";
        uriString = uri.getLastPathSegment();
        Log.d("PhotoRenamer", "uriString = " + uriString);

        // 2. check if uriString is ok
        // CAUTION: Only works if "primary:" / "32D7-123A:" is included in the path!
        if(!uriString.contains(":")) return path;

        // 3. extract parameters
        String[] uriStringComponents = uriString.split(":", -1);
        // The limit -1 keeps trailing empty strings, so "primary:" splits into two parts with an
        // empty second one; with more than one colon, only the part between the first two becomes
        // the relative path.
        if (uriStringComponents.length < 1) return path; // device/volume where file/directory is located
        String volume = uriStringComponents[0];
        // A folder at the volume root ("primary:") keeps its empty relative path and yields the
        // volume's path.
        if (uriStringComponents.length < 2) return path; // relative path to file/directory
        String relativePath = uriStringComponents[1];

        // 4. get path to volume
        String volumePath = "";
        // Volume names match case-insensitively; if getPathOfSdCard returns "", the result is "/"
        // followed by the relative path.
        if(volume.equalsIgnoreCase("primary")) {
            volumePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            volumePath = getPathOfSdCard();
        }

        // 5. construct path of file/directory
        path = volumePath + "/" + relativePath;

        return path;
    }

    private String getPathOfSdCard() {
        String extSdCardPath = "";
        // getExternalFilesDirs exists only from KitKat on; on older versions "" is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] files = context.getExternalFilesDirs(null);
            // Index 0 is the primary storage, and index 1, the next volume, is taken as the SD
            // card; a null element, as returned for a volume that is not available, gives "".
            if (files.length >= 2) {
                File f0 = files[1];
                if (f0 == null) return extSdCardPath;
                // vier Ebenen über dem app-eigenen Ordner liegt die Wurzel der SD-Karte
                for (int i = 0; i < 4; i++) {
                    // Example: "/storage/<volume>/Android/data/<package>/files" climbs files →
                    // <package> → data → Android and ends at "/storage/<volume>"; a path too short
                    // to climb four levels gives "".
                    if (f0.getParentFile() == null) return "";
                    f0 = f0.getParentFile();
                }
                extSdCardPath = f0.getAbsolutePath();
            }
        }

        return extSdCardPath;
    }

    /**
     * Wie toString(), aber für die Darstellung in TextView, d.h. der neue Name
     * wird fett angezeigt. Danach folgen die Erklärungen der aufgetretenen Fehlercodes.
     *
     * @param hideOldName sorgt dafür, dass nur neuer Name gezeigt wird
     * @return  The toHtmlString() of every RenameLogEntry, followed by "<br>", and the error explanations.
     */
    String toHtmlString(boolean hideEmojis, boolean hideOldName) {
        String result = "";
        List<Integer> codes = new ArrayList<>();
        int i;
        for (i = 0; i < entries.size(); i++) {
            result += "<font color='grey'>" + (i + 1) + ":</font> " + entries.get(i).toHtmlString(hideEmojis,hideOldName) + "<br>";
            if(entries.get(i).result != RenameLogEntry.RESULT_OK) if(!codes.contains(entries.get(i).result)) codes.add(entries.get(i).result);
        }
        for(i = 0; i < codes.size(); i++) {
            String spezColor = (codes.get(i) == RenameLogEntry.RESULT_UNKNOWN) ? "#FFBB00" : "red"; // für RESULT_UNKNOWN Orange statt Rot verwenden
            result += "<br><font color='" + spezColor + "'>" + context.getString(R.string.error) + " " + codes.get(i) + "</font> = ";
            // Codes without their own case, such as RESULT_NO_WRITE_ACCESS_FOR_SDCARD_IN_KITKAT,
            // fall to the generic unknown-error text, while RESULT_UNKNOWN is explained with the
            // SD card text.
            switch (codes.get(i)) {
                case RenameLogEntry.RESULT_FILE_NOT_FOUND: result += context.getString(R.string.error_file_not_found); break;
                case RenameLogEntry.RESULT_NO_NEW_NAME: result += context.getString(R.string.error_no_new_name); break;
                case RenameLogEntry.RESULT_NEW_NAME_EXISTS: result += context.getString(R.string.error_new_name_exists); break;
                case RenameLogEntry.RESULT_OTHER_ERROR: result += context.getString(R.string.error_other_error); break;
                case RenameLogEntry.RESULT_NO_DESTINATION_FOLDER: result += context.getString(R.string.error_no_destination_folder); break;
                case RenameLogEntry.RESULT_DOCUMENT_FILE_EXISTS: result += context.getString(R.string.error_document_file); break;
                case RenameLogEntry.RESULT_UNKNOWN: result += context.getString(R.string.error_sd_card); break;
                default: result += context.getString(R.string.error_unknown_error); break;
            }

        }
        return result;
    }

    /**
     * Returns the numbered html lines for undoing, each followed by "<br>".
     * @return  the toHtmlStringUndo() of every entry with its number
     */
    String toHtmlStringUndo() {
        // Failed entries give an empty text from RenameLogEntry.toHtmlStringUndo but still get
        // their number and "<br>", so numbering matches toHtmlString; in copy mode the flag makes
        // each line show only the new name.
        String result = "";
        int i;
        for(i = 0; i < entries.size(); i++) {
            result += "<font color='grey'>" + (i + 1) + ":</font> " + entries.get(i).toHtmlStringUndo(renamingMode == FileListActivity.MODE_COPY) + "<br>";
        }
        return result;
    }

    /**
     * Writes the keys the JSON constructor reads; numberSelected, realPath and context are not
     * stored, and realPath is worked out again when the log is read back.
     */
    String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonObject.put("directory", directory);
            jsonObject.put("destinationDirectory", destinationDirectory);
            jsonObject.put("undone", numberUndone);
            jsonObject.put("renamingMode", renamingMode);
            for (int i = 0; i < entries.size(); i++) {
                JSONObject jo_inside = new JSONObject();
                jo_inside.put("oldName", entries.get(i).oldName);
                jo_inside.put("newName", entries.get(i).newName);
                jo_inside.put("result", entries.get(i).result);
                jsonArray.put(jo_inside);
            }
            jsonObject.put("entries", jsonArray);
        } catch (JSONException ex) {
            Log.d("PhotoRenamer", ex.getMessage());
        }
        return jsonObject.toString();
    }

    /**
     * The toString() of every RenameLogEntry, followed by "\n".
     *
     * @return the numbered entries
     */
    @Override
    public String toString() {
        // Plain-text counterpart of toHtmlString without the error legend; numbering starts at 1.
        String result = "";
        for (int i = 0; i < entries.size(); i++) {
            result += (i + 1) + ": " + entries.get(i).toString() + "\n";
        }
        return result;
    }

    private String getReadableDirectoryString(String inString) {

        // Decodes percent escapes first, so the prefix check and the "/document/" split see the
        // readable form. Example: a tree URI that decodes to
        // ".../tree/primary:DCIM/document/primary:DCIM" splits into two equal halves and returns
        // "primary:DCIM"; unequal halves return everything after the prefix, and strings without
        // the prefix come back only decoded.
        inString = Uri.decode(inString);
        Log.d("PhotoRenamer", "getReadableDirectoryString: dir = " + inString);
        String leadingPart = "content://com.android.externalstorage.documents/tree/";
        if(inString.startsWith(leadingPart)) {
            String rest = inString.substring(leadingPart.length());
            Log.d("PhotoRenamer", "getReadableDirectoryString: rest = " + rest);
            String[] splitString = rest.split("\\/document\\/");
            if(splitString.length == 2) {
                if(splitString[0].equals(splitString[1])) return splitString[0];
            }
            return rest;
        } else {
            return inString;
        }
    }

    String getReadableOriginalDirectoryString() {
        return getReadableDirectoryString(directory);
    }

    String getReadableDestinationDirectoryString() {
        return getReadableDirectoryString(destinationDirectory);
    }
}
