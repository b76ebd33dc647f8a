/*
 * One form for manual verification by photo, whose content depends on the "type" extra. Type 0 is
 * the overseas degree, 1 house, 2 car and 3 inland degree. bindViews sets the title, tip and
 * example images for the type, and for degree types reveals the school and degree fields. Photos
 * come from PictureSelector through onActivityResult into imageFiles, and refreshImages rebuilds
 * the thumbnail row from that list. submit requires at least one image and calls the matching
 * UserApi upload. On success it closes the form.
 */
package me.jaldavan.ui.activity.self;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.component.picture.PictureSelector;
import me.jaldavan.component.picture.model.PictureConfig;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.other.SinglePhotoActivity;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ValidateUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.PickerDialog;
import me.jaldavan.widget.WheelPicker;
import me.jaldavan.widget.dialog.BottomListDialog;
import me.jaldavan.widget.filter.HalfWidthFilter;
import me.jaldavan.widget.filter.NormalizeFilter;
import me.jaldavan.widget.filter.SimplifyFilter;
import me.jaldavan.widget.font.EditText;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.toast.ToastManager;

public class EditArtificialAuthActivity extends BaseActivity {
  /**
   * Taken from the "type" extra, defaulting to 0; fixed for the activity's life and read by both
   * bindViews and submit.
   */
  private int authType;
  private UserApi authUploader;
  private int exampleResId = -1;
  private int exampleResId2 = -1;
  /**
   * -1 means no degree has been chosen yet; it becomes the picker's index on confirm and is sent
   * as-is to authDegree.
   */
  private int selectedDegreeIndex = -1;
  /**
   * Half the screen width after subtracting 40 dp of margins. For example, width 1080 with dp(40)
   * of 120 gives (1080 − 120) / 2 = 480.
   */
  private int itemWidth = (ViewUtils.getScreenWidthDefault() - DensityUtils.dp(40)) / 2;

  private TextView titleText;
  private TextView degreeInput;
  private TextView tipText;
  private ImageView exampleImage;
  private ImageView exampleImage2;
  private EditText schoolInput;
  private LinearLayout addImageLayout;
  private ViewGroup imageContainer;
  /**
   * The photos to upload, in display order; indices here must match the position captured by each
   * thumbnail's listeners.
   */
  private final ArrayList<File> imageFiles = new ArrayList<>();

  /**
   * Items after the first get a 10 dp left gap. The image frame is inset 11 dp from the top and
   * right, so the delete icon, aligned to the item's top-right corner, overlaps the frame's
   * corner.
   */
  private View createImageItem(String filePath, int position) {
    RelativeLayout itemContainer = new RelativeLayout(activity);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.MATCH_PARENT);
    if (position > 0) {
      layoutParams.leftMargin = DensityUtils.dp(10);
    }
    itemContainer.setLayoutParams(layoutParams);

    // image
    LinearLayout imageContainer = new LinearLayout(activity);
    int size = DensityUtils.dp(1);
    imageContainer.setPadding(size, size, size, size);
    imageContainer.setGravity(Gravity.CENTER);
    RelativeLayout.LayoutParams containerParams =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    containerParams.topMargin = containerParams.rightMargin = DensityUtils.dp(11);
    itemContainer.addView(imageContainer, containerParams);
    imageContainer.setBackgroundResource(R.drawable.bg_light_gray_stroke);

    ImageView image = new ImageView(activity);
    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    // Decodes a scaled bitmap bounded by 130 dp on each side instead of loading the full file.
    Bitmap bitmap = BitmapUtils.decodeScaled(filePath, DensityUtils.dp(130), DensityUtils.dp(130));
    image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    image.setImageBitmap(bitmap);
    imageContainer.addView(image, imageParams);

    // delete button
    ImageView delButton = new ImageView(activity);
    delButton.setImageResource(R.drawable.ic_auth_delete_img);
    RelativeLayout.LayoutParams delParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    delParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    itemContainer.addView(delButton, delParams);
    // The position is captured when the item is built; this stays correct because every change to
    // imageFiles rebuilds all items.
    delButton.setOnClickListener(v -> removeImage(position, v));
    itemContainer.setOnClickListener(v -> onImageItemClick(image, position, v));
    return itemContainer;
  }

  /**
   * The position is the chosen row of the image-source list. Row 0 uses select mode 3 and request
   * code 2; row 1 adds compress flag 2, uses select mode 2 and request code 1. Both cap
   * compression at 2000 by 2000, with camera and crop off.
   */
  private void openPicker(int position) {
    switch (position) {
      case 0:
        PictureSelector.open(this,
            new PictureConfig.Builder()
                .setCompressH(2000)
                .setCompressW(2000)
                .setShowCamera(false)
                .setEnableCrop(false)
                .setCompress(true)
                .setSelectMode(3)
                .build(),
            2);
        break;
      case 1:
        PictureSelector.open(this,
            new PictureConfig.Builder()
                .setCompressFlag(2)
                .setCompressH(2000)
                .setCompressW(2000)
                .setShowCamera(false)
                .setEnableCrop(false)
                .setCompress(true)
                .setSelectMode(2)
                .build(),
            1);
        break;
    }
  }

  public void viewExample(View v) {
    ViewUtils.disableClickTemporarily(v);
    SinglePhotoActivity.launch(this, null, exampleResId, (ImageView) v);
  }

  /**
   * Shows a picked file by path, passing -1 so no resource example is used.
   */
  public void viewExample(ImageView v, String path) {
    SinglePhotoActivity.launch(this, path, -1, v);
  }

  public void viewExample2(View v) {
    ViewUtils.disableClickTemporarily(v);
    SinglePhotoActivity.launch(this, null, exampleResId2, (ImageView) v);
  }

  /**
   * Removing shifts later indices down, which is why the row is rebuilt right away.
   */
  private void removeImage(int position, View v) {
    imageFiles.remove(position);
    refreshImages();
  }

  private void onImageItemClick(ImageView iv, int position, View v) {
    ViewUtils.disableClickTemporarily(v);
    String filePath = imageFiles.get(position).getAbsolutePath();
    viewExample(iv, filePath);
  }

  @Override protected int getLayoutId() {
    return R.layout.activity_edit_artificial_auth;
  }

  /**
   * Falls back to selectedIndex while currentIndex is negative. Example: before any pick, (-1, 0)
   * starts the wheel at 0; after picking 2, it starts at 2.
   */
  private void setPickerIndex(WheelPicker picker, int currentIndex, int selectedIndex) {
    picker.setInitIndex(currentIndex < 0 ? selectedIndex : currentIndex);
  }

  @Override protected void initData(Bundle savedInstanceState) {
    authType = getIntent().getIntExtra("type", 0);

    bindViews();
    authUploader = new UserApi(activity);
  }

  /**
   * Only the first returned item is kept, and the list is cleared first, so imageFiles holds at
   * most one file. If that item has no compressed path, the list ends empty and the add button
   * reappears.
   */
  private void handlePickResult(Intent data) {
    List<PictureMedia> images = PictureSelector.obtainResult(data);
    if (images.size() > 0) {
      imageFiles.clear();

      PictureMedia media = images.get(0);
      if (media.getCompressPath() != null) {
        imageFiles.add(new File(media.getCompressPath()));
      }

      refreshImages();
    }
  }

  /**
   * Both picker request codes share one handler; cancelled or failed picks are ignored.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case 1:
        case 2:
          handlePickResult(data);
          break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  public void onClickDegree(View v) {
    showDialog(2);
  }

  /**
   * Dialogs shown with showDialog are created once per id and then reused by Activity, so the
   * wheel's starting index is set only on the first creation; afterwards the reused picker keeps
   * its own position.
   */
  @Override protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 1:
        final BottomListDialog dialog = new BottomListDialog(activity);
        dialog.setItems(getResources().getStringArray(R.array.select_img_source));
        dialog.setItemClickListener(this::openPicker);
        return dialog;
      case 2:
        final WheelPicker picker = new WheelPicker(this);
        picker.setValues(UserDataUtils.getDegreeList());
        picker.setCyclic(false);
        setPickerIndex(picker, selectedDegreeIndex, 0);
        PickerDialog dialog2 = new PickerDialog(this) {
          @Override protected void onConfirm(PickerDialog dialog) {
            super.onConfirm(dialog);
            // Stores the wheel's index only on confirm; dismissing leaves the earlier choice.
            selectedDegreeIndex = picker.getCurrentIndex();
            refreshDegreeText();
          }
        };
        dialog2.setPicker(picker);
        return dialog2;
    }
    return super.onCreateDialog(id);
  }

  @Override protected boolean isSwipeBackEnabled() {
    return true;
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
    enterFromLeft();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
  }

  private void bindViews() {
    titleText = (TextView) findViewById(R.id.tv_title);
    tipText = (TextView) findViewById(R.id.tv_tip);
    exampleImage = (ImageView) findViewById(R.id.iv_example);
    exampleImage2 = (ImageView) findViewById(R.id.iv_example2);
    View submitButton = findViewById(R.id.submit);
    ViewUtils.setSelectableBackground(submitButton, true);
    ViewUtils.setDefaultTouchFeedback(submitButton);

    // The switch edits these layout params in place; they are applied back to the views after it.
    ViewGroup.LayoutParams lp = exampleImage.getLayoutParams();
    ViewGroup.LayoutParams lp2 = exampleImage2.getLayoutParams();
    int titleId = -1;
    int tipId = -1;
    switch (authType) {
      case 1:
        titleId = R.string.title_house_auth;
        tipId = R.string.house_auth_tip;
        exampleResId = R.drawable.example_house;
        lp.width = DensityUtils.dp(100);
        lp.height = DensityUtils.dp(73);
        break;
      case 2:
        titleId = R.string.title_car_auth;
        tipId = R.string.car_auth_tip;
        exampleResId = R.drawable.example_car;
        lp.width = DensityUtils.dp(100);
        lp.height = DensityUtils.dp(65);
        break;
      case 0:
        titleId = R.string.degree_subtitle_overseas;
        tipId = R.string.degree_overseas_tip;
        exampleResId = R.drawable.example_overseas_degree;
        lp.width = DensityUtils.dp(100);
        lp.height = DensityUtils.dp(130);
        // Degree types also need the school and degree fields, which stay hidden for house and
        // car.
        addDegreeFields();
        break;
      case 3:
        titleId = R.string.degree_subtitle_inland;
        tipId = R.string.degree_inland_tip;
        exampleResId = R.drawable.example_inland_degree;
        exampleResId2 = R.drawable.example_xuexin_degree;
        lp.width = DensityUtils.dp(100);
        lp.height = DensityUtils.dp(72);
        lp2.width = DensityUtils.dp(100);
        lp2.height = DensityUtils.dp(68);
        addDegreeFields();
        break;
    }
    titleText.setText(titleId);
    tipText.setText(tipId);
    exampleImage.setImageResource(exampleResId);
    exampleImage.setLayoutParams(lp);

    // Only type 3 sets a second example, so the second image remains hidden for the other types.
    if (exampleResId2 != -1) {
      exampleImage2.setVisibility(View.VISIBLE);
      exampleImage2.setImageResource(exampleResId2);
      exampleImage2.setLayoutParams(lp2);
    }

    imageContainer = (ViewGroup) findViewById(R.id.layout_imgs);
    // The add button must exist before refreshImages, which places it in the row.
    createAddButton();
    refreshImages();
  }

  /**
   * schoolInput and degreeInput are assigned only here, so they stay null for house and car;
   * refreshDegreeText and submit rely on that.
   */
  private void addDegreeFields() {
    findViewById(R.id.layout_degree).setVisibility(View.VISIBLE);
    findViewById(R.id.layout_school).setVisibility(View.VISIBLE);
    schoolInput = (EditText) findViewById(R.id.et_school);
    degreeInput = (TextView) findViewById(R.id.tv_degree);
    // School text passes through three input filters in the order added.
    schoolInput.addInputFilter(new HalfWidthFilter());
    schoolInput.addInputFilter(new SimplifyFilter());
    schoolInput.addInputFilter(new NormalizeFilter());
  }

  /**
   * Built once and reused; refreshImages re-adds it to the row when no image is shown.
   */
  private void createAddButton() {
    addImageLayout = new LinearLayout(activity);
    TextView add = new TextView(activity);
    add.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_auth_add_img, 0, 0);
    add.setText("添加");
    add.setGravity(Gravity.CENTER);
    add.setBackgroundResource(R.drawable.bg_light_gray_stroke);
    add.setOnClickListener(this::onAddImageClick);

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    lp.rightMargin = DensityUtils.dp(11);
    lp.topMargin = DensityUtils.dp(11);
    lp.bottomMargin = DensityUtils.dp(0);
    addImageLayout.addView(add, lp);
  }

  /**
   * Clearing every child first also detaches addImageLayout, which must have no parent before it
   * can be added again. The add button appears only when no thumbnail was added; null files are
   * skipped.
   */
  private void refreshImages() {
    if (imageContainer == null) return;

    imageContainer.removeAllViews();
    for (int i = 0; i < imageFiles.size(); i++) {
      File file = imageFiles.get(i);
      if (file == null) continue;
      View imgView = createImageItem(file.getAbsolutePath(), i);
      imageContainer.addView(imgView);
    }

    if (imageContainer.getChildCount() == 0) {
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.MATCH_PARENT);
      if (imageContainer.getChildCount() == 1) {
        lp.leftMargin = DensityUtils.dp(10);
      }
      imageContainer.addView(addImageLayout, lp);
    }
  }

  private void refreshDegreeText() {
    if (degreeInput == null) return;

    // A chosen degree shows its name and drops the field's compound drawables; no choice shows
    // empty text.
    if (selectedDegreeIndex >= 0) {
      degreeInput.setText(UserDataUtils.getDegreeName(selectedDegreeIndex));
      degreeInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    } else {
      degreeInput.setText("");
    }
  }

  private void onAddImageClick(View v) {
    showDialog(1);
  }

  public void submit(View v) {
    ViewUtils.disableClickTemporarily(v);

    // At least one photo is required for every type.
    int size = imageFiles.size();
    if (size < 1) {
      ToastManager.showErrorRes(R.string.toast_auth_img_null);
      return;
    }

    ApiTask task = null;
    switch (authType) {
      case 1: // 房产
        task = authUploader.authHouse(imageFiles);
        break;
      case 2: // 车
        task = authUploader.authVehicle(imageFiles);
        break;
      case 3:
      case 0:
        // Types 3 and 0 also need a school and a valid degree choice; the last authDegree argument
        // is true only for type 0, the overseas form.
        String school = schoolInput.getText().toString().trim();
        if (! ValidateUtils.validateDegree(selectedDegreeIndex, school)) return;
        task = authUploader.authDegree(imageFiles, school,
            selectedDegreeIndex, authType == 0);
    }

    // A type outside 0–3 builds no task and sends nothing.
    if (task == null) return;
    task.startWithListener(new DefaultTaskListener() {
      @Override public void onSuccess(ApiResult result) {
        // Closes the form first, then shows the success toast.
        onBackPressed();
        ToastManager.showRes(R.string.toast_auth_upload_success);
        super.onSuccess(result);
      }

      @Override public void onFinish(ApiTask task) {
        super.onFinish(task);
        // The task is tracked in requestTasks while running and removed once it finishes.
        requestTasks.remove(task);
      }
    });
    requestTasks.add(task);
  }
}
