package family.blossom.tv;

public final class R {
    private R() {}

    public static final class drawable {
        public static int banner = 2130771968;
        public static int blossom = 2130771969;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 2130837504;

        private style() {}
    }

    public static final class xml {
        public static int device_admin = 2130903040;

        private xml() {}
    }
}
