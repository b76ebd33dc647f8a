/*
 * Lists events in a load-more RecyclerView, where each row shows a rounded cover image, a bold
 * italic creation date and a status badge. Cover dimensions are fixed once from the screen width
 * and shared by the request URL and the image view's decode options. Row taps go to the secondary
 * click listener held by LoadMoreAdapter.
 */
package me.jaldavan.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.model.bean.EventBean;
import me.jaldavan.ui.adapter.base.LoadMoreAdapter;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;

public class EventAdapter extends LoadMoreAdapter {

    public static final int screenWidth = ViewUtils.getScreenWidthDefault();
    /**
     * Cover height is 0.5777 of the screen width, truncated: a 1080px screen gives 623px.
     */
    public static final int coverHeight = (int) (screenWidth * 0.5777);

    private List<EventBean> events = null;
    private final Typeface titleTypeface;

    public EventAdapter(Context context, RecyclerView recyclerView, List<EventBean> events) {
        super(context, recyclerView);

        this.events = events;

        titleTypeface = ViewUtils.getFontBaskerville(App.appContext);
    }


    private void onEventClick(EventBean item, EventViewHolder holder, int position, View v) {
        // Row taps are routed to secondaryClickListener with the whole row view.
        if (secondaryClickListener != null) {
            secondaryClickListener.onClick(item, holder.itemView, position);
        }
    }

    @Override
    public int getDataCount() {
        return events == null ? 0 : events.size();
    }

    @Override
    public long getDataItemId(int position) {
        if (getDataCount() == 0) {
            return super.getDataItemId(position);
        }

        // The creation time serves as the stable id; a zero time or an empty list falls back to
        // the base id, and two events created at the same time share an id.
        long id = events.get(position).getCreateTime();

        return id == 0 ? super.getDataItemId(position) : id;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int position) {
        View v = inflater.inflate(R.layout.item_event, parent, false);
        return new EventViewHolder(v);
    }

    @Override
    protected void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
        EventViewHolder eventViewHolder = (EventViewHolder) holder;

        final EventBean event = events.get(position);

        // The title shows the creation date in the pattern - yyyy.MM.dd -, dashes included.
        eventViewHolder.titleText.setText(StringUtils.formatTime(event.getCreateTime(), "- yyyy.MM.dd -"));

        // The lambda captures this bind's event and position, replacing the handler from any
        // earlier bind.
        eventViewHolder.itemView.setOnClickListener(v -> onEventClick(event, eventViewHolder, position, v));

        // Every branch sets visibility because holders are recycled; status 1 and 2 show their
        // badges, and any other value hides the badge with INVISIBLE so the row keeps its layout.
        switch (event.getEventStatus()) {
            case 1:
                eventViewHolder.statusIcon.setVisibility(View.VISIBLE);
                eventViewHolder.statusIcon.setImageResource(R.drawable.ic_event_new);
                break;

            case 2:
                eventViewHolder.statusIcon.setVisibility(View.VISIBLE);
                eventViewHolder.statusIcon.setImageResource(R.drawable.ic_event_deprecated);
                break;

            default:
                eventViewHolder.statusIcon.setVisibility(View.INVISIBLE);
                break;
        }

        // The URL is resolved for the same width and height that the cover's resize options use.
        ImageRequest request = new ImageRequest(event.getCover(), screenWidth, coverHeight);

        eventViewHolder.cover.displayImage(request.resolveUrl());
    }


    /**
     * Non-static so the constructor can read the adapter's titleTypeface.
     */
    private class EventViewHolder extends RecyclerView.ViewHolder {

        private AdoreImageView cover;
        private ImageView statusIcon;
        private TextView titleText;

        public EventViewHolder(View itemView) {
            super(itemView);

            cover = (AdoreImageView) itemView.findViewById(R.id.iv_event_photo);
            cover.setOptionsByName(ImageShape.ROUND_RECT);
            // The loading drawable also serves as the error image, and decodes are capped and
            // resized to the cover dimensions.
            cover.getOptions().setLoadingImage(ImageLoader.loadingDrawable).setErrorImage(ImageLoader
                    .loadingDrawable).setMaxSize(screenWidth, coverHeight).setResize(screenWidth, coverHeight);
            statusIcon = (ImageView) itemView.findViewById(R.id.iv_event_status);
            titleText = (TextView) itemView.findViewById(R.id.tv_banner_title);
            titleText.setTypeface(titleTypeface, Typeface.BOLD_ITALIC);
        }
    }

}
