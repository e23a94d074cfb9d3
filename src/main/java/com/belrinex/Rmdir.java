/*
 * Deletes files or directory trees and reports their sizes, doing most of the work in methods of
 * the native library "rmdir", which the static block loads when the class initialises. deleteFile
 * sends directories straight to nativeRmdir and uses it for plain files only when File.delete
 * fails. getSizeText measures directories and other non-regular entries with nativeGetSize, plain
 * files with File.length, and formats the result with formatSize in 1024-based units. Both rethrow
 * any Throwable unchanged through sneakyThrow.
 */
package com.belrinex;

import java.io.File;

// 删除目录及其内部所有文件
public class Rmdir
{
	// native rm 方法删除文件
	public native static boolean nativeRmdir(String absolutePath);

	// native du 方法获取目录大小
	public native static long nativeGetSize(String absolutePath);

	// 加载动态库
	static
	{
		System.loadLibrary("rmdir");
	}

	// format a data size
	public static String formatSize(long size, boolean useSIunits)
	{
		String sizeFormatted = "";
		// The exponent picks a prefix: 1536 with units 1024 gives log(1536)/log(1024) ≈ 1.06, so
		// the exponent is 1, the prefix is "Ki", and the result is "1.50 KiB".
		int units = useSIunits ? 1000 : 1024;
		// Integer
		if (size < units)
		{
			sizeFormatted = size + " B";
		}
		else
		{
			int sizeExp = (int)(Math.log(size) / Math.log(units));
			String pre = (useSIunits ? "kMGTPE" : "KMGTPE").charAt(sizeExp - 1) + (useSIunits ? "" : "i");
			// Float
			sizeFormatted = String.format("%.2f %sB", size / Math.pow(units, sizeExp), pre);
		}
		// Every result, bytes or scaled, gets the same trailing spaces.
		return sizeFormatted + "      ";
	}

	// recursively delete directory tree.
	public static boolean deleteFile(File f)
	{
		try
		{
			boolean r = true;
			// A path that does not exist counts as deleted and returns true.
			if (f.exists())
			{
				if (f.isDirectory())
				{
					r = nativeRmdir(f.getAbsolutePath());
				}
				else
				{
					r = f.delete();
					// Falls back to the native call with the resolved canonical path when the Java
					// delete reports failure.
					if (!r) r = nativeRmdir(f.getCanonicalPath());
				}
			}
			return r;
		}
		catch (Throwable t)
		{
			throw Rmdir.<RuntimeException>sneakyThrow(t);
		}
	}

	// get size text or string
	public static String getSizeText(File f)
	{
		try
		{
			String s = "0";
			long size = 0;
			// A missing path yields "0" with no unit suffix, not a formatted size.
			if (f.exists())
			{
				if (f.isDirectory())
				{
					size = nativeGetSize(f.getAbsolutePath());
				}
				else if (f.isFile())
				{
					size = f.length();
				}
				else
				{
					// Entries that are neither directory nor regular file are measured natively
					// through their canonical path.
					size = nativeGetSize(f.getCanonicalPath());
				}
				s = formatSize(size, false);
			}
			return s;
		}
		catch (Throwable t)
		{
			throw Rmdir.<RuntimeException>sneakyThrow(t);
		}
	}

	// rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Because of erasure the cast is never checked, so the original Throwable, checked or not,
		// propagates; the RuntimeException return type lets callers write "throw sneakyThrow(t)"
		// to end a branch.
		throw (T) thrown;
	}
}
