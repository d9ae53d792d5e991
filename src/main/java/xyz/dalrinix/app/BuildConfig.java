package xyz.dalrinix.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "xyz.dalrinix.app.debug";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "0.2.0-debug";
    public static final String MISV_BASE_URL = "https://backend.example";
    public static final String APP_URL = "https://backend.example/app";
    public static final String STORE_URL = "https://store.example";
    public static final String TELEGRAM_CHANNEL_URL = "https://t.me/example_channel";
    public static final String DISCORD_INVITE_URL = "https://discord.gg/exampleinvite";
    public static final String DOWNLOAD_HOSTS = "backend.example,store.example";
}
