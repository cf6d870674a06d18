/*
 * Registers or logs in a parent by phone number and SMS verification code, plus gender and src
 * values. It returns errno and a data block holding the parent uid and a kids value, which
 * hasChildren interprets.
 */
package retrofit.parent;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import com.google.gson.annotations.SerializedName;

/**
 * 注册/登陆
 * 
 *
 */
public class RegParentApi {

	//成功
	public static final int SUCCESS 	= 1;
	
	/**
	 * login
	 * 
	 *
	 */
	public static interface RegParenServer {
		@POST
		public Call<RegParentApiResult> RegParen(@Url() String url, @Body() RegParenApiRequest request);
	}
	
	/**
	 * RegParen - 结果
	 * 
	 *
	 */
	public static class RegParentApiResult
	{
		//errno为1是成功，其它为失败
		@SerializedName("errno")
		public int errno;
		
		public boolean isSuccess(){
			return (errno == SUCCESS?true:false);
		}
		
		//返回值
		@SerializedName("data")
		public RegParentApiData data;
	}
	
	public static class RegParentApiData
	{
		@SerializedName("uid")
		public String uid;
		
		@SerializedName("kids")
		public int kids;
		
		//用户是否存在子帐号(默认为1)
		private final int hasChildren = 1;
		
		/**
		 * Compares kids with the fixed value 1, so it is true only when kids is exactly 1. A
		 * response with kids 0 or 2 gives false.
		 */
		public boolean hasChildren(){
			return (hasChildren == kids?true:false);
		}
	}
	
	/**
	 * RegParen - 请求
	 * 
	 *
	 */
	public static class RegParenApiRequest
	{
		public final String phone;
		public final String vcode;
		public final int gender;
		public final int src;
		
		public RegParenApiRequest(String phone, String vcode, int gender, int src) 
		{
			this.phone = phone;
			this.vcode = vcode;
			this.gender = gender;
			this.src = src;
		}
	}
	
}
