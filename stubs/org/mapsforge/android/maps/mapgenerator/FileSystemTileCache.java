// Stand-in for mapsforge 0.3's FileSystemTileCache: the tile files of one MapView, indexed in cache.ser when persistent.
package org.mapsforge.android.maps.mapgenerator;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileSystemTileCache {

    private static final String CACHE_DIRECTORY = "Android/data/org.mapsforge.android.maps/cache/";
    private static final String SERIALIZATION_FILE_NAME = "cache.ser";

    private final File cacheDirectory;
    // Access-ordered, so the least recently used tile comes first.
    private final LinkedHashMap<Object, File> map = new LinkedHashMap<>(16, 0.75f, true);
    private int capacity;
    private boolean persistent;

    // Reads back the tile map that a persistent cache left, and removes its file until the next destroy.
    public FileSystemTileCache(int capacity, int mapViewId) {
        this.capacity = capacity;
        cacheDirectory = new File(Environment.getExternalStorageDirectory(), CACHE_DIRECTORY + mapViewId);
        File serializationFile = new File(cacheDirectory, SERIALIZATION_FILE_NAME);
        if (serializationFile.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(serializationFile))) {
                // This read is the only thing that fills the map: the stub has no put or get,
                // unlike mapsforge's cache, which stores tile bitmaps as files and serves them
                // back.
                map.putAll((Map<?, File>) in.readObject());
            } catch (Exception e) {
            }
            serializationFile.delete();
        }
    }

    public synchronized void setCapacity(int capacity) {
        this.capacity = capacity;
        Iterator<File> files = map.values().iterator();
        while (map.size() > capacity && files.hasNext()) {
            files.next().delete();
            files.remove();
        }
    }

    public synchronized void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public synchronized void destroy() {
        File serializationFile = new File(cacheDirectory, SERIALIZATION_FILE_NAME);
        if (persistent) {
            cacheDirectory.mkdirs();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(serializationFile))) {
                out.writeObject(map);
            } catch (Exception e) {
            }
        } else {
            for (File file : map.values()) {
                file.delete();
            }
            map.clear();
            serializationFile.delete();
        }
    }
}
