package com.valroren.system.app.remover;

public final class R {
    public static final class anim {
        public static final int slide_down=0x7f040000;
        public static final int slide_up=0x7f040001;
    }
    public static final class array {
        public static final int high_risk=0x7f060000;
        public static final int medium_risk=0x7f060001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int green_list_rowbg=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int list_rowbg=0x7f020002;
        public static final int red_list_rowbg=0x7f020003;
        public static final int yellow_list_rowbg=0x7f020004;
    }
    public static final class id {
        public static final int bottomButtons=0x7f08000a;
        public static final int centerButtons=0x7f080005;
        public static final int chngLog=0x7f080004;
        public static final int flipper=0x7f08000b;
        public static final int headingPanel=0x7f080002;
        public static final int icon=0x7f080000;
        public static final int info=0x7f080007;
        public static final int label=0x7f080001;
        public static final int moveapp=0x7f080006;
        public static final int regular=0x7f08000c;
        public static final int restoreapp=0x7f080008;
        public static final int status=0x7f080009;
        public static final int system=0x7f08000d;
        public static final int versionName=0x7f080003;
    }
    public static final class layout {
        public static final int list_item=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int backup=0x7f070004;
        public static final int changeLog=0x7f070005;
        public static final int info=0x7f070006;
        public static final int moveInfo=0x7f070003;
        public static final int notRead=0x7f070002;
        public static final int notRooted=0x7f070000;
        public static final int powerWarning=0x7f070001;
    }
    public static final class xml {
        public static final int preferences=0x7f050000;
    }
}
