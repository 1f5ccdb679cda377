package com.alrarel.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int alrarel_logo=0x7f07005d;
        public static int ic_brand_bale=0x7f070073;
        public static int ic_brand_eitaa=0x7f070074;
        public static int ic_brand_instagram=0x7f070075;
        public static int ic_brand_rubika=0x7f070076;
        public static int ic_brand_telegram=0x7f070077;
        public static int ic_brand_whatsapp=0x7f070078;
        public static int ic_alrarel_verified=0x7f07007f;
        public static int ic_alrarel_vip=0x7f070080;
        public static int ic_launcher_background_img=0x7f070081;
        public static int ic_launcher_foreground=0x7f070082;
        public static int ic_stat_message=0x7f070083;
        private drawable() {}
    }

    public static final class font {
        public static int vazirmatn_bold=0x7f080000;
        public static int vazirmatn_regular=0x7f080001;
        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f0d0000;
        public static int ic_launcher_round=0x7f0d0001;
        private mipmap() {}
    }

    public static final class raw {
        public static int alrarel_message=0x7f0e0000;
        public static int chat_tap=0x7f0e0001;
        public static int offline_style=0x7f0e0002;
        private raw() {}
    }

    public static final class string {
        public static int app_name=0x7f0f001c;
        public static int asset_statements=0x7f0f001d;
        public static int chat_notifications=0x7f0f0025;
        public static int share_to_alrarel=0x7f0f007f;
        private string() {}
    }

    public static final class style {
        public static int Theme_Alrarel=0x7f10010d;
        private style() {}
    }

    public static final class xml {
        public static int file_paths=0x7f120000;
        public static int shortcuts=0x7f120001;
        private xml() {}
    }
}
