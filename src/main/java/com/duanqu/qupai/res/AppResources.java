/*
 * Holds int resource ids for animations, animators, attributes, dimensions, drawables, ids,
 * layouts, strings and styles, grouped in nested classes, plus Styleable arrays whose index
 * constants give each attribute's position. The int fields are compile-time constants, so Java
 * copies their values into calling code when it compiles; after a value changes, code that reads
 * it must be recompiled to see the new number. The Styleable arrays repeat several AttrRes2
 * values, so a change to one of those must also be made in the matching array entries.
 */
package com.duanqu.qupai.res;

public final class AppResources {

  private AppResources() {
    // avoid instance
  }

  /**
   * Animation resource ids as plain ints; nothing here ties a name to its resource, so each value
   * stays right only while it equals the id that resource is given.
   */
  public static final class AnimRes2 {

    private AnimRes2() {
      // avoid instance
    }

    public final static int activity_close_qupai_exit = 0x7f01000c;
    public final static int translate_qupai_down = 0x7f010033;
    public final static int translate_qupai_up = 0x7f010034;
  }

  /**
   * Two animator ids named for the focus area's start and stop; swapping the values would swap
   * which animator each name selects.
   */
  public static final class AnimatorRes {

    private AnimatorRes() {
      // avoid instance
    }

    public final static int focus_area_focus_qupai_start = 0x7f020004;
    public final static int focus_area_focus_qupai_stop = 0x7f020005;
  }

  /**
   * Attribute ids; several also appear as entries in the Styleable arrays below, e.g.
   * progressColor 0x7f040132 is CircleProgressBar entry 2, so a value changed here must change
   * there too or an indexed read fetches another attribute.
   */
  public static final class AttrRes2 {

    private AttrRes2() {
      // avoid instance
    }

    /**
     * backgroundHeight, backgroundWidth, progressColor, progressThickness and progressWidth make
     * up Styleable.CircleProgressBar, at indexes 0 to 4 in ascending value order.
     */
    public final static int backgroundHeight = 0x7f040037;
    public final static int backgroundWidth = 0x7f04003c;
    /**
     * Also entry 3 of Styleable.AlertDialog, read through AlertDialog_horizontalProgressLayout.
     */
    public final static int horizontalProgressLayout = 0x7f0400b3;
    /**
     * keepAspectRatio, weightHeight and weightWidth fill Styleable.WeightLayout in that order, at
     * indexes 0 to 2.
     */
    public final static int keepAspectRatio = 0x7f0400c4;
    /**
     * Also the last entry, index 7, of Styleable.FrameLayout_Layout.
     */
    public final static int layout_reference = 0x7f0400f9;
    /**
     * layout_weightX and layout_weightY fill Styleable.WeightLayout_Layout at indexes 0 and 1.
     */
    public final static int layout_weightX = 0x7f0400fa;
    public final static int layout_weightY = 0x7f0400fb;
    public final static int progressColor = 0x7f040132;
    /**
     * Also entry 7 of Styleable.AlertDialog, read through AlertDialog_progressLayout.
     */
    public final static int progressLayout = 0x7f040133;
    public final static int progressThickness = 0x7f040134;
    public final static int progressWidth = 0x7f040135;
    public final static int qupaiRecorderTimelineClip = 0x7f04014a;
    /**
     * Its value is lower than qupai_originalWidth's, matching the qupai_AspectRatioLayout array,
     * where height sits at index 0 and width at index 1.
     */
    public final static int qupai_originalHeight = 0x7f040148;
    public final static int qupai_originalWidth = 0x7f040149;
    public final static int weightHeight = 0x7f0401c7;
    public final static int weightWidth = 0x7f0401c8;
  }

  /**
   * Dimension resource ids; the recorder action bar and timeline each come as a long and a short
   * variant with its own id.
   */
  public static final class DimenRes {

    private DimenRes() {
      // avoid instance
    }

    public final static int capture_margin = 0x7f07004d;
    public final static int powered_margin = 0x7f07007c;
    public final static int qupai_action_bar_size_recorder_long = 0x7f07007d;
    public final static int qupai_action_bar_size_recorder_short = 0x7f07007e;
    public final static int qupai_timeline_size_recorder_long = 0x7f07007f;
    public final static int qupai_timeline_size_recorder_short = 0x7f070080;
  }

  /**
   * Drawable ids; several buttons come as a main id plus state variants with their own ids, e.g.
   * btn_qupai_camera_capture with _disabled, _normal and _pressed.
   */
  public static final class DrawableRes2 {

    private DrawableRes2() {
      // avoid instance
    }

    public final static int balloon_qupai_tip_anchor_top = 0x7f080053;
    public final static int balloon_tip_anchor_qupai_bottom = 0x7f080054;
    public final static int btn_qupai_camera_capture = 0x7f0800d1;
    public final static int btn_qupai_camera_capture_disabled = 0x7f0800d2;
    public final static int btn_qupai_camera_capture_normal = 0x7f0800d3;
    public final static int btn_qupai_camera_capture_pressed = 0x7f0800d4;
    public final static int btn_qupai_camera_switch_facing = 0x7f0800d5;
    public final static int btn_qupai_camera_switch_facing_disabled = 0x7f0800d6;
    public final static int btn_qupai_camera_switch_facing_normal = 0x7f0800d7;
    public final static int btn_qupai_camera_switch_facing_pressed = 0x7f0800d8;
    public final static int btn_qupai_cancel_cross = 0x7f0800d9;
    public final static int btn_qupai_cancel_cross_normal = 0x7f0800da;
    public final static int btn_qupai_cancel_cross_pressed = 0x7f0800db;
    public final static int btn_qupai_clip_delete_last = 0x7f0800dc;
    public final static int btn_qupai_clip_delete_last_checked = 0x7f0800dd;
    public final static int btn_qupai_clip_delete_last_disabled = 0x7f0800de;
    public final static int btn_qupai_clip_delete_last_normal = 0x7f0800df;
    public final static int btn_qupai_sdk_arrow_left = 0x7f0800e0;
    public final static int btn_qupai_toggle_beauty_skin_disabled = 0x7f0800e1;
    public final static int btn_qupai_toggle_beauty_skin_off = 0x7f0800e2;
    public final static int ic_qupai_camera_zoom = 0x7f0801fb;
    public final static int progress_qupai_circle = 0x7f080258;
    public final static int progress_recorder_qupai_content = 0x7f080259;
    /**
     * Fields here are not in ascending value order (0x7f080262 comes before 0x7f080260); only each
     * value matters, not the order the fields are written in.
     */
    public final static int recorder_qupai_time_balloon_tip_bg_left = 0x7f080262;
    public final static int recorder_qupai_time_balloon_tip_bg_right = 0x7f080263;
    public final static int qupai_camera_focus_area = 0x7f080260;
    public final static int qupai_camera_zoom_indicator_bg = 0x7f080261;
    public final static int theme_default_btn_qupai_flash_light = 0x7f08026b;
    public final static int theme_default_btn_qupai_flash_light_off = 0x7f08026c;
    public final static int theme_default_btn_qupai_flash_light_on = 0x7f08026d;
    public final static int theme_default_btn_qupai_record_next_step_tick = 0x7f08026e;
    public final static int theme_default_btn_qupai_record_next_step_tick_disabled = 0x7f08026f;
    public final static int theme_default_btn_qupai_record_next_step_tick_normal = 0x7f080270;
    public final static int theme_default_btn_qupai_toggle_beauty_skin = 0x7f080271;
    public final static int theme_default_btn_qupai_toggle_beauty_skin_on = 0x7f080272;
    public final static int theme_default_qupai_recorder_timeline_clip = 0x7f080273;
    public final static int toast_background_qupai_shape = 0x7f080274;

  }

  /**
   * Id constants in ascending value order with no value repeated; a new id must not reuse one of
   * these numbers, or two names would match the same item.
   */
  public static final class IdRes2 {

    private IdRes2() {
      // avoid instance
    }

    public final static int action_bar = 0x7f09000a;
    public final static int anchor = 0x7f090024;
    public final static int beautyBtn = 0x7f09002b;
    public final static int beautyTips = 0x7f09002c;
    public final static int bottom = 0x7f090031;
    public final static int btn_capture = 0x7f090044;
    public final static int btn_delete_last_clip = 0x7f090050;
    public final static int btn_gallery = 0x7f090056;
    public final static int btn_save = 0x7f090079;
    public final static int btn_self_timer = 0x7f09007e;
    public final static int btn_switch_camera = 0x7f09008c;
    public final static int camera_curtain_down = 0x7f09009c;
    public final static int camera_curtain_up = 0x7f09009d;
    public final static int camera_focus_area = 0x7f09009e;
    public final static int camera_frame = 0x7f09009f;
    public final static int camera_surface2 = 0x7f0900a0;
    public final static int camera_zoom_indicator = 0x7f0900a1;
    public final static int center = 0x7f0900a3;
    public final static int center_horizontal = 0x7f0900ac;
    public final static int center_vertical = 0x7f0900ae;
    public final static int clip_list = 0x7f0900c3;
    public final static int closeBtn = 0x7f0900c6;
    public final static int flashLight = 0x7f090111;
    public final static int layout_capture = 0x7f0901a8;
    public final static int left = 0x7f0901e3;
    public final static int min_capture_duration_spacer = 0x7f090202;
    public final static int nextBtn = 0x7f090209;
    public final static int process = 0x7f090225;
    public final static int qupai_event_record_abandon = 0x7f09022c;
    public final static int qupai_event_record_autonext = 0x7f09022d;
    public final static int qupai_event_record_manualnext = 0x7f09022e;
    public final static int qupai_event_record_max = 0x7f09022f;
    public final static int qupai_event_record_min_tutorial = 0x7f090230;
    public final static int qupai_event_record_quit = 0x7f090231;
    public final static int qupai_event_record_retake = 0x7f090232;
    public final static int qupai_event_sdk_encode_finish = 0x7f090233;
    public final static int qupai_event_sdk_record_finish = 0x7f090234;
    public final static int qupai_event_sdk_record_start = 0x7f090235;
    public final static int qupai_event_sdk_start = 0x7f090236;
    public final static int record_timeline = 0x7f090252;
    public final static int renderProgress = 0x7f090256;
    public final static int renderText = 0x7f090257;
    public final static int right = 0x7f090266;
    public final static int skinSeekBar = 0x7f090291;
    public final static int skinlevel = 0x7f090292;
    public final static int skinprocess = 0x7f090293;
    public final static int timeline_time_layout = 0x7f0902c0;
    public final static int timeline_underlay = 0x7f0902c1;
    public final static int tip_before_start = 0x7f0902c3;
    public final static int tip_progress = 0x7f0902c4;
    public final static int tip_recording_continue = 0x7f0902c5;
    public final static int top = 0x7f0902d7;
    public final static int view_root = 0x7f090372;
  }

  /**
   * Layout resource ids, five in all, one per layout name.
   */
  public static final class LayoutRes2 {

    private LayoutRes2() {
      // avoid instance
    }

    public final static int activity_qupai_render_progress = 0x7f0b0056;
    public final static int activity_qupai_video = 0x7f0b0057;
    public final static int coach_mark_qupai_recorder = 0x7f0b006c;
    public final static int fragment_qupai_video_recorder = 0x7f0b0099;
    public final static int qupai_common_overlay_manager_fragment = 0x7f0b00df;
  }

  /**
   * Only int ids are held here, no string text; a resource lookup turns each id into its text.
   */
  public static final class StringRes2 {

    private StringRes2() {
      // avoid instance
    }

    public final static int powered_text = 0x7f0d0145;
    public final static int qupai_beautyskin_close = 0x7f0d0147;
    public final static int qupai_beautyskin_open = 0x7f0d0148;
    public final static int qupai_camera_zoom_indicator = 0x7f0d0149;
    public final static int qupai_dlg_button_cancel = 0x7f0d014a;
    public final static int qupai_dlg_button_confirm = 0x7f0d014b;
    public final static int qupai_dlg_record_abandon_message = 0x7f0d014c;
    public final static int qupai_dlg_record_abandon_quit = 0x7f0d014d;
    public final static int qupai_dlg_record_abandon_reset = 0x7f0d014e;
    public final static int qupai_message_camera_acquisition_failure = 0x7f0d014f;
    public final static int qupai_message_no_memory_failure = 0x7f0d0150;
    public final static int qupai_no_sdcard_exit = 0x7f0d0151;
    public final static int qupai_recorder_timeline_time_format = 0x7f0d0152;
    public final static int qupai_simple_workspace_dir = 0x7f0d0153;
    public final static int qupai_video_recorder_tip_before_start_1 = 0x7f0d0154;
    public final static int qupai_video_recorder_tip_progress_1 = 0x7f0d0155;
    public final static int qupai_video_recorder_tip_recording_continue = 0x7f0d0156;
  }

  /**
   * Style and theme ids; families such as Qupai_Text_Recorder_BalloonTip come with size variants
   * (_Large, _Medium, _Mediumless, _Small), each its own id.
   */
  public static final class StyleRes {

    private StyleRes() {
      // avoid instance
    }

    public final static int ProgressBar_Qupai_Render = 0x7f0e00b2;
    public final static int Qupai_ActivityNoAnimation = 0x7f0e00bc;
    public final static int Qupai_Text_BalloonTip = 0x7f0e00bd;
    public final static int Qupai_Text_BalloonTip_Large = 0x7f0e00be;
    public final static int Qupai_Text_BalloonTip_Medium = 0x7f0e00bf;
    public final static int Qupai_Text_Recorder_BalloonTip = 0x7f0e00c0;
    public final static int Qupai_Text_Recorder_BalloonTip_Large = 0x7f0e00c1;
    public final static int Qupai_Text_Recorder_BalloonTip_Medium = 0x7f0e00c2;
    public final static int Qupai_Text_Recorder_BalloonTip_Mediumless = 0x7f0e00c3;
    public final static int Qupai_Text_Recorder_BalloonTip_Small = 0x7f0e00c4;
    public final static int Theme_Dialog_Overlay = 0x7f0e0121;
    public final static int Theme_Dialog_Overlay_Fullscreen = 0x7f0e0122;
    public final static int Theme_Qupai_Dialog_RenderProgress_Alipay = 0x7f0e0123;
    public final static int Theme_Qupai_Video = 0x7f0e0124;
    public final static int Theme_Qupai_Video_Default = 0x7f0e0125;
    public final static int Theme_RenderProgress = 0x7f0e0126;
    public final static int Widget_AbsHListView = 0x7f0e0135;
    public final static int Widget_ActionButton_Qupai_Recorder = 0x7f0e0136;
    public final static int Widget_HListView = 0x7f0e0181;
  }

  /**
   * Each int[] lists attribute ids for the group it names, and the int constants after it, named
   * array_attribute, are positions in that array, e.g. CircleProgressBar_progressWidth = 4 picks
   * 0x7f040135. Entries run in ascending value order, so inserting one shifts every later position
   * and those constants must be renumbered with it.
   */
  public static final class Styleable {

    private Styleable() {
      // avoid instance
    }

    /**
     * Of its ten entries only indexes 3 and 7 match AttrRes2 fields (horizontalProgressLayout,
     * progressLayout); the rest have no named constant in this file.
     */
    public final static int[] AlertDialog = { 0x010100f2, 0x7f04004a, 0x7f04004b, 0x7f0400b3, 0x7f040101, 0x7f040102, 0x7f04011c, 0x7f040133, 0x7f04016a, 0x7f04016b, };
    /**
     * Indexes run 0 to 9 with no gaps, one per entry of the array above.
     */
    public final static int AlertDialog_android_layout = 0;
    public final static int AlertDialog_buttonIconDimen = 1;
    public final static int AlertDialog_buttonPanelSideLayout = 2;
    public final static int AlertDialog_horizontalProgressLayout = 3;
    public final static int AlertDialog_listItemLayout = 4;
    public final static int AlertDialog_listLayout = 5;
    public final static int AlertDialog_multiChoiceItemLayout = 6;
    public final static int AlertDialog_progressLayout = 7;
    public final static int AlertDialog_showTitle = 8;
    public final static int AlertDialog_singleChoiceItemLayout = 9;

    public final static int[] CircleProgressBar = { 0x7f040037, 0x7f04003c, 0x7f040132, 0x7f040134, 0x7f040135, };
    /**
     * Reading index 1 yields 0x7f04003c, the same int as AttrRes2.backgroundWidth.
     */
    public final static int CircleProgressBar_backgroundHeight = 0;
    public final static int CircleProgressBar_backgroundWidth = 1;
    public final static int CircleProgressBar_progressColor = 2;
    public final static int CircleProgressBar_progressThickness = 3;
    public final static int CircleProgressBar_progressWidth = 4;

    /**
     * The first seven entries equal those of qupai_AspectRatioLayout_Layout, and index 7 adds
     * layout_reference; the 0x0101 entries have no constant in AttrRes2.
     */
    public final static int[] FrameLayout_Layout = { 0x010100b3, 0x010100f4, 0x010100f5, 0x010100f7, 0x010100f8, 0x010100f9, 0x010100fa, 0x7f0400f9, };
    public final static int FrameLayout_Layout_android_layout_gravity = 0;
    /**
     * The modifier order "public static final" versus "public final static" makes no difference.
     */
    public static final int FrameLayout_Layout_android_layout_width = 1;
    public static final int FrameLayout_Layout_android_layout_height = 2;
    public static final int FrameLayout_Layout_android_layout_marginLeft = 3;
    public static final int FrameLayout_Layout_android_layout_marginTop = 4;
    public static final int FrameLayout_Layout_android_layout_marginRight = 5;
    public static final int FrameLayout_Layout_android_layout_marginBottom = 6;
    public final static int FrameLayout_Layout_layout_reference = 7;

    public final static int[] WeightLayout = { 0x7f0400c4, 0x7f0401c7, 0x7f0401c8, };
    /**
     * keepAspectRatio 0x7f0400c4 is the lowest value, so it takes index 0 ahead of the two weight
     * attributes.
     */
    public final static int WeightLayout_keepAspectRatio = 0;
    public final static int WeightLayout_weightHeight = 1;
    public final static int WeightLayout_weightWidth = 2;

    /**
     * Holds only the AttrRes2 values of layout_weightX and layout_weightY.
     */
    public final static int[] WeightLayout_Layout = { 0x7f0400fa, 0x7f0400fb, };
    public final static int WeightLayout_Layout_layout_weightX = 0;
    public final static int WeightLayout_Layout_layout_weightY = 1;

    /**
     * Height comes before width here, index 0 then 1, in ascending value order; reading index 0
     * expecting width would return the height attribute.
     */
    public final static int[] qupai_AspectRatioLayout = { 0x7f040148, 0x7f040149, };
    public final static int qupai_AspectRatioLayout_qupai_originalHeight = 0;
    public final static int qupai_AspectRatioLayout_qupai_originalWidth = 1;

    /**
     * Same seven entries and indexes as the start of FrameLayout_Layout, without layout_reference,
     * so indexes 0 to 6 mean the same in both.
     */
    public final static int[] qupai_AspectRatioLayout_Layout = { 0x010100b3, 0x010100f4, 0x010100f5, 0x010100f7, 0x010100f8, 0x010100f9, 0x010100fa, };
    public final static int qupai_AspectRatioLayout_Layout_android_layout_gravity = 0;
    public static final int qupai_AspectRatioLayout_Layout_android_layout_width = 1;
    public static final int qupai_AspectRatioLayout_Layout_android_layout_height = 2;
    public static final int qupai_AspectRatioLayout_Layout_android_layout_marginLeft = 3;
    public static final int qupai_AspectRatioLayout_Layout_android_layout_marginTop = 4;
    public static final int qupai_AspectRatioLayout_Layout_android_layout_marginRight = 5;
    public static final int qupai_AspectRatioLayout_Layout_android_layout_marginBottom = 6;
  }
}
