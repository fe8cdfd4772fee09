// Stand-in for the WeChat SDK, which is not served: only what the app uses.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;
}
