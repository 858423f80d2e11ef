/*
 * Persists caller-defined data to files under an app-specific directory using Java object
 * serialization. A save lets an OnSaveCacheListener write into an ObjectOutputStream backed by
 * memory, then copies the bytes through MsgStream to disk. A load reads the whole file back
 * through MsgStream into an ObjectInputStream handed to an OnLoadCacheListener. Paths come from
 * MCommon using the "gxt" root and the app name.
 */
package nortador.frame.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import nortador.frame.common.MCommon;

/**
 * 缓存管理工具，使用流文件将信息存放到本地，便于后续读取
 * 
 */
public final class CacheManage {
	/**
	 * Computed once when the class loads; getCachePath already ends with "/", so "netcache" is
	 * appended directly.
	 */
	private static String _NetCachePath = CacheManage.getCachePath() + "netcache";

	/**
	 * 返回网络缓存存放的路径
	 */
	public static String getNetCachePath() {
		return _NetCachePath;
	}

	/**
	 * 返回数据存放的路径
	 */
	public static String getCachePath() {
		return getCachePath("gxt");
	}
	
	/**
	 * 返回数据存放的路径
	 */
	public static String getCachePath(String rootDir) {
		String s = MCommon.GetAppName(MCommon.getApplicationContext());
		// Builds "root/appName/"; String.valueOf turns a null rootDir into "null".
		String rp = new StringBuilder(String.valueOf(rootDir)).append("/").append(s).append("/").toString();
		return MCommon.GetCardDir(rp) + "/";
	}
	
	public static String getRootPath(){
		String rp = "gxt/";
		return MCommon.GetCardDir(rp) + "/";
	}

	public interface OnSaveCacheListener{
		public void onSaveCache(ObjectOutputStream out);
	}
	
	public interface OnLoadCacheListener{
		public void onLoadCache(ObjectInputStream in);
	}

	/**
	 * 保存缓存到本地文件，只适合缓存 HashMap<String, String>
	 * @param fname 欲保存的缓存名称
	 * @return boolean 表示执行结果，true为成功地将数据保存到本地，false表示存储失败。
	 */
	public static boolean SaveCacheToFile(final String fname, final HashMap<String, String> cache) {
		if (cache==null || fname==null || fname.length()==0)
			return false;
		return SaveCacheToFile(fname, new OnSaveCacheListener() {
			
			@Override
			public void onSaveCache(ObjectOutputStream out) {
				try {
					out.writeObject(cache);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}	
	
	/**
	 * 保存缓存到本地文件
	 * @param fname 欲保存的缓存名称
	 * @param onSaveCache 缓存保存回调函数
	 */
	public static boolean SaveCacheToFile(String fname, OnSaveCacheListener onSaveCache) {
		if (onSaveCache == null || fname == null || fname.length() == 0) {
			return false;
		}

		boolean ret = false;
		try {
			// 转换成绝对路径
			StringBuilder path = new StringBuilder(CacheManage.getCachePath());

			// 检查指定文件夹是否存在，如果不存在，系统会自动创建文件夹
			MCommon.CreateDir(path.toString());

			// 添加文件名到地址
			path.append('/').append(fname);

			ByteArrayOutputStream mem_out = new ByteArrayOutputStream();
			// Serializing into memory first means a listener exception returns false before any
			// file is written.
			ObjectOutputStream out = new ObjectOutputStream(mem_out);
			
			if(onSaveCache!=null){
				try{
					onSaveCache.onSaveCache(out);
				}catch(Exception e){
					return false;
					
				}
			}

			// Closing the ObjectOutputStream flushes its buffered data into mem_out; a toByteArray
			// call made earlier could miss the last block.
			out.close();
			mem_out.close();

			MsgStream msg = new MsgStream();
			byte[] b = mem_out.toByteArray();
			msg.Write(b, b.length);
			msg.SaveToFile(path.toString());
			ret = true;
		} catch (IOException e) {
		}

		return ret;
	}

	/**
	 * 从本地文件加载缓存
	 * @param fname 欲加载缓存名称
	 * @param onLoadCache 缓存读取回调函数
	 */
	public static void LoadCacheFromFile(String fname, OnLoadCacheListener onLoadCache) {
		if(onLoadCache == null || fname==null || fname.length()==0)
			return;
		try {
			StringBuilder path = new StringBuilder(CacheManage.getCachePath());

			// 检查指定文件夹是否存在，如果不存在，代表缓存数据还没有创建
			if (!MCommon.existsFile(path.toString())) {
				return;
			}

			// 添加文件名到地址
			path.append('/').append(fname);

			MsgStream msg = new MsgStream();
			msg.LoadFromFile(path.toString());
			msg.position = 0;
			byte[] b = msg.Read(msg.getSize());
			ByteArrayInputStream mem_in = new ByteArrayInputStream(b);
			// Constructing the ObjectInputStream reads the stream header, so an empty or corrupt
			// file throws IOException here and the listener is skipped without any report.
			ObjectInputStream in = new ObjectInputStream(mem_in);

			if (onLoadCache != null) {
				try {
					onLoadCache.onLoadCache(in);
				} catch (Exception e2) {
					
				}
			}
			
			in.close();
			mem_in.close();

		} catch (IOException e) {
		}

	}

	/**
	 * 删除缓存内容
	 * @param fname 欲删除缓存的文件名，不能为空
	 */
	public static boolean DeleteCacheFile(String fname) {
		if (fname == null || fname.length() == 0) {
			return false;
		}

		String cpath = CacheManage.getCachePath();
		// No separator is added because getCachePath ends with "/".
		return MCommon.DeleteFile(cpath + fname);
	}

}
