/*
 * Gathers fixed strings used for sharing: a descriptor, a link, a title, content text and an image
 * address, plus two guidance messages.
 */
package cn.dorrario.hangSms.commons;

public class Constants {
	public static final String DESCRIPTOR = "com.umeng.share";
	public static final String SOCIAL_LINK = "http://wap.share-site.example:8080/gjdx/";
	public static final String SOCIAL_TITLE = "商启挂机短信";
	public static final String SOCIAL_CONTENT = "商启挂机短信是专业挂机短信";
	public static final String SOCIAL_IMAGE = "http://www.image-host.example/upload/image/20150618/14345924613792417.png";
	/**
	 * Each message is a complete literal that spells out the same prefix and suffix held in TIPS
	 * and END_TIPS, so editing those two constants does not change these messages.
	 */
	public static final String PERMISSION_URL = "请移步官方网站 http://wiki.connect.qq.com/openapi权限申请, 查看相关说明.";
	public static final String TENCENT_OPEN_URL = "请移步官方网站 http://wiki.connect.qq.com/android_sdk使用说明, 查看相关说明.";
	private static final String TIPS = "请移步官方网站 ";
	private static final String END_TIPS = ", 查看相关说明.";
}
