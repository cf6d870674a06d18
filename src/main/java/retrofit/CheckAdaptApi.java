package retrofit;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import com.google.gson.annotations.SerializedName;

/**
 * 机型适配配置（各厂商权限设置页）
 *
 *
 */
public class CheckAdaptApi {

	/**
	 * CheckAdapt - (Json)
	 *
	 *
	 */
	public static interface CheckAdaptServer
	{
		/**
		 * The full endpoint comes from the caller's url; the body is kept raw.
		 */
		@POST
		public Call<ResponseBody> CheckAdapt(@Url String url, @Body CheckAdaptApiRequest request);
	}

	/**
	 * CheckAdapt - 结果
	 *
	 *
	 */
	public static class CheckAdaptApiResult
	{
		//errno为1是成功
		@SerializedName("errno")
		public int errno;

		@SerializedName("data")
		public CheckAdaptData data;
	}

	/**
	 * CheckAdapt - 结果数据
	 *
	 *
	 */
	public static class CheckAdaptData
	{
		//客服电话
		@SerializedName("serviceCall")
		public String serviceCall;

		//上报时间(秒)
		@SerializedName("uploadTs")
		public long uploadTs;

		//适配配置
		@SerializedName("cfg")
		public List<ClientConfig> cfg;
	}

	/**
	 * 一个厂商一类设置页的适配
	 */
	public static class ClientConfig
	{
		//AdaptCategory的level
		@SerializedName("type")
		public int type;

		//厂商(ROM名)
		@SerializedName("manufacturer")
		public String manufacturer;

		//适用机型（按机型适配时）
		@SerializedName("models")
		public List<String> models;

		@SerializedName("actions")
		public List<AdaptAction> actions;
	}

	/**
	 * 打开设置页的方式
	 */
	public static class AdaptAction
	{
		//用来检测的组件
		@SerializedName("qPkgName")
		public String qPkgName;

		@SerializedName("qClassName")
		public String qClassName;

		//适用的SDK版本范围，0为不限
		@SerializedName("mixVersion")
		public int mixVersion;

		@SerializedName("maxVersion")
		public int maxVersion;

		//要打开的页面
		@SerializedName("intentAction")
		public String intentAction;

		@SerializedName("pkgName")
		public String pkgName;

		@SerializedName("className")
		public String className;
	}

	/**
	 * CheckAdapt - 请求
	 *
	 *
	 */
	public static class CheckAdaptApiRequest
	{
		/**
		 * The field names are the JSON keys in the request body.
		 */
		public final String ueid;
		public final String osName;

		public CheckAdaptApiRequest(String ueid, String osName)
		{
			this.ueid = ueid;
			this.osName = osName;
		}
	}

}
