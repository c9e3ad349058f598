/*
 * Static helpers that turn storage-framework tree URIs into readable labels or file-system paths,
 * sort file names by extension, recognise WhatsApp and Instagram folders, and parse HTML on any
 * API level. getPathFromUri sends the "primary" volume to external storage and any other volume to
 * the SD card root found by getPathOfSdCard.
 */
package com.meldetro.renamephotosandvideos;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;

import java.io.File;

class PathsAndUris {


	static String getReadableUri(Uri uri) {
		if (uri == null) {
			return "";
		}
		// Decoding first turns percent-escaped colons into real ones, so "tree/primary%3ADCIM"
		// becomes "primary:DCIM" before the split below.
		String str = Uri.decode(uri.toString()).replace("content://com.android.externalstorage.documents/tree/", "")
				.replace("content://com.android.providers.downloads.documents/tree/", "");
		if (str.startsWith("content://")) {
			return str;
		}

		String[] split = str.split(":");
		// With exactly three colon-separated parts the middle one is dropped, so "a:b:c" gives
		// "a:c".
		if (split.length == 3) {
			return split[0] + ":" + split[2];
		}
		return str;
	}

	static String getPartAfterLastColon(String str) {
		// With no colon lastIndexOf returns -1, so the whole string comes back.
		return str.substring(str.lastIndexOf(":") + 1);
	}


	static String getPathFromUri(Uri uri, Context context) {
		if (uri == null) {
			return "";
		}

		String uriString = uri.getLastPathSegment();
		if (uriString == null) {
			return "";
		}
		// The limit of -1 keeps trailing empty parts, so "primary:" yields a directory of "" and
		// maps to the storage root followed by "/".
		String[] split = uriString.split(":", -1);
		if (split.length < 1) {
			return "";
		}
		String storageType = split[0];
		if (split.length < 2) {
			return "";
		}
		String directory = split[1];
		if (storageType.equalsIgnoreCase("primary")) {
			return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + directory;
		}

		// Any volume id other than "primary" is treated as the SD card.
		String sdCardPath = getPathOfSdCard(context);
		return sdCardPath.isEmpty() ? "" : sdCardPath + "/" + directory;
	}


	private static String getPathOfSdCard(Context context) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

			File[] externalFilesDirs = context.getExternalFilesDirs(null);
			// Entry 0 is primary storage, so only entry 1, the first secondary volume, is used; it
			// may be null when that volume is unavailable.
			if (externalFilesDirs.length < 2) {
				return "";
			}
			File file = externalFilesDirs[1];
			if (file == null) {
				return "";
			}
			// walk up from the app's files directory on the SD card to the volume root
			for (int i = 0; i < 4; i++) {
				// Four steps take a path like /storage/X/Android/data/pkg/files up to /storage/X.
				file = file.getParentFile();
				if (file == null) {
					return "";
				}
			}
			return file.getAbsolutePath();
		} else {
			return "";
		}
	}


	static boolean isVideo(String fileName) {
		return fileName.toLowerCase().endsWith(".mp4") || fileName.toLowerCase().endsWith(".mov") ||
				fileName.toLowerCase().endsWith(".avi") || fileName.toLowerCase().endsWith(".webm") ||
				fileName.toLowerCase().endsWith(".3gp");
	}


	static boolean isJpgOrHeic(String fileName) {
		return fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".jpeg") ||
				fileName.toLowerCase().endsWith(".webp") || fileName.toLowerCase().endsWith(".heif") ||
				fileName.toLowerCase().endsWith(".heic");
	}


	static boolean isImage(String fileName) {
		return isJpgOrHeic(fileName) || fileName.toLowerCase().endsWith(".png") ||
				fileName.toLowerCase().endsWith(".gif");
	}


	static boolean isWhatsApp(String folderName) {
		if (folderName == null) {
			return false;
		}
		// Full paths match by case-insensitive suffix, while bare folder names must match exactly,
		// case included.
		if (folderName.contains("/")) {
			folderName = folderName.toLowerCase();
			return folderName.endsWith("WhatsApp/Media/WhatsApp Images".toLowerCase()) ||
					folderName.endsWith("WhatsApp/Media/WhatsApp Images/Sent".toLowerCase()) ||
					folderName.endsWith("WhatsApp/Media/WhatsApp Video".toLowerCase()) ||
					folderName.endsWith("WhatsApp/Media/WhatsApp Video/Sent".toLowerCase());
		}
		return folderName.equals("WhatsApp Images") ||
				folderName.equals("WhatsApp Video") ||
				folderName.equals("Sent");
	}


	static boolean isInstagram(String folderName) {
		if (folderName == null) {
			return false;
		}
		if (folderName.contains("/")) {
			return folderName.toLowerCase().endsWith("Pictures/Instagram".toLowerCase());
		}
		return folderName.equals("Instagram");
	}

	@SuppressWarnings("deprecation")
	static Spanned fromHtml(String text) {
		// FROM_HTML_MODE_LEGACY gives the same result as the one-argument form used on older
		// versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
		} else {
			return Html.fromHtml(text);
		}
	}

}
