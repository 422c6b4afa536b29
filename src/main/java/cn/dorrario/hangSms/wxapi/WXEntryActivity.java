/*
 * Empty subclass that places the library's WeChat callback activity in this package.
 */
package cn.dorrario.hangSms.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity  {
}
