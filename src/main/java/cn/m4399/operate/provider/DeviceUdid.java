/*
 * Provides a device id that stays stable, cached in memory and backed by two stores: shared
 * preferences and index files in several external-storage folders. getUdid asks the composite
 * store once, and if no valid copy exists it generates a new id and saves it to both stores. Each
 * id carries a salted MD5 checksum, so truncated or edited copies read as empty. On each read the
 * composite store prefers the file copy and rewrites whichever store disagrees. File access
 * happens only while write-storage permission is granted.
 */
package cn.m4399.operate.provider;

import android.Manifest.permission;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Logger;
import cn.m4399.operate.Md5Util2;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.PreferenceHelper;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

class DeviceUdid {
    private final CompositeUdidStore combinedStore = new CompositeUdidStore();
    /**
     * Empty until resolved; once filled, every later call returns it without touching the stores.
     */
    private String cachedUdid = "";

    @NonNull
    synchronized String getUdid() {
        // The assignment inside the condition loads the cache from the stores. A new id is
        // generated only when the stores also return "", and synchronized keeps two threads from
        // generating different ids.
        if (TextUtils.isEmpty(cachedUdid) && TextUtils.isEmpty(cachedUdid = combinedStore.get())) {
            cachedUdid = UdidGenerator.generate();
            combinedStore.save(cachedUdid);
        }

        return cachedUdid;
    }

    private interface UdidStore {
        void clear();

        void save(@NonNull String udid);

        @NonNull
        String get();
    }

    /**
     * Builds ids from a 14-digit timestamp, an MD5 hex of a random UUID and "00". With a
     * 32-character hex digest the body is 14+32+2=48 characters, and a 14-character checksum
     * brings the total to 62.
     */
    private static class UdidGenerator {
        private static final String SALT = "cn.m4399.uuid";
        private static final int CHECK_LENGTH = 14;
        private static final int BODY_LENGTH = 48;
        private static final int TOTAL_LENGTH = 62;

        @NonNull
        public static String generate() {
            String uuid = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + Md5Util2
                    .md5Hex(UUID.randomUUID().toString()) + "00";
            return uuid + checksum(uuid);
        }

        public static boolean isValid(@Nullable String udid) {
            if (udid == null || udid.length() != TOTAL_LENGTH) {
                return false;
            }

            String body = udid.substring(0, BODY_LENGTH);
            String chk = udid.substring(BODY_LENGTH);
            // A string passes only if its last 14 characters equal the first 14 characters of the
            // salted digest of its first 48. A null value, a 61-character string or an edited body
            // all fail.
            return chk.equals(checksum(body));
        }

        @NonNull
        private static String checksum(@NonNull String udid) {
            // The fixed salt is prefixed before hashing, so the check value is not a plain digest
            // of the body alone.
            return Md5Util2.md5Hex(SALT + udid).substring(0, CHECK_LENGTH);
        }
    }

    private static class LocalUdidStore implements UdidStore {
        private static final String KEY = "local_udid";

        @Override
        public void clear() {
            PreferenceHelper.removeKey(KEY);
        }

        @Override
        public void save(@NonNull String udid) {
            PreferenceHelper.writeString(KEY, udid);
        }

        @NonNull
        @Override
        public String get() {
            String udid = PreferenceHelper.readString(KEY, "");
            // A missing or invalid saved value comes back as "", so callers never receive a
            // corrupt id.
            return UdidGenerator.isValid(udid) ? udid : "";
        }
    }

    private static class FileUdidStore implements UdidStore {
        /**
         * Folders under the external storage root, each holding its own index file. Reads try them
         * in this order and return the first valid copy.
         */
        private static final String[] SEARCH_DIRS = {
                ".system_ext",
                ".system_process",
                Environment.DIRECTORY_DOWNLOADS,
                Environment.DIRECTORY_MUSIC,
                "Video",
                "Picture",
        };

        private static final String INDEX_FILE_NAME = ".sys_idx0";
        private static final String UDID_FILE_NAME = ".cn.m4399.udid.txt";

        private void writeFiles(@NonNull String udid) {
            File dir = getExternalDir();

            // Write to the index file in each folder.
            for (String path : SEARCH_DIRS) {
                try {
                    File folder = new File(dir, path);
                    if (!folder.exists()) {
                        // The mkdir result is ignored. If the folder cannot be made, the write
                        // fails and the error is caught for that folder alone, so the remaining
                        // folders are still written.
                        folder.mkdir();
                    }
                    File file = new File(folder, INDEX_FILE_NAME);
                    FileUtils.writeString(file, udid);
                } catch (Exception e) {
                    if (Logger.isDebug()) {
                        Logger.logError(e.getMessage());
                    }
                }
            }

            try {
                // Write to `sdcard` directly.
                File file = new File(dir, UDID_FILE_NAME);
                FileUtils.writeString(file, udid);
            } catch (Exception e) {
                if (Logger.isDebug()) {
                    Logger.logError(e.getMessage());
                }
            }
        }

        private boolean hasStoragePermission() {
            // Every file operation is gated on this check. Without the permission, get returns ""
            // and save and clear do nothing, so the preferences copy is the only one.
            return ContextCompat.checkSelfPermission(OperateSdk2.getAppContext(), permission
                    .WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        @NonNull
        private String readFiles() {
            File dir = getExternalDir();

            // Read udid from the index files only.
            for (String path : SEARCH_DIRS) {
                try {
                    File folder = new File(dir, path);
                    File file = new File(folder, INDEX_FILE_NAME);

                    // Missing files, unreadable files and invalid contents all fall through to the
                    // next folder. Errors are logged only in debug mode.
                    if (!file.exists()) {
                        continue;
                    }
                    String udid = FileUtils.readFile(file);
                    if (UdidGenerator.isValid(udid)) {
                        return udid;
                    }
                } catch (Exception e) {
                    if (Logger.isDebug()) {
                        Logger.logError(e.getMessage());
                    }
                }
            }

            return "";
        }

        private File getExternalDir() {
            return Environment.getExternalStorageDirectory();
        }

        private void deleteFiles() {
            File dir = getExternalDir();
            // Remove udid from other files.
            for (String path : SEARCH_DIRS) {
                try {
                    File folder = new File(dir, path);
                    File file = new File(folder, INDEX_FILE_NAME);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                    if (Logger.isDebug()) {
                        Logger.logError(e.getMessage());
                    }
                }
            }

            try {
                File file = new File(dir, UDID_FILE_NAME);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
                if (Logger.isDebug()) {
                    Logger.logError(e.getMessage());
                }
            }
        }

        @Override
        public void clear() {
            if (hasStoragePermission()) {
                deleteFiles();
            }
        }

        @Override
        public void save(@NonNull String udid) {
            if (hasStoragePermission()) {
                writeFiles(udid);
            }
        }

        @NonNull
        @Override
        public String get() {
            return hasStoragePermission() ? readFiles() : "";
        }
    }

    /**
     * Keeps the file and preferences copies in step: save clears both before writing, and get
     * repairs whichever copy disagrees with the chosen id.
     */
    private static class CompositeUdidStore implements UdidStore {
        private final FileUdidStore fileStore = new FileUdidStore();
        private final LocalUdidStore prefStore = new LocalUdidStore();

        @Override
        public void clear() {
            fileStore.clear();
            prefStore.clear();
        }

        @Override
        public void save(@NonNull String udid) {
            // Remove the old ids before writing the new one.
            clear();

            // Because clear ran first, a save made without storage permission leaves only the
            // preferences copy.
            fileStore.save(udid);
            prefStore.save(udid);
        }

        @NonNull
        @Override
        public String get() {
            String fileUdid = fileStore.get();
            String prefUdid = prefStore.get();

            // If it's empty or invalid, each one will return "" , just take the winner.
            String kidnapped = UdidGenerator.isValid(fileUdid) ? fileUdid
                    : (UdidGenerator.isValid(prefUdid) ? prefUdid : "");

            // Force to use the winner.
            if (!kidnapped.equals(fileUdid)) {
                // Example: if the files hold a valid id A and preferences hold nothing, A wins and
                // is written to preferences. With no file copy and B in preferences, B is written
                // back to the folders. If both are empty the winner is "" and nothing is written.
                // These calls go to the single stores, so nothing is cleared first.
                fileStore.save(kidnapped);
            }
            if (!kidnapped.equals(prefUdid)) {
                prefStore.save(kidnapped);
            }

            // An empty result makes getUdid generate and save a new id.
            return kidnapped;
        }
    }
}
