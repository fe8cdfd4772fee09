package com.welmelor.network;

/**
 * <p>
 * 功能:网络访问服务接口类 <br>
 */
public interface INetWork {

	/** 获取网络是否开启 */
	public boolean isOpenNetwork();
	
	/**获取用户位置信息*/
	public void getLocation() ;
	
	/**必取用户手机语言 */
	public void getLanguage() ;
	
}
