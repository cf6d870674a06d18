/*
 * Retrieves one child account's details for a parent uid via POST. It returns errno and, in data,
 * the child's nickname, avatar, allowed hours and current device model.
 */
package retrofit.parent;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import com.google.gson.annotations.SerializedName;

/**
 * 子帐号详情
 * 
 *
 */
public class QueryKidApi {

	//成功
	public static final int SUCCESS 	= 1;
	
	/**
	 * QueryKid - (Json)
	 * 
	 *
	 */
	public static interface QueryKidServer 
	{
		@POST
		public Call<QueryKidApiResult> QueryKid(@Url String url, @Body QueryKidApiRequest request);
	}
	
	/**
	 * QueryKid - 结果
	 * 
	 *
	 */
	public static class QueryKidApiResult
	{
		//errno为1是成功
		@SerializedName("errno")
		public int errno;
		
		//子信息
		@SerializedName("data")
		public QueryKidApiData data;
		
		/**
		 * Compares errno with this class's own SUCCESS constant of 1, so every other value is a
		 * failure.
		 */
		public boolean isSuccess()
		{
			return (errno == SUCCESS?true:false);
		}
	}
	
	/**
	 * QueryKid - 结果数据
	 * 
	 *
	 */
	public static class QueryKidApiData
	{
		//子昵称
		@SerializedName("kid_name")
		public String kid_name;
		
		//子头像
		@SerializedName("kid_himg")
		public String kid_himg;
		
		//最大使用时间(小时)
		@SerializedName("max_hour")
		public int max_hour;
		
		//当前使用的设备型号
		@SerializedName("dev_model")
		public String dev_model;
	}
	
	
	/**
	 * QueryKid - 请求
	 * 
	 *
	 */
	public static class QueryKidApiRequest
	{
		public final String uid;
		
		public QueryKidApiRequest(String uid) 
		{
			this.uid = uid;
		}
	}
	
}
