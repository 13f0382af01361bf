/*
 * Extracts native shared libraries from an APK into a target directory, choosing a strategy from
 * Build.VERSION.SDK_INT. For SDK 9 and up it calls static methods of a platform helper class,
 * loaded by name and invoked through MethodInvoker; from SDK 21 it first opens a handle on the APK
 * and picks an ABI from the device's 64-bit or 32-bit lists. Below SDK 9 it unzips matching
 * entries itself. Results are integers: the helper's own return value, 0 when the APK has no
 * native entries, or -1 when reflection, I/O or the ABI search fails.
 */
package app.nativeloader;

import app.reflect.MethodInvoker;
import app.util.FileUtils;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;

import com.Laddd.PrefixStripper;
import com.common.util.LogUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class NativeLibraryCopier {

    private static final String TAG = NativeLibraryCopier.class.getSimpleName();

    /**
     * Passes the APK file and target directory to a static helper method and returns its Integer
     * result; any reflection failure is printed and mapped to -1.
     */
    private static int copyNativeBinariesApi9(File apkPackage, File sharedLibraryDir) {
        try {
            Object[] args = {apkPackage, sharedLibraryDir};
            return (Integer) MethodInvoker.invokeStatic(loadNativeLibraryHelperClass(), PrefixStripper.strip("xcopyNativeBinariesLI", 1), args);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Loaded by name on every call with no caching, unlike ActivityThreadHelper.
     */
    private static final Class loadHandleClass() throws ClassNotFoundException {
        return Class.forName(PrefixStripper.strip("UMAmScom.android.internal.content.NativeLibraryHelper$Handle", 5));
    }

    /**
     * Picks the first branch whose minimum SDK the device meets. For example, SDK 19 fails the
     * first test and passes the second, so it goes to copyNativeBinariesIfNeeded; SDK 8 falls
     * through to the manual zip extraction.
     */
    public static final int copyNativeBinaries(File apkPackage, File sharedLibraryDir) {
        LogUtil.debug(PrefixStripper.strip("XVcopyNativeBinaries sharedLibraryDir:", 2) + sharedLibraryDir);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return copyNativeBinariesApi21(apkPackage, sharedLibraryDir);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return copyNativeBinariesIfNeeded(apkPackage, sharedLibraryDir);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return copyNativeBinariesApi9(apkPackage, sharedLibraryDir);
        } else {
            return copyNativeBinariesFromZip(apkPackage, sharedLibraryDir);
        }
    }

    private static final Class loadNativeLibraryHelperClass() throws ClassNotFoundException {
        return Class.forName(PrefixStripper.strip("eJusjvLcGhcom.android.internal.content.NativeLibraryHelper", 10));
    }

    /**
     * Scans every entry of the zip at apkPath and collects one ABI name per qualifying file into a
     * set, so ten libraries under the same ABI folder add one element. Returns an empty set when
     * no entry passes the filters, and null when the zip can't be opened or any exception occurs;
     * callers treat both as having no native code.
     */
    private static Set<String> getSupportedAbis(String apkPath) {
        Set<String> supportedAbis = null;
        try (ZipFile apkPackage = new ZipFile(apkPath)) {
            Enumeration<? extends ZipEntry> entryEnum = apkPackage.entries();
            supportedAbis = new HashSet<String>();
            while (entryEnum.hasMoreElements()) {
                ZipEntry entry = entryEnum.nextElement();
                String name = entry.getName();
                // Reject anything not in the right directory.
                if (name.contains(PrefixStripper.strip("rSqVhnhYaikjavAB../", 16))) {
                    continue;
                }
                // See if we have a sub-directory that starts with lib.
                if (!name.startsWith(PrefixStripper.strip("jsnczNYlib/", 7))) {
                    continue;
                }
                // Skip directory entries.
                if (entry.isDirectory()) {
                    continue;
                }
                // See if the name ends with .so. This ensures the file is likely
                // to be an ELF shared library rather than some other data file.
                if (!name.endsWith(PrefixStripper.strip("kEbvQqvFGNUNODn.so", 15))) {
                    continue;
                }
                // The ABI is the text after the first match of the first separator string and
                // before the last match of the second.
                String abi = name.substring(name.indexOf(PrefixStripper.strip("AX/", 2)) + 1, name.lastIndexOf(PrefixStripper.strip("fekJokOiZYluENif/", 16)));
                supportedAbis.add(abi);
            }
            LogUtil.debug(PrefixStripper.strip("OStOUIsnWoXsupportedAbis : ", 11) + supportedAbis);
        } catch (Exception e) {
            LogUtil.error(PrefixStripper.strip("Kkget supportedAbis failure", 2), e);
            supportedAbis = null;
        }
        return supportedAbis;
    }

    /**
     * Copies only entries whose name starts with the prefix built from Build.CPU_ABI and ends with
     * the suffix, writing each under sharedLibraryDir with that prefix removed, so any subfolders
     * below the ABI folder are kept. Returns 1 on success and -1 on any IOException, including one
     * thrown by the path check; files already written stay on disk.
     */
    private static int copyNativeBinariesFromZip(File apkPackage, File sharedLibraryDir) {
        int result = 1;
        String indexedAbi = Build.CPU_ABI;
        final String suffixToExtract = PrefixStripper.strip("AiEzZbpvbomXx.so", 13);
        final String indexedFilename = PrefixStripper.strip("twQkaLkVBlib/", 9) + indexedAbi + PrefixStripper.strip("p/", 1);
        // One buffer is reused for every entry.
        byte[] buffer = new byte[8192];
        ZipInputStream apkIn = null;
        try {
            FileUtils.ensureDirectory(sharedLibraryDir);
            apkIn = new ZipInputStream(new FileInputStream(apkPackage));
            ZipEntry entry = apkIn.getNextEntry();
            for (; null != entry; entry = apkIn.getNextEntry()) {
                String zipEntryName = entry.getName();
                if (zipEntryName.startsWith(indexedFilename) && zipEntryName.endsWith(suffixToExtract)) {
                    String strippedEntryName = zipEntryName.substring(indexedFilename.length());
                    File destFile = new File(sharedLibraryDir + File.separator + strippedEntryName);
                    // Entries whose destination resolves outside sharedLibraryDir after
                    // canonicalisation are skipped rather than written.
                    if (!isInsideDirectory(sharedLibraryDir, destFile)) {
                        continue;
                    }
                    // Creates intermediate folders for entries that keep subfolders below the ABI
                    // folder.
                    new File(destFile.getParent()).mkdirs();
                    try (FileOutputStream fout = new FileOutputStream(destFile)) {
                        int len = 0;
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // loop copies exactly one entry.
                        while ((len = apkIn.read(buffer)) > 0) {
                            fout.write(buffer, 0, len);
                        }
                    }
                }
            }
            // The finally block closes the stream again; a second close of an already closed
            // ZipInputStream has no effect.
            apkIn.closeEntry();
            apkIn.close();
        } catch (IOException e) {
            e.printStackTrace();
            result = -1;
        } finally {
            if (apkIn != null) {
                try {
                    apkIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Compares canonical paths, which resolve symbolic links and dot segments. The separator is
     * appended so that a sibling folder sharing the prefix is rejected: with dir /data/lib,
     * /data/lib2/a.so fails and /data/lib/a.so passes. The directory itself also fails, because
     * its path lacks the trailing separator.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static int copyNativeBinariesApi21(File apkPackage, File sharedLibraryDir) {
        // The handle holds the opened APK, so it is closed on every return.
        try (Closeable handle = (Closeable) MethodInvoker.invokeStatic(loadHandleClass(), PrefixStripper.strip("xRppWJwcreate", 7), new Object[]{apkPackage})) {
            if (handle == null) {
                return -1;
            }
            String supportedAbi = null;
            // The 64-bit search runs only when has64BitAbi, which inspects the running
            // application's APK rather than apkPackage, says so.
            if (has64BitAbi() && Build.SUPPORTED_64_BIT_ABIS.length > 0) {
                // Find 64bit abi
                Set<String> abiList = getSupportedAbis(apkPackage.getAbsolutePath());
                // An APK with no qualifying native entries, or one that can't be read, returns 0
                // before any ABI lookup.
                if (abiList == null || abiList.isEmpty()) {
                    return 0;
                }
                // The result is used as an index into the array passed in. A negative value leaves
                // supportedAbi null, so the 32-bit search runs next.
                int abi = (Integer) MethodInvoker.invokeStatic(loadNativeLibraryHelperClass(), PrefixStripper.strip("GCWiVNPfindSupportedAbi", 7), new Object[]{handle, Build.SUPPORTED_64_BIT_ABIS});
                if (abi >= 0) {
                    supportedAbi = Build.SUPPORTED_64_BIT_ABIS[abi];
                }
            }
            // Also runs when the 64-bit search found no index, so a 32-bit match can still be
            // chosen.
            if (supportedAbi == null && Build.SUPPORTED_32_BIT_ABIS.length>0) {
                // Find 32bit abi
                Set<String> abiList = getSupportedAbis(apkPackage.getAbsolutePath());
                if (abiList == null || abiList.isEmpty()) {
                    return 0;
                }
                int abi = (Integer) MethodInvoker.invokeStatic(loadNativeLibraryHelperClass(), PrefixStripper.strip("kqRqkFnEhtooqfindSupportedAbi", 13), new Object[]{handle, Build.SUPPORTED_32_BIT_ABIS});
                if (abi >= 0) {
                    supportedAbi = Build.SUPPORTED_32_BIT_ABIS[abi];
                }
            }
            // Neither list produced a match, so there is no ABI to copy for.
            if (supportedAbi == null) {
                return -1;
            }
            Object[] args = {handle, sharedLibraryDir, supportedAbi};
            // Returns the helper's Integer result as it is.
            return (Integer) MethodInvoker.invokeStatic(loadNativeLibraryHelperClass(), PrefixStripper.strip("pLWszjcopyNativeBinaries", 6), args);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Gets the current Application through a static reflective call on the activity-thread class,
     * then reads its APK path from ApplicationInfo.sourceDir.
     */
    private static String getApplicationSourceDir() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Application app = (Application) MethodInvoker.invokeStatic(ActivityThreadHelper.getActivityThreadClass(), PrefixStripper.strip("WdcwQyHcurrentApplication", 7), new Object[]{});
        return app.getApplicationInfo().sourceDir;
    }

    /**
     * Same shape as copyNativeBinariesApi9, calling a different helper method with the same two
     * arguments; failures return -1.
     */
    private static int copyNativeBinariesIfNeeded(File apkPackage, File sharedLibraryDir) {
        try {
            Object[] args = {apkPackage, sharedLibraryDir};
            return (Integer) MethodInvoker.invokeStatic(loadNativeLibraryHelperClass(), PrefixStripper.strip("uYczqRDzxLHwkcopyNativeBinariesIfNeededLI", 13), args);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns false when the device lists no 64-bit ABI. Returns true when the application's ABI
     * set is null or empty, so an APK without native code defaults to the 64-bit search. Otherwise
     * returns true only if one of its ABIs matches one of three 64-bit names: the first comparison
     * uses endsWith, the other two use equals.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean has64BitAbi() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String apkPath = getApplicationSourceDir();
        Set<String> apkAbis = getSupportedAbis(apkPath);
        if (Build.SUPPORTED_64_BIT_ABIS.length == 0) {
            return false;
        }
        if (apkAbis == null || apkAbis.isEmpty()) {
            return true;
        }
        for (String apkAbi : apkAbis) {
            if (PrefixStripper.strip("DaUmJMjBOiTifXghBFarm64-v8a", 18).endsWith(apkAbi) || PrefixStripper.strip("KFFjrOyx86_64", 7).equals(apkAbi) || PrefixStripper.strip("hsmips64", 2).equals(apkAbi)) {
                return true;
            }
        }
        return false;
    }

}
