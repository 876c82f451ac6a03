package fr.ralrivia.radio;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;

        private color() {
        }
    }

    public static final class drawable {
        public static int logo = 0x7f040006;
        public static int pause = 0x7f040060;
        public static int play = 0x7f040061;
        public static int skin = 0x7f040062;

        private drawable() {
        }
    }

    public static final class font {
        public static int rajdhani_regular = 0x7f050000;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_foreground = 0x7f090001;
        public static int ic_launcher_round = 0x7f090002;

        private mipmap() {
        }
    }
}
