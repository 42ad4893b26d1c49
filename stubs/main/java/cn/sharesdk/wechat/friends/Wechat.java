// Stand-in for the ShareSDK social sign-in: the Wechat platform's name.
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
