package media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's media store (authority "media"), which Robolectric lacks. It lists the
 * image files under ROOT as MediaStore.Images rows, one bucket per sub-folder, newest first, and
 * opens an image's file for its Uri, so that thumbnails can be made from it.
 */
public class MediaStoreStandIn extends ContentProvider {

	public static File ROOT = new File("photos");

	static final String[] COLUMNS = { "_id", "_data", "_size", "bucket_id", "bucket_display_name", "width",
			"height", "date_added" };

	/** The image files under ROOT, in path order: a file's _id is its place here plus one. */
	static List<File> images() {
		List<File> files = new ArrayList<File>();
		File[] folders = ROOT.listFiles();
		if (folders != null)
			for (File folder : folders)
				if (folder.isDirectory())
					for (File f : folder.listFiles())
						if (f.getName().toLowerCase().matches(".*\\.(jpe?g|png)"))
							files.add(f);
		files.sort(null);
		return files;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<File> files = images();
		List<File> newest = new ArrayList<File>(files);
		newest.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		String id = uri.getLastPathSegment();
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		for (File f : newest) {
			int n = files.indexOf(f) + 1;
			if (id.matches("\\d+") && Integer.parseInt(id) != n)
				continue;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getPath(), opts);
			File folder = f.getParentFile();
			cursor.addRow(new Object[] { n, f.getAbsolutePath(), f.length(), String.valueOf(folder.getAbsolutePath().hashCode()),
					folder.getName(), opts.outWidth, opts.outHeight, f.lastModified() / 1000 });
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<File> files = images();
		int n = Integer.parseInt(uri.getLastPathSegment());
		if (n < 1 || n > files.size())
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(files.get(n - 1), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
