package com.meldetro.renamephotosandvideos;

/**
 * One logged operation: names before and after, and a result code where 0 means success.
 */
class RenameLogEntry {
    static final int RESULT_OK = 0;
    static final int RESULT_FILE_NOT_FOUND = 1;
    /**
     * Codes are not consecutive; 1000 keeps RESULT_NO_NEW_NAME apart from the small codes, and 2
     * is unused.
     */
    static final int RESULT_NO_NEW_NAME = 1000;
    static final int RESULT_NEW_NAME_EXISTS = 3;
    static final int RESULT_OTHER_ERROR = 4;
    static final int RESULT_NO_DESTINATION_FOLDER = 5;
    static final int RESULT_NO_WRITE_ACCESS_FOR_SDCARD_IN_KITKAT = 6;
    static final int RESULT_DOCUMENT_FILE_EXISTS = 7;
    static final int RESULT_UNKNOWN = 8;
    String oldName;
    String newName;
    int result;
    // Text für "Fehler", wird vom Aufrufer über Context geliefert
    private String errorString;

    RenameLogEntry(String oldName, String newName, int result, String errorString) {
        this.oldName = oldName;
        this.newName = newName;
        this.result = result;
        this.errorString = errorString;
    }

    boolean wasSuccessful() {
        return (result == RESULT_OK);
    }

    boolean wasNotSuccessful() {
        return (result != RESULT_OK);
    }

    /**
     * Returns oldName, then " → ", then newName and the result in brackets.
     *
     * @return something like "IMG_001.jpg → photo01.jpg [OK]"
     */
    @Override
    public String toString() {
        // Failures show the localized error word plus the numeric code, e.g. "[Error 3]".
        return oldName + " → " + newName + " [" + (result == RESULT_OK ? "OK" : errorString + " " + result) + "]";
    }

    /**
     * Returns oldName, then " &rarr; ", then newName in bold and the result in brackets in html format.
     *
     * @return something like "IMG_001.jpg &rarr; <b>photo01.jpg</b> <font color='#00aa00'>[OK]</font>"
     */
    String toHtmlString(boolean hideEmojis, boolean hideOldName) {

        String spezColor = (result == RESULT_UNKNOWN) ? "#FFBB00" : "red"; // für RESULT_UNKNOWN Orange statt Rot verwenden

        return (hideOldName ? "" : oldName + " &rarr; ") +
                "<b>" + newName + "</b> " +
                (result == RESULT_OK ? "<font color='#00aa00'>[OK]" : "<font color='" + spezColor + "'>[" + errorString + " " + result + "]") +
                "</font>";
    }

    /**
     * Returns the html line for undoing this entry.
     * @return  "" if not successful, else the new name, or the new name, "&rarr;" and the old name in bold
     */
    String toHtmlStringUndo(boolean hideEmojis) {
        // Failed entries give an empty string, yet the caller still prints a numbered line for
        // them.
        if(result != 0) return "";
        if(hideEmojis) return newName;
        return newName + " &rarr; <b>" + oldName + "</b>";
    }

}
