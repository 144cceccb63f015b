package com.eltevik.save.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	
	static final String TAG =  FileUtils.class.getSimpleName();
	
	static Context context;
	
	static ProgressDialog progressDialog;
	
	/**
	 * Make parent directories if intermediate directories need to be created
	 * @param dir
	 * @return true if at least one directory was created, false if none was 
	 * needed or creating one failed
	 */
	public static boolean mkdirs(File dir) {
		boolean added = false;
		String path = dir.getAbsolutePath();
		// An absolute path splits with an empty first element, which the loop skips. For "/a/b"
		// this gives ["", "a", "b"], and the path is rebuilt as "/a", then "/a/b".
		String[] dirs = path.split(File.separator);
		L.d(TAG,"number of directories in "+path+": "+dirs.length);
		String toMake = "";
		for (String d : dirs) {
			if (d.length() < 1) {
				continue;
			}
			toMake += (File.separator);
			toMake += d;
			File subDir = new File(toMake);
			if (!subDir.exists()) {
				boolean created = subDir.mkdir();
				if (!created) {
					L.e(TAG,"could not create directory "+d+" in "+toMake);
					// Stops at the first directory that cannot be made and returns false, even if
					// earlier levels were created.
					added = false;
					break;
				}
				added = true;
			}
		}
		return added;
	}
	
	/*
	 *  Retrieve a File reference to an asset file, ensuring that the directory 
	 *  it comes from exists, creating a copy on external storage if necessary
	 *  @param name a String filename of an asset in the application assets/ 
	 *  directory
	 *  @return File reference to the copy on external storage
	 *  @throws IOException if the asset cannot be read or copied
	 */
	public static File getAssetFile(String name, Context context) throws IOException {
		File f = new File(getExternalFilesDir(context,null),"assets/"+name);
		if (!f.exists()) {
			L.d(TAG,"file "+name+" does not exist on external storage. Copying from assets folder.");
			InputStream in = context.getAssets().open(name);
			File dir = new File (getExternalFilesDir(context,null),"assets/");
			// The mkdirs result is ignored; if the directory is missing, createNewFile or the
			// stream open throws IOException instead.
			dir.mkdirs();
			f.createNewFile();
			OutputStream out = new FileOutputStream(f);
			int count = 0;
			try {
				// Copies one byte per read; count ends as the number of bytes written.
				while (true) {
					int b = in.read();
					if (b == -1) {
						break;
					}
					else {
						out.write(b);
						count++;
					}
				}
			} catch (IOException e) {
				// a partial copy would be returned as the asset by every later call
				f.delete();
				throw e;
			} finally {
				in.close();
				out.close();
			}
			L.d(TAG, "copied "+count+" bytes from assets folder");
		}
		else {
			L.d(TAG,"file "+name+" exists on external storage, returning reference");
		}
		return f;
	}
	
	public static boolean copyFile(String source, String destination) {
		File s = new File(source);
		File d = new File(destination);
		return copyFile(s,d);
	}
	
	public static boolean copyFile(File in, File out) {
		boolean success = true;
		L.i(TAG,"copying "+in.getAbsolutePath()+" to "+out.getAbsolutePath());
		// The destination is deleted first, so the copy always starts from an empty file.
		if (out.exists()) {
			out.delete();
		}
		
		try {
			BufferedInputStream r = new BufferedInputStream(new FileInputStream(in));
			BufferedOutputStream w = new BufferedOutputStream(new FileOutputStream(out));
			while(true) {
				int i = r.read();
				if (i == -1) {
					break;
				}
				else {
					w.write(i);
				}
			}
			w.flush();
			w.close();
			r.close();
			
			// Success is judged only by equal file lengths, not by content.
			success = (in.length() == out.length());
			if (!success) {
				L.e(TAG,"Copy unsuccessful. "+in.getAbsolutePath()+" is "+in.length()+" bytes in size, but "+out.getAbsolutePath()+" "+
						"is "+out.length()+" bytes in size");
			}
			else {
				L.i(TAG,"Copy successful. "+out.getAbsolutePath()+" is "+out.length()+" bytes in size");
			}
		}
		catch (IOException ex) {
			L.e(TAG,"Exception when attempting to copy "+in.getAbsolutePath()+" to "+out.getAbsolutePath(),ex);
			success = false;
		}
		return success;
	}
	
	/**
	 * Verify access to external storage, return app-private external files directory.
	 * When getExternalFilesDir returns null although WRITE_EXTERNAL_STORAGE is 
	 * granted, the usual path under Android/data is built by hand.
	 * @param context
	 * @param type
	 * @return File instance for WRITE_STORAGE app-private external files directory, 
	 * null if this fetch fails. 
	 */
	public static File getExternalFilesDir(Context context, String type) {
		File externalFilesDir = null;
		externalFilesDir = context.getExternalFilesDir(type);
		if (externalFilesDir == null) {
			// checkCallingOrSelfPermission checks the calling process during IPC, and this app
			// otherwise.
			int writeExternalPermission = context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
			if (writeExternalPermission == PackageManager.PERMISSION_GRANTED) {
				String packageName = context.getPackageName();
				// is there a directory we can try to mock this?
				File externalData = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
										"Android" + File.separator +
										"data");
				if (externalData.exists()) {
					// there is a data directory, let's try to fake the files dir location
					externalFilesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
											"Android" + File.separator +
											"data" + File.separator +
											packageName + File.separator +
											"files");
					L.e(TAG, "App has WRITE_EXTERNAL_STORAGE permission, but getExternalFilesDir is returning null. Mocking directory.");
				} else {
					L.e(TAG, "App has WRITE_EXTERNAL_STORAGE permission, but getExternalFilesDir is returning null. Can't mock directory, sorry :(");
				}
			} else {
				L.e(TAG, "App needs android.permission.WRITE_EXTERNAL_STORAGE before calling getExternalFilesDir");
			}
		}
		return externalFilesDir;
	}

}
