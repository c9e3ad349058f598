/*
 * Stand-in for the settings class of the outside directory-chooser library, which no registry
 * here serves. It carries what MainActivity sets to SourceDirectoryChooserActivity, the
 * stand-in for the library's chooser screen, as the Parcelable extra "config".
 */
package net.rdrei.android.dirchooser;

import android.os.Parcel;
import android.os.Parcelable;

public class DirectoryChooserConfig implements Parcelable {
    final String initialDirectory;
    final String newDirectoryName;
    final boolean allowReadOnlyDirectory;
    final boolean allowNewDirectoryNameModification;

    private DirectoryChooserConfig(String initialDirectory, String newDirectoryName, boolean allowReadOnlyDirectory,
                                   boolean allowNewDirectoryNameModification) {
        this.initialDirectory = initialDirectory;
        this.newDirectoryName = newDirectoryName;
        this.allowReadOnlyDirectory = allowReadOnlyDirectory;
        this.allowNewDirectoryNameModification = allowNewDirectoryNameModification;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String initialDirectory = "";
        private String newDirectoryName = "";
        private boolean allowReadOnlyDirectory;
        private boolean allowNewDirectoryNameModification;

        public Builder initialDirectory(String initialDirectory) {
            this.initialDirectory = initialDirectory;
            return this;
        }

        public Builder newDirectoryName(String newDirectoryName) {
            this.newDirectoryName = newDirectoryName;
            return this;
        }

        public Builder allowReadOnlyDirectory(boolean allowReadOnlyDirectory) {
            this.allowReadOnlyDirectory = allowReadOnlyDirectory;
            return this;
        }

        public Builder allowNewDirectoryNameModification(boolean allowNewDirectoryNameModification) {
            this.allowNewDirectoryNameModification = allowNewDirectoryNameModification;
            return this;
        }

        public DirectoryChooserConfig build() {
            return new DirectoryChooserConfig(initialDirectory, newDirectoryName, allowReadOnlyDirectory,
                    allowNewDirectoryNameModification);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(initialDirectory);
        out.writeString(newDirectoryName);
        out.writeInt(allowReadOnlyDirectory ? 1 : 0);
        out.writeInt(allowNewDirectoryNameModification ? 1 : 0);
    }

    public static final Creator<DirectoryChooserConfig> CREATOR = new Creator<DirectoryChooserConfig>() {
        @Override
        public DirectoryChooserConfig createFromParcel(Parcel in) {
            return new DirectoryChooserConfig(in.readString(), in.readString(), in.readInt() == 1, in.readInt() == 1);
        }

        @Override
        public DirectoryChooserConfig[] newArray(int size) {
            return new DirectoryChooserConfig[size];
        }
    };
}
