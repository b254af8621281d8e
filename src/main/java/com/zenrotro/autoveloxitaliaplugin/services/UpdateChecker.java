/*
 * Checks whether the user holds the subscription, fetches an XML list of data items, then
 * downloads and unpacks each item whose version differs from the one stored for its camera
 * category. checkForUpdates does all of this in one blocking call. It runs integrity checks, a
 * billing query and the list request, parses the list through parseItems and readText, and may
 * post a notification. For each changed item it then downloads the data, passes the bytes through
 * PairSwappingInputStream and reads the result as a zip archive. Each extracted file is offered to
 * another package by broadcast with a content URI, and the category's stored version is updated.
 * The optional CancellationCheck is polled between network steps so a caller can end the run
 * early.
 */
package com.zenrotro.autoveloxitaliaplugin.services;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.util.Xml;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.integrity.IntegrityChecker;
import app.notify.NotificationChannels;

import com.zenrotro.autoveloxitaliaplugin.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateChecker extends ContextWrapper {

    /**
     * Polled by checkForUpdates before parsing and before each download; returning true makes that
     * method return true at once, leaving later items unprocessed.
     */
    public interface CancellationCheck {
        boolean shouldStop();
    }

    /**
     * Null when the one-argument constructor is used, in which case no cancellation checks happen.
     */
    private final CancellationCheck cancelCheck;
    /**
     * Maps the numeric type attribute from the list to a category, whose enum name is also the
     * preference key holding the last installed version of that category. Items whose type is
     * outside 1 to 7 get null here and are skipped.
     */
    private final SparseArray<SpeedCameraType> categories = new SparseArray<>();

    public UpdateChecker(Context context) {
        super(context);
        categories.put(1, SpeedCameraType.AUTOVELOX_FIXED);
        categories.put(2, SpeedCameraType.AUTOVELOX_MOBILE);
        categories.put(3, SpeedCameraType.BOX);
        categories.put(4, SpeedCameraType.OVERTAKING);
        categories.put(5, SpeedCameraType.TRAFFIC_LIGHT);
        categories.put(6, SpeedCameraType.TUTOR);
        categories.put(7, SpeedCameraType.ZTL);
        cancelCheck = null;
    }

    public UpdateChecker(Context context, CancellationCheck check) {
        super(context);
        categories.put(1, SpeedCameraType.AUTOVELOX_FIXED);
        categories.put(2, SpeedCameraType.AUTOVELOX_MOBILE);
        categories.put(3, SpeedCameraType.BOX);
        categories.put(4, SpeedCameraType.OVERTAKING);
        categories.put(5, SpeedCameraType.TRAFFIC_LIGHT);
        categories.put(6, SpeedCameraType.TUTOR);
        categories.put(7, SpeedCameraType.ZTL);
        cancelCheck = check;
    }

    /**
     * One entry of the downloaded list. downloadRequest stays null unless the item's version
     * differs from the stored one, and the download loop uses that null to skip the item.
     */
    private static class UpdateItem {
        public final String itemId;
        public final String version;
        public final Integer category;
        public Request downloadRequest;

        private UpdateItem(String id, String v, Integer c) {
            itemId = id;
            version = v;
            category = c;
        }
    }

    /**
     * Reads a list element holding item elements, each with id and type attributes and text
     * content. A missing id throws XmlPullParserException, and a missing or non-numeric type
     * throws NumberFormatException from Integer.valueOf; both reach checkForUpdates, which then
     * returns false. Any start tag other than item fails the require call. The element text is
     * passed as the first constructor argument, so it lands in itemId and is appended to the base
     * URL for the download, while the id attribute lands in version.
     */
    private List<UpdateItem> parseItems(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        List<UpdateItem> list = new ArrayList<>();
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "list");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            parser.require(XmlPullParser.START_TAG, null, "item");
            String itemId = parser.getAttributeValue(null, "id");
            if (itemId == null) {
                throw new XmlPullParserException("");
            }
            Integer category = Integer.valueOf(parser.getAttributeValue(null, "type"));
            String itemName = readText(parser);
            parser.require(XmlPullParser.END_TAG, null, "item");
            list.add(new UpdateItem(itemName, itemId, category));
        }
        parser.require(XmlPullParser.END_TAG, null, "list");
        return list;
    }

    /**
     * Returns the text of the current element and leaves the parser on its end tag. For an empty
     * element, next() lands directly on the end tag and the empty string is returned, which still
     * satisfies the END_TAG check in parseItems.
     */
    private String readText(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Returns false when the subscription cannot be confirmed, when the list cannot be parsed, or
     * after a complete run. Returns true when the list request fails or has no body, or when
     * cancelCheck asks to stop. Only a complete run writes lastupdatetime and sends the local
     * UPDATE_NOTIFY broadcast that MainActivity listens for. The network calls are synchronous, so
     * this cannot run on the main thread.
     */
    @SuppressWarnings({"TryWithIdenticalCatches", "ConstantConditions"})
    public boolean checkForUpdates() {
        SharedPreferences.Editor editor;
        final long currentTimeMillis = System.currentTimeMillis();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        editor = settings.edit();
        IntegrityChecker.checkForTamperingApps(this);
        IntegrityChecker.checkInstaller(this);
        IntegrityChecker.verifySignature(this);
        // check subscription
        BillingManager manager = new BillingManager(UpdateChecker.this);
        // A response code of 0 is the billing library's OK; any other result ends the run before
        // any network request. Each exit path closes the billing connection.
        if (manager.connectBlocking().getResponseCode() != 0) {
            manager.endConnectionAsync();
            return false;
        }
        boolean hasSub;
        try {
            hasSub = manager.hasActiveSubscription("com.zenrotro.autoveloxitaliaplugin.subs");
        } catch (Exception ex) {
            manager.endConnectionAsync();
            return false;
        }
        if (!hasSub) {
            manager.endConnectionAsync();
            return false;
        }
        manager.endConnectionAsync();
        // Both the list URL and every download URL are built from this base string.
        String baseRequest = IntegrityChecker.decryptString("CxsZXlhOQxcRSwQRAB0XFUIOFB0RExoAEgQNWwgbCUwfH0EUCAgBE11OHABA", getPackageName());
        String listRequest = baseRequest + IntegrityChecker.decryptString("BQYBSw4IHxBPVgwZ", getPackageName());
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(20, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        OkHttpClient client = builder.build();
        Request.Builder request = new Request.Builder();
        request.url(listRequest);
        Request req = request.build();
        List<UpdateItem> items;
        Reader reader;
        try {
            // A failed request or a missing body returns true without touching any stored version.
            Response resp = client.newCall(req).execute();
            if (resp.body() == null) {
                return true;
            }
            reader = resp.body().charStream();
        } catch (IOException ex) {
            return true;
        }
        if ((cancelCheck != null) && cancelCheck.shouldStop()) {
            return true;
        }
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(reader);
            items = parseItems(parser);
        } catch (XmlPullParserException e) {
            return false;
        } catch (NumberFormatException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
        boolean newUpdate = false;

        // Marks the items that need a download: an item is new when the version stored for its
        // category, or the empty string if none is stored, differs from the listed version. For
        // example, with nothing stored yet, every item of a known type gets a request.
        for (UpdateItem item : items) {
            SpeedCameraType cat = categories.get(item.category);
            if (cat == null)
                continue;
            if (!settings.getString(cat.name(), "").equals(item.version)) {
                Request.Builder requestDl = new Request.Builder();
                requestDl.url(baseRequest + item.itemId);
                item.downloadRequest = requestDl.build();
                newUpdate = true;
            }
        }
        // notify_update defaults to true, so the notification appears unless the user turned it
        // off. Because the notification id is the fixed value 2, a later run replaces this
        // notification instead of adding another.
        if (newUpdate && settings.getBoolean("notify_update", true)) {
            NotificationChannels.ChannelSpec spec = NotificationChannels.ChannelSpec.UPDATE;
            NotificationChannels.createChannel(this, spec);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder2 = new NotificationCompat.Builder(this, spec.getChannelId());
            builder2.setSmallIcon(R.drawable.ic_udpate);
            builder2.setAutoCancel(true);
            builder2.setContentTitle(getString(R.string.app_name));
            builder2.setContentText(getString(R.string.update_detected));
            if (notificationManager != null) {
                notificationManager.notify(2, builder2.build());
            }
        }
        for (UpdateItem item : items) {
            byte[] buffer = new byte[1024];
            if (item.downloadRequest != null) {
                if ((cancelCheck != null) && cancelCheck.shouldStop())
                    return true;
                ZipInputStream zip = null;
                Response response = null;
                try {
                    response = client.newCall(item.downloadRequest).execute();
                    if (response.body() == null)
                        continue;
                    // Swaps each pair of downloaded bytes back before the zip reader sees them.
                    zip = new ZipInputStream(new PairSwappingInputStream(
                            response.body().byteStream()));
                    ZipEntry zipEntry;
                    try {
                        // A body that cannot be read as an archive skips the item and leaves its
                        // stored version unchanged, so the next run tries it again.
                        zipEntry = zip.getNextEntry();
                    } catch (IOException e) {
                        continue;
                    }
                    while (zipEntry != null) {
                        String fileName = zipEntry.getName();
                        // Every entry is written flat into the files subdirectory of the app's
                        // private storage, replacing any file of the same name.
                        File dir = new File(getFilesDir(), "files");
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                        File newFile = new File(dir, fileName);
                        // Entries whose name resolves outside dir, such as one named ../x, are
                        // skipped without being extracted.
                        if (!newFile.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
                            zipEntry = zip.getNextEntry();
                            continue;
                        }
                        try (FileOutputStream fos = new FileOutputStream(newFile)) {
                            int len;
                            while ((len = zip.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }
                        }
                        // The next entry is fetched before the broadcast is built, so the continue
                        // below still moves the loop forward.
                        zipEntry = zip.getNextEntry();
                        Uri uri = FileProvider.getUriForFile(this, "com.zenrotro.autoveloxitaliaplugin.fileprovider", newFile);
                        Intent intent = new Intent("com.zenrotro.provider.UPDATE");
                        SpeedCameraType cat = categories.get(item.category);
                        if (cat == null)
                            continue;
                        intent.putExtra("com.zenrotro.provider.CATEGORY", cat.name());
                        // The MIME type is looked up from the text after the last dot in the URI.
                        String extension = uri.toString().substring(uri.toString().lastIndexOf(".") + 1);
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        intent.setDataAndType(uri, mimeType);
                        // The version is stored once per extracted entry, so an item counts as
                        // installed once its archive yields a single entry, even if later entries
                        // fail.
                        editor.putString(cat.name(), item.version).apply();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.setPackage("com.zenrotro.speedtrappro");
                        // Grants the receiving package read and write access to this URI, in
                        // addition to the flags set on the intent.
                        grantUriPermission("com.zenrotro.speedtrappro", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        try {
                            // A failure to deliver the broadcast is ignored and does not stop
                            // extraction.
                            sendBroadcast(intent);
                        } catch (Exception ignored) {
                        }
                    }
                    zip.closeEntry();
                } catch (IOException e) {
                    // the archive was never opened, so the response body is released here
                    if (zip == null && response != null) {
                        try {
                            response.body().close();
                        } catch (Exception ignored) {
                        }
                    }
                } finally {
                    try {
                        if (zip != null)
                            zip.close();
                    } catch (IOException e) {
                        continue;
                    }
                }
            }
        }
        // Reached only after every item has been tried; SettingsFragment shows this timestamp as
        // the last update.
        editor.putLong("lastupdatetime", currentTimeMillis).apply();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.zenrotro.autoveloxitaliaplugin.services.action.UPDATE_NOTIFY"));
        return false;
    }
}
