/*
 * Holds the app's settings as mutable statics that are read at the moment they are used. A value
 * set before MainActivity is created is therefore the one it loads and checks against, which
 * AppTestBase relies on.
 */
package h5.by.com.h5android;

/**
 * 应用配置。字段不是 final，运行或测试时可以把地址指向本机。
 */
public class Contents {
    // 与 AndroidManifest.xml 中的 versionName 一致
    public static String byControlVersion = "1.0.0";
    public static String byChannelName = "official";
    public static String bySpreadID = "0";

    // 替换为微信开放平台上本应用的 AppID 和 AppSecret
    public static String wx_key = "wx_your_app_id";
    public static String wx_sec = "your_app_secret";

    public static String WX_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token";
    // 游戏页面和检查更新的地址
    public static String GAME_URL = "https://game.example.com/index.html";
    public static String UPDATE_URL = "https://game.example.com/update";
}
