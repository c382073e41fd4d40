/*
 * Keeps one shared instance that roots all file reads and writes in a "systemadsame" directory,
 * placed on external storage when it is mounted and under the app's files directory otherwise.
 * init must run before getInstance returns anything but null. Each read or write takes a
 * subdirectory path relative to that root and a name cut down to its last "/" segment. Writers
 * create any missing directories and the file through ensureFile, while readers return "" or null
 * when the file is absent. I/O errors are printed or ignored rather than rethrown.
 */
package com.quabevik.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.quabevik.util.AdHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipException;

/**
 * 文件存储管理。如果有SDCard，文件存储在SDcard上，目录为：sdcard/systemadsame ，否则存储到应用的files目录下的systemadsame中。
 */
public final class AdFileStore
{

	/**
	 * Base for every path this class builds; if the storage check throws before it is assigned, it
	 * stays null.
	 */
	private File rootDir;

	/**
	 * Set once by init; getInstance returns null until then.
	 */
	private static AdFileStore instance;

	public static void init(Context context)
	{
		// Only the first call builds the store, so later calls with another Context keep the first
		// root.
		if(instance == null)
		{
			instance = new AdFileStore(context);
		}

	}

	public static AdFileStore getInstance()
	{
		return instance;
	}

	private AdFileStore(Context context)
	{
		try
		{
			// External storage counts only in the MEDIA_MOUNTED state; any other state uses
			// internal app storage.
			if(Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED))
			{
				rootDir = new File(Environment.getExternalStorageDirectory(), "systemadsame");
			}
			else
			{
				rootDir = new File(context.getFilesDir(), "systemadsame");
			}
			if(!rootDir.exists())
			{
				rootDir.mkdirs();
			}
		}
		catch(Exception e)
		{
		}
	}

	/** 获取存储目录 */
	public File getRootDir()
	{
		return rootDir;
	}

	/** 将name转化为规范的文件名 :去除最后/后的字符串 */
	public static String getFileName(String name)
	{
		// Example: " a/b/c.png " trims to "a/b/c.png" and splits to ["a","b","c.png"], giving
		// "c.png". A lone "/" splits to zero parts, so the trimmed name comes back unchanged.
		name = name.trim();
		String[] parts = name.split("/");
		int len = parts.length;
		if(len > 0)
		{
			return parts[len - 1];
		}
		return name;
	}

	/** 确认文件存在，如果不存在，则创建相应的目录和文件 */
	private File ensureFile(String path, String name)
	{
		File dir = null;
		// A null or empty path puts the file directly in the root.
		if(path != null && path.length() > 0)
		{
			dir = new File(rootDir, path);
		}
		else
		{
			dir = rootDir;
		}
		if(!dir.exists())
		{
			dir.mkdirs();
		}
		File file = new File(dir, name);
		// If createNewFile fails, the error is printed and the File is still returned, so the
		// caller's open then fails on its own.
		if(!file.exists())
		{
			try
			{
				file.createNewFile();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		return file;
	}

	/** 在文本文件里追加字符串 */
	public void appendText(String path, String name, String value)
	{
		String fileName = getFileName(name);
		File file = ensureFile(path, fileName);
		try
		{
			// The true flag opens in append mode; closing the BufferedWriter first flushes its
			// buffer into the FileWriter.
			FileWriter fileWriter = new FileWriter(file, true);
			BufferedWriter writer = new BufferedWriter(fileWriter);
			writer.append(value);
			writer.close();
			fileWriter.close();
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{

		}

	}

	/** 将String写入文件中 */

	public void writeText(String path, String name, String value)
	{
		String fileName = getFileName(name);
		File file = ensureFile(path, fileName);
		try
		{
			// Without an append flag the stream truncates, so the file ends up holding only value
			// in the platform default charset.
			FileOutputStream fous = new FileOutputStream(file);
			BufferedOutputStream writer = new BufferedOutputStream(fous);
			writer.write(value.getBytes());
			writer.close();
			fous.close();
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{

		}
	}

	/** 读取文本 */
	public String readText(String path, String name)
	{
		name = getFileName(name);
		// Unlike the writers, this does not call ensureFile, so reading a missing file creates
		// nothing and returns "".
		File file = new File(rootDir, path + File.separator + name);
		if(file.exists())
		{
			BufferedInputStream reader = null;
			try
			{
				FileInputStream fis = new FileInputStream(file);
				reader = new BufferedInputStream(fis);
				ByteArrayOutputStream ous = new ByteArrayOutputStream();
				int size = 0;
				byte[] buffer = new byte[1021];

				// Copies until read reports end of stream; toString then decodes the bytes with
				// the platform default charset.
				while((size = reader.read(buffer)) > 0)
				{
					ous.write(buffer, 0, size);
				}
				return ous.toString();
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
				return "";
			}
			catch(IOException e)
			{
				e.printStackTrace();
				return "";
			}
			finally
			{
				closeQuietly(reader);
			}

		}
		return "";
	}

	/** 存储图片文件 */
	public void saveBitmap(String path, String name, Bitmap image)
	{
		try
		{
			String fileName = getFileName(name);
			File file = ensureFile(path, fileName);

			try
			{
				FileOutputStream stream = new FileOutputStream(file);
				// PNG is lossless, so the quality argument has no effect.
				image.compress(Bitmap.CompressFormat.PNG, 100, stream);
				stream.flush();
				stream.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		catch(Exception e)
		{

		}

	}

	/** 读取图片 */
	public Bitmap loadBitmap(String path, String name)
	{
		name = getFileName(name);
		File file = new File(rootDir, path + File.separator + name);
		Bitmap bitmap = null;
		// A missing file, a failed open or an undecodable file all give null.
		if(file.exists())
		{
			FileInputStream stream = null;
			try
			{
				stream = new FileInputStream(file);
			}
			catch(FileNotFoundException e1)
			{
				e1.printStackTrace();
			}
			if(stream == null)
			{
				return null;
			}
			try
			{
				bitmap = BitmapFactory.decodeFileDescriptor(stream.getFD());
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			catch(OutOfMemoryError err)
			{
				// 内存不足时以可回收的方式重新解码
				try
				{
					// The retry decodes again from the same descriptor with purgeable pixels and a
					// 12 KB temp buffer; any failure here leaves bitmap null.
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inDither = false;
					opts.inPurgeable = true;
					opts.inTempStorage = new byte[12 * 1024];
					bitmap = BitmapFactory.decodeFileDescriptor(stream.getFD(), null, opts);
				}
				catch(Exception e)
				{
				}
			}
			finally
			{
				// Closes the stream whether decoding succeeded, failed or ran out of memory.
				if(stream != null)
				{
					try
					{
						stream.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return bitmap;

	}

	/**
	 * 写文件，并返回该文件的File
	 * 
	 * @param path
	 *            ：文件夹路径
	 * @param name
	 *            ：文件名
	 * @param buffer
	 *            ：字节数组
	 * @return 写入的文件
	 */
	public File saveBytes(String path, String name, byte[] buffer)
	{
		name = getFileName(name);
		File file = ensureFile(path, name);
		try
		{
			FileOutputStream ous = new FileOutputStream(file);
			ous.write(buffer);
			ous.close();
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		// Returned even if the write failed, so the file may be empty.
		return file;
	}

	/** 删除文件 */
	public void deleteFile(File file)
	{
		// deleteRecursive removes children depth first and then the entry itself.
		deleteRecursive(file.getPath());
		file.delete();// 如果为文件夹，该方法是无法删除的，必须先删除子文件才能删除文件夹
	}

	/** 删除文件或目录 */
	public void deleteEntry(String path, String name)
	{
		// Concatenating rootDir into a string uses its path, so this resolves to root/path/name.
		File entry = new File(rootDir + File.separator + path, name);
		if(entry.exists())
		{
			deleteFile(entry);
		}
	}

	/** 删除目录或文件 */
	private void deleteRecursive(String sPath)
	{

		File entry = new File(sPath);
		if(entry.exists())
		{
			if(entry.isDirectory())
			{
				File files[] = entry.listFiles();
				// Children are deleted before their directory, because a non-empty directory
				// cannot be deleted.
				for(File file : files)
				{
					deleteRecursive(file.getPath());
				}
				entry.delete();// 删除目录
			}
			else
			{
				entry.delete();// 删除文件
			}
		}
	}

	/**
	 * 解压文件
	 * 
	 * @param path
	 *            存储文件的目录
	 * @param zipName
	 *            需要解压的文件名
	 * @param targetFileName
	 *            解压后目录的新名称
	 */
	public boolean unzipAndRename(String path, String zipName, String targetFileName)
	{
		try
		{
			zipName = getFileName(zipName);
			File file = new File(rootDir, path + File.separator + zipName);
			if(!file.exists())
			{
				return false;
			}
			try
			{
				AdHelper.unzip(file, rootDir.getAbsolutePath() + File.separator + path);
				// replace removes every ".zip", so "a.zip.zip" becomes "a".
				if(zipName.endsWith(".zip"))
				{
					zipName = zipName.replace(".zip", "");
				}
				File zipFile = new File(rootDir, path + File.separator + zipName);
				File targetPathFile = new File(rootDir, path + File.separator + targetFileName);
				// Expects the archive to unpack to an entry named after it without ".zip";
				// renameTo's result is not checked, so true follows any unzip that did not throw.
				zipFile.renameTo(targetPathFile);
				return true;
			}
			catch(ZipException e)
			{
				e.printStackTrace();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		catch(Exception e)
		{
		}
		return false;
	}

	/** 打开文件inputStream */
	public InputStream openStream(String path, String name)
	{
		name = getFileName(name);
		File file = new File(rootDir, path + File.separator + name);
		if(file.exists())
		{
			InputStream is = null;
			try
			{
				is = new FileInputStream(file);
				// 读取is到字节数组中
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int l = -1;
				byte[] tmp = new byte[1024 * 4];
				while((l = is.read(tmp)) != -1)
				{// 生成一个字节数组
					bos.write(tmp, 0, l);
				}
				// The whole file is copied into memory so that the file handle can close in
				// finally while the caller still reads the returned ByteArrayInputStream.
				byte[] array = bos.toByteArray();

				ByteArrayInputStream bais = new ByteArrayInputStream(array);

				return bais;
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch(IOException e1)
			{
				e1.printStackTrace();
			}
			finally
			{
				closeQuietly(is);
			}
		}
		return null;
	}

	/** 关闭输入流，关闭时的错误被忽略 */
	static void closeQuietly(InputStream stream)
	{
		try
		{
			// A null stream is allowed and ignored.
			if(stream != null)
			{
				stream.close();
			}
		}
		catch(IOException e)
		{
		}
	}

	/** 获取持久文件的路径 */
	public String getRootPath()
	{
		return rootDir.getAbsolutePath();
	}
}
