/*
 * Stores one string per DataType in a private app file named after the enum constant. Reads,
 * writes, deletes and timestamp checks of the same type are serialised on a per-type lock object,
 * while different types can proceed at the same time. Failures are swallowed and show up only as a
 * null, false or -1 result.
 */
package com.alridor.android.whereleb.data;

import android.annotation.SuppressLint;
import android.content.Context;

import com.alridor.android.whereleb.Configuration;
import com.alridor.android.whereleb.data.DataAccess.DataType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.EnumMap;

class FileProvider
{
	/**
	 * Filled lazily, one lock object per DataType, and never emptied, so every caller of a type
	 * shares one lock.
	 */
	private EnumMap<DataType, Object> lockMap;

	FileProvider()
	{
		this.lockMap = new EnumMap<DataType, Object>(DataType.class);
	}

	/**
	 * Returns the text after the last '/': "a/b/c.png" gives "c.png". It returns null for null
	 * input or a string with no slash, and "" when the string ends in a slash.
	 */
	String getFileName(String urlInput)
	{
		String outPut = null;
		if (urlInput != null)
		{
			int lastSlashIndex = urlInput.lastIndexOf('/');
			if (lastSlashIndex != -1)
			{
				outPut = urlInput.substring(lastSlashIndex + 1);
			}
		}
		return outPut;
	}


	@SuppressLint("NewApi")
	String fetchActivationCodeFromFile()
	{
		String aCode = null;
		// A timestamp of -1 means the file is missing or the context or files directory is
		// unavailable, so no read is attempted.
		if (this.getInternalFileModifiedDate(DataType.ACTIVATION) != -1)
		{
			aCode = this.fetchFromFileInternal(DataType.ACTIVATION);
		}
		return aCode;
	}

	@SuppressLint("NewApi")
	boolean writeActivationCodeToFile(String aCode)
	{
		return this.writeToFileInternal(aCode, DataType.ACTIVATION);
	}

	boolean writeToFileInternal(String content, DataType dType)
	{
		boolean ret = false;
		FileOutputStream fos = null;
		Object lockObject = this.getLockObject(dType);
		synchronized (lockObject)
		{
			try
			{
				// MODE_PRIVATE replaces any earlier content. The bytes use the platform default
				// charset, which is the same charset the read side decodes with.
				fos = Configuration.getAppContext().openFileOutput(dType.name(), Context.MODE_PRIVATE);
				fos.write(content.getBytes());
				fos.flush();
				ret = true;
			} catch (Exception e)
			{
			} finally
			{
				if (fos != null)
				{
					try
					{
						fos.close();
					} catch (Exception e)
					{
					}
				}
			}
		}
		return ret;
	}

	boolean deleteFileInternal(DataType dType)
	{
		boolean ret = false;
		Object lockObject = this.getLockObject(dType);
		synchronized (lockObject)
		{
			try
			{
				// delete file
				File dir = Configuration.getAppContext().getFilesDir();
				File file = new File(dir, dType.name());
				ret = file.delete();
			} catch (Exception e)
			{
			}
			// If deletion fails, the file is overwritten with "invalid" and the result of that
			// write is returned. A true result therefore does not prove the file is gone, and
			// fetchActivationCodeFromFile would then return "invalid".
			if (ret == false)
			{
				// write invalid into the file if we are not able to delete it.
				ret = this.writeToFileInternal("invalid", dType);
			}
		}
		return ret;
	}

	String fetchFromFileInternal(DataType dType)
	{
		String content = null;
		FileInputStream fis = null;
		Object lockObject = this.getLockObject(dType);
		synchronized (lockObject) 
		{
			try
			{
				// open file for read.
				fis = Configuration.getAppContext().openFileInput(dType.name());
				StringBuffer fileContent = new StringBuffer("");
				byte[] buffer = new byte[1024];
				int len = 0;
				// Reads in 1024-byte chunks until end of stream. An empty file gives "", while a
				// missing file leaves content null.
				while ((len = fis.read(buffer)) != -1)
				{
					fileContent.append(new String(buffer, 0, len));
				}
				content = fileContent.toString();
			} catch (Exception e)
			{
			} finally
			{
				if (fis != null)
				{
					try
					{
						fis.close();
					} catch (Exception e)
					{
					}
				}
			}
		}
		return content;
	}

	long getInternalFileModifiedDate(DataType dType)
	{
		Date lastModDate = null;
		// -1 is the "unknown" result returned for every failure path below.
		long lastModUnixTime = -1;
		try
		{
			Context c = Configuration.getAppContext();
			if (c == null)
			{
				return lastModUnixTime;
			}
			File fileDir = c.getFilesDir();
			if (fileDir == null)
			{
				// One retry after 200 ms if the files directory is not yet available, then the
				// method gives up with -1.
				try
				{
					Thread.sleep(200);
				} catch (Exception ignoreException)
				{
				}
				fileDir = c.getFilesDir();
			}
			if (fileDir == null)
			{
				return lastModUnixTime;
			}
			String path = fileDir.getAbsolutePath();
			Object lockObject = this.getLockObject(dType);
			synchronized (lockObject) 
			{
				File file = new File(path, dType.name());
				if (file.exists())
				{
					lastModDate = new Date(file.lastModified());
				}
			}
			if (lastModDate != null)
			{
				lastModUnixTime = lastModDate.getTime();
			}
		} catch (Exception e)
		{
		}
		return lastModUnixTime;
	}

	/**
	 * Synchronising on lockMap ensures that two threads asking for the same type for the first
	 * time get the same lock object.
	 */
	private Object getLockObject(DataType dType)
	{
		Object lockObject = null;
		synchronized (this.lockMap)
		{
			if (this.lockMap.containsKey(dType))
			{
				lockObject = this.lockMap.get(dType);
			}
			else
			{
				lockObject = new Object();
				this.lockMap.put(dType, lockObject);
			}
		}
		return lockObject;
	}
}
