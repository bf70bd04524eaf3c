package com.melrerel.resources;

public final class R {
    public static final class color {
        public static final int melrerel_default_inbox_message_content_pressed_color=0x7f06000d;
        public static final int melrerel_default_inbox_message_content_read_color=0x7f060007;
        public static final int melrerel_default_inbox_message_content_unread_color=0x7f06000a;
        public static final int melrerel_default_inbox_message_pressed_backgound_color=0x7f06000b;
        public static final int melrerel_default_inbox_message_pressed_color=0x7f06000c;
        public static final int melrerel_default_inbox_message_read_backgound_color=0x7f060005;
        public static final int melrerel_default_inbox_message_read_color=0x7f060006;
        public static final int melrerel_default_inbox_message_unread_backgound_color=0x7f060008;
        public static final int melrerel_default_inbox_message_unread_color=0x7f060009;
        public static final int black=0x7f060004;
        public static final int buttons_background=0x7f06000f;
        public static final int date_color=0x7f060010;
        public static final int delete_button_color=0x7f060011;
        public static final int footer_background_color=0x7f060002;
        public static final int grey05=0x7f060014;
        public static final int header_background_color=0x7f060001;
        public static final int inbox_background_color=0x7f060000;
        public static final int no_messages_yet=0x7f06000e;
        public static final int oops_message_color=0x7f06001a;
        public static final int orange4=0x7f060016;
        public static final int orange5=0x7f060015;
        public static final int pressed=0x7f060019;
        public static final int red1=0x7f060017;
        public static final int red2=0x7f060018;
        public static final int white=0x7f060003;
        public static final int yellow1=0x7f060012;
        public static final int yellow2=0x7f060013;
    }

    public static final class drawable {
        public static final int melrerel_default_icon=0x7f020006;
        public static final int btn_bottom_center=0x7f02002b;
        public static final int btn_bottom_left=0x7f02002c;
        public static final int btn_bottom_right=0x7f02002d;
        public static final int btn_mid_center=0x7f02002e;
        public static final int btn_mid_left=0x7f02002f;
        public static final int btn_mid_right=0x7f020030;
        public static final int btn_upper_center=0x7f020031;
        public static final int btn_upper_left=0x7f020032;
        public static final int btn_upper_right=0x7f020033;
        public static final int buttons_seperator_down=0x7f020034;
        public static final int buttons_seperator_middle=0x7f020035;
        public static final int buttons_seperator_up=0x7f020036;
        public static final int footer=0x7f02004a;
        public static final int header=0x7f02004c;
        public static final int header_close_seprator_down=0x7f02004d;
        public static final int header_close_seprator_middle=0x7f02004e;
        public static final int header_close_seprator_up=0x7f02004f;
        public static final int icn_close=0x7f020053;
        public static final int icn_feedback=0x7f020054;
        public static final int icn_inbox=0x7f020055;
        public static final int icn_moreapps=0x7f020056;
        public static final int inbox_icon=0x7f020058;
        public static final int logo=0x7f02005a;
        public static final int more_apps=0x7f02005f;
        public static final int no_connection=0x7f02006a;
        public static final int oops=0x7f02006d;
        public static final int thank_you=0x7f02008a;
    }

    public static final class id {
        public static final int api=0x7f0c007d;
        public static final int melrerel_default_delete_button=0x7f0c003c;
        public static final int melrerel_default_empty_inbox=0x7f0c0031;
        public static final int melrerel_default_feedback_error_message=0x7f0c0026;
        public static final int melrerel_default_feedback_progress_bar=0x7f0c0025;
        public static final int melrerel_default_feedback_title=0x7f0c0021;
        public static final int melrerel_default_feedback_webview=0x7f0c0023;
        public static final int melrerel_default_inbox_list=0x7f0c0030;
        public static final int melrerel_default_inbox_list_frame=0x7f0c002e;
        public static final int melrerel_default_inbox_message_date=0x7f0c003a;
        public static final int melrerel_default_inbox_message_description=0x7f0c003b;
        public static final int melrerel_default_inbox_message_error_message=0x7f0c0040;
        public static final int melrerel_default_inbox_message_layout=0x7f0c0038;
        public static final int melrerel_default_inbox_message_progress_bar=0x7f0c003f;
        public static final int melrerel_default_inbox_message_title=0x7f0c0039;
        public static final int melrerel_default_inbox_message_webview=0x7f0c003d;
        public static final int melrerel_default_inbox_title=0x7f0c002d;
        public static final int melrerel_default_moreapps_error_message=0x7f0c0047;
        public static final int melrerel_default_moreapps_progress_bar=0x7f0c0046;
        public static final int melrerel_default_moreapps_title=0x7f0c0043;
        public static final int melrerel_default_moreapps_webview=0x7f0c0044;
        public static final int melrerel_logo=0x7f0c0029;
        public static final int close_icon=0x7f0c0022;
        public static final int empty_inbox_image=0x7f0c0033;
        public static final int feedback_button=0x7f0c0034;
        public static final int feedback_footer=0x7f0c0024;
        public static final int feedback_header=0x7f0c001f;
        public static final int feedback_icon=0x7f0c0020;
        public static final int inbox_buttons=0x7f0c0032;
        public static final int inbox_footer=0x7f0c0037;
        public static final int inbox_footer_wrapper=0x7f0c002f;
        public static final int inbox_header=0x7f0c002b;
        public static final int inbox_icon=0x7f0c002c;
        public static final int inbox_message_footer=0x7f0c003e;
        public static final int more_apps_icon=0x7f0c0042;
        public static final int moreapps_button=0x7f0c0036;
        public static final int moreapps_footer=0x7f0c0045;
        public static final int moreapps_header=0x7f0c0041;
        public static final int oops_icon=0x7f0c0028;
        public static final int oops_logo=0x7f0c0027;
        public static final int powered_by=0x7f0c002a;
        public static final int separator=0x7f0c0035;
        public static final int textView1=0x7f0c000d;
    }

    public static final class layout {
        public static final int melrerel_default_feedback_layout=0x7f030006;
        public static final int melrerel_default_inbox_layout=0x7f030007;
        public static final int melrerel_default_inbox_list_item_view=0x7f030008;
        public static final int melrerel_default_inbox_message=0x7f030009;
        public static final int melrerel_default_moreapps_layout=0x7f03000a;
        public static final int delete_button=0x7f03000c;
    }

    public static final class menu {
        public static final int debug=0x7f0b0001;
    }

    public static final class raw {
        public static final int alpha=0x7f050000;
        public static final int appoxeesound=0x7f050001;
    }

    public static final class string {
        public static final int app_name=0x7f070004;
        public static final int melrerel_logo=0x7f07000f;
        public static final int close_icon=0x7f07000c;
        public static final int date=0x7f070003;
        public static final int delete=0x7f070009;
        public static final int feedback_icon=0x7f07000b;
        public static final int feedback_title=0x7f070013;
        public static final int hello=0x7f070000;
        public static final int inbox_icon=0x7f07000e;
        public static final int inbox_title=0x7f070007;
        public static final int mark_as_read=0x7f070008;
        public static final int message_content=0x7f070002;
        public static final int message_title=0x7f070001;
        public static final int more_apps_icon=0x7f07000a;
        public static final int more_apps_title=0x7f07000d;
        public static final int no_messages_yet=0x7f070012;
        public static final int oops_icon=0x7f070015;
        public static final int oops_logo=0x7f070014;
        public static final int oops_message=0x7f070016;
        public static final int open_feedback=0x7f070005;
        public static final int open_more_apps=0x7f070006;
        public static final int powered_by=0x7f070010;
        public static final int separator=0x7f070011;
    }
}
