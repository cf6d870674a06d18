/*
 * Sends a request to set a child account's maximum usage hours as a POST to a caller-supplied URL.
 * The response carries only an errno status, which isSuccess tests against SUCCESS.
 */
package retrofit.parent;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import com.google.gson.annotations.SerializedName;

/**
 * 设置子帐号使用时长
 * 
 *
 */
public class KidRuleApi {

	//成功
	public static final int SUCCESS 	= 1;
	
	/**
	 * KidRule - (Json)
	 * 
	 *
	 */
	public static interface KidRuleServer 
	{
		@POST
		public Call<KidRuleApiResult> KidRule(@Url String url, @Body KidRuleApiRequest request);
	}
	
	/**
	 * KidRule - 结果
	 * 
	 *
	 */
	public static class KidRuleApiResult
	{
		//errno为1是成功
		@SerializedName("errno")
		public int errno;
		
		public boolean isSuccess()
		{
			return (errno == SUCCESS?true:false);
		}
	}
	
	/**
	 * KidRule - 请求
	 * 
	 *
	 */
	public static class KidRuleApiRequest
	{
		public final String uid;
		public final int max_hour;
		public KidRuleApiRequest(String uid, int max_hour) 
		{
			this.uid = uid;
			this.max_hour = max_hour;
		}
	}
	
}
