package com.albedex;

/**
 * 资源引用常量类
 */
public final class R {
    private R() {}
    
    /**
     * Drawable 资源引用
     */
    public static final class drawable {
        private drawable() {}
        
        /**
         * 启动画面资源
         */
        public static int splash = 2131165776;

        /**
         * 应用图标资源
         */
        public static int icon = 2131165583;

        public static int push = 2131165727;
    }
    
    /**
     * String 资源引用
     */
    public static final class string {
        private string() {}
        
        /**
         * 应用名称资源
         */
        public static int app_name = 2131755041;
    }
    
    /**
     * Style 资源引用
     */
    public static final class style {
        private style() {}
        
        /**
         * 启动页主题样式
         */
        public static int SplashTheme = 2131820879;

        /**
         * 应用主题样式
         */
        public static int AppTheme = 2131820556;
    }
    
    /**
     * XML 资源引用
     */
    public static final class xml {
        private xml() {}

        /**
         * 文件提供者路径配置
         */
        public static int file_paths = 2131951619;

        /**
         * 网络安全配置
         */
        public static int network_security_config = 2131951620;
    }
}
