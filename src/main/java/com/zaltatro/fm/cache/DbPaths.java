package com.zaltatro.fm.cache;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.config.ConfigManager;
import com.zaltatro.common.constant.PathConstants;
import com.zaltatro.fm.app.FmConfigKeys;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The module's paths (all under the app's own dirs) and the device facts its reports carry.
 * The resource database "resource.db" lives in the app's database dir, into which the resource
 * pack (a zip holding resource.db) is extracted.
 */
public class DbPaths {
    /**
     * Only the file name; getDatabasePath puts it in the app's database dir, which the pack is
     * extracted into.
     */
    private static final String RESOURCE_DB = "resource.db";

    /** Names of the tracked pages that are started and not yet finished. */
    private static final ArrayList<String> openPages = new ArrayList<String>();

    public static String getDbPath(Context context) {
        return context.getDatabasePath(RESOURCE_DB).getAbsolutePath();
    }

    /** The dir the resource pack is extracted into; it holds getDbPath. Created when missing. */
    public static String getResourceDir(Context context) {
        // The dir comes from the db file's path, so it and getDbPath always agree.
        File dir = context.getDatabasePath(RESOURCE_DB).getParentFile();
        // mkdirs also returns false when the dir already exists, so its result is not checked.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** The app's files dir, ending with "/". */
    public static String getFileDir(Context context) {
        // The trailing "/" lets callers append a bare name, as getZipPath does.
        return context.getFilesDir().getAbsolutePath() + "/";
    }

    /**
     * A file in the files dir. When it is missing and the app bundles an asset of that name, the
     * asset is copied there first, so "source.zip" always gives the bundled resource pack.
     */
    public static String getFilePath(Context context, String name) {
        File file = new File(getFileDir(context), name);
        // An existing file is kept, so the asset is copied only once; a failed copy deletes its
        // partial file and a later call tries again.
        if (!file.exists()) {
            InputStream in = openAsset(context, name);
            // Without such an asset the path is still returned, for a file that may not exist.
            if (in != null) {
                copy(in, file);
            }
        }
        return file.getAbsolutePath();
    }

    /** Where a downloaded resource pack is kept until it is installed. */
    public static String getZipPath(Context context) {
        return getFileDir(context) + "resource_pack.zip";
    }

    /** The bundled asset, or null when the app has none of that name. */
    public static InputStream openAsset(Context context, String name) {
        try {
            return context.getAssets().open(name);
        } catch (IOException e) {
            return null;
        }
    }

    /** The bundled resource pack goes with the app version, so an app update replaces it. */
    public static int getResourceVersion(Context context) {
        return getVersionCode(context);
    }

    /** Free bytes where the pack is stored and extracted. */
    public static long getMaxBytes(Context context) {
        return context.getFilesDir().getUsableSpace();
    }

    /** Image of the channel, served by the primary channel host. */
    public static String getRadioImageUrl(long channelId) {
        // Index 0 is the primary host of CHANNEL_HOSTS; backup hosts are not used for images.
        return ConfigManager.getInstance().getStringArray(FmConfigKeys.CHANNEL_HOSTS)[0] + "/image/" + channelId + ".png";
    }

    /** The local file of the channel's image, where the image loader ("fm_radio_image") keeps it once shown. */
    public static String getChannelImageUrl(long channelId) {
        // The file name is the MD5 of getRadioImageUrl, so this path follows any change of the
        // primary host.
        return new File(KGCommonApplication.getContext().getCacheDir(), "fm_radio_image/"
                + new com.zaltatro.common.utils.MD5Util().getMd5(getRadioImageUrl(channelId))).getAbsolutePath();
    }

    /** The city name without its administrative suffix ("深圳市" gives "深圳"); "" when unknown. */
    public static String getShortCityName(String city) {
        if (TextUtils.isEmpty(city)) {
            return "";
        }
        // Trimmed first so a trailing space does not hide the suffix. Only one suffix at the very
        // end goes, and "X地区" loses "地区" whole.
        return city.trim().replaceAll("(市|地区|自治州|县|区)$", "");
    }

    public static float getDimension(int dimenResId) {
        return KGCommonApplication.getContext().getResources().getDimension(dimenResId);
    }

    /** {width, height} in pixels. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[] { dm.widthPixels, dm.heightPixels };
    }

    /** Saves the view as drawn to the play page's screenshot file, PathConstants.SCREENSHOT_PATH. */
    public static void captureView(Context context, View view) {
        // A view not laid out yet has zero size, which createBitmap rejects, so nothing is
        // written.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(PathConstants.SCREENSHOT_PATH);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // JPEG at quality 90; the bitmap's alpha is not kept.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
            // Recycled in finally, since the bitmap is not used after the write whether or not it
            // succeeded.
            bitmap.recycle();
        }
    }

    public static void onActivityStart(Activity activity) {
        synchronized (openPages) {
            // Pages are keyed by class name, so two open instances of one activity count once and
            // the first finish removes the entry.
            if (!openPages.contains(activity.getClass().getName())) {
                openPages.add(activity.getClass().getName());
            }
        }
    }

    public static void onActivityFinish(Activity activity) {
        synchronized (openPages) {
            // An untracked name is a no-op.
            openPages.remove(activity.getClass().getName());
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 when the package cannot be read, and getResourceVersion then gives 0 as well.
            return 0;
        }
    }

    /** The distribution channel named by the manifest meta-data "channel"; "" when unset. */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("channel") != null) {
                // String.valueOf because a numeric meta-data value comes back as an Integer or
                // Float, not a String.
                return String.valueOf(info.metaData.get("channel"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no channel
        }
        return "";
    }

    /** This install's id on this device (ANDROID_ID); "" when unavailable. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** "" when the phone id may not be read (no permission or no phone). */
    public static String getImei(Context context) {
        try {
            // Catching Exception covers a SecurityException without the phone permission and a
            // null manager on devices without telephony.
            String imei = telephony(context).getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getImsi(Context context) {
        try {
            String imsi = telephony(context).getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    /** Mobile country code of the current network, "" when unknown. */
    public static String getMcc(Context context) {
        String op = getNetworkOperator(context);
        // The operator string is the MCC's 3 digits followed by the MNC, e.g. "12345" gives "123"
        // here and "45" in getMnc.
        return op.length() >= 3 ? op.substring(0, 3) : "";
    }

    /** Mobile network code of the current network, "" when unknown. */
    public static String getMnc(Context context) {
        String op = getNetworkOperator(context);
        return op.length() > 3 ? op.substring(3) : "";
    }

    public static String getNetworkOperatorName(Context context) {
        try {
            String name = telephony(context).getNetworkOperatorName();
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    private static String getNetworkOperator(Context context) {
        try {
            String op = telephony(context).getNetworkOperator();
            return op == null ? "" : op;
        } catch (Exception e) {
            return "";
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** Total RAM in bytes, from /proc/meminfo; the VM's limit when that cannot be read. */
    public static long getTotalMemory() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // MemTotal is in kB and every non-digit is stripped, e.g. "MemTotal: 2048000
                    // kB" gives 2048000 × 1024 bytes.
                    return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024;
                }
            }
        } catch (Exception e) {
            // fall through
        } finally {
            close(reader);
        }
        // This is the VM heap limit, not device RAM. It is reached when the file cannot be read or
        // has no MemTotal line.
        return Runtime.getRuntime().maxMemory();
    }

    /** Total bytes of the data partition. */
    public static long getTotalStorage() {
        return android.os.Environment.getDataDirectory().getTotalSpace();
    }

    private static void copy(InputStream in, File to) {
        OutputStream out = null;
        try {
            // The parent is made first so the copy also works into a files dir that does not exist
            // yet.
            to.getParentFile().mkdirs();
            out = new FileOutputStream(to);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Closed before the delete so the partial file goes, then nulled so finally does not
            // close it again.
            close(out);
            out = null;
            to.delete();
        } finally {
            close(out);
            // in is closed here in every case; callers hand the stream over.
            close(in);
        }
    }

    /**
     * null is allowed and close errors are dropped, so it can be used in finally blocks.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
