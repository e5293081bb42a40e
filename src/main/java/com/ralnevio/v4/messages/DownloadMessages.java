/*
 * Holds the user-facing download status texts as public static fields, filled once when the class
 * loads from either a Chinese or an English table chosen by the default locale's language. Callers
 * read the fields directly.
 */
package com.ralnevio.v4.messages;

import java.util.Locale;

/**
 * Messages used in Download
 */
public final class DownloadMessages {

    /**
     * Each of these text fields is assigned in initMessages from the same index of whichever table
     * matches the locale.
     */
    public static String preparingText;

    public static String downloadingText;

    public static String completedText;

    public static String failedText;

    public static String waitingText;

    public static String startingText;

    public static String networkPausedText;

    public static String marketName;

    public static String sdcardUnavailableText;

    public static String sdcardFullText;

    public static String fileMissingText;

    public static String fileSystemErrorText;

    public static String beginDownloadText;

    /**
     * The display name of the default locale's language, captured during initialization and read
     * only to pick the table.
     */
    private static String language;

    /**
     * Index order here must line up with chineseMessages and with the assignments in initMessages,
     * indices 0 through 12.
     */
    static final String[] englishMessages = { "Preparing to download.",
            "Download in progress.", "Download complete.",
            "Error happens while downloading.",
            "Please wait, will download soon.", "Downloading the file now.",
            "Network unavailable, will auto resume after recovery.",
            "Android Market", "SDCard not available, operation canceled.",
            "SDCard is almost full, pls clean up SDCard at first.",
            "Download error, file not exist in server.",
            "File System IO error", "Begin download" };

    /**
     * Same thirteen slots, same order as englishMessages, so one index selects the same message in
     * either language.
     */
    static final String[] chineseMessages = { "正在准备下载", "正在下载", "下载成功", "下载失败",
            "您的应用开始下载，稍后将提示您安装！", "您的应用正在下载，请稍等", "当前网络不可用， 网络恢复后会自动恢复下载", "安卓商店",
            "SD卡不存在， 请稍后再试.", "SD卡空间不足， 请释放些空间后再试.", "下载失败：该文件在服务器不存在.", "文件IO错误",
            "开始下载" };

    // init messages to Chinese/English according to locale settings
    static {
        // Runs once per class load, so a default locale changed afterwards does not update the
        // fields.
        initMessages();
    }

    private static void initMessages() {
        language = Locale.getDefault().getDisplayLanguage();
        // Both names are rendered in the default display locale, so any locale whose language name
        // starts with the name for plain Chinese (for example zh_CN or zh_TW) gets Chinese texts.
        // Every other locale falls back to English.
        if (language.startsWith(Locale.CHINESE.getDisplayName())) {
            preparingText = chineseMessages[0];
            downloadingText = chineseMessages[1];
            completedText = chineseMessages[2];
            failedText = chineseMessages[3];
            waitingText = chineseMessages[4];
            startingText = chineseMessages[5];
            networkPausedText = chineseMessages[6];
            marketName = chineseMessages[7];
            sdcardUnavailableText = chineseMessages[8];
            sdcardFullText = chineseMessages[9];
            fileMissingText = chineseMessages[10];
            fileSystemErrorText = chineseMessages[11];
            beginDownloadText = chineseMessages[12];
        } else {
            preparingText = englishMessages[0];
            downloadingText = englishMessages[1];
            completedText = englishMessages[2];
            failedText = englishMessages[3];
            waitingText = englishMessages[4];
            startingText = englishMessages[5];
            networkPausedText = englishMessages[6];
            marketName = englishMessages[7];
            sdcardUnavailableText = englishMessages[8];
            sdcardFullText = englishMessages[9];
            fileMissingText = englishMessages[10];
            fileSystemErrorText = englishMessages[11];
            beginDownloadText = englishMessages[12];
        }
    }

}
