package com.netease.unisdk.ngvoice2;

/**
 * The voice settings shared by the whole process: set by ngVoiceInit and ngVoiceSetProp, read by
 * NgVoiceManager and the speech managers.
 */
public class NgVoiceSettings {
    /** The voice server's address: text-to-speech is posted here, the rest under it. */
    public static String url = "";
    public static String useragent = "";
    public static String uid = "";
    public static String host = "";
    public static String tousers = "";
    public static String keep_type = "";
    public static String lang = "";
    /** Where voice files go; empty means StorageUtil's directory. */
    public static String local_path = "";
    /** 0 AMR through MediaRecorder, 1 16-bit PCM WAV. */
    public static int record_format = 0;
    /**
     * The defaults, 12200 and 8000, are the AMR-NB top bit rate in bits per second and the AMR-NB
     * sample rate in hertz, in line with use_AMRWB 0.
     */
    public static int bit_rate = 12200;
    public static int sampling_rate = 8000;
    /** 1 records AMR-WB instead of AMR-NB. */
    public static int use_AMRWB = 0;
    /** Uploads go to the filepicker service instead of the voice server. */
    public static boolean use_filePack = false;
    /** Milliseconds; 0 means no limit. */
    public static int maxDuration = 60000;
    /** Milliseconds; shorter recordings fail. */
    public static int minDuration = 1000;
    public static boolean supportMultiPlay = false;
    /** The social-mesh WebSocket of real-time translation. */
    public static String social_mesh_url = "";
    public static String game_id = "";
    public static String app_id = "";
    public static int ENABLE_UNISDK_PERMISSION_TIPS = 0;
    public static String UNISDK_PERMISSION_TIPS = "\u9700\u8981\u9ea6\u514b\u98ce\u6743\u9650\u7528\u4e8e\u5f55\u5236\u8bed\u97f3";

    /**
     * Builds one line from every setting except the two permission-tip fields. A String field set
     * to null prints as "null".
     */
    public static String settingToString() {
        return "url=" + url + ", useragent=" + useragent + ", uid=" + uid + ", host=" + host
                + ", tousers=" + tousers + ", keep_type=" + keep_type + ", lang=" + lang
                + ", local_path=" + local_path + ", record_format=" + record_format
                + ", bit_rate=" + bit_rate + ", sampling_rate=" + sampling_rate
                + ", use_AMRWB=" + use_AMRWB + ", use_filePack=" + use_filePack
                + ", maxDuration=" + maxDuration + ", minDuration=" + minDuration
                + ", supportMultiPlay=" + supportMultiPlay + ", social_mesh_url=" + social_mesh_url
                + ", game_id=" + game_id + ", app_id=" + app_id;
    }
}
