package com.prisanex.propix;

/**
 * Settings shared by every screen: the API base url, the ad placement ids and package names from
 * remote config, the pro state and the upgrade prompt counters.
 */
public class AppFile {

    public static String baseUrl = "https://wallpaper-host.example/ProPix/OP/";
    // The key the feeds post as "key".
    public static String apiKey = "propix-api-key";
    // No licence key is made here; billing answers unpaid without one.
    public static String billingLicenseKey = "";
    public static boolean isPro = false;

    public static String nativeId;
    public static String nativeBannerPlacementId;
    public static String previewNativeId;
    public static String interstitialPlacementId;
    public static String downInterstitialId;
    public static String lpPack;
    public static String packageSuffix;
    public static String lpName;

    public static boolean showUpgradePrompt = false;
    public static int upgradePromptInterval = 0;
    public static int previewCounter = 0;
}
