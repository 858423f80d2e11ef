/*
 * Holds the app's saved settings in one shared instance, which is loaded from config.db in the
 * cache directory when the class is first used and written back by SaveToFile. Save turns the
 * fields into a JSON object, Base64-encodes its text and writes it after a two-byte {1,1} marker.
 * Load and LoadAutoCargo check that marker to choose between Base64 decoding and rereading plain
 * JSON from the start. A second file, config.flash.db, uses the same format for two flags that
 * show whether the previous run ended through exit.
 */
package phb.data;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nortador.frame.base.CacheManage;
import nortador.frame.base.MsgBase;
import nortador.frame.base.MsgStream;
import nortador.frame.common.Base64;
import nortador.frame.common.MCommon;
import nortador.frame.common.MLog;
import nortador.frame.config.SvrConfig;
import nortador.ui.ex.YxdWebBrowse;

/*
 * 配置文件
 */
public final class PtConfig extends MsgBase
{
	/**
	 * The single instance the rest of the app reads; the static block below fills it before any
	 * caller can see it.
	 */
	public static PtConfig Config = new PtConfig();

	/**
	 * Runs once, when the class initializes. The config must be loaded before WebBrowseTextSize is
	 * copied, otherwise the browser would get the default 3 instead of the saved value.
	 */
	static
	{
		Config.LoadFromFile(null);
		Config.LoadFlashExitFromFile();

		// 同步web 浏览之字体大小
		YxdWebBrowse.WebBrowseTextSize = Config.WebBrowseTextSize;
	}

	/**
	 * Writes the current fields to the default config.db, then drops AutoCargo, before the object
	 * is collected.
	 */
	@Override
	protected void finalize() // throws Throwable(在类中定义同名函数覆盖该函数后，throws子句是可选的)
	{
		SaveToFile(null);
		AutoCargo = null;
		MLog.d("PtConfig", "finalize.");
		
		try
		{
			super.finalize();
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	public String UserName = null; // 用户名
	public String Password = null; // 密码
	public int UserCity = 0; // 所属地区
	public int UserKind = -1; // 用户类别

	public String CustomServerIP = null; // 用户自定义的服务器IP
	public int CustomServerPort = SvrConfig.DefaultPort; // 用户自定义的服务器
															// 端口号。

	public String LastSvrAddr = null; // 上次连接成功的 服务器 名称（IP:Port）。

	public boolean LastLoginFailed = false; // 上次登陆是否失败
	public long LastCheckUpdate = 0; // 上次检测升级时间
	public long LastInitSvrConfig = 0; // 上次 初始化服务器配置时间
	public boolean firstuse = false;
	public long firstusetime = 0;

	public boolean isUseGps = false;// 是否使用GPS
	public boolean isEmpty = false;// 确认是否空驶

	public boolean isEmptyCar = false;
	public JSONObject AutoCargo = null; // 配置抢单时的 系统货源自动跳转。

	public String MobileList = null; // 手机列表

	public String AuthMobileList = null; // 允许抢单的手机列表

	public int GpsInterval = 30;// GPS上传间隔

	/**
	 * Sixteen flags, saved as keys "1" to "16" inside an object whose key ends in helpStateFlag.
	 */
	public boolean[] helpState = new boolean[16]; // 帮助标志位
	/**
	 * Load reads only the "helpState" key with this suffix, so changing it makes every earlier
	 * saved flag read as false.
	 */
	private static final int helpStateFlag = 4; // 帮助标志位存储键的后缀

	public List<HisUserRec> hisUserList = new ArrayList<HisUserRec>(0);

	public static class HisUserRec
	{
		public String name;
		public String pwd;
	}

	/**
	 * Clears the help flags and the two hint timestamps and the upgrade-request flag together.
	 * Load calls it with false so these start cleared before the file is parsed.
	 */
	public void ResetHelpState(boolean isSave)
	{
		for (int i = 0; i < helpState.length; i++)
		{
			helpState[i] = false;
		}

		ydt_LastHintCarInfo = 0;
		ydt_LastHintUpgrade = 0;
		ydt_ReqUpgradeOK = false;
		
		if (isSave)
		{
			SaveToFile(null);
		}
	}

	// 以下是额外配置
	public String ydt_SvrAddr = null; // 指定 服务器地址
	public int ydt_FontSize = 100; // 字体大小
	public boolean ydt_NewTone = false; // 新的通知音，区别。
	public long ydt_HintUserDays = 0; // 提示用户账户的天数
	public String ydt_City = null; // 上次 获取定位的城市。
	public String ydt_AgentTel = null; // 代理商登陆界面显示代理商电话。
	public boolean ydt_AutoRefresh = true; // 自动刷新 配载资料。
	public boolean ydt_LightMode = false; // 是否省电模式。
	public boolean ydt_MainMute = true; // 主界面静音
	public long ydt_LastHintUpgrade = 0; // 上次提示有新版本的时间
	public long ydt_LastHintCarInfo = 0; // 上次提示完善 货车信息的时间。
	public boolean ydt_ReqUpgradeOK = false; // 是否已经提交过升级请求。
	public int ydt_LastFrom = 0; // 保存上次登陆数据。

	public boolean ydt_MsgPaueRePost = false;

	public boolean ydt_JZSearch_JJMS = true; // 简洁模式

	public String DeviceKey = null;
	public int WebBrowseTextSize = 3; // 同步网页浏览之 字体大小。
	public String QusVer = null;
	public String NotifyVer = null; // 本地通知版本号

	/**
	 * Rereads only AutoCargo from config.db, using the same marker check as Load. If the file
	 * cannot be read or parsed, the exception is caught and AutoCargo keeps its value.
	 */
	public void LoadAutoCargo()
	{
		try
		{
			MsgStream msg = new MsgStream();
			msg.LoadFromFile(CacheManage.getCachePath() + "config.db");

			msg.position = 0;

			byte[] buf = msg.Read(2);
			if(buf == null || buf.length != 2)
				return;

			// The {1,1} marker written by Save means the rest is Base64 text. Without it the file
			// is treated as plain JSON.
			boolean isBase64 = ((buf[0] == (byte)1 && buf[1] == (byte)1));

			JSONObject json;
			if (isBase64)
				json = JSONObject.parseObject(Base64.Base64ToStr(ReadText(msg)));
			else
			{
				// Rewind so the plain-JSON branch reads from byte 0, because the two bytes just
				// read belong to the text.
				msg.position = 0;
				json = JSONObject.parseObject(ReadText(msg));
			}

			// A file without an "AutoCargo" key sets the field to null.
			AutoCargo = json.getJSONObject("AutoCargo"); // 配置抢单时的
														// 系统货源自动跳转。
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	@Override
	public void Save(MsgStream avOut)
	{
		// Starts at position 0 so the marker is always the first two bytes. Name and password are
		// Base64-encoded here, and then the whole JSON text is encoded again at the end.
		avOut.position = 0;
		avOut.Write(new byte[] { 1, 1 }, 2);
		JSONObject json = new JSONObject();
		json.put("UserName", Base64.StrToBase64(this.UserName));
		json.put("Password", Base64.StrToBase64(this.Password));
		json.put("UserKind", this.UserKind);
		json.put("UserCity", this.UserCity);

		json.put("CustomServerIP", this.CustomServerIP);
		json.put("CustomServerPort", this.CustomServerPort);

		json.put("LastSvrAddr", this.LastSvrAddr);

		json.put("LastLoginFailed", this.LastLoginFailed);
		json.put("LastCheckUpdate", this.LastCheckUpdate);
		json.put("LastInitSvrConfig", this.LastInitSvrConfig);
		json.put("WebBrowseTextSize", this.WebBrowseTextSize);
		json.put("firstuse", firstuse);
		json.put("firstusetime", firstusetime);
		json.put("isUseGps", isUseGps);
		json.put("isEmpty", isEmpty);
		
		
		json.put("GpsInterval", GpsInterval);
		json.put("ydt_SvrAddr", this.ydt_SvrAddr);
		// The key is "ydt_FontSize2", not the field name. Load reads the same key, so both must
		// change together.
		json.put("ydt_FontSize2", this.ydt_FontSize);
		json.put("ydt_NewTone", this.ydt_NewTone);
		json.put("ydt_HintUserDays", this.ydt_HintUserDays);
		json.put("ydt_City", this.ydt_City);
		json.put("ydt_AgentTel", this.ydt_AgentTel);
		json.put("ydt_AutoRefresh", this.ydt_AutoRefresh);
		json.put("ydt_LightMode", this.ydt_LightMode);
		json.put("ydt_MainMute", this.ydt_MainMute);
		json.put("ydt_LastHintUpgrade", this.ydt_LastHintUpgrade);
		json.put("ydt_ReqUpgradeOK", this.ydt_ReqUpgradeOK);

		json.put("ydt_LastHintCarInfo", this.ydt_LastHintCarInfo);

		json.put("ydt_LastFrom", this.ydt_LastFrom);

		json.put("ydt_MsgPaueRePost", this.ydt_MsgPaueRePost);

		json.put("ydt_JZSearch_JJMS", this.ydt_JZSearch_JJMS);

		json.put("QusVer", this.QusVer);
		
		json.put("NotifyVer", this.NotifyVer);
		
		

		JSONObject help = new JSONObject();
		// The index is shifted by one, so helpState[0] is stored as "1" and helpState[15] as "16".
		json.put("helpState" + String.valueOf(helpStateFlag), help);
		for (int i = 0; i < helpState.length; i++)
		{
			help.put(String.format("%d", i + 1), helpState[i]);
		}

		// An empty list writes no key at all. Load then adds nothing.
		if (hisUserList != null && hisUserList.size() > 0)
		{
			JSONArray ja = new JSONArray();
			for (int i = 0; i < hisUserList.size(); ++i)
			{
				JSONObject item = new JSONObject();
				item.put("u", Base64.StrToBase64(hisUserList.get(i).name));
				item.put("p", Base64.StrToBase64(hisUserList.get(i).pwd));
				ja.add(item);
			}
			json.put("hisUserList", ja);
		}

		if (AutoCargo != null)
		{
			json.put("AutoCargo", AutoCargo);
		}
		json.put("MobileList", MobileList);
		json.put("AuthMobileList", AuthMobileList);

		// Encoding the whole text is what makes the {1,1} branch in Load apply on the next read.
		WriteText(avOut, Base64.StrToBase64(json.toJSONString()));
	}

	@Override
	public void Load(MsgStream avIn)
	{
		// These resets happen before any read, so a file shorter than two bytes still leaves them
		// cleared. Every other field keeps its current value in that case.
		LastLoginFailed = false;
		ResetHelpState(false);
		try
		{
			avIn.position = 0;

			byte[] buf = avIn.Read(2);
			if(buf == null || buf.length != 2)
				return;

			boolean isBase64 = ((buf[0] == (byte) 1 && buf[1] == (byte) 1));

			JSONObject json;
			if (isBase64)
				json = JSONObject.parseObject(Base64.Base64ToStr(ReadText(avIn)));
			else
			{
				avIn.position = 0;
				json = JSONObject.parseObject(ReadText(avIn));
			}

			this.UserName = Base64.Base64ToStr(json.getString("UserName"));
			this.Password = Base64.Base64ToStr(json.getString("Password"));
			this.UserCity = json.getIntValue("UserCity");
			this.UserKind = json.getIntValue("UserKind");
			this.CustomServerIP = json.getString("CustomServerIP");
			this.CustomServerPort = json.getIntValue("CustomServerPort");
			this.LastSvrAddr = json.getString("LastSvrAddr");
			this.LastLoginFailed = json.getBooleanValue("LastLoginFailed");
			this.LastCheckUpdate = json.getLongValue("LastCheckUpdate");
			this.LastInitSvrConfig = json.getLongValue("LastInitSvrConfig");
			// getInteger returns null for a missing key, which lets the default 3 apply. The
			// getIntValue calls above return 0 for a missing key instead.
			Integer mWebBrowseTextSize = json.getInteger("WebBrowseTextSize");
			if (mWebBrowseTextSize == null)
			{
				this.WebBrowseTextSize = 3; // 未保存时使用默认字体大小。
			} else
				this.WebBrowseTextSize = mWebBrowseTextSize;
			firstuse = json.getBooleanValue("firstuse");
			firstusetime = json.getLongValue("firstusetime");
			isUseGps = json.getBooleanValue("isUseGps");
			isEmpty = json.getBooleanValue("isEmpty");
			GpsInterval = json.getIntValue("GpsInterval");
			this.ydt_SvrAddr = json.getString("ydt_SvrAddr");
			// When the key is missing, ydt_FontSize keeps its current value (100 by default).
			Integer i = json.getInteger("ydt_FontSize2");
			if(i != null)
			{
				this.ydt_FontSize = i;
			}
			this.ydt_NewTone = json.getBooleanValue("ydt_NewTone");
			this.ydt_HintUserDays = json.getLongValue("ydt_HintUserDays");
			this.ydt_City = json.getString("ydt_City");
			this.ydt_AgentTel = json.getString("ydt_AgentTel");

			// getJsonBool keeps the current value when the key is absent, so true defaults such as
			// ydt_AutoRefresh survive files that lack the key.
			this.ydt_AutoRefresh = getJsonBool(json, "ydt_AutoRefresh", this.ydt_AutoRefresh);
			this.ydt_LightMode = getJsonBool(json, "ydt_LightMode", this.ydt_LightMode);
			this.ydt_MainMute = getJsonBool(json, "ydt_MainMute", this.ydt_MainMute);
			this.ydt_LastHintUpgrade = json.getLongValue("ydt_LastHintUpgrade");
			this.ydt_LastHintCarInfo = json.getLongValue("ydt_LastHintCarInfo");
			this.ydt_ReqUpgradeOK = getJsonBool(json, "ydt_ReqUpgradeOK", this.ydt_ReqUpgradeOK);
			this.ydt_LastFrom = json.getIntValue("ydt_LastFrom");
			this.ydt_MsgPaueRePost = getJsonBool(json, "ydt_MsgPaueRePost", this.ydt_MsgPaueRePost);
			this.ydt_JZSearch_JJMS = getJsonBool(json, "ydt_JZSearch_JJMS", this.ydt_JZSearch_JJMS);

			this.QusVer = json.getString("QusVer");
			
			this.NotifyVer = json.getString("NotifyVer");

			this.AutoCargo = json.getJSONObject("AutoCargo");
			this.MobileList = json.getString("MobileList");
			this.AuthMobileList = json.getString("AuthMobileList");

			JSONObject parent = json;
			// Only flags present in the saved object change. The others stay false from
			// ResetHelpState.
			json = json.getJSONObject("helpState" + String.valueOf(helpStateFlag));
			for (i = 0; i < helpState.length; i++)
			{
				Boolean v = json.getBoolean(String.format("%d", i + 1));
				if (v != null)
				{
					this.helpState[i] = v.booleanValue();
				}
			}

			// parent keeps the top-level object, because json was reassigned to the helpState
			// object above.
			JSONArray ja = parent.getJSONArray("hisUserList");
			if (ja != null && ja.size() > 0)
			{
				for (int j = 0; j < ja.size(); j++)
				{
					json = ja.getJSONObject(j);
					if (json != null)
					{
						HisUserRec item = new HisUserRec();

						item.name = Base64.Base64ToStr(json.getString("u"));
						item.pwd = Base64.Base64ToStr(json.getString("p"));

						// Reading stops at the first entry with an empty name or password, so
						// later entries are dropped. Accepted entries are appended to whatever the
						// list already holds.
						if ((item.name == null || item.name.length() <= 0) || (item.pwd == null || item.pwd.length() <= 0))
						{
							break;
						} else
						{
							hisUserList.add(item);
						}
					}
				}
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns defaultValue only when the key is missing. A key present with a null value goes
	 * through getBooleanValue.
	 */
	private boolean getJsonBool(JSONObject json, String key, boolean defaultValue)
	{
		return json.containsKey(key) ? json.getBooleanValue(key) : defaultValue;
	}

	/**
	 * Restores the server, display, hint and GPS settings to their field defaults and saves them.
	 * UserName, Password, UserCity, UserKind, the account history, AutoCargo and the mobile lists
	 * are not touched.
	 */
	public void ResetConfigFile()
	{
		this.CustomServerIP = null;
		this.CustomServerPort = SvrConfig.DefaultPort;
		this.LastSvrAddr = null;
		this.LastLoginFailed = false;
		this.LastCheckUpdate = 0;
		this.LastInitSvrConfig = 0;
		firstuse = false;
		firstusetime = 0;
		isUseGps = false;
		isEmpty = false;
		isEmptyCar=false;
		GpsInterval = 30;

		ResetHelpState(false);

		this.ydt_SvrAddr = null;
		this.ydt_FontSize = 100;
		this.ydt_NewTone = false;
		this.ydt_HintUserDays = 0;
		this.ydt_City = null;
		this.ydt_AgentTel = null;
		this.ydt_AutoRefresh = true;
		this.ydt_LightMode = false;
		this.ydt_MainMute = true;
		this.ydt_ReqUpgradeOK = false;

		this.ydt_LastFrom = 0;
		this.ydt_MsgPaueRePost = false;
		this.ydt_JZSearch_JJMS = true;

		this.WebBrowseTextSize = 3;
		this.QusVer = null;
		this.NotifyVer=null;

		SaveToFile(null);
	}

	/**
	 * A null or empty name selects config.db in the cache directory. Write errors are swallowed,
	 * so callers cannot tell whether the save succeeded.
	 */
	public void SaveToFile(String fname)
	{
		MsgStream msg = new MsgStream();
		Save(msg);
		try
		{
			if (fname == null || fname.length() == 0)
				fname = CacheManage.getCachePath() + "config.db";
			msg.SaveToFile(fname);
		} catch (IOException e)
		{
		}
	}

	/**
	 * If reading the file throws IOException, Load is never called and every field keeps its
	 * in-memory value.
	 */
	public void LoadFromFile(String fname)
	{
		MsgStream msg = new MsgStream();
		try
		{
			if (TextUtils.isEmpty(fname))
				fname = CacheManage.getCachePath() + "config.db";
			msg.LoadFromFile(fname);
			Load(msg);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Flags for the current run. They start true and stay true in config.flash.db until exit
	 * clears them, so a true value read at the next start means that run never went through exit.
	 */
	private boolean _isFlashExit = true;
	private boolean _isLoginFlashExit = true;

	/**
	 * Values read from config.flash.db at startup, describing the previous run.
	 */
	private boolean _isLastFlashExit = false;
	private boolean _isLastLoginFlashExit = false;

	public boolean IsLastFlashExit()
	{
		return _isLastFlashExit;
	}

	public boolean IsLastLoginFlashExit()
	{
		return _isLastLoginFlashExit;
	}

	/**
	 * Clears only the in-memory "last" flag. The file stores the current-run flags, so what it
	 * records does not change.
	 */
	public void ClearLastFlashExitFlags()
	{
		_isLastFlashExit = false;
		SaveFlashExitToFile();
	}

	/**
	 * Writes the file only when the flag actually changes from true to false.
	 */
	public void ClearLastLoginFlashExitFlags()
	{
		if (_isLoginFlashExit == true)
		{
			_isLoginFlashExit = false;
			SaveFlashExitToFile();
		}
	}

	public void SetLastLoginFlashExitFlags()
	{
		_isLoginFlashExit = true;
		SaveFlashExitToFile();
	}

	// 正常退出：清除闪退标志并保存配置
	public void exit(int code)
	{
		// Both flags are cleared and both files written before MCommon.exit, so the next start
		// reads a normal exit.
		_isFlashExit = false;
		_isLoginFlashExit = false;
		SaveToFile(null);
		SaveFlashExitToFile();
		MCommon.exit(code);
	}

	/**
	 * Writes the two current-run flags in the same marker-plus-Base64 format that
	 * LoadFlashExitFromFile expects.
	 */
	public void SaveFlashExitToFile()
	{
		MsgStream msg = new MsgStream();
		msg.position = 0;
		msg.Write(new byte[] { 1, 1 }, 2);
		JSONObject json = new JSONObject();

		json.put("IsFlashExit", this._isFlashExit);
		json.put("IsLoginFlashExit", this._isLoginFlashExit);
		WriteText(msg, Base64.StrToBase64(json.toJSONString()));

		try
		{
			String fname = CacheManage.getCachePath() + "config.flash.db";
			msg.SaveToFile(fname);

		} catch (IOException e)
		{
		}
	}

	/**
	 * Only IOException is caught. A missing file leaves both "last" flags false.
	 */
	public void LoadFlashExitFromFile()
	{
		try
		{
			String fname = CacheManage.getCachePath() + "config.flash.db";
			MsgStream msg = new MsgStream();
			msg.LoadFromFile(fname);

			msg.position = 0;

			byte[] buf = msg.Read(2);
			if(buf == null || buf.length != 2)
				return;

			boolean isBase64 = ((buf[0] == (byte) 1 && buf[1] == (byte) 1));

			JSONObject json;
			if (isBase64)
				json = JSONObject.parseObject(Base64.Base64ToStr(ReadText(msg)));
			else
			{
				msg.position = 0;
				json = JSONObject.parseObject(ReadText(msg));
			}

			this._isLastFlashExit = json.getBooleanValue("IsFlashExit");
			this._isLastLoginFlashExit = json.getBooleanValue("IsLoginFlashExit");

		} catch (IOException e)
		{
		}
	}

	/*
	 * 返回 自定义服务器地址
	 */
	public String getCustomSvrAddr()
	{
		// Example: an IP of "host" with port 8080 gives "host:8080". A port of 0 or below gives
		// "host". An empty IP gives "" whatever the port.
		if (TextUtils.isEmpty(CustomServerIP))
		{
			return "";
		} else
		{
			if (CustomServerPort > 0)
			{
				return CustomServerIP + ":" + CustomServerPort;
			} else
			{
				return CustomServerIP;
			}
		}
	}

	/**
	 * Entries are keyed by exact name match. A name already in the list only gets its password
	 * replaced, and empty names or passwords are ignored. Nothing is saved here; SaveToFile writes
	 * the list.
	 */
	public void addToHisUserList(String name, String pwd)
	{
		boolean isdup = false;
		if (name != null && name.length() > 0 && pwd != null && pwd.length() > 0)
		{
			for (int i = 0; i < hisUserList.size(); i++)
			{
				HisUserRec item = hisUserList.get(i);
				if (item.name.equals(name))
				{
					isdup = true;
					if (!item.pwd.equals(pwd))
					{
						item.pwd = pwd;
					}
					break;
				}
			}

			if (isdup == false)
			{
				HisUserRec item = new HisUserRec();
				item.name = name;
				item.pwd = pwd;
				hisUserList.add(item);
			}
		}
	}

	/**
	 * Removes only the first entry whose name matches exactly, without saving.
	 */
	public void removeFromHisUserList(String name)
	{
		if (name != null && name.length() > 0)
		{
			for (int i = 0; i < hisUserList.size(); i++)
			{
				HisUserRec item = hisUserList.get(i);
				if (item.name.equals(name))
				{
					hisUserList.remove(i);
					break;
				}
			}
		}
	}

}
