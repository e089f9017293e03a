package com.netease.neox;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131558400;
        public static int neox_root = 2131558459;
    }
}
