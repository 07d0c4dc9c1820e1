package com.zenvatia.widgetmineurs;

/** AUTO-GENERATED FILE.  DO NOT MODIFY.
 *
 * It should not be modified by hand.
 */

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int amber=0x7f010000;
        public static int bg=0x7f010001;
        public static int card=0x7f010002;
        public static int dim=0x7f010003;
        public static int dim2=0x7f010004;
        public static int green=0x7f010005;
        public static int line=0x7f010006;
        public static int orange=0x7f010007;
        public static int red=0x7f010008;
        public static int txt=0x7f010009;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_card=0x7f020000;
        public static int bg_tile=0x7f020001;
        public static int btn_bg=0x7f020002;
        public static int dot_idle=0x7f020003;
        public static int dot_off=0x7f020004;
        public static int dot_ok=0x7f020005;
        public static int dot_warn=0x7f020006;
        public static int ic_launcher=0x7f020007;
        public static int ic_notif=0x7f020008;
        public static int ic_pick=0x7f020009;
        public static int ic_refresh=0x7f02000a;
        public static int pill_best=0x7f02000b;
        public static int track_parc=0x7f02000c;
        public static int trou_noir_00=0x7f02000d;
        public static int trou_noir_01=0x7f02000e;
        public static int trou_noir_02=0x7f02000f;
        public static int trou_noir_03=0x7f020010;
        public static int trou_noir_04=0x7f020011;
        public static int trou_noir_05=0x7f020012;
        public static int trou_noir_06=0x7f020013;
        public static int trou_noir_07=0x7f020014;
        public static int trou_noir_08=0x7f020015;
        public static int trou_noir_09=0x7f020016;
        public static int trou_noir_10=0x7f020017;
        public static int trou_noir_11=0x7f020018;
        public static int trou_noir_12=0x7f020019;
        public static int trou_noir_13=0x7f02001a;
        public static int trou_noir_14=0x7f02001b;
        public static int trou_noir_15=0x7f02001c;
    }

    public static final class id {
        private id() {}

        public static int barre_parc=0x7f030000;
        public static int btn_refresh=0x7f030001;
        public static int embleme=0x7f030002;
        public static int foot_txt=0x7f030003;
        public static int loterie1=0x7f030004;
        public static int loterie2=0x7f030005;
        public static int maj_txt=0x7f030006;
        public static int online_txt=0x7f030007;
        public static int t1_best=0x7f030008;
        public static int t1_big=0x7f030009;
        public static int t1_dot=0x7f03000a;
        public static int t1_meta=0x7f03000b;
        public static int t1_name=0x7f03000c;
        public static int t1_spark=0x7f03000d;
        public static int t2_best=0x7f03000e;
        public static int t2_big=0x7f03000f;
        public static int t2_dot=0x7f030010;
        public static int t2_meta=0x7f030011;
        public static int t2_name=0x7f030012;
        public static int t2_spark=0x7f030013;
        public static int t3_best=0x7f030014;
        public static int t3_big=0x7f030015;
        public static int t3_dot=0x7f030016;
        public static int t3_meta=0x7f030017;
        public static int t3_name=0x7f030018;
        public static int t3_spark=0x7f030019;
        public static int t4_best=0x7f03001a;
        public static int t4_big=0x7f03001b;
        public static int t4_dot=0x7f03001c;
        public static int t4_meta=0x7f03001d;
        public static int t4_name=0x7f03001e;
        public static int t4_spark=0x7f03001f;
        public static int total_ths=0x7f030020;
    }

    public static final class layout {
        private layout() {}

        public static int widget_miners=0x7f040000;
    }

    public static final class string {
        private string() {}

        public static int app_name=0x7f050000;
        public static int fond_description=0x7f050001;
        public static int fond_nom=0x7f050002;
        public static int widget_desc=0x7f050003;
    }

    public static final class xml {
        private xml() {}

        public static int fond_anime=0x7f060000;
        public static int widget_info=0x7f060001;
    }
}
