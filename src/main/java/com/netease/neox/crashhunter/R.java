package com.netease.neox.crashhunter;

public final class R {
    private R() {
    }

    public static final class bool {
        private bool() {
        }

        public static int nxcrashhunter_delay_start = 2131034112;
    }

    public static final class string {
        private string() {
        }

        public static int nxcrashhunter_appkey = 2131558471;
        public static int nxcrashhunter_engine_version = 2131558472;
        public static int nxcrashhunter_project = 2131558473;
        public static int nxcrashhunter_so = 2131558474;
        public static int nxcrashhunter_upload_url = 2131558475;
    }
}
