package mobi.ixtevan.dardashares;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int background_grey_pattern=0x7f020074;
        public static final int chatting_pattern=0x7f02008a;
        public static final int dardasha_logo=0x7f0200af;
        public static final int ic_launcher=0x7f0200cc;
        public static final int logo_header=0x7f0200e7;
        public static final int pattern_header=0x7f0200f2;
        public static final int profile_photo_pattern=0x7f0200f9;
        public static final int signature=0x7f02010a;
        public static final int splash_logo_dardasha=0x7f02010d;
        public static final int splash_logo_zain=0x7f02010e;
        public static final int splash_pattern=0x7f02010f;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}
