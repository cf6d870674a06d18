/*
 * Gson model of the device-config reply: errno, then the bind status, strict mode, banned and
 * time-limited apps, the daily hour cap and the banned time ranges.
 */
package retrofit;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 设备配置 - 结果（家长设置的管控规则）
 *
 *
 */
public class CheckUpdateResult {

	//errno为1是成功
	@SerializedName("errno")
	public int errno;

	/**
	 * Gson leaves this null when the reply has no data key, so check it before use.
	 */
	@SerializedName("data")
	public Data data;

	public static class Data
	{
		//1为已绑定，0为家长已解绑
		@SerializedName("status")
		public int status;

		//孩子昵称
		@SerializedName("kidName")
		public String kidName;

		//家长电话
		@SerializedName("parentTel")
		public String parentTel;

		//最新版本
		@SerializedName("softVersion")
		public String softVersion;

		//1为严格模式（一级管控，未列出的应用都受限）
		@SerializedName("strictMode")
		public int strictMode;

		//禁用的应用
		@SerializedName("appBans")
		public List<String> appBans;

		//限时的应用
		@SerializedName("appAllows")
		public List<AppAllows> appAllows;

		//每天最多使用设备的小时数
		@SerializedName("maxHour")
		public int maxHour;

		//禁用设备的时段
		@SerializedName("DevBanRange")
		public List<Range> DevBanRange;

		public boolean isBind()
		{
			// Only 1 counts as bound; 0 or any other value reads as not bound.
			return status == 1;
		}

		public boolean isStrictMode()
		{
			// Only 1 turns strict mode on; any other value leaves it off.
			return strictMode == 1;
		}
	}

	public static class AppAllows
	{
		//包名
		@SerializedName("app")
		public String app;

		//每天最多使用的小时数
		@SerializedName("maxHour")
		public int maxHour;

		//允许使用的时段
		@SerializedName("allowRange")
		public List<Range> allowRange;
	}

	/**
	 * Hours and minutes arrive as strings, so readers must parse them before comparing times.
	 */
	public static class Range
	{
		@SerializedName("fromHour")
		public String fromHour;

		@SerializedName("fromMin")
		public String fromMin;

		@SerializedName("toHour")
		public String toHour;

		@SerializedName("toMin")
		public String toMin;
	}
}
