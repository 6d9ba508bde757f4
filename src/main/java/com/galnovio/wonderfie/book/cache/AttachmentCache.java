/*
 * Keeps an attach_det table that maps each source file path to an autoincrement seq, and copies
 * the file into the book directory of type 2 under that seq plus the original extension.
 * saveAttachment returns that stored name. getAttachmentPath turns the name back into a full path
 * and copies the recorded source again when the stored copy is gone. The holder class creates the
 * single instance on the first getInstance call.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.util.FileStorage;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Singleton that copies attachments into one directory, naming each file by its row seq plus the
 * original extension. The lock serializes lookup and insert so one path gets one seq.
 */
public class AttachmentCache extends DbHelper {
	private final Lock lock = new ReentrantLock();
	
	private static class InstanceHolder {
		private static AttachmentCache instance = new AttachmentCache();
	}
	
	public static AttachmentCache getInstance() {
		return InstanceHolder.instance;
	}
	
	/**
	 * Returns 0 when the path has no row. saveAttachment reads 0 as "not yet stored", and SQLite
	 * AUTOINCREMENT keys start at 1.
	 */
	private int queryAttachSeq(String path) {
		int seq = 0;
		Cursor cursor = query("attach_det", "attach_seq", "attach_path=?", new String[]{path});
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				seq = cursor.getInt(cursor.getColumnIndex("attach_seq"));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		
		return seq;
	}
	
	/**
	 * Returns the extension including its dot, or "" when there is no dot or the dot is the last
	 * character. For example, "pic.jpg" gives ".jpg" and "notes." gives "".
	 */
	private String getFileExtension(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			int i = fileName.lastIndexOf('.');
			
			if ((i >-1) && (i < (fileName.length() - 1))) {
			   return fileName.substring(i);
			}
		}
		
		return "";
	}
	
	/**
	 * Cuts everything from the last dot onward, and a name with no dot comes back unchanged. For
	 * example, "12.jpg" gives "12", which getAttachmentPath then uses as the seq.
	 */
	private String stripFileExtension(String fileName) {
		String attachSeq = fileName;
		if (fileName != null && fileName.length() > 0) {
			int i = fileName.lastIndexOf('.');
			
			if ((i >-1) && (i < (fileName.length()))) {
			   attachSeq = fileName.substring(0, i);
			}
		}
		
		return attachSeq;
	}
	
	/**
	 * @return 成功则返回文件名 : 附件编号+原文件后缀名
	 */
	public String saveAttachment(String originalPath) {
		this.lock.lock();
		// Only an unrecorded path is inserted and copied. A known path reuses its seq and is not
		// copied again here.
		int attachSeq = queryAttachSeq(originalPath);
		if (attachSeq == 0) {
			ContentValues values = new ContentValues();
			values.put("attach_path", originalPath);
			attachSeq = insertWithId("attach_det", values, true, "attach_seq");
			String path = BookRepository.getBookDirByType(2) + attachSeq + getFileExtension(originalPath);
			FileStorage.copyFile(new File(originalPath).getAbsolutePath(), path);
			DatabaseHelper.releaseMemory();
		}
		this.lock.unlock();
		// For example, a first save of "/x/pic.png" that gets seq 7 returns "7.png".
		return String.valueOf(attachSeq) + getFileExtension(originalPath);
	}
	
	public String getAttachmentPath(String fileName) {
		String targetPath = BookRepository.getBookDirByType(2) + fileName;
		File target = new File(targetPath);
		// When the copy is missing, the seq taken from the name finds the recorded source path,
		// and the file is copied back from there. If no row exists, "" is returned.
		if (target.isFile() == false) {
			String attachSeq = stripFileExtension(fileName);
			String originalPath = null;
			this.lock.lock();
			Cursor cursor = query("attach_det", "attach_path", "attach_seq=?", 
					new String[]{attachSeq});
			if (cursor != null && cursor.getCount()>0) {
				if (cursor.moveToFirst()) {
					originalPath = cursor.getString(cursor.getColumnIndex("attach_path"));
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			this.lock.unlock();
			if (originalPath != null) {
				FileStorage.copyFile(originalPath, targetPath);
				return targetPath;
			}
			return "";
		} 
		return targetPath;
	}
	
	@Override
	protected void init() {
		int version = getVersion("attach_det");
		// A table below version 100 is created and stamped 100, and the loop then ends.
		while (version< 100) {
			if (version < 100) {
				// create
				String sql = "create table IF NOT EXISTS attach_det("
							+ "attach_seq INTEGER PRIMARY KEY AUTOINCREMENT,"
							+ "attach_path varchar NOT NULL default ''"
							+ ")";
				execSql(sql);
				version = 100;
			}
			
			setVersion(version, "attach_det");
		}
		DatabaseHelper.releaseMemory();
	}
}
