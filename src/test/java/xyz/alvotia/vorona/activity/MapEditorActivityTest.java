/*
 * Drives MapEditorActivity through Robolectric against real files. setUp writes two 8×8 JPEG
 * images with JSON corner boxes, a two-waypoint mavlink flight plan and a one-tile mapsforge
 * cache, registers a content provider under authority "t", and starts the editor. Tests act
 * through touches on the map and the image editor view, the two popup menus, dialogs and activity
 * results. They check files on disk, overlay item lists read by reflection and the shadow canvas's
 * draw records. Loading is asynchronous, so start() and many checks poll with until(), which idles
 * the main looper and sleeps between tries.
 */
package xyz.alvotia.vorona.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.GeomagneticField;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.view.menu.MenuAdapter;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.core.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import xyz.alvotia.vorona.R;
import xyz.alvotia.vorona.Screens;
import xyz.alvotia.vorona.drone.DronePosition;
import xyz.alvotia.vorona.globals.GlobalState;
import xyz.alvotia.vorona.map.MapContext;
import xyz.alvotia.vorona.map.editor.ImageItemView;
import xyz.alvotia.vorona.map.overlay.ImageItem;
import xyz.alvotia.vorona.map.overlay.ImagesOverlay;
import xyz.alvotia.vorona.map.overlay.MavlinkItem;
import xyz.alvotia.vorona.map.overlay.PolylinesOverlay;
import xyz.alvotia.vorona.utils.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class MapEditorActivityTest {
    @Rule
    public final Screens screens = new Screens();
    /**
     * Images and imports are placed relative to this default map centre, and the tests compare
     * centres against it.
     */
    private static final double LAT = MapContext.DEFAULT_LATITUDE, LON = MapContext.DEFAULT_LONGITUDE;
    private MapEditorActivity activity;
    /**
     * Folder paths to which file names are appended directly; jpg holds the single image payload
     * reused for every image, tile and import.
     */
    private String images, cache;
    private byte[] jpg;

    /**
     * Minimal provider for authority "t": only getType answers, with the static type that pick()
     * sets before each import, so that value is the MIME type the import sees. The content itself
     * comes from streams registered on the shadow resolver.
     */
    public static class Provider extends ContentProvider {
        /**
         * Static, so it is shared by every instance and keeps its last value until the next
         * pick().
         */
        static String type;
        public boolean onCreate() { return true; }
        public String getType(Uri u) { return type; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An empty 8×8 RGB image encoded by ImageIO gives real JPEG bytes to serve as images,
        // tiles and imports.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
        jpg = out.toByteArray();
        images = FileUtils.makeStorageFolder(GlobalState.MAP_IMAGES_FOLDER);
        // Image a is centred on LAT at altitude 100, and b is 0.012° further north at altitude
        // 200; each spans ±0.004° latitude and ±0.005° longitude around its centre.
        image("a", LAT, 100);
        image("b", LAT + 0.012, 200);
        // QGC WPL 110 lines carry latitude and longitude as the 9th and 10th fields, so the two
        // waypoints are (−20.97, 55.37) and (−20.98, 55.38).
        write(FileUtils.makeStorageFolder(GlobalState.FLIGHTPLANS_FOLDER) + "flightPlan.mavlink",
                "QGC WPL 110\n0 1 0 16 0 0 0 0 -20.97 55.37 9 1\n1 0 0 16 0 0 0 0 -20.98 55.38 9 1\n".getBytes());
        // A mapsforge-style cache folder holding one tile file and cache.ser, a serialized map
        // from the tile key "7" to that File; the cache test checks that both come back.
        cache = FileUtils.makeStorageFolder("/Android/data/org.mapsforge.android.maps/cache/1/");
        write(cache + "7.tile", jpg);
        Map<Object, File> tiles = new LinkedHashMap<>();
        tiles.put("7", new File(cache + "7.tile"));
        try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(cache + "cache.ser"))) {
            o.writeObject(tiles);
        }
        ShadowContentResolver.registerProviderInternal("t", new Provider());
        activity = start(null).get();
    }

    private ActivityController<MapEditorActivity> start(Intent intent) throws Exception {
        ActivityController<MapEditorActivity> c = screens.open(MapEditorActivity.class, intent).setup();
        // One item in the flight plan overlay serves as the sign that loading has finished.
        until(() -> items(c.get(), PolylinesOverlay.class).size() == 1);
        return c;
    }

    @Test
    public void mapShowsImagesByAltitudeFlightPlanAndDronePosition() throws Exception {
        // Item 0 of the images overlay is b (altitude 200), so items are ordered highest first,
        // and b.jpg appears before a.jpg in the draw record.
        assertEquals(200, ((ImageItem) items(activity, ImagesOverlay.class).get(0)).getAltitude(), 0);
        Canvas canvas = draw(activity);
        String drawn = shadowOf(canvas).getDescription();
        assertTrue(drawn, drawn.indexOf("b.jpg") > 0 && drawn.indexOf("b.jpg") < drawn.indexOf("a.jpg"));
        // Exactly four circles are drawn in this setup; the test without waypoint positions
        // expects none.
        assertEquals(4, shadowOf(canvas).getCirclePaintHistoryCount());
        GeoPoint[] plan = ((MavlinkItem) items(activity, PolylinesOverlay.class).get(0)).getWayNodes()[0];
        assertEquals(2, plan.length);
        assertEquals(55.38, plan[1].getLongitude(), 1e-5);
        assertEquals("GPS: -20.976431, 55.373764", text(activity, R.id.labelGps));
        DronePosition d = new DronePosition();
        d.latitude = 48;
        d.longitude = 2;
        d.altitudeRel = 90;
        ((GlobalState) activity.getApplication()).setDronePosition(d);
        MapEditorActivity other = start(null).get();
        assertEquals("GPS: 48.000000, 2.000000", text(other, R.id.labelGps));
        assertEquals(String.format("Declination: %.3f", new GeomagneticField(48, 2, 90, System.currentTimeMillis())
                .getDeclination()), text(other, R.id.labelHomeInfo));
        assertEquals(48, other.mMapView.getMapPosition().getMapCenter().getLatitude(), 0);
    }

    @Test
    public void turnedImageIsDrawnUnlessSmallOnScreen() throws Exception {
        // r is a half-width in degrees of longitude; rLat is r times cos(latitude), so the
        // square's north-south reach matches its east-west reach on the ground.
        double r = 0.005, rLat = r * Math.cos(Math.toRadians(LAT));
        // Squares turned 45°: their left-top to right-bottom diagonals stand upright on screen.
        image("c", LAT + rLat, LON, LAT, LON + r, LAT, LON - r, LAT - rLat, LON, 50);
        // d is the same turned square at 1/50 the size; its absence from the draw record shows
        // that small turned images are not drawn.
        image("d", LAT + rLat / 50, LON, LAT, LON + r / 50, LAT, LON - r / 50, LAT - rLat / 50, LON, 50);
        String drawn = shadowOf(draw(start(null).get())).getDescription();
        assertTrue(drawn, drawn.contains("c.jpg"));
        assertFalse(drawn, drawn.contains("d.jpg"));
    }

    @Test
    public void flightPlanPathJoinsWaypoints() {
        ShadowCanvas drawn = shadowOf(draw(activity));
        GeoPoint[] plan = ((MavlinkItem) items(activity, PolylinesOverlay.class).get(0)).getWayNodes()[0];
        Point from = activity.mMapView.getProjection().toPixels(plan[0], null);
        Point to = activity.mMapView.getProjection().toPixels(plan[1], null);
        // The flight plan line is the path drawn with stroke width 10; it must be exactly a move
        // to the first waypoint's pixel and a line to the second's.
        for (int i = 0; i < drawn.getPathPaintHistoryCount(); i++) {
            if (drawn.getDrawnPathPaint(i).getStrokeWidth() == 10) {
                assertEquals(Arrays.asList(new ShadowPath.Point(from.x, from.y, ShadowPath.Point.Type.MOVE_TO),
                        new ShadowPath.Point(to.x, to.y, ShadowPath.Point.Type.LINE_TO)),
                        shadowOf(drawn.getDrawnPath(i)).getPoints());
                return;
            }
        }
        fail("no path line drawn");
    }

    @Test
    public void flightPlanWithoutPositionsDrawsNoWaypoints() throws Exception {
        // A single waypoint with command 20 and all-zero position fields still gives one overlay
        // item, but no circles are drawn.
        write(FileUtils.makeStorageFolder(GlobalState.FLIGHTPLANS_FOLDER) + "flightPlan.mavlink",
                "QGC WPL 110\n0 1 0 20 0 0 0 0 0 0 0 1\n".getBytes());
        MapEditorActivity other = screens.open(MapEditorActivity.class, null).setup().get();
        screens.settle();
        assertEquals(1, items(other, PolylinesOverlay.class).size());
        assertEquals(0, shadowOf(draw(other)).getCirclePaintHistoryCount());
    }

    @Test
    public void rotateHandleDraggedTwiceKeepsTheFirstTurn() throws Exception {
        // Editing must be switched on first; before that a tap on the map leaves the editor
        // hidden.
        activity.findViewById(R.id.btnEditor).performClick();
        ImageItemView view = tapCentre();
        // lt and rb are image a's left-top and right-bottom corners in pixels; each drag starts at
        // the handle position 96 px right of and below rb, and (dx, dy) is that point's offset
        // from the centre.
        Point lt = pixels(corner("a", 0)), rb = pixels(corner("a", 3));
        int cx = (lt.x + rb.x) / 2, cy = (lt.y + rb.y) / 2, dx = rb.x + 96 - cx, dy = rb.y + 96 - cy;
        // Each drag takes the handle a quarter turn round the centre.
        int[] x = {cx + dx, cx - dy, cx - dx}, y = {cy + dy, cy + dx, cy - dy};
        // Two quarter turns make half a turn, so after Apply the left-top corner sits where
        // right-bottom was, within 3 px; this only holds if the second drag adds to the first
        // instead of starting over from the original angle.
        for (int i = 0; i < 2; i++) {
            touch(view, MotionEvent.ACTION_DOWN, x[i], y[i]);
            touch(view, MotionEvent.ACTION_MOVE, x[i + 1], y[i + 1]);
            touch(view, MotionEvent.ACTION_UP, x[i + 1], y[i + 1]);
        }
        activity.findViewById(R.id.btnApply).performClick();
        Point turned = pixels(corner("a", 0));
        assertEquals(rb.x, turned.x, 3);
        assertEquals(rb.y, turned.y, 3);
    }

    @Test
    public void tappedImageOpensAndApplyStoresDraggedCornerWhileCancelDoesNot() throws Exception {
        ImageItemView view = activity.findViewById(R.id.editorImageItem);
        tapCentre();
        assertEquals(View.GONE, view.getVisibility());
        activity.findViewById(R.id.btnEditor).performClick();
        tapCentre();
        assertTrue(view.getItem().getFilePath().endsWith("a.jpg"));
        // Cancel after a corner drag must leave a.json unchanged; Apply after the same drag keeps
        // the old text in a.json.bak and stores the corner 20 px right and 10 px down from where
        // it was.
        String before = read("a.json");
        drag(view);
        activity.findViewById(R.id.btnCancel).performClick();
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(before, read("a.json"));
        tapCentre();
        Point lt = drag(view);
        activity.findViewById(R.id.btnApply).performClick();
        assertEquals(before, read("a.json.bak"));
        assertEquals(activity.mMapView.getProjection().fromPixels(lt.x + 20, lt.y + 10).getLatitude(), corner("a", 0)[0], 1e-6);
        reloaded(view.getItem(), 2);
    }

    @Test
    public void itemMenuSetsTransparencyAngleAndScaleThenUndoesAndDeletes() throws Exception {
        activity.findViewById(R.id.btnEditor).performClick();
        ImageItemView view = tapCentre();
        Point lt = pixels(corner("a", 0)), rb = pixels(corner("a", 3));
        int cx = (lt.x + rb.x) / 2, cy = (lt.y + rb.y) / 2;
        // Undo stays hidden until an edit has been applied.
        MenuBuilder menu = popup(R.id.btnPopupMenu);
        assertFalse(menu.findItem(R.id.actionImageItemUndo).isVisible());
        menu.performIdentifierAction(R.id.actionImageItemTransparency, 0);
        Dialog d = ShadowDialog.getLatestDialog();
        ((SeekBar) d.findViewById(R.id.sbTransparency)).setProgress(40);
        d.findViewById(R.id.btnApply).performClick();
        itemMenu(R.id.actionImageItemRotate);
        dialog("90");
        // Of these scales only a net factor of 0.5 shows in the result: after the 90° turn the
        // corner sits half as far from the centre.
        for (String scale : new String[]{"2.5", "0", "2", "0.25"}) {
            itemMenu(R.id.actionImageItemScale);
            dialog(scale);
        }
        activity.findViewById(R.id.btnApply).performClick();
        Point moved = pixels(corner("a", 0));
        // In screen pixels, a quarter turn takes offset (x, y) from the centre to (−y, x); halving
        // that gives the expected corner.
        assertEquals(cx - (lt.y - cy) / 2, moved.x, 2);
        assertEquals(cy + (lt.x - cx) / 2, moved.y, 2);
        assertEquals(40, new JSONObject(read("a.json")).getInt("alpha"));
        reloaded(view.getItem(), 2);
        tapCentre();
        menu = popup(R.id.btnPopupMenu);
        assertTrue(menu.findItem(R.id.actionImageItemUndo).isVisible());
        // Undo brings the left-top corner back to its original pixel height, within 1 px.
        menu.performIdentifierAction(R.id.actionImageItemUndo, 0);
        activity.findViewById(R.id.btnApply).performClick();
        assertEquals(lt.y, pixels(corner("a", 0)).y, 1);
        reloaded(view.getItem(), 2);
        tapCentre();
        // Confirming delete removes a.json but keeps a.json.bak, leaving a single image in the
        // overlay.
        itemMenu(R.id.actionImageItemDelete);
        dialog(null);
        assertFalse(new File(images + "a.json").exists());
        assertTrue(new File(images + "a.json.bak").exists());
        reloaded(view.getItem(), 1);
    }

    @Test
    public void importImageStoresItAtMapCentre() throws Exception {
        // A picked JPEG is stored as a third image centred on the map centre (LAT, LON) to within
        // 1e-4°, with a jpg next to its json.
        pick(R.id.actionImportImage, "image/jpeg", "content://t/p.jpg", jpg);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        File[] jsons = jsons();
        assertEquals(3, jsons.length);
        for (File json : jsons) {
            // Names longer than six characters rule out a.json and b.json, leaving only the
            // imported file.
            if (json.getName().length() > 6) {
                assertEquals(LAT, (corner(json, 0)[0] + corner(json, 3)[0]) / 2, 1e-4);
                assertEquals(LON, (corner(json, 0)[1] + corner(json, 3)[1]) / 2, 1e-4);
                assertTrue(new File(json.getPath().replace(".json", ".jpg")).exists());
            }
        }
        until(() -> items(activity, ImagesOverlay.class).size() == 3);
    }

    @Test
    public void importFileRoutesArchiveImageAndKmzByType() throws Exception {
        // A .vorona archive is restored: a copy is kept in the archive folder and the map centres
        // on its first corner. A png after it imports as a plain image.
        pick(R.id.actionImportFile, "application/octet-stream", "content://t/c.vorona", archive());
        assertRestored("c");
        until(() -> items(activity, ImagesOverlay.class).size() == 3);
        pick(R.id.actionImportFile, "image/png", "content://t/p.png", jpg);
        assertEquals(4, jsons().length);
        until(() -> items(activity, ImagesOverlay.class).size() == 4);
        // The kmz box, 10.0–10.2 N and 20.0–20.4 E turned 90°, keeps its centre (10.1, 20.2) but
        // swaps its half-extents to 0.2 and 0.1, giving corners such as [9.9, 20.1].
        pick(R.id.actionImportFile, "application/vnd.google-earth.kmz", "content://t/m.kmz", zip("doc.kml",
                ("<kml><GroundOverlay><Icon><href>f/p.jpg</href></Icon><LatLonBox><north>10.2</north><south>10.0</south>"
                        + "<east>20.4</east><west>20.0</west><rotation>90</rotation></LatLonBox></GroundOverlay></kml>").getBytes(),
                "f/p.jpg", jpg));
        List<String> corners = new ArrayList<>();
        for (File json : jsons()) {
            corners.add(new JSONObject(FileUtils.readTextFile(json)).getJSONArray("bbox").toString());
        }
        assertTrue(corners.toString(), corners.contains("[[9.9,20.1],[10.3,20.1],[9.9,20.3],[10.3,20.3]]"));
        // text/plain is refused with a toast and adds nothing, so the count stays at five: 3 + png
        // + kmz.
        pick(R.id.actionImportFile, "text/plain", "content://t/x.txt", jpg);
        assertEquals("Unsupported file type", ShadowToast.getTextOfLatestToast());
        until(() -> items(activity, ImagesOverlay.class).size() == 5);
    }

    @Test
    public void importUrlDownloadsArchiveServedHere() throws Exception {
        byte[] archive = archive();
        // Local server on an ephemeral port: /c.vorona gets the archive, and any other path gets
        // the plain JPEG bytes, so x.vorona downloads something that is not an archive.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] body = x.getRequestURI().getPath().equals("/c.vorona") ? archive : jpg;
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            for (String file : new String[]{"x", "c"}) {
                menu(R.id.actionImportUrl);
                dialog("http://127.0.0.1:" + server.getAddress().getPort() + "/" + file + ".vorona");
                // Downloads finish off the main looper, so the loop waits for a toast; the failed
                // download must leave no x.vorona in the archive folder.
                until(() -> ShadowToast.getLatestToast() != null);
                if (file.equals("x")) {
                    assertEquals("Something went wrong!", ShadowToast.getTextOfLatestToast());
                    ShadowToast.reset();
                }
            }
        } finally {
            server.stop(0);
        }
        assertFalse(new File(images + "archive/x.vorona").exists());
        assertRestored("c");
        until(() -> items(activity, ImagesOverlay.class).size() == 3);
    }

    @Test
    public void createdArchiveRestoresClearedMapThroughManager() throws Exception {
        // Creating an archive named trip writes a zip whose comment is the name and whose entries
        // are both images' json and jpg files.
        menu(R.id.actionArchiveCreate);
        dialog("trip");
        File[] archives = new File(images + "archive").listFiles();
        ZipFile zip = new ZipFile(archives[0]);
        assertEquals("trip", zip.getComment());
        List<String> names = new ArrayList<>();
        Collections.list(zip.entries()).forEach(e -> names.add(e.getName()));
        Collections.sort(names);
        assertEquals("[a.jpg, a.json, b.jpg, b.json]", names.toString());
        // Confirming Clear removes every json and empties the overlay; restoring through
        // ArchiveManagerActivity brings both back and centres on one of their left-top corners.
        menu(R.id.actionClearMap);
        dialog(null);
        assertEquals(0, jsons().length);
        until(() -> items(activity, ImagesOverlay.class).isEmpty());
        restore(R.id.actionArchiveManage, ArchiveManagerActivity.class);
        until(() -> items(activity, ImagesOverlay.class).size() == 2);
        double centre = activity.mMapView.getMapPosition().getMapCenter().getLatitude();
        assertTrue(centre == corner("a", 0)[0] || centre == corner("b", 0)[0]);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedArchiveCreateAndRestoreAreToldAsFailures() throws Exception {
        // With the map cleared, creating an archive fails; an archive cut to its first 50 bytes
        // fails to restore; both show the same failure toast.
        menu(R.id.actionClearMap);
        dialog(null);
        menu(R.id.actionArchiveCreate);
        dialog("none");
        assertEquals("Something went wrong!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        write(FileUtils.makeStorageFolder(GlobalState.MAP_IMAGES_ARCHIVE_FOLDER) + "d.vorona", Arrays.copyOf(archive(), 50));
        restore(R.id.actionArchiveManage, ArchiveManagerActivity.class);
        assertEquals("Something went wrong!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedCacheIsClearedAndRestoredOnNextStart() throws Exception {
        // Saving the cache as "mine" writes a zip into the cache folder, with that name as comment
        // and both the tile and cache.ser inside.
        menu(R.id.actionCacheSave);
        dialog("mine");
        ZipFile zip = new ZipFile(new File(FileUtils.makeStorageFolder(GlobalState.MAP_CACHE_FOLDER)).listFiles()[0]);
        assertEquals("mine", zip.getComment());
        assertNotNull(zip.getEntry("7.tile"));
        assertNotNull(zip.getEntry("cache.ser"));
        menu(R.id.actionCacheClear);
        assertEquals(0, new File(cache).list().length);
        // Restoring from CacheManagerActivity finishes this editor; the editor started from the
        // queued intent finds the tile restored, and once destroyed it leaves a cache.ser that
        // still maps key "7".
        restore(R.id.actionCacheManage, CacheManagerActivity.class);
        assertTrue(activity.isFinishing());
        ActivityController<MapEditorActivity> next = start(shadowOf(activity).getNextStartedActivity());
        assertArrayEquals(jpg, Files.readAllBytes(new File(cache + "7.tile").toPath()));
        next.pause().stop().destroy();
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(new File(cache + "cache.ser").toPath()))) {
            assertTrue(((Map<?, ?>) in.readObject()).containsKey("7"));
        }
    }

    @Test
    public void menuCentresOnDroneAndOpensMapSetup() {
        // No drone position is set here, so centring on the drone moves the map back to the
        // default latitude.
        activity.mMapView.getController().setCenter(new GeoPoint(0, 0));
        menu(R.id.actionCenterDrone);
        assertEquals(LAT, activity.mMapView.getMapPosition().getMapCenter().getLatitude(), 1e-6);
        menu(R.id.actionSetup);
        assertFalse(screens.open(MapSetupActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get().isFinishing());
    }

    /**
     * Opens the manager from the intent the menu item queued, presses Restore on the first row,
     * and hands the manager's result code and intent back to the editor as an activity result.
     */
    private void restore(int item, Class<? extends Activity> manager) {
        menu(item);
        Intent started = shadowOf(activity).getNextStartedActivity();
        Activity m = screens.open(manager, started).setup().get();
        ((ListView) m.findViewById(R.id.listView)).getAdapter().getView(0, null, null)
                .findViewById(R.id.buttonRestore).performClick();
        shadowOf(activity).receiveResult(started, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        idle();
    }

    /**
     * A restored archive stays in the archive folder under its name, and the map is centred
     * exactly on its left-top latitude.
     */
    private void assertRestored(String name) throws Exception {
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(images + "archive/" + name + ".vorona").exists());
        assertEquals(corner(name, 0)[0], activity.mMapView.getMapPosition().getMapCenter().getLatitude(), 0);
    }

    private byte[] archive() throws Exception {
        // Image c covers about ±0.01° around (30, 40) at altitude 50.
        return zip("c.json", "{\"bbox\":[[30.01,39.99],[30.01,40.01],[29.99,39.99],[29.99,40.01]],\"altitude\":50}".getBytes(),
                "c.jpg", jpg);
    }

    /**
     * Arguments alternate entry name and bytes; an odd count throws ArrayIndexOutOfBoundsException
     * at entries[i + 1].
     */
    private static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
            }
        }
        return out.toByteArray();
    }

    /**
     * Sets the provider type, registers the bytes as the stream for the URI, taps the menu item,
     * then answers the picker intent it started with RESULT_OK and the URI.
     */
    private void pick(int item, String type, String uri, byte[] data) {
        Provider.type = type;
        Uri u = Uri.parse(uri);
        shadowOf(activity.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(data));
        menu(item);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(u));
        idle();
    }

    private void image(String name, double lat, double altitude) throws Exception {
        // Untilted box spanning ±0.004° latitude and ±0.005° longitude around (lat, LON).
        image(name, lat + 0.004, LON - 0.005, lat + 0.004, LON + 0.005, lat - 0.004, LON - 0.005, lat - 0.004, LON + 0.005, altitude);
    }

    /** Stores an image with its corners left-top, right-top, left-bottom, right-bottom, then its altitude. */
    private void image(String name, Object... bboxAndAltitude) throws Exception {
        // Each value is formatted with %s, so doubles are written through their toString at full
        // precision.
        write(images + name + ".json", String.format("{\"bbox\":[[%s,%s],[%s,%s],[%s,%s],[%s,%s]],\"altitude\":%s}",
                bboxAndAltitude).getBytes());
        write(images + name + ".jpg", jpg);
    }

    private static Canvas draw(MapEditorActivity a) {
        // The bitmap matches the map view's size; drawing onto it fills the shadow canvas's record
        // of paths, circles and bitmaps.
        Canvas canvas = new Canvas(Bitmap.createBitmap(a.mMapView.getWidth(), a.mMapView.getHeight(), Bitmap.Config.ARGB_8888));
        a.mMapView.draw(canvas);
        return canvas;
    }

    private static void write(String path, byte[] data) throws Exception {
        Files.write(new File(path).toPath(), data);
    }

    private String read(String name) {
        return FileUtils.readTextFile(new File(images + name));
    }

    private File[] jsons() {
        // Only .json files, one per stored image.
        return new File(images).listFiles((dir, name) -> name.endsWith(".json"));
    }

    private double[] corner(String name, int i) throws Exception {
        return corner(new File(images + name + ".json"), i);
    }

    /**
     * Each bbox entry is [latitude, longitude]; index 0 is the left-top corner and 3 the
     * right-bottom one.
     */
    private static double[] corner(File json, int i) throws Exception {
        JSONArray c = new JSONObject(FileUtils.readTextFile(json)).getJSONArray("bbox").getJSONArray(i);
        return new double[]{c.getDouble(0), c.getDouble(1)};
    }

    private Point pixels(double[] c) {
        return activity.mMapView.getProjection().toPixels(new GeoPoint(c[0], c[1]), null);
    }

    /**
     * A down and up at the map centre, where image a lies, count as a tap; the editor view is
     * returned whether or not it opened.
     */
    private ImageItemView tapCentre() {
        View map = activity.mMapView;
        touch(map, MotionEvent.ACTION_DOWN, map.getWidth() / 2, map.getHeight() / 2);
        touch(map, MotionEvent.ACTION_UP, map.getWidth() / 2, map.getHeight() / 2);
        return activity.findViewById(R.id.editorImageItem);
    }

    /**
     * Drags the item's left-top corner 20 px right and 10 px down and returns the starting pixel,
     * so callers can work out where the corner was stored.
     */
    private Point drag(ImageItemView view) {
        Point p = activity.mMapView.getProjection().toPixels(view.getItem().getLeftTop(), null);
        touch(view, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(view, MotionEvent.ACTION_MOVE, p.x + 20, p.y + 10);
        touch(view, MotionEvent.ACTION_UP, p.x + 20, p.y + 10);
        return p;
    }

    private static void touch(View v, int action, int x, int y) {
        // Zero times and view-local integer coordinates; the event goes straight to the view.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * The popup shows in its own window, so the newest window view is searched for its ListView,
     * whose MenuAdapter gives back the menu behind the items.
     */
    private MenuBuilder popup(int button) {
        activity.findViewById(button).performClick();
        idle();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        return ((MenuAdapter) find(windows.get(windows.size() - 1), ListView.class).getAdapter()).getAdapterMenu();
    }

    private void menu(int item) {
        popup(R.id.btnMenu).performIdentifierAction(item, 0);
        idle();
    }

    private void itemMenu(int item) {
        popup(R.id.btnPopupMenu).performIdentifierAction(item, 0);
        idle();
    }

    /**
     * Fills the first EditText in the latest dialog when text is given, then presses the positive
     * button (button1) and drains the looper.
     */
    private static void dialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (text != null) {
            find(d.getWindow().getDecorView(), EditText.class).setText(text);
        }
        d.findViewById(android.R.id.button1).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the view itself or its first matching descendant, or null if
     * there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns the overlay's own mItems object rather than a copy, so a list taken once shows later
     * changes; if no overlay of that type exists yet, an empty list comes back.
     */
    private static List<?> items(MapEditorActivity a, Class<?> type) {
        for (Overlay o : a.mMapView.getOverlays().toArray(new Overlay[0])) {
            if (type.isInstance(o)) {
                return ReflectionHelpers.getField(o, "mItems");
            }
        }
        return Collections.emptyList();
    }

    /**
     * Waits for count items with the old item object gone, reading the list under its own lock.
     */
    private void reloaded(Object old, int count) throws Exception {
        List<?> items = items(activity, ImagesOverlay.class);
        until(() -> {
            synchronized (items) {
                return items.size() == count && !items.contains(old);
            }
        });
    }

    /**
     * Up to 2000 tries 10 ms apart (about 20 s), idling the main looper each time so posted
     * results land; a final idle and assert fail the test if the condition never holds.
     */
    private static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
