package io.dcloud.uniplugin.drama;

public final class R {
    private R() {
    }
    
    public static final class drawable {
        public static int ic_red_packet = 2131165582;
        
        private drawable() {
        }
    }

    public static final class id {
        public static int drama_container = 2131099888;
        public static int drama_draw_container = 2131099889;
        public static int drama_home_container = 2131099890;
        public static int drama_player_container = 2131099891;

        private id() {
        }
    }
}
