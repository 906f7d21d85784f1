package com.cyravio.immersivemode;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	public static final class attr {
	}
	public static final class dimen {
		public static int activity_horizontal_margin=0x7f040000;
		public static int activity_vertical_margin=0x7f040001;
	}
	public static final class drawable {
		public static int ic_launcher=0x7f020000;
	}
	public static final class id {
		public static int action_settings=0x7f080000;
	}
	public static final class layout {
		public static int activity_main=0x7f030000;
	}
	public static final class menu {
		public static int main=0x7f070000;
	}
	public static final class string {
		public static int action_settings=0x7f050001;
		public static int app_name=0x7f050000;
		public static int hello_world=0x7f050002;
	}
	public static final class style {
		/**
        Base application theme, dependent on API level. This theme is replaced
        by AppBaseTheme from res/values-vXX/styles.xml on newer devices.
    
		    Theme customizations available in newer API levels can go in
            res/values-vXX/styles.xml, while customizations related to
            backward-compatibility can go here.
        

        Base application theme for API 11+. This theme completely replaces
        AppBaseTheme from res/values/styles.xml on API 11+ devices.
    
		    API 11 theme customizations can go here.
        

        Base application theme for API 14+. This theme completely replaces
        AppBaseTheme from BOTH res/values/styles.xml and
        res/values-v11/styles.xml on API 14+ devices.
    
		    API 14 theme customizations can go here.
        
        
        Application theme.
    
		    All customizations that are NOT specific to a particular API-level can go here.
         */
		public static int AppBaseTheme=0x7f060000;
		public static int AppTheme=0x7f060001;
	}
}
