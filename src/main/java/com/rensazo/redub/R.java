package com.rensazo.redub;

public final class R {
    public static final class anim {
        public static final int in_from_left=0x7f040000;

        public static final int in_from_right=0x7f040001;

        public static final int out_to_left=0x7f040002;

        public static final int out_to_right=0x7f040003;

    }
    public static final class attr {
        public static final int dividerWidth=0x7f010000;
    }
    public static final class color {
        public static final int ab_bottom_bar=0x7f070028;

        public static final int ab_btn_normal=0x7f070019;

        public static final int ab_btn_pressed=0x7f07001a;

        public static final int ab_btn_selected=0x7f07001b;

        public static final int ab_btn_tab_bottom_bar=0x7f070027;

        public static final int ab_btn_text_normal=0x7f070022;

        public static final int ab_btn_text_normal_dim=0x7f07001c;

        public static final int ab_btn_text_normal_hi=0x7f07001f;

        public static final int ab_btn_text_pressed=0x7f070023;

        public static final int ab_btn_text_pressed_dim=0x7f07001d;

        public static final int ab_btn_text_pressed_hi=0x7f070020;

        public static final int ab_btn_text_selected=0x7f070024;

        public static final int ab_btn_text_selected_dim=0x7f07001e;

        public static final int ab_btn_text_selected_hi=0x7f070021;

        public static final int ab_img_btn_normal=0x7f070025;

        public static final int ab_img_btn_pressed=0x7f070026;

        public static final int actionbar_background=0x7f070017;

        public static final int actionbar_transparent=0x7f070018;

        public static final int cv_list_divider=0x7f070009;

        public static final int cv_rec_btn_text=0x7f07000a;

        public static final int cv_row_normal=0x7f070006;

        public static final int cv_row_pressed=0x7f070007;

        public static final int cv_row_selected=0x7f070008;

        public static final int edit_cut1=0x7f07000e;

        public static final int edit_cut2=0x7f07000f;

        public static final int edit_cut3=0x7f070010;

        public static final int edit_cut4=0x7f070011;

        public static final int edit_fx_normal=0x7f07000b;

        public static final int edit_fx_selected=0x7f07000c;

        public static final int edit_fx_text=0x7f07000d;

        public static final int progress_indicator=0x7f070003;

        public static final int ss_div=0x7f070016;

        public static final int ss_make_another_btn=0x7f070013;

        public static final int ss_share_btn=0x7f070012;

        public static final int ss_title1=0x7f070014;

        public static final int ss_title2=0x7f070015;

        public static final int startup_theme_window_background=0x7f070000;

        public static final int text_black=0x7f070002;

        public static final int theme_window_background=0x7f070001;

        public static final int white_text_normal=0x7f070004;

        public static final int white_text_pressed=0x7f070005;

    }
    public static final class dimen {
        public static final int horizontal_page_margin=0x7f090005;

        public static final int margin_huge=0x7f090004;

        public static final int margin_large=0x7f090003;

        public static final int margin_medium=0x7f090002;

        public static final int margin_small=0x7f090001;

        public static final int margin_tiny=0x7f090000;

        public static final int vertical_page_margin=0x7f090006;

    }
    public static final class drawable {
        public static final int ab_btn_background=0x7f020000;

        public static final int ab_btn_selector=0x7f020001;

        public static final int ab_btn_text_selector=0x7f020002;

        public static final int ab_btn_text_selector_dim=0x7f020003;

        public static final int ab_btn_text_selector_hi=0x7f020004;

        public static final int ab_img_btn_selector=0x7f020005;

        public static final int big_ok=0x7f020006;

        public static final int clipview_row_divider=0x7f020007;

        public static final int clipview_row_selector=0x7f020008;

        public static final int ic_ab_menu=0x7f020009;

        public static final int ic_back_arrow=0x7f02000a;

        public static final int ic_clip_rec=0x7f02000b;

        public static final int ic_launcher=0x7f02000c;

        public static final int ic_pause_rec=0x7f02000d;

        public static final int ic_rec=0x7f02000e;

        public static final int ic_resume_rec=0x7f02000f;

        public static final int ic_stop_rec=0x7f020010;

        public static final int ic_switch_camera=0x7f020011;

        public static final int ic_switch_camera_rec=0x7f020012;

        public static final int pause=0x7f020013;

        public static final int play=0x7f020014;

        public static final int play_pause_selector=0x7f020015;

        public static final int playagain=0x7f020016;

        public static final int playagain_sel=0x7f020017;

        public static final int playagain_selector=0x7f020018;

        public static final int record_btn_selector=0x7f020019;

        public static final int seek_thumb_normal=0x7f02001a;

        public static final int seek_thumb_pressed=0x7f02001b;

        public static final int splash_icon=0x7f02001c;

        public static final int thumb_pause=0x7f02001d;

        public static final int thumb_play=0x7f02001e;

        public static final int watermark=0x7f02001f;

        public static final int white_text_btn_color_selector=0x7f020020;

    }
    public static final class id {
        public static final int ab_actionMenu=0x7f0b000f;

        public static final int ab_albums=0x7f0b0030;

        public static final int ab_latestBtn=0x7f0b0009;

        public static final int ab_latestBtnBar=0x7f0b000a;

        public static final int ab_myClips=0x7f0b000d;

        public static final int ab_myClipsBtnBar=0x7f0b000e;

        public static final int ab_resetCuts=0x7f0b0019;

        public static final int ab_saveShare=0x7f0b001a;

        public static final int ab_title=0x7f0b0023;

        public static final int ab_top100Btn=0x7f0b000b;

        public static final int ab_top100BtnBar=0x7f0b000c;

        public static final int camera_view=0x7f0b001e;

        public static final int clip_view=0x7f0b001d;

        public static final int cv_bottomBar=0x7f0b0002;

        public static final int cv_captureBtn=0x7f0b0004;

        public static final int cv_listView=0x7f0b0006;

        public static final int cv_nocontentText=0x7f0b0008;

        public static final int cv_progressBar=0x7f0b0007;

        public static final int cv_switchCamBtn=0x7f0b0003;

        public static final int cv_videoProgress=0x7f0b0001;

        public static final int cv_videoView=0x7f0b0000;

        public static final int cv_viewRoot=0x7f0b0005;

        public static final int cvr_playPause=0x7f0b0012;

        public static final int cvr_progress=0x7f0b0015;

        public static final int cvr_rec2=0x7f0b0014;

        public static final int cvr_thumb=0x7f0b0011;

        public static final int cvr_title=0x7f0b0013;

        public static final int cvr_videoView=0x7f0b0010;

        public static final int fxl_fx=0x7f0b001b;

        public static final int main_viewFlipper=0x7f0b001c;

        public static final int pv_fxListView=0x7f0b0018;

        public static final int pv_playBtn=0x7f0b0017;

        public static final int pv_videoView=0x7f0b0016;

        public static final int saveshare_view=0x7f0b0020;

        public static final int sl_folder_subitem1=0x7f0b0031;

        public static final int ssv_makeAnother=0x7f0b0022;

        public static final int ssv_share=0x7f0b0021;

        public static final int uv_cancel=0x7f0b002e;

        public static final int uv_editTitle=0x7f0b002c;

        public static final int uv_playBtn=0x7f0b0027;

        public static final int uv_playPos=0x7f0b002a;

        public static final int uv_rangeBar=0x7f0b0028;

        public static final int uv_rangeMax=0x7f0b002b;

        public static final int uv_rangeMin=0x7f0b0029;

        public static final int uv_root=0x7f0b0025;

        public static final int uv_scroll=0x7f0b0024;

        public static final int uv_send=0x7f0b002f;

        public static final int uv_shareToOthers=0x7f0b002d;

        public static final int uv_videoSurface=0x7f0b0026;

        public static final int video_preview=0x7f0b001f;

    }
    public static final class layout {
        public static final int cameraview=0x7f030000;

        public static final int cameraview_ab=0x7f030001;

        public static final int clipview=0x7f030002;

        public static final int clipview_ab=0x7f030003;

        public static final int clipview_row=0x7f030004;

        public static final int editview=0x7f030005;

        public static final int editview_ab=0x7f030006;

        public static final int fxlist_row=0x7f030007;

        public static final int main=0x7f030008;

        public static final int saveshareview=0x7f030009;

        public static final int singletext_ab=0x7f03000a;

        public static final int startup=0x7f03000b;

        public static final int uploadview=0x7f03000c;

    }
    public static final class menu {
        public static final int clipview_menu=0x7f0a0000;

        public static final int clipview_menu_myvideos=0x7f0a0001;

        public static final int previewview_menu=0x7f0a0002;

        public static final int test_menu=0x7f0a0003;

    }
    public static final class raw {
        public static final int blit_bw_fs=0x7f050000;

        public static final int blit_color_fs=0x7f050001;

        public static final int blit_color_vs=0x7f050002;

        public static final int blit_ext_fs=0x7f050003;

        public static final int blit_ext_uyvy_fs=0x7f050004;

        public static final int blit_fs=0x7f050005;

        public static final int blit_vs=0x7f050006;

        public static final int lut3d_fs=0x7f050007;

        public static final int lut5b_1973=0x7f050008;

        public static final int lut5b_bomba=0x7f050009;

        public static final int progress_bar_fs=0x7f05000a;

        public static final int progress_bar_vs=0x7f05000b;

    }
    public static final class string {
        public static final int app_name=0x7f060000;

        public static final int parse_server_url=0x7f06001b;

        public static final int btn_albums=0x7f060004;

        public static final int btn_latest=0x7f060001;

        public static final int btn_myVideos=0x7f060003;

        public static final int btn_top100=0x7f060002;

        public static final int camera_open_failed=0x7f060009;

        public static final int edit_clear=0x7f06000c;

        public static final int edit_processing=0x7f06000a;

        public static final int edit_processing_cancel=0x7f06000b;

        public static final int edit_save=0x7f06000d;

        public static final int err_clip_has_no_audio=0x7f060007;

        public static final int err_clip_too_big=0x7f060008;

        public static final int err_download_failed=0x7f060005;

        public static final int err_no_videos=0x7f060006;

        public static final int share_btn=0x7f060011;

        public static final int share_makeAnother_btn=0x7f060012;

        public static final int share_media_extra=0x7f060015;

        public static final int share_media_subject=0x7f060014;

        public static final int share_media_title=0x7f060013;

        public static final int share_title=0x7f06000e;

        public static final int share_titleText1=0x7f06000f;

        public static final int share_titleText2=0x7f060010;

        public static final int upload_cancel=0x7f060018;

        public static final int upload_done=0x7f060019;

        public static final int upload_share=0x7f06001a;

        public static final int upload_subtitle=0x7f060017;

        public static final int upload_title=0x7f060016;

    }
    public static final class style {
        public static final int AppTheme=0x7f080007;

        public static final int RedubActionBar=0x7f080003;

        public static final int RedubActionBarSolid=0x7f080004;

        public static final int RedubTheme=0x7f080001;

        public static final int RedubThemeSolid=0x7f080002;

        public static final int StartupTheme=0x7f080000;

        public static final int Theme_Base=0x7f080005;

        public static final int Theme_Sample=0x7f080006;

    }
    public static final class styleable {
        public static final int[] HorizontalListView = {
            0x010100e0, 0x01010129, 0x010103a5, 0x7f010000
        };
        public static final int HorizontalListView_android_divider = 1;
        public static final int HorizontalListView_android_fadingEdgeLength = 0;
        public static final int HorizontalListView_android_requiresFadingEdge = 2;
        public static final int HorizontalListView_dividerWidth = 3;
    };
}
