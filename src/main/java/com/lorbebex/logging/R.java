package com.lorbebex.logging;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int acc_icon=0x7f02004b;
    }
    public static final class string {
        public static final int app_name=0x7f08013c;
    }
    public static final class style {
        /** Base application theme. */
        public static final int AppBaseTheme=0x7f0b0023;
        /** Application theme. */
        public static final int AppTheme=0x7f0b0003;
    }
}
