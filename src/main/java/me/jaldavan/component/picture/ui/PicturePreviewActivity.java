/*
 * Full-screen pager for previewing media and changing the selection. initData shows the images of
 * AlbumHolder's current folder, or the selection itself when the "preview_select" extra is true or
 * no folder is set; it then clamps the start position and builds the pager. Toggling the check box
 * adds or removes the current page's media in the shared selectedMedias list, enforcing the
 * maximum count and renumbering. It then updates the OK button and schedules an EventBus refresh
 * event carrying the list. Tapping a page slides the title and select bars out or back in with a
 * ValueAnimator.
 */
package me.jaldavan.component.picture.ui;

import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.jaldavan.R;
import me.jaldavan.component.picture.adapter.PicturePreviewAdapter;
import me.jaldavan.component.picture.loader.AlbumHolder;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.component.picture.model.PictureMediaFolder;
import me.jaldavan.model.event.PayloadEvent;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StatusBarUtils;
import me.jaldavan.util.helper.AnimationInflater;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.toast.ToastManager;

import org.greenrobot.eventbus.EventBus;

public class PicturePreviewActivity extends BaseActivity2 implements View.OnClickListener
{

    private ViewPager viewPager;
    private View titleBar;
    private View selectBar;
    private TextView imageNumView;
    private TextView checkBox;
    private TextView titleView;
    private TextView okView;
    private View okLayout;

    private PicturePreviewAdapter previewAdapter;
    private int currentPosition;
    private List<PictureMedia> previewMedias = new ArrayList<>();
    /**
     * One animator field is kept across taps: toggleBars reads it to continue from a running
     * animation, and onPause ends it.
     */
    ValueAnimator slideAnimator;

    private void applySlideProgress(ValueAnimator animation)
    {
        // Progress runs from 0, bars fully visible, to 1, where each bar has moved by its own
        // height off its edge: the title bar up and the select bar down.
        float progress = (Float) animation.getAnimatedValue();

        titleBar.setTranslationY(-titleBar.getHeight() * progress);
        selectBar.setTranslationY(selectBar.getHeight() * progress);
    }

    private void onPreviewTouch(View view, float x, float y)
    {
        toggleBars();
    }

    /**
     * 初始化照片预览适配器
     */
    private void setupPager()
    {
        // Shown 1-based: position 2 of 10 media reads "3/10".
        titleView.setText(currentPosition + 1 + "/" + previewMedias.size());
        previewAdapter = new PicturePreviewAdapter(viewPager, this, previewMedias);
        previewAdapter.setCurrentPosition(currentPosition);
        viewPager.setAdapter(previewAdapter);
        viewPager.setCurrentItem(currentPosition);
        viewPager.setPageMargin(DensityUtils.dpToPx(20f));

        // The base class sets checkDrawableRes only in number mode.
        checkBox.setBackgroundResource(checkDrawableRes);
        updateOkButton(false);
        refreshCheckState(currentPosition);

        // In number mode the text set here is replaced at once by updateCheckNum, which clears it
        // and shows the number only if the media is selected.
        if (config.isCheckNumMode())
        {
            PictureMedia media = previewMedias.get(currentPosition);
            checkBox.setText(String.format(Locale.getDefault(), "%d", media.getNum()));
            updateCheckNum(media);
        }

        previewAdapter.setOnViewTapListener(this::onPreviewTouch);
    }

    /**
     * Finds the selected entry with the same path as the given media, copies its number onto the
     * media and shows it; if no entry matches, the box text stays empty. Matching by path lets a
     * folder image take the number of a different object for the same file. Does nothing outside
     * number mode.
     */
    private void updateCheckNum(PictureMedia currentMedia)
    {
        if (config.isCheckNumMode())
        {
            checkBox.setText("");
            for (PictureMedia newCheck : selectedMedias)
            {
                if (newCheck.getPath().equals(currentMedia.getPath()))
                {
                    currentMedia.setNum(newCheck.getNum());
                    checkBox.setText(String.valueOf(currentMedia.getNum()));
                }
            }
        }
    }

    /**
     * Assigns 1..n in list order, so after removing the second of three selections the remaining
     * two become 1 and 2.
     */
    private void renumberSelected()
    {
        int size = selectedMedias.size();
        for (int i = 0; i < size; i++)
        {
            PictureMedia folderMedia = selectedMedias.get(i);
            folderMedia.setNum(i + 1);
        }
    }


    /**
     * The position must lie within previewMedias. The box state comes from a path match, not from
     * object identity.
     */
    public void refreshCheckState(int position)
    {
        PictureMedia media = previewMedias.get(position);
        checkBox.setSelected(isMediaSelected(media));
    }

    /**
     * 更新按钮
     *
     * @param postRefresh 是否延迟发送刷新事件
     */
    public void updateOkButton(boolean postRefresh)
    {
        boolean hasSelected = selectedMedias.size() != 0;
        if (hasSelected)
        {
            okView.setEnabled(true);
            okLayout.setEnabled(true);
            okView.setAlpha(1f);
            imageNumView.setVisibility(View.VISIBLE);
            imageNumView.setText(String.format(Locale.getDefault(), "(%d)", selectedMedias.size()));
            okView.setText(config.getBtnText());
        } else
        {
            okView.setEnabled(false);
            okLayout.setEnabled(false);
            okView.setAlpha(0.5f);
            imageNumView.setVisibility(View.GONE);
            okView.setText("请选择");
        }

        // With postRefresh set, the refresh event is scheduled through ThreadUtils with a delay of
        // 100 instead of being posted at once.
        if (postRefresh)
        {
            ThreadUtils.runOnMainThread(this::postRefreshEvent, 100);
        }
    }

    public boolean isMediaSelected(PictureMedia media)
    {
        for (PictureMedia check : selectedMedias)
        {
            if (check.getPath().equals(media.getPath()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_picture_image_preview;
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        titleBar = findViewById(R.id.title_bar);
        selectBar = findViewById(R.id.select_bar_layout);
        viewPager = (ViewPager) findViewById(R.id.preview_pager);
        checkBox = (TextView) findViewById(R.id.check);
        okView = (TextView) findViewById(R.id.tv_ok);
        okLayout = findViewById(R.id.id_ll_ok);
        okLayout.setOnClickListener(this);
        imageNumView = (TextView) findViewById(R.id.tv_img_num);
        titleView = (TextView) findViewById(R.id.tv_title);
        // Start page from the caller, default 0; it is clamped once the media list is known.
        currentPosition = getIntent().getIntExtra("position", 0);

        PictureMediaFolder currentFolder = AlbumHolder.getInstance().getCurrentFolder();
        // Previews the whole current folder unless the caller asked to preview only the selection;
        // with no current folder the selection is used either way.
        if (currentFolder != null && !getIntent().getBooleanExtra("preview_select", false))
        {
            previewMedias.addAll(currentFolder.getImages());
        } else
        {
            previewMedias.addAll(selectedMedias);
        }

        // With nothing to show, setup stops here: no pager, no check-box listener and no page
        // listener are installed.
        if (previewMedias == null || previewMedias.isEmpty())
        {
            return;
        }
        // An out-of-range position, such as 12 for 10 media, falls back to the first page.
        if (currentPosition < 0 || currentPosition >= previewMedias.size())
        {
            currentPosition = 0;
        }
        setupPager();

        findViewById(R.id.ll_check).setOnClickListener(this);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                titleView.setText(position + 1 + "/" + previewMedias.size());
                if (config.isCheckNumMode())
                {
                    PictureMedia media = previewMedias.get(position);
                    // As in setupPager, updateCheckNum overwrites this text right after.
                    checkBox.setText(String.format(Locale.getDefault(), "(%d)", media.getNum()));
                    updateCheckNum(media);
                }
                refreshCheckState(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // 分发触摸事件时出现的RuntimeException直接忽略
        boolean result = true;
        try
        {
            result = super.dispatchTouchEvent(ev);
        } catch (RuntimeException e)
        {
            e.printStackTrace();
        }
        // When dispatch threw, true is returned, so the event counts as consumed.
        return result;
    }

    protected void toggleBars()
    {
        // The goal comes from the title bar's current translation. At rest at 0 the bars are shown
        // and will hide (goal 1); any other translation, including one mid-animation, slides them
        // back to 0.
        float goalPosition = titleBar.getTranslationY() == 0 ? 1f : 0f;
        float startPosition = 1f - goalPosition;
        // While a slide is running, the new animation starts from its current value instead of an
        // end point, so the bars reverse without jumping. For example, a tap at 0.4 while hiding
        // animates from 0.4 back to 0.
        if (slideAnimator != null && slideAnimator.isRunning())
        {
            startPosition = (float) slideAnimator.getAnimatedValue();
            slideAnimator.cancel();
        }

        slideAnimator = ValueAnimator.ofFloat(startPosition, goalPosition);
        slideAnimator.addUpdateListener(this::applySlideProgress);
        slideAnimator.setDuration(200);
        slideAnimator.start();
    }

    /**
     * 发送图片回调
     */
    private void postRefreshEvent()
    {
        // The event carries the selectedMedias list itself under this action key.
        EventBus.getDefault().post(new PayloadEvent("picture.app.action.refresh.data", selectedMedias));
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        exitWithAnimation();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.id_ll_ok)
        {
            if (selectedMedias.size() > 0)
            {
                // RESULT_OK is set only when the selection is non-empty; the OK view is also
                // disabled while it is empty.
                setResult(RESULT_OK);
                onBackPressed();
            }
        } else if (id == R.id.ll_check)
        {
            toggleSelect();
        }
    }

    private void toggleSelect()
    {
        boolean isChecked;
        // The box is flipped first, and flipped back below if the limit is hit.
        if (!checkBox.isSelected())
        {
            isChecked = true;
            checkBox.setSelected(true);
            Animation animation = AnimationInflater.loadAnimation(activity, R.anim.modal_in);
            if (animation != null)
            {
                checkBox.startAnimation(animation);
            }
        } else
        {
            isChecked = false;
            checkBox.setSelected(false);
        }
        // Only adding is limited. With a maximum of 9 and 9 already selected, checking a tenth
        // shows the toast and unchecks the box without changing the list; unchecking always
        // proceeds.
        if (selectedMedias.size() >= config.getMaxSelectNum()
                && isChecked)
        {
            ToastManager.showError(getString(R.string.picture_message_max_num, config.getMaxSelectNum()));
            checkBox.setSelected(false);
            return;
        }

        PictureMedia media = previewMedias.get(viewPager.getCurrentItem());
        if (isChecked)
        {
            selectedMedias.add(media);
            // The number equals the new list size, so the third selection gets 3.
            media.setNum(selectedMedias.size());
            if (config.isCheckNumMode())
            {
                checkBox.setText(media.getNum() + "");
            }
        } else
        {
            for (PictureMedia item : selectedMedias)
            {
                if (item.getPath().equals(media.getPath()))
                {
                    // The loop stops right after the removal, because continuing the for-each over
                    // the changed list would throw ConcurrentModificationException.
                    selectedMedias.remove(item);
                    renumberSelected();
                    // item is no longer in the list, so in number mode this clears the box text.
                    updateCheckNum(item);
                    break;
                }
            }
        }
        // Every toggle that gets this far refreshes the OK button and schedules the refresh event.
        updateOkButton(true);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Ending the animator jumps the bars to its final position, so they are not left halfway.
        if (slideAnimator != null && slideAnimator.isRunning())
        {
            slideAnimator.end();
        }
    }

    @Override
    protected boolean hasTitleBar()
    {
        // From KitKat on, the status bar is made translucent and the title bar is padded below it;
        // the method returns false on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            StatusBarUtils.setTranslucentStatus(this);
            StatusBarUtils.setStatusBarPadding(this, findViewById(R.id.title_bar));
        }
        return false;
    }
}
