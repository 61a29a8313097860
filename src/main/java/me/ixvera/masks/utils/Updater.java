/*
 * Checks a remote XML update description, downloads and installs a newer APK, and reuses APKs
 * already cached. updateVersionCheck fetches and parses the XML through getUpdateInfo and posts
 * the resulting Updater on the bus when its version differs from the installed one. updateApp then
 * downloads to a temporary file with resume support, moves it into the apks cache folder and
 * installs it. checkLocalVersion installs a cached APK newer than the running version and deletes
 * every other file there. A static timestamp shared by all calls limits remote checks to one per
 * ten minutes.
 */
package me.ixvera.masks.utils;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import me.ixvera.masks.BaseApplication;
import me.ixvera.masks.Consts;

import org.xmlpull.v1.XmlPullParser;

public class Updater {
	private static final String TAG = "Updater";

	private String version;
	private String description;
	private String apkpath;
	public String apkFileName;
	public int reTime;

	/**
	 * 检查本地是否已经下载过新版的APK未安装？
	 * 
	 * @param context
	 *            {@link Context}
	 * @return
	 *            <ul>
	 *            <li>TRUE : 有新版APK，已调用安装</li>
	 *            <li>False: 没有最新版</li>
	 *            </ul>
	 */
	public static boolean checkLocalVersion(Context context) {
		File dir = new File(BaseApplication.getCacheFile(), "apks");
		if (dir.exists()) {
			String nowVersion = "huixinapk_" + BaseApplication.CHANNEL
					+ AppBaseUtil.getVersion() + ".apk";

			if (dir.isDirectory()) {
				// 文件夹遍历表文件，比对。
				for (File f : dir.listFiles()) {
					// The full file names, prefix and extension included, are compared segment by
					// segment, so only the numeric parts decide which is newer. Any file that is
					// not newer is deleted before the loop moves on.
					if (f.getName().startsWith("huixinapk_")
							&& versionCompare(f.getName(), nowVersion)) {
						AppBaseUtil.installApk(f, context);
						return true;
					} else {
						// 不是更新的APK，删除掉，清理出空间。
						f.delete();
						Log.w(TAG, "有更旧的APK文件。删除" + f.getName() + "["
								+ nowVersion + "]");
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * 执行升级操作
	 * 
	 * @param context
	 *            {@link Context}
	 * @param info
	 *            {@link Updater}
	 * @param updater
	 *            {@link HttpUtil.ProgressUpdater}
	 */
	public static void updateApp(Context context, Updater info,
			HttpUtil.ProgressUpdater updater) {
		File saveFile = new File(BaseApplication.getCacheFile(), "apks/"
				+ "huixinapk_" + BaseApplication.CHANNEL + info.getVersion()
				+ ".apk");
		// The version comes from remote XML, so a path whose canonical form leaves the apks
		// folder, for example one containing "../", is refused.
		if (!isInsideDir(saveFile, new File(BaseApplication.getCacheFile(), "apks"))) {
			Log.w(TAG, "版本号不合法：" + info.getVersion());
			return;
		}
		// A file over 10 bytes at the final path counts as a finished earlier download and is
		// installed without downloading again.
		if (saveFile.exists() && saveFile.length() > 10) {
			AppBaseUtil.installApk(saveFile, context);
		} else {
			try {
				File tFile = new File(BaseApplication.getCacheFile(),
						BaseApplication.CHANNEL + info.getVersion()
								+ "_downing.apk");
				if (!isInsideDir(tFile, new File(BaseApplication.getCacheFile(), "."))) {
					Log.w(TAG, "版本号不合法：" + info.getVersion());
					return;
				}
				// Only a return of 0 leads to renaming and installing; any other state leaves the
				// partial file in place for a later resume.
				int state = HttpUtil.doBreakpointResumeDownload(info.getApkpath(), tFile, updater);
				if (state == 0) {
					// renameTo does not create parent folders, so the apks folder must exist
					// first.
					if (!saveFile.getParentFile().exists()) {
						saveFile.getParentFile().mkdirs();
					}
					tFile.renameTo(saveFile);
					AppBaseUtil.installApk(saveFile, context);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static boolean isInsideDir(File file, File dir) {
		try {
			// The trailing separator keeps a sibling such as "apks2" from matching the prefix
			// "apks". An IOException yields false, which callers treat as rejection.
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 版本检查<br/>
	 * 两个参数检查，第一个参数为被测试的数据，第二个为对比的数据。如果前一个参数大于后面的数值，返回TRUE。
	 * 
	 * @param v1
	 *            被测试的数据
	 * @param v2
	 *            比较的数据。
	 * @return TRUE if v1>v2
	 */
	public static boolean versionCompare(String v1, String v2) {
		// 如果传入的数值为空，直接返回FALSE
		if (v1 == null || v2 == null) {
			return false;
		}
		String[] ss1 = v1.split("[.]");
		String[] ss2 = v2.split("[.]");
		// 段数不同时只比共有的段，共有的段都相同则段多的版本新
		for (int i = 0; i < Math.min(ss1.length, ss2.length); i++) {
			// Each segment is reduced to its digits: "1.2.10" against "1.2.9" gives 1=1, 2=2, then
			// 10>9, so true. Segments without digits on either side are skipped.
			String s1 = ss1[i].replaceAll("\\D*", "");
			// 没有数字的段跳过
			if (s1.length() == 0) {
				continue;
			}
			String s2 = ss2[i].replaceAll("\\D*", "");
			if (s2.length() == 0) {
				continue;
			}
			int t1 = Integer.parseInt(s1);
			int t2 = Integer.parseInt(s2);
			// 如果前一个大于后一个，返回TRUE
			if (t1 > t2) {
				return true;
			} else if (t1 != t2) {
				return false;
			}
			// 如果两者相等，则进入下一级比较
		}
		// With "1.2.0" against "1.2", the shared segments are equal, so the longer one is newer.
		return ss1.length > ss2.length;
	}
	
	/**
	 * Shared across all callers. It is set before the request is sent, so a failed check also
	 * waits ten minutes.
	 */
	private static long lastCheckUpdateTime = 0;
	/**
	 * 检查版本信息，如果与本地版本不同，发布 {@link Updater}
	 * 
	 * @param shortCut
	 *            需要创建的快捷方式图标
	 */
	public static void updateVersionCheck(int shortCut) {
		long space = System.currentTimeMillis() - lastCheckUpdateTime;
		// A missing network is logged with the same too-soon message as the ten-minute throttle.
		if (!NetUtil.networkCheck() || space < 10 * 60 * 1000) {
			Log.d(TAG, "升级检查太快.【秒】" + (space / 1000));
			return;
		}
		Log.i(TAG, "升级检查.");
		lastCheckUpdateTime = System.currentTimeMillis();
		try {
			String result = HttpUtil.get(BaseApplication.URL_UPDATE);
			AppBaseUtil.installShortCut(BaseApplication.getAppContext(), shortCut);
			Updater updateInfo = Updater.getUpdateInfo(result);
			if (AppBaseUtil.getVersion().equals(updateInfo.getVersion())) {
				Log.i(TAG, "版本一致");
				return;
			}
			Log.i(TAG, "升级!");
			Consts.BUS.post(updateInfo);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "升级检查失败：" + e.getMessage());
		}
	}

	/**
	 * 返回版本更新信息<br/>
	 * 
	 * @param xml
	 *            远端返回的XML串
	 * @return {@link Updater}，解析失败时为null
	 */
	public static Updater getUpdateInfo(String xml) {
		XmlPullParser parser = Xml.newPullParser();
		Updater info = null;

		try {
			info = new Updater();

			parser.setInput(new StringReader(xml));
			int eventCode = parser.getEventType();

			// Only the version, description and path tags are read. Missing tags leave their
			// fields null, and any parse exception makes the method return null.
			while (eventCode != XmlPullParser.END_DOCUMENT) {
				switch (eventCode) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("version".equals(parser.getName())) {
						info.setVersion(parser.nextText());
					} else if ("description".equals(parser.getName())) {
						info.setDescription(parser.nextText());
					} else if ("path".equals(parser.getName())) {
						info.setApkpath(parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventCode = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			info = null;
		}

		return info;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getApkpath() {
		return apkpath;
	}

	public void setApkpath(String apkpath) {
		this.apkpath = apkpath;
		// With no slash, lastIndexOf gives -1, so the whole path becomes the file name.
		int x = this.apkpath.lastIndexOf("/");
		this.apkFileName = this.apkpath.substring(x + 1);
	}

}
