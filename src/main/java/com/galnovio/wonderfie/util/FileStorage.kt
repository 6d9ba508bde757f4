/*
 * Builds the app's storage paths, creating folders on demand, and reads, writes, downloads, moves,
 * copies and deletes files under them. Public folders sit under the DCIM path from getRootDir,
 * joined with a main folder and a name prefix read from ConfigManager when the object is first
 * used; private working folders sit under getInternalFilesDir. Most path getters return a string
 * ending in the separator and create the folder as a side effect, so callers can append a file
 * name directly. saveFile and downloadFile stream into a sibling ".det" file and rename it to the
 * target only after the stream ends without an exception.
 */
package com.galnovio.wonderfie.util

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.FileUtils
import com.galnovio.wonderfie.WFApp
import com.galnovio.wonderfie.log.Logger
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.InputStream
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object FileStorage {
    private val separator: String = File.separator
    /**
     * Both values are read once, at object initialization, and shape every public folder path
     * below: root + main + separator + prefix + a suffix such as "_Image".
     */
    private val mainFolder: String = ConfigManager.getInstance().getConfig("File", "main")
    private val filePrefix: String = ConfigManager.getInstance().getConfig("File", "prefix")

    @JvmStatic
    fun getExternalStorageDir(): File = Environment.getExternalStorageDirectory()

    @JvmStatic
    fun getDisplayName(activity: Activity, uri: Uri): String {
        // use closes the cursor; a null cursor or an empty result gives "". The value comes from
        // column index 1 of the first row by position, not by column name, so it depends on the
        // provider's column order.
        return activity.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getString(1)
            } else {
                ""
            }
        } ?: ""
    }

    @JvmStatic
    fun readFileContent(filePath: String): String {
        // Calls readFileText with its default, so line breaks are kept.
        return readFileText(filePath)
    }

    @JvmStatic
    fun readFileText(filePath: String, isDeletedLinefeed: Boolean = false): String {
        // readLine strips "\n" or "\r\n", and one "\n" is added back per line unless
        // isDeletedLinefeed is set: a file "a\r\nb" comes back as "a\nb\n". On any error the
        // failure is logged and whatever was read so far is returned, which is "" for a missing
        // file.
        val content = StringBuilder()
        try {
            BufferedReader(FileReader(File(filePath))).use { reader ->
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    content.append(line)
                    if (!isDeletedLinefeed) content.append("\n")
                }
            }
            logMessage("read file success")
        } catch (e: Throwable) {
            logMessage("read file failure:" + e.message)
        }
        return content.toString()
    }

    @JvmStatic
    fun writeFile(filePath: String, content: String) {
        // Creates missing parent folders and the file so the streams below can open it. The first
        // write uses the platform default charset and its failure is ignored; the second rewrites
        // the whole file as UTF-8, and only its outcome is logged.
        FileUtils.createOrExistsFile(filePath)
        val file = File(filePath)

        try {
            FileOutputStream(file).use { outputStream ->
                outputStream.write(content.toByteArray())
            }
        } catch (e: Throwable) {
            // ignore
        }

        try {
            BufferedWriter(
                OutputStreamWriter(FileOutputStream(File(filePath)), StandardCharsets.UTF_8),
                8192
            ).use { writer ->
                writer.write(content)
            }
            logMessage("writeFile success")
        } catch (e: Throwable) {
            logMessage("writeFile failure:" + e.message)
        }
    }

    @JvmStatic
    fun clearDirectory(path: String) {
        // Only direct children are removed; File.delete returns false for a non-empty subfolder,
        // so such folders stay. A missing path makes listFiles return null and nothing happens.
        File(path).listFiles()?.forEach { it.delete() }
    }

    @JvmStatic
    fun getImageDir(isIncludeSeparator: Boolean = true): String {
        // With root D/, main M and prefix P the result is D/M/P_Image/, or D/M/P_Image when
        // isIncludeSeparator is false; mkdirs accepts either form.
        var str = "${getRootDir()}$mainFolder$separator${filePrefix}_Image"
        if (isIncludeSeparator) {
            str += separator
        }
        val dir = File(str)
        if (!dir.exists()) dir.mkdirs()
        return str
    }

    @JvmStatic
    fun getVideoDir(isIncludeSeparator: Boolean = true): String {
        var str = "${getRootDir()}$mainFolder$separator${filePrefix}_Video"
        if (isIncludeSeparator) {
            str += separator
        }
        val dir = File(str)
        if (!dir.exists()) dir.mkdirs()
        return str
    }

    @JvmStatic
    fun getDefaultImageDir(): String = getImageDir()

    @JvmStatic
    fun getDefaultVideoDir(): String = getVideoDir()

    @JvmStatic
    fun getVideoIconDir(isIncludeSeparator: Boolean): String {
        var str = "${getRootDir()}$mainFolder$separator${filePrefix}_VideoIcon"
        if (isIncludeSeparator) {
            str += separator
        }
        val dir = File(str)
        if (!dir.exists()) dir.mkdirs()
        return str
    }

    @JvmStatic
    fun isInImageDir(localFilePath: String?): Boolean {
        if (localFilePath.isNullOrEmpty()) return false
        // Compares against the separator-terminated folder, so the bare folder path without a
        // trailing separator returns false. Each call also creates the folder if missing.
        return localFilePath.startsWith(getImageDir())
    }

    @JvmStatic
    fun getVideoDirForBrand(): String {
        var str = PathUtils.getExternalDcimPath()
        // The device brand, compared ignoring case, picks a DCIM subfolder from three listed
        // brands; any other brand gets "Camera". The result has no trailing separator.
        val brandDir = when {
            Build.BRAND.equals("sony", ignoreCase = true) -> "100ANDRO"
            Build.BRAND.equals("meizu", ignoreCase = true) -> "Video"
            Build.BRAND.equals("SHARP", ignoreCase = true) -> "101SHARP"
            else -> "Camera"
        }
        str += "$separator$brandDir"
        File(str).let { if (!it.exists()) it.mkdirs() }
        return str
    }

    @JvmStatic
    fun getCameraDir(): String {
        var str = PathUtils.getExternalDcimPath()
        // Unlike getVideoDirForBrand, the second listed brand maps to "", so its result is the
        // DCIM path itself; no branch adds a trailing separator.
        val brandDir = when {
            Build.BRAND.equals("sony", ignoreCase = true) -> "$separator${"100ANDRO"}"
            Build.BRAND.equals("meizu", ignoreCase = true) -> ""
            Build.BRAND.equals("SHARP", ignoreCase = true) -> "$separator${"101SHARP"}"
            else -> "${separator}Camera"
        }
        str += brandDir
        File(str).let { if (!it.exists()) it.mkdirs() }
        return str
    }

    @JvmStatic
    fun getCacheDir(): String = getInternalCachePath()

    @JvmStatic
    fun getExternalCacheDir(): String =
        appendSeparator(PathUtils.getExternalAppCachePath())

    @JvmStatic
    fun getFontDir(): String {
        val str = "${getInternalFilesDir()}font$separator"
        File(str).let { if (!it.exists()) it.mkdirs() }
        return str
    }

    @JvmStatic
    fun getMagTempDir(): String {
        val str = "${getInternalFilesDir()}mag_temp$separator"
        File(str).let { if (!it.exists()) it.mkdirs() }
        return str
    }

    @JvmStatic
    fun getStarTempDir(): String {
        val str = "${getInternalFilesDir()}star_temp$separator"
        File(str).let { if (!it.exists()) it.mkdirs() }
        return str
    }

    @JvmStatic
    fun getPortraitTempDir(): String {
        val str = "${getInternalFilesDir()}portrait_temp$separator"
        File(str).let { if (!it.exists()) it.mkdirs() }
        return str
    }

    @JvmStatic
    fun getUserDir(): String {
        val str = "${getInternalFilesDir()}user$separator"
        File(str).let { if (!it.exists()) it.mkdirs() }
        return str
    }

    @JvmStatic
    fun getBookAlbumDir(): String {
        val str = "${getInternalFilesDir()}book${separator}album$separator"
        File(str).let { if (!it.exists()) it.mkdirs() }
        return str
    }

    @JvmStatic
    fun getBookMagazineDir(): String {
        val str = "${getInternalFilesDir()}book${separator}magazine$separator"
        File(str).let { if (!it.exists()) it.mkdirs() }
        return str
    }

    @JvmStatic
    fun getBookExploreDir(): String {
        val str = "${getInternalFilesDir()}book${separator}explore$separator"
        File(str).let { if (!it.exists()) it.mkdirs() }
        return str
    }

    @JvmStatic
    fun getBookAttachDir(): String {
        val str = "${getInternalFilesDir()}book${separator}attach$separator"
        File(str).let { if (!it.exists()) it.mkdirs() }
        return str
    }

    @JvmStatic
    fun getAdDir(): String {
        val str = "${getInternalFilesDir()}ad$separator"
        File(str).let { if (!it.exists()) it.mkdirs() }
        return str
    }

    @JvmStatic
    fun getDockDir(): String {
        val str = "${getInternalFilesDir()}dock$separator"
        File(str).let { if (!it.exists()) it.mkdirs() }
        return str
    }

    @JvmStatic
    fun getPortraitDir(): String {
        val str = "${getRootDir()}$mainFolder$separator${filePrefix}_Portrait$separator"
        File(str).let { if (!it.exists()) it.mkdirs() }
        return str
    }

    @JvmStatic
    fun getMsgDir(): String {
        // Unlike the other getters, this path has no trailing separator, and a null from
        // getExternalFilesDir yields an empty string.
        var path = WFApp.getInstance().getExternalFilesDir("msg")?.absolutePath ?: ""
        File(path).let { if (!it.exists()) it.mkdirs() }
        return path
    }

    @JvmStatic
    fun getLogDir(): String {
        val str = "${getInternalFilesDir()}log$separator"
        File(str).let { if (!it.exists()) it.mkdirs() }
        return str
    }

    @JvmStatic
    fun clearExpiredCache() {
        val app = WFApp.getInstance()
        // The first call only records the current time and returns, so clearing needs a later call
        // at least a week afterwards: 7*24*60*60*1000 = 604,800,000 ms, which fits in an Int
        // before toLong.
        var init = app.getPreferences().getLong("openAppTime", 0L)
        if (init == 0L) {
            app.getPreferences().edit().putLong("openAppTime", System.currentTimeMillis()).apply()
            return
        }
        // 缓存保存1周
        if (System.currentTimeMillis() - init > (7 * 24 * 60 * 60 * 1000).toLong()) {
            // Clearing is shallow (see clearDirectory), and the stored time is reset afterwards so
            // the next week counts from now.
            clearDirectory(getCacheDir())
            clearDirectory(getStarTempDir())
            app.getPreferences().edit().putLong("openAppTime", System.currentTimeMillis()).apply()
        }
    }

    @JvmStatic
    fun saveFile(input: InputStream, filePath: String): Boolean {
        var result = false
        // Also creates parent folders, which the ".det" sibling below needs in order to open.
        if (FileUtils.createOrExistsFile(filePath)) {
            // data is written to a ".det" file first and renamed once the stream is complete
            val tempFile = File("$filePath.det")
            var savedLen = 0L
            val buffer = ByteArray(1024)
            // Opened outside runCatching, so a failure to open it is thrown to the caller rather
            // than logged.
            val randomAccessFile = RandomAccessFile("$filePath.det", "rw")
            val bufferedInput = BufferedInputStream(input)
            runCatching {
                bufferedInput.use { inputStream ->
                    var bytes = inputStream.read(buffer)
                    // read returns -1 at end of stream, which ends the loop; a 0 would end it too.
                    while (bytes > 0) {
                        synchronized(randomAccessFile) {
                            randomAccessFile.seek(savedLen)
                            randomAccessFile.write(buffer, 0, bytes)
                        }
                        savedLen += bytes
                        bytes = inputStream.read(buffer)
                    }
                    // Trims bytes left by an older, longer ".det" file: an old 5,000-byte file
                    // rewritten with 3,000 bytes is cut to 3,000.
                    randomAccessFile.setLength(savedLen)
                    randomAccessFile.close()
                }
            }.onFailure { e ->
                runCatching { randomAccessFile.close() }
                logMessage("save file failure:" + e.message)
            }.onSuccess {
                // result is set to true once copying succeeds; the value returned by renameTo is
                // not consulted.
                tempFile.renameTo(File(filePath))
                result = true
                logMessage("save file success")
            }
        }
        return result
    }

    @JvmStatic
    fun downloadFile(p_url: String, filePath: String): Boolean {
        var result = false
        // Creating the ".det" file up front means its current length is always the resume offset.
        if (FileUtils.createOrExistsFile("$filePath.det")) {
            logMessage("start save file:$p_url")
            val precentFile = File("$filePath.det")
            var downLoadLen = 0L
            if (precentFile.exists()) {
                // A ".det" file of 40,000 bytes from an earlier attempt leads to the request
                // header "bytes=40000-".
                downLoadLen = precentFile.length()
            }
            val len = 1024
            val buffer = ByteArray(len)
            // The URL and connection are built outside runCatching, so a malformed URL throws to
            // the caller.
            val url = URL(p_url)
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 10 * 1000
            conn.readTimeout = 10 * 1000
            // The range starts at the current length of the ".det" file, so "bytes=0-" asks for
            // the whole body when that file is absent.
            conn.setRequestProperty("Range", "bytes=$downLoadLen-")
            conn.allowUserInteraction = true
            runCatching {
                val bufferedInput = BufferedInputStream(conn.getInputStream())
                val randomAccessFile = RandomAccessFile("$filePath.det", "rw")
                randomAccessFile.use { bufferedInput.use { inputStream ->
                    if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                        downLoadLen = 0L
                        randomAccessFile.setLength(0)
                    }
                    var bytes = inputStream.read(buffer)
                    while (bytes > 0) {
                        synchronized(randomAccessFile) {
                            // Each chunk is written into the ".det" file at the running offset,
                            // which starts at the resume point.
                            randomAccessFile.seek(downLoadLen)
                            randomAccessFile.write(buffer, 0, bytes)
                        }
                        downLoadLen += bytes
                        bytes = inputStream.read(buffer)
                    }
                    randomAccessFile.close()
                } }
            }.onFailure { e ->
                conn.disconnect()
                logMessage("save file failure:" + p_url + " " + e.message)
                // A refused connection or an error answer (404) leaves nothing received to resume.
                if (precentFile.length() == 0L) precentFile.delete()
            }.onSuccess {
                conn.disconnect()
                logMessage("save file success")
                // When the target already exists the download counts as successful and the ".det"
                // file is left in place.
                result = if (File(filePath).exists()) {
                    true
                } else {
                    // If the rename fails the partial file is removed, so the next attempt
                    // requests from byte 0.
                    val res = precentFile.renameTo(File(filePath))
                    logMessage("end save file:$p_url,p_filepath:$filePath")
                    if (!res) {
                        logMessage("rename failed")
                        if (precentFile.exists()) {
                            precentFile.delete()
                            val flag = precentFile.delete()
                            logMessage("$flag,delete: ${precentFile.path}")
                        }
                    }
                    res
                }
            }
        }
        logMessage("end save file: $result")
        return result
    }

    @JvmStatic
    fun moveFile(srcFileName: String, destDirName: String): Boolean {
        val srcFile = File(srcFileName)
        // Only an existing regular file is moved; the destination folder is created if missing,
        // and the file keeps its name.
        if (!srcFile.exists() || !srcFile.isFile) return false
        if (!File(destDirName).exists()) File(destDirName).mkdirs()
        // renameTo returns false rather than copying when the move cannot be done as a rename, for
        // example across file systems.
        val res = srcFile.renameTo(File(destDirName + separator + srcFile.name))
        if (res) {
            // The media scanner is told only after a successful rename, first about the vacated
            // path and then about the new one.
            AppUtils.scanImages(WFApp.getInstance(), arrayOf(srcFileName), false)
            AppUtils.scanImages(WFApp.getInstance(), arrayOf("$destDirName$separator${srcFile.name}"), true)
        }
        return res
    }

    @JvmStatic
    fun moveDirectory(srcDirName: String, destDirName: String): Boolean {
        val srcDir = File(srcDirName)
        if (!srcDir.exists() || !srcDir.isDirectory) return false

        val dir = File(destDirName)
        if (!dir.exists()) dir.mkdirs()

        // Files go through moveFile and subfolders recurse into a same-named child of the
        // destination, so the tree shape is kept.
        srcDir.listFiles()?.forEach { file ->
            when {
                file.isFile -> moveFile(file.absolutePath, dir.absolutePath)
                file.isDirectory -> moveDirectory(file.absolutePath, "${dir.absolutePath}$separator${file.name}")
            }
        }

        // delete succeeds only on an empty folder, so true means every entry was moved out.
        return srcDir.delete()
    }

    @JvmStatic
    fun copyFile(oldFilePath: String, newFilePath: String): Boolean {
        val oldFile = File(oldFilePath)
        // && short-circuits: a source that is not a regular file returns false without touching
        // the destination. An existing destination is overwritten, and any stream exception
        // returns false, possibly leaving a partly written file.
        return oldFile.isFile && FileUtils.createOrExistsFile(newFilePath) &&
            runCatching {
                val newFile = File(newFilePath)
                FileInputStream(oldFile).use { inStream ->
                    FileOutputStream(newFile).use { fs ->
                        inStream.copyTo(fs)
                    }
                }
            }.isSuccess
    }

    @JvmStatic
    fun deleteFile(path: String) {
        val file = File(path)
        if (!file.exists()) return
        file.delete()
        // Also removes MediaStore image rows whose _data column equals this exact path.
        WFApp.getInstance().contentResolver.delete(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            "_data=?",
            arrayOf(path)
        )
        file.parent?.let { parent ->
            if (parent.isNotEmpty() && parent.contains("/DCIM") && !parent.contains("/DCIM/Camera")) {
                logMessage("start scan gallery")
                AppUtils.scanImages(WFApp.getInstance(), arrayOf(path), false)
            }
        }
    }

    @JvmStatic
    fun getRootDir(): String = appendSeparator(PathUtils.getExternalDcimPath())

    @JvmStatic
    fun getInternalFilesDir(): String = appendSeparator(PathUtils.getInternalAppFilesPath())

    /**
     * An empty input stays empty, so callers then build relative names such as "font/".
     */
    private fun appendSeparator(path: String): String =
        if (path.isNotEmpty()) path + separator else path

    @JvmStatic
    private fun getInternalCachePath(): String =
        appendSeparator(PathUtils.getInternalAppCachePath())

    @JvmStatic
    fun toFileUri(uri: String): String {
        if (!uri.startsWith("file://")) {
            return "file://$uri"
        }
        return uri
    }

    @JvmStatic
    fun buildUrlFilePath(basePath: String, url: String): String {
        // The same URL always maps to the same file name: the md5 of its bytes in the platform
        // default charset. basePath must already end with a separator.
        val value = url.toByteArray()
        return basePath + AppUtils.md5(value)
    }

    @JvmStatic
    fun encodeUrlFileName(url: String): String {
        // Takes the text after the last "/", or the whole string if there is none, and keeps any
        // query part; "a/b c.png" becomes "b+c.png".
        val filename = url.substring(url.lastIndexOf("/") + 1)
        return URLEncoder.encode(filename, StandardCharsets.UTF_8.toString())
    }

    @JvmStatic
    fun moveFiedoraDir() {
        // Moves a "Fiedora" folder from the storage root into the DCIM root; when the source is
        // absent moveDirectory returns false and nothing changes.
        val oldDir = "${PathUtils.getExternalStoragePath()}/Fiedora"
        val dirName = "${getRootDir()}Fiedora"
        moveDirectory(oldDir, dirName)
    }

    @JvmStatic
    private fun logMessage(msg: String) {
        Logger.debug(javaClass, msg)
        println("mady msg:$msg")
    }
}
