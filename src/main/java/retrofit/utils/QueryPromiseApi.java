/*
 * Submits an act value for a pid and ueid to a caller-supplied URL via POST. It reads back only
 * errno, which isSuccess compares with SUCCESS.
 */
package retrofit.utils;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import com.google.gson.annotations.SerializedName;

/**
 * 查询家长承诺书
 * 
 *
 */
public class QueryPromiseApi {

	//成功
	public static final int SUCCESS 	= 1;
	
	/**
	 * 家长承诺书 - (Json)
	 * 
	 *
	 */
	public static interface ActPromiseServer 
	{
		@POST
		public Call<ActPromiseApiResult> ActPromise(@Url String url, @Body ActPromiseApiRequest request);
	}
	
	/**
	 * ActPromise - 结果
	 * 
	 *
	 */
	public static class ActPromiseApiResult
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
	 * ActPromise - 请求
	 * 
	 *
	 */
	public static class ActPromiseApiRequest
	{
		public final String ueid;
		public final String pid;
		public final String act;
		/**
		 * All three strings are stored as given; a Gson body converter would send them under the
		 * keys ueid, pid and act.
		 */
		public ActPromiseApiRequest(String ueid, String pid, String act) 
		{
			this.ueid = ueid;
			this.pid = pid;
			this.act = act;
		}
	}
	
}
