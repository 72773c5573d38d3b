package com.ralveto.qstiles;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int xposed_scope = 2130771968;
    }

    public static final class id {
        private id() {}

        public static int ralveto_weather_stock_silenced = 2130903040;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2130837504;
        public static int module_description = 2130837505;
        public static int outline_note = 2130837506;
        public static int outline_reset = 2130837507;
        public static int outline_summary = 2130837508;
        public static int outline_title = 2130837509;
        public static int outline_value = 2130837510;
        public static int outline_value_none = 2130837511;
        public static int outline_value_stock = 2130837512;
        public static int settings_intro = 2130837513;
        public static int settings_title = 2130837514;
    }
}
