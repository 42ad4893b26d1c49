// Stand-in for the ShareSDK social sign-in: the SinaWeibo platform's name.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
