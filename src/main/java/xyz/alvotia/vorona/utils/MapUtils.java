/*
 * Stores map overlay images and saved map tile caches on external storage. Each overlay is a JPEG
 * next to a JSON file with the same base name, holding four corner geopoints, an altitude and an
 * alpha. storeBitmap writes such a pair, loadMapImage reads one back as an ImageItem, and
 * findLastImagePosition reads the newest. Overlays can be bundled into zip archives whose zip
 * comment holds a display name; those archives can be listed, renamed by rewriting the zip,
 * extracted back into the images folder, or deleted. Caches use the same archive scheme, and a
 * loadCache call takes effect only once fixCache extracts the copied zip.
 */
package xyz.alvotia.vorona.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.android.maps.MapViewPosition;
import org.mapsforge.android.maps.Projection;
import org.mapsforge.core.GeoPoint;

import xyz.alvotia.vorona.map.overlay.ImageItem;

public class MapUtils {

    // Mapsforge-specific cache.
    private static final String CACHE_DIRECTORY = "/Android/data/org.mapsforge.android.maps/cache/1/";
    /**
     * Serialized Map whose values are the cache's files; saveCache reads it, and fixCache keeps a
     * copy under BACKUP_FILE_NAME.
     */
    private static final String SERIALIZATION_FILE_NAME = "cache.ser";
    /**
     * Name under which loadCache copies a saved cache zip into the cache directory; fixCache
     * extracts it in place and then deletes it.
     */
    private static final String CACHE_FILE_NAME = "cache_vorona.zip";
    public static final int CACHE_SIZE = 500;
    private static final String BACKUP_FILE_NAME = "cache.ser.bak";

    /**
     * Decodes in two passes. The first pass, with inJustDecodeBounds set, only fills outWidth and
     * outHeight without allocating pixels. The sample size chosen from those bounds is then used
     * for the real decode, so large images load reduced by a power of two.
     */
    public static Bitmap loadBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request,
     * so the result is never smaller than requested. For a 4000x3000 image and a 1000x750 request
     * the halves are 2000 and 1500: 1 passes, 2 passes (1000 and 750), and at 4 the loop stops,
     * giving 4 and a 1000x750 decode. If the image already fits, 1 is returned.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;
        if (width > reqWidth || height > reqHeight) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Returns null when the JSON is marked not visible, or when a required key (the first two bbox
     * corners or altitude) is missing or malformed.
     */
    public static ImageItem loadMapImage(File jsonFile) {
        String mapImageInfo = FileUtils.readTextFile(jsonFile);
        try {
            JSONObject jsonObject = new JSONObject(mapImageInfo);
            JSONArray jsonGeoBox = jsonObject.getJSONArray("bbox");
            JSONArray jsonGLL0 = jsonGeoBox.getJSONArray(0);
            GeoPoint gll0 = new GeoPoint(jsonGLL0.getDouble(0), jsonGLL0.getDouble(1));
            JSONArray jsonGLL1 = jsonGeoBox.getJSONArray(1);
            GeoPoint gll1 = new GeoPoint(jsonGLL1.getDouble(0), jsonGLL1.getDouble(1));
            // Corners 2 and 3 are optional and become null when absent.
            JSONArray jsonGLL2 = jsonGeoBox.optJSONArray(2);
            GeoPoint gll2 = jsonGLL2 != null ? new GeoPoint(jsonGLL2.getDouble(0), jsonGLL2.getDouble(1)) : null;
            JSONArray jsonGLL3 = jsonGeoBox.optJSONArray(3);
            GeoPoint gll3 = jsonGLL3 != null ? new GeoPoint(jsonGLL3.getDouble(0), jsonGLL3.getDouble(1)) : null;

            double altitude = jsonObject.getDouble("altitude");
            String imagePath = jsonFile.getAbsolutePath();
            // The image path is the JSON path with its last five characters (".json") replaced by
            // ".jpg", so both files must share a base name.
            imagePath = imagePath.substring(0, imagePath.length() - 5) + ".jpg";
            // A missing alpha defaults to 128, the same value storeBitmap writes.
            int alpha = jsonObject.optInt("alpha", 128);
            boolean visible = jsonObject.optBoolean("visible", true);
            if (visible) {
                return new ImageItem(imagePath, gll0, gll1, gll2, gll3, altitude, alpha);
            }
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * The JSON is built by string concatenation, so all four corners must be non-null. No visible
     * flag is written, so loadMapImage treats the result as visible. Returns false on any
     * IOException.
     */
    public static boolean storeMapImage(String jsonFilePath, GeoPoint gll0, GeoPoint gll1,
                                        GeoPoint gll2, GeoPoint gll3, double altitude, int alpha) {
        String json = "{\"bbox\":[" +
                "[" + gll0.getLatitude() + "," + gll0.getLongitude() + "]," +
                "[" + gll1.getLatitude() + "," + gll1.getLongitude() + "]," +
                "[" + gll2.getLatitude() + "," + gll2.getLongitude() + "]," +
                "[" + gll3.getLatitude() + "," + gll3.getLongitude() + "]" +
                "], \"altitude\":" + altitude +
                ", \"alpha\": " + alpha +
                "}";

        try {
            // Only the first overwrite creates the .bak copy; later calls keep that earliest
            // backup.
            if (!FileUtils.fileExists(jsonFilePath + ".bak")) {
                FileUtils.copyFile(jsonFilePath, jsonFilePath + ".bak");
            }
            BufferedWriter output = new BufferedWriter(new FileWriter(jsonFilePath));
            output.write(json);
            output.close();
            return true;
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Halves the large constant once for each zoom step above 1, then multiplies it by the
     * cotangent of a fixed angle. Each extra zoom level therefore halves the result.
     */
    public static double calcAltitude(byte zoomLevel) {
        double firstPartOfEq = 0.05 * (5.916575505e8 / Math.pow(2.0, (zoomLevel - 1)) / 2.0);
        return Math.cos(Math.toRadians(42.681)) / Math.sin(Math.toRadians(42.681)) * firstPartOfEq;
    }

    /**
     * Places the bitmap as an overlay centred on the current map centre. The half-width is half of
     * the centre's pixel x coordinate, and the half-height scales it by the bitmap's
     * height-to-width ratio. The corners go back to geopoints in the order top-left, top-right,
     * bottom-left, bottom-right. Example: centre x 480 and an 800x600 bitmap give a half-width of
     * 240 and a half-height of 180.
     */
    public static boolean storeBitmap(Bitmap bitmap, MapViewPosition mapViewPosition, Projection projection) {
        GeoPoint mapCenter = mapViewPosition.getMapCenter();
        Point ptMapCenter = new Point();
        projection.toPixels(mapCenter, ptMapCenter);
        double halfWidth = ptMapCenter.x / 2;
        double halfHeight = (halfWidth / bitmap.getWidth()) * bitmap.getHeight(); // keep an aspect ratio
        // The compound assignments below cast the double offsets back to int pixel coordinates.
        Point ptTopLeft = new Point(ptMapCenter);
        ptTopLeft.x -= halfWidth;
        ptTopLeft.y -= halfHeight;
        Point ptTopRight = new Point(ptMapCenter);
        ptTopRight.x += halfWidth;
        ptTopRight.y -= halfHeight;
        Point ptBottomLeft = new Point(ptMapCenter);
        ptBottomLeft.x -= halfWidth;
        ptBottomLeft.y += halfHeight;
        Point ptBottomRight = new Point(ptMapCenter);
        ptBottomRight.x += halfWidth;
        ptBottomRight.y += halfHeight;
        GeoPoint gll0 = projection.fromPixels(ptTopLeft.x, ptTopLeft.y);
        GeoPoint gll1 = projection.fromPixels(ptTopRight.x, ptTopRight.y);
        GeoPoint gll2 = projection.fromPixels(ptBottomLeft.x, ptBottomLeft.y);
        GeoPoint gll3 = projection.fromPixels(ptBottomRight.x, ptBottomRight.y);

        // The JPEG and the JSON share this random name, which is what ties them together for
        // loadMapImage and createArchive.
        String name = UUID.randomUUID().toString();
        String path = FileUtils.makeStorageFolder("/xyz.alvotia.vorona/map/images/");

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path + name + ".jpg");
        } catch (FileNotFoundException e) {
            FileUtils.close(out);
            return false;
        }
        // If compression fails, false is returned before any JSON is written, so loadMapImage
        // never sees this image.
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
            FileUtils.close(out);
            return false;
        }
        FileUtils.close(out);
        // The altitude comes from the current zoom, and alpha 128 matches loadMapImage's default.
        double altitude = calcAltitude(mapViewPosition.getZoomLevel());
        return storeMapImage(path + name + ".json",
                gll0, gll1, gll2, gll3, altitude, 128);
    }

    /**
     * Zips every JSON in the images folder together with its same-named JPEG. The display name is
     * stored as the zip comment, which getArchiveName reads back. Returns false when there is no
     * JSON to archive.
     */
    public static boolean createArchive(String path, String name) {
        boolean archiveCreated = false;
        File folder = new File(FileUtils.makeStorageFolder("/xyz.alvotia.vorona/map/images/"));
        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".json");
            }
        });
        if (files == null || files.length == 0) {
            return false;
        }
        String archivePath = FileUtils.makeStorageFolder("/xyz.alvotia.vorona/map/images/archive/");
        // The caller's path is a file name relative to the archive folder. No suffix is added, so
        // only names ending in ".vorona" show up in listArchives().
        path = archivePath + path;
        FileOutputStream dest = null;
        try {
            dest = new FileOutputStream(path);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            out.setComment(name);
            for (File file : files) {
                FileUtils.addFileToZip(out, file);
                String imagePath = file.getAbsolutePath();
                imagePath = imagePath.substring(0, imagePath.length() - 5) + ".jpg";
                FileUtils.addFileToZip(out, new File(imagePath));
            }
            out.close();
            archiveCreated = true;
        } catch (Exception e) {
            // The partial archive is closed and removed.
            FileUtils.close(dest);
            new File(path).delete();
        }
        return archiveCreated;
    }

    /**
     * Builds one Archive per file ending in the given suffix and takes the display name from the
     * zip comment. The list is sorted by filename in descending lexicographic order, so "b.zip"
     * comes before "a.zip". An unreadable folder yields an empty list.
     */
    private static ArrayList<Archive> listArchives(String folderPath, final String extension) {
        ArrayList<Archive> archives = new ArrayList<>();
        File folder = new File(FileUtils.makeStorageFolder(folderPath));
        File[] files = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(extension);
            }
        });
        if (files != null) {
            for (File file : files) {
                Archive archive = new Archive();
                archive.filename = file.getName();
                archive.name = getArchiveName(file);
                archive.lastModified = file.lastModified();
                archives.add(archive);
            }
            Collections.sort(archives, new Comparator<Archive>() {
                @Override
                public int compare(Archive lhs, Archive rhs) {
                    return rhs.filename.compareTo(lhs.filename);
                }
            });
        }
        return archives;
    }

    public static ArrayList<Archive> listArchives() {
        return listArchives("/xyz.alvotia.vorona/map/images/archive/", ".vorona");
    }

    /**
     * The file is found by its filename, not by its display name.
     */
    public static boolean deleteArchive(Archive archive) {
        File archiveFolder = new File(FileUtils.makeStorageFolder("/xyz.alvotia.vorona/map/images/archive/"));
        return new File(archiveFolder, archive.filename).delete();
    }

    /**
     * Streams each entry into dstFolder, replacing existing files and creating directory entries
     * with mkdirs. Returns true only if every entry was read without an IOException; files written
     * before a failure remain.
     */
    private static boolean extractArchive(File srcFile, File dstFolder) {
        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(new FileInputStream(srcFile));
            // The trailing separator keeps a sibling folder whose name only starts with the same
            // text, such as "images2", from passing the prefix test.
            String dstFolderPath = dstFolder.getCanonicalPath() + File.separator;
            while (true) {
                ZipEntry ze = zin.getNextEntry();
                if (ze == null) {
                    break;
                }
                String path = dstFolder.getAbsolutePath() + "/" + ze.getName();
                // Skip entries that would be written outside the destination folder.
                if (!new File(path).getCanonicalPath().startsWith(dstFolderPath)) {
                    continue;
                }
                if (ze.isDirectory()) {
                    File fmd = new File(path);
                    fmd.mkdirs();
                    continue;
                }
                File dstFile = new File(path);
                // Any existing file is removed first, so extraction overwrites rather than merges
                // file contents.
                if (dstFile.exists()) {
                    dstFile.delete();
                }
                FileOutputStream fout = new FileOutputStream(dstFile, false);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = zin.read(buffer)) != -1) {
                        fout.write(buffer, 0, len);
                    }
                    fout.close();
                    zin.closeEntry();
                } finally {
                    fout.close();
                }
            }
            return true;
        } catch (IOException e) {
        } finally {
            FileUtils.close(zin);
        }
        return false;
    }

    /**
     * Extracts into the live images folder, so the archived overlays join the current ones and
     * same-named files are replaced.
     */
    public static boolean extractArchive(String filename) {
        File archiveFolder = new File(FileUtils.makeStorageFolder("/xyz.alvotia.vorona/map/images/archive/"));
        File mapFolder = new File(FileUtils.makeStorageFolder("/xyz.alvotia.vorona/map/images/"));
        File archiveFile = new File(archiveFolder, filename);
        return extractArchive(archiveFile, mapFolder);
    }

    /**
     * Falls back to the file name when the zip can't be opened or its comment is null or empty.
     */
    private static String getArchiveName(File file) {
        String name;
        try {
            ZipFile zipFile = new ZipFile(file);
            name = zipFile.getComment();
            zipFile.close();
            if (!android.text.TextUtils.isEmpty(name)) {
                return name;
            }
        } catch (IOException e) {
        }
        return file.getName();
    }

    /**
     * Copies every entry into a ".tmp" sibling whose zip comment is archive.name, then replaces
     * the original with it. Any stale ".tmp" is deleted first. On an IOException the original file
     * is left untouched and false is returned.
     */
    private static boolean renameArchive(String folderName, Archive archive) {
        File archiveFolder = new File(FileUtils.makeStorageFolder(folderName));
        File file = new File(archiveFolder, archive.filename);
        File fileOut = new File(archiveFolder, archive.filename + ".tmp");
        fileOut.delete();
        ZipFile zipFile = null;
        ZipOutputStream zipOutputStream = null;
        try {
            zipFile = new ZipFile(file);
            zipOutputStream = new ZipOutputStream(new FileOutputStream(fileOut));
            zipOutputStream.setComment(archive.name);
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entryIn = e.nextElement();
                // Recompressed data may differ in size from the original, so its size isn't kept.
                entryIn.setCompressedSize(-1);
                zipOutputStream.putNextEntry(entryIn);
                InputStream inputStream = zipFile.getInputStream(entryIn);
                byte[] buf = new byte[2048];
                int len;
                while ((len = inputStream.read(buf)) > 0) {
                    zipOutputStream.write(buf, 0, len);
                }
                inputStream.close();
                zipOutputStream.closeEntry();
            }
            zipOutputStream.close();
            zipFile.close();
            // The timestamp is read before the delete, because it would otherwise be lost. It is
            // then restored, so the listed lastModified doesn't change on rename.
            long lastModified = file.lastModified();
            file.delete();
            boolean renamed = fileOut.renameTo(file);
            file.setLastModified(lastModified);
            return renamed;
        } catch (IOException ignored) {
        } finally {
            FileUtils.close(zipFile);
            FileUtils.close(zipOutputStream);
        }
        return false;
    }

    public static boolean renameArchive(Archive archive) {
        return renameArchive("/xyz.alvotia.vorona/map/images/archive/", archive);
    }

    /**
     * Finishes a loadCache: a pending cache zip is extracted into the cache directory and deleted,
     * so it is applied once. After that the serialization file and its backup are synced. An
     * existing file refreshes the backup, and a missing one is restored from the backup.
     */
    public static void fixCache() {
        String cacheDirectoryPath = Environment.getExternalStorageDirectory().toString().concat(CACHE_DIRECTORY);
        File cacheDirectory = new File(cacheDirectoryPath);
        File cacheArchive = new File(cacheDirectoryPath, CACHE_FILE_NAME);

        if (cacheArchive.exists()) {
            extractArchive(cacheArchive, cacheDirectory);
            cacheArchive.delete();
        }
        File cache = new File(cacheDirectory, SERIALIZATION_FILE_NAME);
        File backup = new File(cacheDirectory, BACKUP_FILE_NAME);
        if (cache.exists()) {
            FileUtils.copyFile(cache, backup);
        } else if (backup.exists()) {
            FileUtils.copyFile(backup, cache);
        }
    }

    /**
     * Not recursive: only the direct children are deleted, and a subdirectory that isn't empty
     * stays.
     */
    public static void clearMapCache() {
        String cacheDirectoryPath = Environment.getExternalStorageDirectory().toString().concat(CACHE_DIRECTORY);
        File cacheDirectory = new File(cacheDirectoryPath);
        if (cacheDirectory.isDirectory()) {
            for (File file : cacheDirectory.listFiles()) {
                file.delete();
            }
        }
    }

    /**
     * Deserializes the cache Map and zips every file it references plus the serialization file
     * itself, so a later loadCache and fixCache restore a matching set. Returns false if the file
     * is missing or can't be read as a Map.
     */
    public static boolean saveCache(String path, String name) {
        String cacheDirectoryPath = Environment.getExternalStorageDirectory().toString().concat(CACHE_DIRECTORY);
        File cacheDirectory = new File(cacheDirectoryPath);
        File cacheFile = new File(cacheDirectory, SERIALIZATION_FILE_NAME);
        if (!cacheFile.exists()) {
            return false;
        }
        Map<?, File> cacheMap = null;
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            fileInputStream = new FileInputStream(cacheFile);
            objectInputStream = new ObjectInputStream(fileInputStream);
            cacheMap = (Map<?, File>) objectInputStream.readObject();
        } catch (Exception e) {
        } finally {
            FileUtils.close(objectInputStream);
            FileUtils.close(fileInputStream);
        }
        if (cacheMap == null) {
            return false;
        }
        ArrayList<File> cacheFiles = new ArrayList<>(cacheMap.values());
        cacheFiles.add(cacheFile);
        String cachePath = FileUtils.makeStorageFolder("/xyz.alvotia.vorona/map/cache/");
        // The caller's path is a file name relative to the cache folder; it must end in ".zip" to
        // appear in listCaches.
        path = cachePath + path;
        return FileUtils.createZip(path, cacheFiles, name);
    }

    public static ArrayList<Archive> listCaches() {
        return listArchives("/xyz.alvotia.vorona/map/cache/", ".zip");
    }

    /**
     * Only copies the zip into the cache directory under CACHE_FILE_NAME; nothing is extracted
     * until fixCache runs.
     */
    public static boolean loadCache(String path) {
        path = FileUtils.makeStorageFolder("/xyz.alvotia.vorona/map/cache/") + path;
        String dstPath = Environment.getExternalStorageDirectory().toString()
                .concat(CACHE_DIRECTORY).concat(CACHE_FILE_NAME);
        return FileUtils.copyFile(path, dstPath);
    }

    public static boolean deleteCache(Archive cache) {
        File archiveFolder = new File(FileUtils.makeStorageFolder("/xyz.alvotia.vorona/map/cache/"));
        return new File(archiveFolder, cache.filename).delete();
    }

    public static boolean renameCache(Archive cache) {
        return renameArchive("/xyz.alvotia.vorona/map/cache/", cache);
    }


    /**
     * Deletes JPEGs, JSONs and .bak files alike. The archive subfolder is listed too, but
     * File.delete removes a directory only when it is empty, so stored archives survive.
     */
    public static void clearMap() {
        File imagesFolder = new File(FileUtils.makeStorageFolder("/xyz.alvotia.vorona/map/images/"));
        File[] imageFiles = imagesFolder.listFiles();
        if (imageFiles == null || imageFiles.length == 0) {
            return; // No images found.
        }
        for (File imageFile : imageFiles) {
            imageFile.delete();
        }
    }

    /**
     * Picks the JSON with the latest modification time, keeping the earlier file on a tie, and
     * returns its first bbox corner. That corner is the top-left one for overlays written by
     * storeBitmap. Returns null when there is no JSON or the file doesn't parse.
     */
    public static GeoPoint findLastImagePosition() {
        File imagesFolder = new File(FileUtils.makeStorageFolder("/xyz.alvotia.vorona/map/images/"));
        File[] jsonFiles = imagesFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".json");
            }
        });
        if (jsonFiles == null || jsonFiles.length == 0) {
            return null;
        }
        File lastModifiedFile = jsonFiles[0];
        for (int i = 1; i < jsonFiles.length; ++i) {
            if (lastModifiedFile.lastModified() < jsonFiles[i].lastModified()) {
                lastModifiedFile = jsonFiles[i];
            }
        }
        String mapImageInfo = FileUtils.readTextFile(lastModifiedFile);
        try {
            JSONObject jsonObject = new JSONObject(mapImageInfo);
            JSONArray jsonGeoBox = jsonObject.getJSONArray("bbox");
            JSONArray jsonGLL0 = jsonGeoBox.getJSONArray(0);
            return new GeoPoint(jsonGLL0.getDouble(0), jsonGLL0.getDouble(1));
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * filename is the file on disk and is used to delete or open it, while name is the display
     * name kept in the zip comment. lastModified is in milliseconds since the epoch, as
     * File.lastModified returns it.
     */
    public static class Archive {
        public long lastModified;
        public String name;
        public String filename;
    }

    private MapUtils() {
    }
}
