/*
 * Runs a map screen where map images can be placed, edited, imported and archived, and where the
 * tile cache can be saved and reloaded. The editor button only switches tap handling. While it is
 * on, tapping an image opens the first tapped item in the on-screen item view and swaps the editor
 * button for apply, cancel and item-menu buttons; hideEditor reverses that swap. Imports come in
 * from pickers through onActivityResult, from a URL through a background task, or from the archive
 * and cache managers. Each path writes files through MapUtils or FileUtils and then asks the map
 * context to reload its images asynchronously. The editor mode flag, the item view and the last
 * rotate and scale inputs are shared by the listeners.
 */
package xyz.alvotia.vorona.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.mapsforge.android.maps.MapActivity;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.core.GeoPoint;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import xyz.alvotia.vorona.R;
import xyz.alvotia.vorona.drone.DronePosition;
import xyz.alvotia.vorona.globals.GlobalState;
import xyz.alvotia.vorona.map.MapContext;
import xyz.alvotia.vorona.map.editor.ImageItemView;
import xyz.alvotia.vorona.map.overlay.ImageItem;
import xyz.alvotia.vorona.utils.FileUtils;
import xyz.alvotia.vorona.utils.GeomUtils;
import xyz.alvotia.vorona.utils.MapUtils;

public class MapEditorActivity extends MapActivity {
    /**
     * Request codes of the image picker and the any-file picker. Codes 0 and 1 are used literally
     * for the archive and cache manager results, so these values must stay distinct from both.
     */
    private static final int PICK_FILE_DIALOG = 2;
    private static final int PICK_ANY_FILE_DIALOG = 3;

    // View Objects
    protected MapView mMapView;
    /**
     * Built in initUi from mMapView; every listener, the menu and the lifecycle methods go through
     * it, so it must exist before any of them run.
     */
    protected MapContext mMapContext;
    protected TextView mGpsLabel;
    protected TextView mHomeLabel;

    private ImageView mEditorButton;
    private ImageView mApplyButton;
    private ImageView mCancelButton;
    private ImageView mPopupMenuButton;
    /**
     * True while taps on images should open the item editor; it also disables the archive and
     * clear-map menu entries.
     */
    private boolean mIsEditorMode = false;
    /**
     * The overlay view that shows one image item for editing; it is looked up at the end of initUi
     * and cleared by hideEditor and onStop.
     */
    private ImageItemView mImageItem;

    /**
     * Prefill for the rotate dialog; it keeps the last value typed, even a rejected one, for as
     * long as this activity lives.
     */
    private double mLastRotateAngle = 11.5;
    /**
     * Prefill for the scale dialog, kept the same way as the rotate angle.
     */
    private double mLastScale = 1.1;

    private GlobalState mGlobalState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MapUtils.fixCache();

        setContentView(R.layout.activity_map_editor);
        // Must be set before initUi, because initUi ends in updateDronePosition, which reads the
        // drone position from this state.
        mGlobalState = (GlobalState) getApplication();

        initUi();

        // Each device location change replaces the home label text set by updateDronePosition with
        // the distance info.
        mMapContext.setDeviceLocationListener(new MapContext.DeviceLocationListener() {
            @Override
            public void onDeviceLocationChanged(Location location) {
                updateHomeInfo();
            }
        });
    }

    protected void initUi() {
        mMapView = (MapView) findViewById(R.id.mapView);
        // Created first in this method, since the click handlers and updateDronePosition below use
        // it.
        mMapContext = new MapContext(this, mMapView, true);

        mEditorButton = (ImageView) findViewById(R.id.btnEditor);
        mEditorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling only registers or removes the tap listener; an item already open in the
                // editor stays open.
                mIsEditorMode = !mIsEditorMode;
                mEditorButton.setSelected(mIsEditorMode);
                if (mIsEditorMode) {
                    mMapContext.setTapListener(mTapListener);
                } else {
                    mMapContext.setTapListener(null);
                }
            }
        });

        mApplyButton = (ImageView) findViewById(R.id.btnApply);
        mApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEditor();
                // The projection of the current map view is passed in to store the item as it now
                // sits on screen; the reload then redraws the stored images.
                mImageItem.store(mMapView.getProjection());
                mMapContext.reloadMapImagesAsync();
            }
        });

        mCancelButton = (ImageView) findViewById(R.id.btnCancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEditor();
                // The images overlay was cleaned up when the item was opened, so it is asked to
                // redraw its images here.
                mMapContext.getImagesOverlay().requestRedraw();
            }
        });

        mPopupMenuButton = (ImageView) findViewById(R.id.btnPopupMenu);
        mPopupMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showItemMenu();
            }
        });

        mGpsLabel = (TextView) findViewById(R.id.labelGps);
        mHomeLabel = (TextView) findViewById(R.id.labelHomeInfo);

        findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(MapEditorActivity.this, v);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Any item handled below returns true; unknown ids return false so the
                        // menu can pass them on.
                        boolean ret = true;
                        switch (item.getItemId()) {
                            case R.id.actionCenterDrone:
                                mMapContext.centerDroneLocation();
                                break;
                            case R.id.actionCenterDevice:
                                mMapContext.centerDeviceLocation();
                                break;
                            case R.id.actionSetup:
                                startActivity(new Intent(MapEditorActivity.this, MapSetupActivity.class));
                                break;
                            case R.id.actionCacheClear:
                                mMapContext.clearCache();
                                break;
                            case R.id.actionCacheManage:
                                startActivityForResult(new Intent(MapEditorActivity.this,
                                        CacheManagerActivity.class), CacheManagerActivity.DIALOG_ID);
                                break;
                            case R.id.actionArchiveCreate:
                                onCreateArchive();
                                break;
                            case R.id.actionArchiveManage:
                                startActivityForResult(new Intent(MapEditorActivity.this,
                                        ArchiveManagerActivity.class), ArchiveManagerActivity.DIALOG_ID);
                                break;
                            case R.id.actionClearMap:
                                onClearMap();
                                break;
                            case R.id.actionImportImage:
                                onImportImage();
                                break;
                            case R.id.actionImportFile:
                                onImportFile();
                                break;
                            case R.id.actionImportUrl:
                                onImportUrl();
                                break;
                            case R.id.actionCacheSave:
                                onSaveCache();
                                break;
                            default:
                                ret = false;
                                break;
                        }
                        return ret;
                    }
                });
                popup.inflate(R.menu.map_editor);

                // Menu state
                popup.getMenu().findItem(R.id.actionArchive).setEnabled(!mIsEditorMode);
                popup.getMenu().findItem(R.id.actionClearMap).setEnabled(!mIsEditorMode);

                // Centering
                popup.getMenu().findItem(R.id.actionCenterDrone).setEnabled(mMapContext.getDroneLocation() != null);
                popup.getMenu().findItem(R.id.actionCenterDevice).setEnabled(mMapContext.getDeviceLocation() != null);

                popup.show();
            }
        });

        updateDronePosition();
        mImageItem = (ImageItemView) findViewById(R.id.editorImageItem);
    }

    /**
     * Undoes what onTapImageItem sets up: it clears and hides the item view, hides apply, cancel
     * and item-menu buttons and shows the editor button again.
     */
    private void hideEditor() {
        mImageItem.clear();
        mImageItem.setVisibility(View.GONE);
        mApplyButton.setVisibility(View.GONE);
        mCancelButton.setVisibility(View.GONE);
        mPopupMenuButton.setVisibility(View.GONE);
        mEditorButton.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the shared drone position with default coordinates, altitudes and yaw when it has no
     * valid location. It then shows the coordinates and declination and passes the position to the
     * map context.
     */
    private void updateDronePosition() {
        DronePosition d = mGlobalState.getDronePosition();
        // The defaults are written into the object held by GlobalState, so later readers of that
        // position see them too.
        if (!d.isValidLocation()) {
            d.latitude = MapContext.DEFAULT_LATITUDE;
            d.longitude = MapContext.DEFAULT_LONGITUDE;
            d.altitude = 150.0;
            d.altitudeRel = 150.0;
            d.yaw = 0.261799;
        }
        mGpsLabel.setText(String.format("GPS: %f, %f", d.latitude, d.longitude));

        // getDeclination is read in radians and shown in degrees with three decimals.
        double declination = Math.toDegrees(d.getDeclination());
        mHomeLabel.setText(String.format("Declination: %.3f", declination));

        mMapContext.updateDroneLocation(d);
    }

    private void showItemMenu() {
        PopupMenu popup = new PopupMenu(MapEditorActivity.this, mPopupMenuButton);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean ret = true;
                switch (item.getItemId()) {
                    case R.id.actionImageItemTransparency:
                        showItemTransparency();
                        break;
                    case R.id.actionImageItemRotate:
                        showItemRotate();
                        break;
                    case R.id.actionImageItemScale:
                        showItemScale();
                        break;
                    case R.id.actionImageItemDelete:
                        onDeleteItem();
                        break;
                    case R.id.actionImageItemUndo:
                        mImageItem.doUndo();
                        break;
                    default:
                        ret = false;
                        break;
                }
                return ret;
            }
        });
        popup.inflate(R.menu.map_image_item);
        // Undo is shown only when the item view reports something to undo.
        popup.getMenu().findItem(R.id.actionImageItemUndo).setVisible(mImageItem.canUndo());
        popup.show();
    }

    private void onImportImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The request code routes the chosen content to doImportImage in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "Select image"), PICK_FILE_DIALOG);
    }

    private void onImportFile() {
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // This request code sends the result to doImportFile, which picks the importer by MIME
        // type.
        startActivityForResult(Intent.createChooser(intent, "Select file"), PICK_ANY_FILE_DIALOG);
    }

    private void onImportUrl() {
        final EditText editUrl = new EditText(this);
        editUrl.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
        editUrl.setText("http://maps.example:8000/tmp/test/vorona.vorona");
        editUrl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        new AlertDialog.Builder(this)
                .setMessage("Enter URL link")
                .setView(editUrl)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The text is used as typed, with no trimming; a bad URL ends in the
                        // failure toast from doImportUrl.
                        doImportUrl(editUrl.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void doImportFile(Uri uri) {
        String type = getContentResolver().getType(uri);
        // A null type, or another type that doesn't end in .vorona, gets a toast. The suffix test
        // is case-insensitive, so "MAP.VORONA" matches.
        if (type == null) Toast.makeText(this, "Unsupported file type", Toast.LENGTH_SHORT).show();
        else {
            // The image prefix is checked first, so any image type goes to the bitmap importer
            // before the KMZ and archive tests.
            if (type.startsWith("image/")) {
                doImportImage(uri);
            } else if ("application/vnd.google-earth.kmz".equals(type)) {
                doImportKmz(uri);
            } else {
                if (uri.toString().toLowerCase().endsWith(".vorona")) doImportArchive(uri);
                else Toast.makeText(this, "Unsupported file type", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The KMZ is copied to the cache folder so its pictures can be read by name. Every entry whose
     * name ends in .kml is parsed as XML, and each of its GroundOverlays is stored as a map image.
     * Any exception, including a file that isn't a zip, ends in one generic toast.
     */
    private void doImportKmz(Uri uri) {
        // One fixed temp name is used, so a later import overwrites it; the file is deleted after
        // the try block on both success and failure.
        File kmz = new File(getCacheDir(), "import.kmz");
        ZipFile zip = null;
        try {
            FileUtils.copyFile(getContentResolver().openInputStream(uri), kmz);
            zip = new ZipFile(kmz);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry ze = entries.nextElement();
                if (ze.getName().endsWith(".kml")) {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    // Entity references are left unexpanded while parsing the KML.
                    dbf.setExpandEntityReferences(false);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document doc = db.parse(zip.getInputStream(ze));
                    // Overlays are found at any depth below the root, not only as direct children
                    // of the document.
                    NodeList nodes = doc.getElementsByTagName("GroundOverlay");
                    // Picture paths are relative to the KML's own folder in the KMZ.
                    String folder = ze.getName().substring(0, ze.getName().lastIndexOf('/') + 1);
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Element n = (Element) nodes.item(i);
                        storeGroundOverlay(zip, folder, n);
                    }
                }
            }
            // The reload and the Done toast are reached only if every entry parsed. Overlays
            // stored before an exception stay on disk but are not reloaded here.
            mMapContext.reloadMapImagesAsync();
            Toast.makeText(this, "Done", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Something went wrong!", Toast.LENGTH_SHORT).show();
        }
        // Runs after both the success path and the catch, so the zip is closed and the temp copy
        // removed either way.
        FileUtils.close(zip);
        kmz.delete();
    }

    /**
     * The LatLonBox gives the corners, turned counterclockwise about its centre by its rotation
     * in degrees. An overlay whose picture isn't in the KMZ is skipped.
     */
    private void storeGroundOverlay(ZipFile zip, String folder, Element overlay) throws IOException {
        // The href text is joined to the KML's folder and looked up as a zip entry name.
        ZipEntry image = zip.getEntry(folder + getKmlText(overlay, "href", null));
        if (image == null) return;
        // A missing or non-numeric bound throws, which aborts the whole KMZ import in the caller's
        // catch. Rotation alone has a default of "0".
        double north = Double.parseDouble(getKmlText(overlay, "north", null));
        double south = Double.parseDouble(getKmlText(overlay, "south", null));
        double east = Double.parseDouble(getKmlText(overlay, "east", null));
        double west = Double.parseDouble(getKmlText(overlay, "west", null));
        double rotation = Math.toRadians(Double.parseDouble(getKmlText(overlay, "rotation", "0")));
        // The centre is the plain midpoint, e.g. north 10 and south 8 give latitude 9, east 4 and
        // west 2 give longitude 3.
        GeoPoint center = new GeoPoint((north + south) / 2, (east + west) / 2);
        // Each overlay gets a fresh random base name in the map images folder, with a .jpg picture
        // and a .json description sharing it.
        String path = FileUtils.makeStorageFolder(GlobalState.MAP_IMAGES_FOLDER) + UUID.randomUUID();
        // The metadata is written only if the picture copy succeeded; otherwise the overlay is
        // silently skipped.
        if (FileUtils.copyFile(zip.getInputStream(image), new File(path + ".jpg"))) {
            // Corners go in the order north-west, north-east, south-west, south-east. The altitude
            // is derived from the current zoom level, and 128 is passed as the last argument.
            MapUtils.storeMapImage(path + ".json",
                    GeomUtils.rotate(new GeoPoint(north, west), center, rotation),
                    GeomUtils.rotate(new GeoPoint(north, east), center, rotation),
                    GeomUtils.rotate(new GeoPoint(south, west), center, rotation),
                    GeomUtils.rotate(new GeoPoint(south, east), center, rotation),
                    MapUtils.calcAltitude(mMapView.getMapPosition().getZoomLevel()), 128);
        }
    }

    /**
     * Takes the first element with that tag anywhere under the element and returns its trimmed
     * text, or the default when there is none. For example, with no rotation tag the result is
     * "0".
     */
    private static String getKmlText(Element element, String tag, String defaultText) {
        NodeList nodes = element.getElementsByTagName(tag);
        // Only the first match is used, even when the tag appears more than once below the
        // element.
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : defaultText;
    }

    /**
     * The picked archive is copied into the archive folder and restored as the archive manager's
     * restore does.
     */
    private void doImportArchive(Uri uri) {
        try {
            // uri.getPath() only supplies the stored file name; the data itself comes from the
            // content resolver stream.
            String filename = storeArchive(getContentResolver().openInputStream(uri), uri.getPath());
            if (filename != null) {
                extractArchive(filename);
                return;
            }
        } catch (IOException e) {
        }
        Toast.makeText(this, "Something went wrong!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Downloads on a background task; the archive is restored (or the failure told) back on the
     * main thread.
     */
    private void doImportUrl(final String url) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    URL archiveUrl = new URL(url);
                    return storeArchive(archiveUrl.openStream(), archiveUrl.getPath());
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String filename) {
                // onPostExecute runs on the main thread, where extractArchive touches the map view
                // and shows toasts.
                if (filename != null) {
                    extractArchive(filename);
                } else {
                    Toast.makeText(MapEditorActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Copies the stream into the archive folder under the last name of the path (with .vorona
     * added when missing). Returns that file name, or null when the copy fails or isn't a zip.
     */
    private static String storeArchive(InputStream in, String path) {
        // Only the last path segment is kept. For example, "/tmp/test/map" becomes "map.vorona",
        // while "map.VORONA" gets a second ".vorona" because this check is case-sensitive.
        String filename = new File(path).getName();
        if (!filename.endsWith(".vorona")) filename += ".vorona";
        File file = new File(FileUtils.makeStorageFolder(GlobalState.MAP_IMAGES_ARCHIVE_FOLDER), filename);
        if (FileUtils.copyFile(in, file)) {
            try {
                // Opening the copy as a zip is the only content check; a copy that isn't a zip is
                // deleted and null is returned.
                new ZipFile(file).close();
                return filename;
            } catch (IOException e) {
            }
        }
        file.delete();
        return null;
    }


    private void onClearMap() {
        new AlertDialog.Builder(MapEditorActivity.this)
                .setMessage("Do you really want to clear map?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The open editor item is dropped first, so no edit refers to an image
                        // that clearMap removes.
                        hideEditor();
                        MapUtils.clearMap();
                        mMapContext.reloadMapImagesAsync();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void onDeleteItem() {
        new AlertDialog.Builder(MapEditorActivity.this)
                .setMessage("Do you really want to delete image?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        hideEditor();
                        // The view is hidden before doDelete is called on the item. The reload
                        // then removes the deleted image from the overlay.
                        mImageItem.doDelete();
                        mMapContext.reloadMapImagesAsync();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void showItemTransparency() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_image_transparency);
        dialog.setTitle("Transparency");
        final SeekBar sbTransparency = (SeekBar) dialog.findViewById(R.id.sbTransparency);

        // The seek bar starts at the item's current alpha, and Apply writes the bar's progress
        // back as the new alpha.
        sbTransparency.setProgress(mImageItem.getItemAlpha());

        dialog.findViewById(R.id.btnApply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int alpha = sbTransparency.getProgress();
                mImageItem.setAlpha(alpha);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void showItemRotate() {
        final EditText editAngle = new EditText(this);
        editAngle.setInputType(InputType.TYPE_CLASS_NUMBER |
                InputType.TYPE_NUMBER_FLAG_DECIMAL |
                InputType.TYPE_NUMBER_FLAG_SIGNED);
        editAngle.setText("" + mLastRotateAngle);
        editAngle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        new AlertDialog.Builder(this)
                .setMessage("Angle (deg):")
                .setView(editAngle)
                .setPositiveButton("Rotate",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Text that isn't a number counts as 0, and a 0 angle applies
                                    // no rotation. Negative and decimal angles are accepted, e.g.
                                    // "-30.5".
                                    mLastRotateAngle = Double.parseDouble(editAngle.getText().toString());
                                } catch (NumberFormatException e) {
                                    mLastRotateAngle = 0;
                                }
                                if (Double.compare(mLastRotateAngle, 0.0) != 0) {
                                    dialog.dismiss();
                                    mImageItem.setAngle(mLastRotateAngle);
                                }
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showItemScale() {
        final EditText editScale = new EditText(this);
        editScale.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editScale.setText("" + mLastScale);
        editScale.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        new AlertDialog.Builder(this)
                .setMessage("Scale factor (max. 2.0):")
                .setView(editScale)
                .setPositiveButton("Scale",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    mLastScale = Double.parseDouble(editScale.getText().toString());
                                } catch (NumberFormatException e) {
                                    mLastScale = 0;
                                }
                                // Only scales in (0, 2.0] other than 1.0 are applied. For example,
                                // "2.5" or "0" does nothing, while "0.5" halves the item; the
                                // rejected value still becomes the next prefill.
                                if (!(mLastScale <= 0) && !(mLastScale > 2.0) && Double.compare(mLastScale, 1.0) != 0) {
                                    dialog.dismiss();
                                    mImageItem.setScale(mLastScale);
                                }
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results and null data are dropped.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case ArchiveManagerActivity.DIALOG_ID: // extract file
                    extractArchive(data.getStringExtra(ArchiveManagerActivity.RESULT_FILENAME));
                    break;
                case CacheManagerActivity.DIALOG_ID: // load cache
                    loadCache(data.getStringExtra(CacheManagerActivity.RESULT_FILENAME));
                    break;
                case PICK_FILE_DIALOG:
                    doImportImage(data.getData());
                    break;
                case PICK_ANY_FILE_DIALOG:
                    doImportFile(data.getData());
                    break;
            }
        }
    }

    private void doImportImage(Uri uri) {
        // A null URI, a failed bitmap read or a failed store all end in the same failure toast.
        if (uri != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                // The bitmap is stored against the current map position and projection, which
                // place the image on the visible map.
                if (MapUtils.storeBitmap(bitmap, mMapView.getMapPosition(), mMapView.getProjection())) {
                    mMapContext.reloadMapImagesAsync();
                    Toast.makeText(this, "Done", Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (IOException e) {
            }
        }
        Toast.makeText(this, "Something went wrong!", Toast.LENGTH_SHORT).show();
    }

    private void onCreateArchive() {
        // The default name is "vorona_" followed by year, month, day, hour, minute and second
        // joined by underscores, taken when the dialog opens.
        final String filename = "vorona_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        final EditText editName = new EditText(this);
        editName.setText(filename);
        editName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        new AlertDialog.Builder(this)
                .setMessage("Archive name")
                .setView(editName)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String name = editName.getText().toString().trim();
                        // A blank or all-space name does nothing.
                        if (!TextUtils.isEmpty(name)) {
                            dialog.dismiss();
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The archive file name is the timestamp taken when the dialog
                                    // opened plus ".vorona", and the typed name is passed as the
                                    // second argument. run() is called directly, so this runs
                                    // right away on the click's thread.
                                    boolean created = MapUtils.createArchive(filename + ".vorona", name);
                                    Toast.makeText(MapEditorActivity.this, created ? "Done" : "Something went wrong!", Toast.LENGTH_SHORT).show();
                                }
                            }.run();
                        }
                   }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void extractArchive(final String filename) {
        new Runnable() {
            @Override
            public void run() {
                // Extraction is synchronous; only the image reload afterwards is asynchronous.
                boolean extracted = MapUtils.extractArchive(filename);
                mMapContext.reloadMapImagesAsync();
                GeoPoint geoPoint = MapUtils.findLastImagePosition();
                // The map is centred on the last image's position when one is found, whether or
                // not extraction succeeded.
                if (geoPoint != null) mMapView.getController().setCenter(geoPoint);
                Toast.makeText(MapEditorActivity.this, extracted ? "Done" : "Something went wrong!", Toast.LENGTH_SHORT).show();
            }
        }.run();
    }

    private void onSaveCache() {
        final String filename = "cache_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        final EditText editName = new EditText(this);
        editName.setText(filename);
        editName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        new AlertDialog.Builder(this)
                .setMessage("Cache name")
                .setView(editName)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String name = editName.getText().toString().trim();
                        if (!TextUtils.isEmpty(name)) {
                            dialog.dismiss();
                            new Runnable() {
                                @Override
                                public void run() {
                                    // The map context's cache is flushed before the zip is
                                    // written.
                                    mMapContext.flushCache();
                                    // As with archives, the zip's file name comes from the
                                    // timestamp and the typed name is passed separately.
                                    boolean saved = MapUtils.saveCache(filename + ".zip", name);
                                    Toast.makeText(MapEditorActivity.this, saved ? "Done" : "Something went wrong!", Toast.LENGTH_SHORT).show();
                                }
                            }.run();
                        }
                   }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void loadCache(final String filename) {
        // After loading, the activity finishes and starts again with its own intent, so a fresh
        // map context is built.
        MapUtils.loadCache(filename);
        finish();
        startActivity(getIntent());
    }

    /**
     * Registered with the map context only while editor mode is on.
     */
    private MapContext.TapListener mTapListener = new MapContext.TapListener() {
        @Override
        public boolean onTapImageItem(List<ImageItem> items) {
            // Opens the first tapped item only when no item is being edited. The overlay is
            // cleaned up before showing it and redrawn after, and returning true consumes the tap.
            if (mImageItem.getVisibility() != View.VISIBLE) {
                mMapContext.getImagesOverlay().cleanup();
                mImageItem.showItem(items.get(0), mMapView.getProjection());
                mEditorButton.setVisibility(View.GONE);
                mApplyButton.setVisibility(View.VISIBLE);
                mCancelButton.setVisibility(View.VISIBLE);
                mPopupMenuButton.setVisibility(View.VISIBLE);
                mMapContext.getImagesOverlay().requestRedraw();
                return true;
            }
            // While an item is already open, taps are not consumed.
            return false;
        }

        @Override
        public boolean onLongPress(ArrayList<ImageItem> items) {
            // Long presses are never handled here.
            return false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        mMapContext.onStart();
    }

    @Override
    protected void onDestroy() {
        // The map context is torn down before the superclass, while the activity is still intact.
        mMapContext.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Clearing on stop discards any edit that was not applied.
        mImageItem.clear();
        mMapContext.onStop();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void updateHomeInfo() {
        // Both locations may be null; the formatter receives them as they are.
        mHomeLabel.setText(xyz.alvotia.vorona.utils.TextUtils.formatDistanceInfo(mMapContext.getDroneLocation(),
                mMapContext.getDeviceLocation()));
    }
}
