/*
 * Drives a comment input bar whose bottom layout moves up with the soft keyboard or with an
 * emoticon panel that slides in beneath it. The keyboard height callbacks, the expression toggle
 * and hide change a three-value state and start translation animations. updateButtons reflects
 * that state and the trimmed text in the expression and send buttons. showReply and showInput open
 * the bar for a reply to a given comment or for a new comment. The reply target is kept so callers
 * can read it at send time.
 */
package me.jaldavan.widget.emoticon.input;

import android.animation.ValueAnimator;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import me.jaldavan.R;
import me.jaldavan.model.bean.community.PostCommentBean;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.view.other.EmoticonPanel;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.KeyboardHeightHelper;
import me.jaldavan.util.helper.KeyboardUtils;
import me.jaldavan.util.helper.SimpleTextWatcher;
import me.jaldavan.widget.filter.EmoticonWatcher;
import me.jaldavan.widget.filter.LengthLimitFilter;
import me.jaldavan.widget.font.EmoticonEditText;

public class CommentInputPanel implements View.OnClickListener, KeyboardHeightHelper.KeyboardHeightListener {

    @Nullable
    private ImageView anonymousBottomButton;
    private ImageView expressionButton;
    private EmoticonEditText contentEditText;
    private EmoticonPanel expressionPanel;

    private ImageView anonymousButton;
    private View sendButton;
    private View closeButton;

    /**
     * The bottom layout's resting translation, captured once at setup and restored whenever
     * neither keyboard nor panel is showing.
     */
    protected float originalTranslationY;
    /**
     * Read from the emoticon panel at setup; it sets the bottom panel's height, how far it is
     * pushed offscreen, and how far the layout rises when the panel opens.
     */
    protected int panelHeight = 0;
    // -1: hidden, 0: keyboard input, 2: expression panel
    protected int state = -1;

    /**
     * Set by onHeightChanged and cleared by onKeyboardHidden; toggleExpression reads it to decide
     * whether the panel can open now or must wait for the keyboard to hide.
     */
    private boolean keyboardVisible;
    /**
     * Only the animators started by showExpressionPanel are stored here, so cancelAnimations does
     * not stop the ones started by restoreLayout or the keyboard callbacks.
     */
    private ValueAnimator panelAnimator;
    private ValueAnimator layoutAnimator;
    private ViewGroup bottomLayout;
    private ViewGroup bottomPanel;
    private View rootView;
    /**
     * Compared by reference in showReply to decide whether typed text belongs to another target
     * and must be cleared.
     */
    private PostCommentBean replyComment;

    public CommentInputPanel(BaseActivity activity, View rootView) {
        // A null root view falls back to the activity's decor view for all view lookups.
        this.rootView = rootView == null ? activity.getWindow().getDecorView() : rootView;

        KeyboardHeightHelper.attach(activity, this);
        bindViews();
        setupPanel(activity);
    }

    private void setupPanel(BaseActivity activity) {
        // Captured before any animation runs, so the value is the layout's resting position.
        originalTranslationY = bottomLayout.getTranslationY();
        panelHeight = expressionPanel.getPanelHelght();

        // The panel is pushed down by its own height so it sits just offscreen until
        // showExpressionPanel moves it to 0.
        bottomPanel.getLayoutParams().height = panelHeight;
        bottomPanel.setTranslationY(panelHeight);
        expressionPanel.bindEditor(activity, contentEditText);
    }

    /**
     * Only the animated path moves the bottom layout back; the immediate path just hides the panel
     * and leaves the layout where the caller will move it next.
     */
    private void restoreLayout(boolean anim) {
        if (anim) {
            ViewUtils.animateTranslationAxis(bottomLayout, 1, bottomLayout.getTranslationY(),
                    originalTranslationY, 300);
            ViewUtils.animateTranslationAxis(bottomPanel, 1, bottomPanel.getTranslationY(),
                    panelHeight, 300);
        } else {
            bottomPanel.setTranslationY(panelHeight);
        }
    }

    private void setAnonymousSelected(Boolean selected) {
        anonymousButton.setSelected(selected);
        if (anonymousBottomButton != null) {
            anonymousBottomButton.setSelected(selected);
        }
    }

    private void updateButtons() {
        // The expression button is selected only while the panel state (2) is active.
        boolean panelSelected = state == 2;
        if (expressionButton.isSelected() != panelSelected){
            expressionButton.setSelected(panelSelected);
        }

        // Send is enabled only when the trimmed text is non-empty, so whitespace alone keeps it
        // disabled.
        boolean sendEnabled = getContent().length() > 0;
        sendButton.setEnabled(sendEnabled);
    }

    private void showKeyboard() {
        contentEditText.requestFocus();
        KeyboardUtils.showKeyboard(contentEditText.getContext(), contentEditText);
    }

    private void hideKeyboard() {
        KeyboardUtils.hideKeyboard(contentEditText.getContext(), contentEditText);
    }

    private void showExpressionPanel() {
        // Running animations are cancelled first, so repeated toggles start from the views'
        // current positions rather than fighting each other.
        if (panelAnimator != null && panelAnimator.isRunning()) {
            panelAnimator.cancel();
        }
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            layoutAnimator.cancel();
        }
        expressionPanel.setVisibility(View.VISIBLE);
        // The layout rises by panelHeight while the panel slides from offscreen to 0, keeping the
        // input bar directly above the panel.
        layoutAnimator = ViewUtils.animateTranslationAxis(bottomLayout, 1, bottomLayout.getTranslationY(),
                -panelHeight, 300);
        panelAnimator = ViewUtils.animateTranslationAxis(bottomPanel, 1, bottomPanel.getTranslationY(),
                0.0F, 300);
    }

    private void toggleExpression() {
        if (state == 0) {
            state = 2;
            // With the keyboard up, the panel is not shown here; onKeyboardHidden sees state 2 and
            // shows it once the keyboard is gone, so the two never overlap.
            if (!keyboardVisible) {
                showExpressionPanel();
            }
            hideKeyboard();
            // Focus is requested again after hiding the keyboard, so the editor keeps the caret
            // while the panel is open.
            contentEditText.requestFocus();
        } else if (state == 2) {
            // Showing the keyboard sets state back to 0 in onHeightChanged.
            showKeyboard();
        }
        updateButtons();
    }

    public void bindViews() {
        closeButton = findView(R.id.btn_close);
        closeButton.setOnClickListener(this);

        anonymousButton = (ImageView) findView(R.id.btn_anonymous);
        anonymousButton.setOnClickListener(this);
        anonymousBottomButton = (ImageView) findView(R.id.btn_anonymous_bottom);
        if (anonymousBottomButton != null) {
            anonymousBottomButton.setOnClickListener(this);
        }
        expressionButton = (ImageView) findView(R.id.btn_expression);
        expressionButton.setOnClickListener(this);

        contentEditText = (EmoticonEditText) findView(R.id.et_content);
        // Typed text is limited to 500 by the length filter, and each text change updates the send
        // button.
        contentEditText.addEmoticonTextWatcher(new EmoticonWatcher());
        contentEditText.addInputFilter(new LengthLimitFilter(500));
        contentEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateButtons();
                super.onTextChanged(s, start, before, count);
            }
        });

        bottomLayout = (ViewGroup) findView(R.id.layout_bottom);
        expressionPanel = (EmoticonPanel) findView(R.id.layout_expression);
        bottomPanel = (ViewGroup) findView(R.id.bottom_panel);

        sendButton = findView(R.id.btn_send);
    }

    @Override
    public void onHeightChanged(int height) {
        // A layout raised by exactly panelHeight means the panel was open, so the panel is dropped
        // offscreen at once before the layout moves to sit on the keyboard.
        if (bottomLayout.getTranslationY() == -panelHeight) {
            restoreLayout(false);
        }
        keyboardVisible = true;
        // The layout moves up by the keyboard height, e.g. 800 px gives a translation of -800.
        ViewUtils.animateTranslationAxis(bottomLayout, 1, bottomLayout.getTranslationY(), -height, 300);
        state = 0;
        updateButtons();
    }

    public void showInput(Boolean anonymous) {
        showReply(null, anonymous);
    }

    public void setTextAndHint(String content, String hint) {
        contentEditText.setText(content);
        contentEditText.setHint(hint);
    }

    public void showReply(PostCommentBean comment, Boolean anonymous) {
        // A reply target without a user is ignored entirely, because the hint needs the user's
        // display name.
        if (comment != null && comment.getUser() == null) {
            return;
        }
        // A null anonymous value leaves the current selection unchanged.
        if (anonymous != null) {
            setAnonymousSelected(anonymous);
        }
        if (state != 0) {
            state = 0;
            updateButtons();
        }
        showKeyboard();
        closeButton.setVisibility(View.VISIBLE);

        // Text is cleared only when the target changes, so reopening for the same comment, or for
        // a new comment again, keeps the draft.
        if (replyComment != comment) {
            contentEditText.setText("");
        }
        this.replyComment = comment;
        if (replyComment == null) {
            contentEditText.setHint("随便说几句");
        } else {
            contentEditText.setHint(contentEditText.getContext().getString(R.string.community_reply_comment,
                    UserDataUtils.getDisplayName(comment.getUser(), comment.getPostId(), comment.getAnonymous() == 1)));
        }
    }

    protected <T extends View> T findView(@IdRes int id) {
        return (T) rootView.findViewById(id);
    }

    public boolean isAnonymous() {
        return anonymousButton.isSelected();
    }

    public String getContent() {
        return StringUtils.trim(contentEditText.getText().toString());
    }

    public void hide() {
        // From keyboard state the keyboard is hidden and onKeyboardHidden moves the layout back;
        // from panel state restoreLayout animates both views; from the hidden state only the close
        // button changes.
        if (state == 0) {
            hideKeyboard();
            contentEditText.clearFocus();
            updateButtons();
        } else if (state == 2) {
            restoreLayout(true);
            updateButtons();
        }
        state = -1;
        closeButton.setVisibility(View.INVISIBLE);
    }

    public PostCommentBean getReplyComment() {
        return replyComment;
    }

    public int getState() {
        return state;
    }

    @Override
    public void onKeyboardHidden() {
        keyboardVisible = false;
        // When the keyboard closes because of the expression toggle (state 2), the panel takes its
        // place; in any other case the bar returns to rest and the close button is hidden.
        if (state != 2) {
            ViewUtils.animateTranslationAxis(bottomLayout, 1,
                    bottomLayout.getTranslationY(), originalTranslationY, 300);
            closeButton.setVisibility(View.INVISIBLE);
        } else {
            showExpressionPanel();
        }
    }

    /**
     * Cancels only the panel-opening animators; animations started elsewhere keep running.
     */
    public void cancelAnimations() {
        if (panelAnimator != null && panelAnimator.isRunning()) {
            panelAnimator.cancel();
        }
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            layoutAnimator.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        // The clicked view is disabled briefly so quick repeated taps do not start overlapping
        // toggles or animations.
        ViewUtils.disableClickTemporarily(view);
        switch (view.getId()) {
            case R.id.btn_close:
                hide();
                break;
            case R.id.btn_anonymous:
                setAnonymousSelected(!anonymousButton.isSelected());
                break;
            case R.id.btn_anonymous_bottom:
                // The bottom anonymous button opens the input for a new comment rather than a
                // reply, with the opposite of its current anonymous selection.
                showReply(null, !anonymousBottomButton.isSelected());
                break;
            case R.id.btn_expression:
                toggleExpression();
                break;
        }
    }
}
