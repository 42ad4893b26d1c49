// Stand-in for the ShareSDK social sign-in: the Facebook platform's name.
package cn.sharesdk.facebook;

public class Facebook {
    public static final String NAME = "Facebook";
}
