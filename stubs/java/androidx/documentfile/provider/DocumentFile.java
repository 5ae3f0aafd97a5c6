package androidx.documentfile.provider;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for AndroidX DocumentFile: a document or document tree reached by a file: Uri, which
 * is what the document pickers hand back on this host. Any other Uri gives null.
 */
public class DocumentFile {
    private final File file;

    private DocumentFile(File file) {
        this.file = file;
    }

    public static DocumentFile fromSingleUri(Context context, Uri singleUri) {
        return fromFileUri(singleUri);
    }

    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        return fromFileUri(treeUri);
    }

    private static DocumentFile fromFileUri(Uri uri) {
        if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) return null;
        return new DocumentFile(new File(uri.getPath()));
    }

    public Uri getUri() {
        return Uri.fromFile(file);
    }

    public boolean exists() {
        return file.exists();
    }

    public long lastModified() {
        return file.lastModified();
    }

    public boolean delete() {
        return file.delete();
    }

    /** The child document of that display name, or null. */
    public DocumentFile findFile(String displayName) {
        File child = new File(file, displayName);
        return child.exists() ? new DocumentFile(child) : null;
    }

    /** Creates an empty child document; null when it cannot be made. */
    public DocumentFile createFile(String mimeType, String displayName) {
        File child = new File(file, displayName);
        try {
            return child.createNewFile() ? new DocumentFile(child) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
