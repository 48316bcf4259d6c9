package com.dorsarel.lastline;

public final class R
{
    private R() {}

    public static final class mipmap
    {
        private mipmap() {}
        public static int ic_launcher = 2131296256;
        public static int ic_launcher_background = 2131296257;
    }

    public static final class xml
    {
        private xml() {}
        public static int qtprovider_paths = 2131558400;
    }

    public static final class array
    {
        private array() {}
        public static int bundled_libs = 2130771968;
        public static int load_local_libs = 2130771969;
        public static int qt_libs = 2130771970;
    }

    public static final class string
    {
        private string() {}
        public static int app_name = 2131361793;
        public static int bundle_local_qt_libs = 2131361794;
        public static int fatal_error_msg = 2131361802;
        public static int system_libs_prefix = 2131361804;
        public static int use_local_qt_libs = 2131361805;
    }

    public static final class style
    {
        private style() {}
        public static int LastLineTheme = 2131427328;
    }
}
