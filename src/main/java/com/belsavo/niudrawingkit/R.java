package com.belsavo.niudrawingkit;

public final class R {
	public static final class anim {
		public static final int silding_down_anim=0x7f040000;
		public static final int silding_up_anim=0x7f040001;
	}
	public static final class attr {
		public static final int bar_length=0x7f010007;
		public static final int bar_orientation_horizontal=0x7f01000a;
		public static final int bar_pointer_halo_radius=0x7f010009;
		public static final int bar_pointer_radius=0x7f010008;
		public static final int bar_thickness=0x7f010006;
		public static final int color_center_halo_radius=0x7f010003;
		public static final int color_center_radius=0x7f010002;
		public static final int color_pointer_halo_radius=0x7f010005;
		public static final int color_pointer_radius=0x7f010004;
		public static final int color_wheel_radius=0x7f010000;
		public static final int color_wheel_thickness=0x7f010001;
	}
	public static final class color {
		public static final int black=0x7f080001;
		public static final int holo_blue=0x7f080003;
		public static final int holo_green=0x7f080008;
		public static final int holo_purple=0x7f080006;
		public static final int holo_red=0x7f080005;
		public static final int holo_yellow=0x7f080007;
		public static final int trans_black=0x7f080004;
		public static final int transparent=0x7f080000;
		public static final int white=0x7f080002;
	}
	public static final class dimen {
		public static final int activity_horizontal_margin=0x7f07000a;
		public static final int activity_vertical_margin=0x7f07000b;
		public static final int bar_length=0x7f070007;
		public static final int bar_pointer_halo_radius=0x7f070009;
		public static final int bar_pointer_radius=0x7f070008;
		public static final int bar_thickness=0x7f070006;
		public static final int color_center_halo_radius=0x7f070002;
		public static final int color_center_radius=0x7f070003;
		public static final int color_pointer_halo_radius=0x7f070004;
		public static final int color_pointer_radius=0x7f070005;
		public static final int color_wheel_radius=0x7f070000;
		public static final int color_wheel_thickness=0x7f070001;
	}
	public static final class drawable {
		public static final int airbrush_light=0x7f020004;
		public static final int color_btn_nor=0x7f020049;
		public static final int color_btn_press=0x7f02004a;
		public static final int color_btn_selector=0x7f02004b;
		public static final int expand_btn_nor=0x7f020067;
		public static final int expand_btn_press=0x7f020068;
		public static final int expand_btn_selector=0x7f020069;
		public static final int flower=0x7f02006b;
		public static final int fountainpen=0x7f02006c;
		public static final int grayline_img=0x7f02006e;
		public static final int ic_launcher=0x7f02007b;
		public static final int menu_split_line=0x7f0200a0;
		public static final int shadow_bottom=0x7f0200e8;
		public static final int shadow_top=0x7f0200e9;
		public static final int tools_bar_bg=0x7f02010d;
	}
	public static final class id {
		public static final int action_settings=0x7f0b0192;
		public static final int circle_fill_type=0x7f0b0138;
		public static final int circle_type=0x7f0b0137;
		public static final int clear_btn=0x7f0b000e;
		public static final int color_btn=0x7f0b0007;
		public static final int colorful_type=0x7f0b013d;
		public static final int effect_btn=0x7f0b000a;
		public static final int expanded_btn=0x7f0b0010;
		public static final int ink_type=0x7f0b0135;
		public static final int line_type=0x7f0b0136;
		public static final int niudrawingview=0x7f0b0005;
		public static final int opacitybar=0x7f0b0064;
		public static final int outer_type=0x7f0b013c;
		public static final int pen_type=0x7f0b013e;
		public static final int pic_btn=0x7f0b000b;
		public static final int picker=0x7f0b0062;
		public static final int re_btn=0x7f0b000c;
		public static final int rect_fill_type=0x7f0b013a;
		public static final int rect_type=0x7f0b0139;
		public static final int save_btn=0x7f0b000f;
		public static final int solid_type=0x7f0b013b;
		public static final int svbar=0x7f0b0063;
		public static final int text_btn=0x7f0b0008;
		public static final int text_cancel_btn=0x7f0b016c;
		public static final int text_container=0x7f0b0011;
		public static final int text_done_btn=0x7f0b016d;
		public static final int text_editview=0x7f0b016a;
		public static final int text_format_container=0x7f0b016b;
		public static final int text_size_seekbar=0x7f0b0169;
		public static final int text_size_tv=0x7f0b0168;
		public static final int tool_btn=0x7f0b0009;
		public static final int tool_container=0x7f0b0006;
		public static final int un_btn=0x7f0b000d;
	}
	public static final class layout {
		public static final int activity_main=0x7f030000;
		public static final int color_dialog_layout=0x7f03000a;
		public static final int popupmenu_layout=0x7f030038;
		public static final int text_container_layout=0x7f030040;
	}
	public static final class menu {
		public static final int main=0x7f0e0001;
	}
	public static final class string {
		public static final int action_settings=0x7f090001;
		public static final int app_name=0x7f090000;
		public static final int circle=0x7f090009;
		public static final int circle_fill=0x7f09000a;
		public static final int colorful=0x7f090004;
		public static final int empty=0x7f090007;
		public static final int hello_world=0x7f090002;
		public static final int ink=0x7f090003;
		public static final int inner_glow=0x7f090006;
		public static final int line=0x7f09000e;
		public static final int mytxt=0x7f09000f;
		public static final int outer_glow=0x7f090005;
		public static final int pen=0x7f09000d;
		public static final int rect=0x7f09000b;
		public static final int rect_fill=0x7f09000c;
		public static final int solid=0x7f090008;
	}
	public static final class style {
		public static final int AppBaseTheme=0x7f0a0000;
		public static final int AppTheme=0x7f0a0001;
	}
	public static final class styleable {
		public static final int[] ColorBars={0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a};
		public static final int ColorBars_bar_length=1;
		public static final int ColorBars_bar_orientation_horizontal=4;
		public static final int ColorBars_bar_pointer_halo_radius=3;
		public static final int ColorBars_bar_pointer_radius=2;
		public static final int ColorBars_bar_thickness=0;
		public static final int[] ColorPicker={0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005};
		public static final int ColorPicker_color_center_halo_radius=3;
		public static final int ColorPicker_color_center_radius=2;
		public static final int ColorPicker_color_pointer_halo_radius=5;
		public static final int ColorPicker_color_pointer_radius=4;
		public static final int ColorPicker_color_wheel_radius=0;
		public static final int ColorPicker_color_wheel_thickness=1;
	}
}
