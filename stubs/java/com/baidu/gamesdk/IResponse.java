// Stand-in for the platform game SDK's callback type (the real SDK is not served here).
package com.baidu.gamesdk;

public interface IResponse<T> {

	void onResponse(int resultCode, String resultDesc, T extraData);
}
