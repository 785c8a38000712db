// Stand-in for the Parrot ARSDK's ARDataTransferMedia: a media on the drone's storage (here a file of
// the local folder standing for it), with its name and its date in the SDK's form.
package com.parrot.arsdk.ardatatransfer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ARDataTransferMedia {

    final File mFile;

    ARDataTransferMedia(File file) {
        mFile = file;
    }

    public String getName() {
        return mFile.getName();
    }

    public String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HHmmssZ", Locale.US).format(new Date(mFile.lastModified()));
    }
}
