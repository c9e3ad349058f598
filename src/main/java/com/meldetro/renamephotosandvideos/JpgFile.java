/*
 * MediaFile built from a bare filename and two date strings; it adds nothing.
 */
package com.meldetro.renamephotosandvideos;

class JpgFile extends MediaFile {

    JpgFile(String filenameJpg, String modDate, String exifDate) {
        super(filenameJpg, modDate, exifDate);
    }



}
