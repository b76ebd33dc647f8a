/*
 * Bottom-anchored list dialog. Callers set string items, optional per-row colors and an
 * ItemClickListener, then show it. onCreate inflates getLayoutId(), attaches the adapter to
 * list_view and sizes the window to the default screen width. Tapping a row reports its position
 * to the listener and cancels the dialog, while the cancel button only cancels. The adapter reads
 * items and colors when rows are drawn, and the setters do not notify it, so they belong before
 * showing.
 */
package me.jaldavan.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import me.jaldavan.R;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.font.TextView;

/**
 * 上下半部弹出框
 * <p/>
 *
 */
public class BottomListDialog extends Dialog {

    private Context context;

    protected ViewGroup contentView;
    private String[] items;
    private int[] colors;
    private ItemClickListener listener;

    public BottomListDialog(Context context) {
        super(context, R.style.theme_bottom_dialog);

        bindContext(context);
    }

    private void bindContext(Context context) {
        this.context = context;
        setCanceledOnTouchOutside(true);
    }

    private void onCancelClicked(View v) {
        cancel();
    }

    /**
     * The listener runs before cancel, while the dialog is still up; with no listener the tap only
     * closes the dialog.
     */
    private void onItemClicked(AdapterView<?> parent, View view, int position, long itemId) {
        if (listener != null) {
            listener.onItemClick(position);
        }
        cancel();
    }

    BaseAdapter adapter = new BaseAdapter() {
        // Returns null only when there are no items; otherwise the position is used directly as an
        // array index.
        public String getItemText(int position) {
            return getCount() > 0 ? items[position] : null;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.length;
        }

        @Override
        public Object getItem(int position) {
            return getItemText(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String text = getItemText(position);
            // An empty or null entry is shown as a blank row.
            if (StringUtils.isEmpty(text)) {
                text = "";
            }
            // A recycled row is reused as is, and dialog_list_item is inflated only for new rows.
            ViewGroup itemView = convertView == null ? (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_list_item, null)
                    : (ViewGroup) convertView;
            TextView textView = (TextView) itemView.findViewById(R.id.tv_text);
            // The first time a row's text view is seen, its layout colors are saved in a tag keyed
            // by tv_text, so a recycled row that got a custom color can be restored later.
            if (textView.getTag(R.id.tv_text) == null) {
                textView.setTag(R.id.tv_text, textView.getTextColors());
            }
            // Keeping the text non-clickable lets the tap reach the list row and trigger
            // onItemClicked.
            textView.setClickable(false);
            textView.setText(text);
            // Colors match rows by position: with colors {RED} and three items, row 0 is red and
            // rows 1 and 2 fall back to the saved colors.
            if (colors != null && colors.length > position) {
                textView.setTextColor(colors[position]);
            } else {
                textView.setTextColor((ColorStateList) textView.getTag(R.id.tv_text));
            }
            return itemView;
        }
    };

    private void setupListView() {
        ListView listView = (ListView) contentView.findViewById(R.id.list_view);
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClicked);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::onItemClicked);
    }

    /**
     * A layout returned here must contain list_view and btn_cancel, since setupListView looks both
     * up without null checks.
     */
    @LayoutRes
    protected int getLayoutId() {
        return R.layout.dialog_list;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    public void setItems(String[] items) {
        this.items = items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        contentView = (ViewGroup) getLayoutInflater().inflate(getLayoutId(), null);
        setupListView();

        // The width is the screen width, so the bottom panel spans the display, and the height
        // wraps the list.
        ViewGroup.LayoutParams pl = new ViewGroup.LayoutParams(ViewUtils.getScreenWidthDefault(),
                WindowManager.LayoutParams.WRAP_CONTENT);
        setContentView(contentView, pl);
    }
}
