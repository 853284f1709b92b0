package io.dcloud.uniplugin.drama;

public final class R {
    private R() {
    }
    
    public static final class drawable {
        public static int ic_red_packet = 2131165582;
        
        private drawable() {
        }
    }
}
