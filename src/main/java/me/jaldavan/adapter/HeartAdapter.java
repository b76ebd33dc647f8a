/*
 * Lists users with a photo, nickname, city, age, income, time and a heart toggle, with the
 * load-more footer from GetMoreAdapter. The type field picks the variant: 1 and 2 show the heart
 * with different icons and checked rules, while 0 hides it. For type 0, when the current user is
 * not a member and more than one user is listed, a tip row is inserted at position 1. getCount,
 * getItemType and getUser apply this same rule, so counts, view types and lookups line up. Row and
 * heart taps go to the base adapter's listeners with the user and position.
 */
package me.jaldavan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.entity.User;
import me.jaldavan.loader.Type;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.DataUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.view.font.CheckedTextView;
import me.jaldavan.view.font.TextView;

public class HeartAdapter extends GetMoreAdapter {

	// 当前登录用户
	private User currentUser;
	private List<User> users = null;// 用户数据
	private int type;// 1我喜欢的，2:喜欢我的

	public HeartAdapter(Context context, RecyclerView recyclerView, List<User> users, int type, User currentUser) {
		super(context, recyclerView);
		this.users = users;
		this.type = type;
		this.currentUser = currentUser;
	}

	@Override
	protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder;
        // View type 1 is the tip row, built in code. Every other type inflates the user row
        // layout.
        if (viewType == 1) {
        	LinearLayout layout = new LinearLayout(mContext);
        	layout.setGravity(Gravity.CENTER);
        	layout.setBackgroundColor(0xffecedf2);
            TextView tv = new TextView(mContext);
            tv.setText(R.string.not_member_tip);
            tv.setTextAppearance(mContext, R.style.list_footer_style);
            tv.setCompoundDrawablePadding(Utils.d2p(5));
            tv.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.icn_music), null, null, null);
            layout.addView(tv);
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.d2p(35)));
            viewHolder = new TIPViewHolder(layout);
        } else {
        	View itemView = layoutInflater.inflate(R.layout.listitem_heart, parent, false);
        	viewHolder =  new MyViewHolder(itemView,type);
        }
        return viewHolder;
	}

	@Override
	protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
		// Tip rows carry no data, so only user rows are bound and cast to MyViewHolder.
		if (getItemType(position) != 1) {// 如果不是，正常绑定数据
			final MyViewHolder vh = (MyViewHolder) holder;
			// Reached only for non-tip positions. Without currentUser or a list, getUser returns
			// an empty User.
			final User user = getUser(position);
			vh.tvNick.setText(user.getNick());
			// 显示地址、年龄、年薪
			vh.tvCity.setText(DataUtils.getCity(user.getAddress()));
			vh.tvAge.setText(user.getAge() + "岁");
			vh.tvIncome.setText("年薪:" + DataUtils.getIncome(user.getIncome()));
			vh.tvTime.setText(StringUtils.formatTime(user.getActionTime()));

			// For type 1 the heart is checked only at heart state 3, and for type 2 at state 1 or
			// 3. Type 0 leaves it unchanged.
			if (type == 1) {
				vh.checkHeart.setChecked(user.getHeartState() == 3 ? true : false);
			} else if (type == 2) {
				vh.checkHeart.setChecked(
						(user.getHeartState() == 1 || user.getHeartState() == 3) ? true : false);
			}

			vh.checkHeart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemChildViewClickListener != null) {
						onItemChildViewClickListener.onClick(user, v, position);
					}
				}
			});
			Bitmap bm = null;
			// Clearing the tag first means a recycled view never keeps an earlier row's URL when
			// this user has no image.
			vh.ivPhoto.setTag(null);
			if (StringUtils.isNotEmpty(user.getImgUrl())) {
				String downLoadUrl = StringUtils.getDownloadImageUrl(user.getImgUrl(), Utils.d2p(38));
				vh.ivPhoto.setTag(downLoadUrl);
				// Lookup order is memory cache, then disk cache only while not scrolling, then a
				// loadImage request for ivPhoto. Until a bitmap arrives, ivPhoto is set to null
				// and the headBg background shows.
				bm = imageLoader.getBitmapFromMemory(Type.ROUND_RECTANGLE, downLoadUrl);
				if (bm == null) {
					if (!isScrolling) {
						bm = imageLoader.getBitmapFromDiskCache(Type.ROUND_RECTANGLE, downLoadUrl);
					}
					if (bm == null) {
						imageLoader.loadImage(downLoadUrl, vh.ivPhoto, Type.ROUND_RECTANGLE);
					}
				}
			}
			vh.ivPhoto.setImageBitmap(bm);
			vh.item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemClickListener != null) {
						onItemClickListener.onClick(user, v, position);
					}
				}
			});
		}
	}

	/**
	 * Maps an index with the header removed to a user. In the type 0 list for a non-member,
	 * positions after the tip shift back by one: 0 gives users[0], 1 gives null, and 2 gives
	 * users[1].
	 */
	public User getUser(int position) {
		if (currentUser == null || users == null) {
			return new User();
		}
		if (type == 0) {// 是好感列表
			if (currentUser.isMember()) {// 如果是会员，直接按位置取
				return users.get(position);
			} else {// 不是会员，位置1是提示条目
				if (position == 0) {
					return users.get(position);
				} else if(position == 1){
					return null;
				} else {
					return users.get(position - 1);
				}
			}
		} else {// 其他列表直接按位置取
			return users.get(position);
		}
	}

	@Override
	public int getItemType(int position) {
		// 好感列表，不是会员时位置1显示提示
		if (type == 0 && currentUser != null && !currentUser.isMember() && position == 1) {
			return 1;
		}

		return 0;
	}

	@Override
	protected int getCount() {
		if (currentUser != null && users != null) {
			int size = users.size();
			//是好感列表，不是会员并且有好感,增加会员提示
			if(type == 0 && !currentUser.isMember() && size > 1){
				size++;
			}
			return size;
		}
		return 0;
	}
	
	static class MyViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Static, so it is built once from the default head image and shared by every holder.
		 */
		private static Drawable headBg;
		private int type;

		private View item;
		private ImageView ivPhoto;
		private TextView tvNick;
		private TextView tvCity;
		private TextView tvAge;
		private TextView tvIncome;
		private TextView tvTime;
		private CheckedTextView checkHeart;

		public MyViewHolder(View itemView, int type) {
			super(itemView);
			this.type = type;
			this.item = itemView;
			ivPhoto = (ImageView) item.findViewById(R.id.item_head);
			tvNick = (TextView) item.findViewById(R.id.item_nick);
			tvCity = (TextView) item.findViewById(R.id.item_city);
			tvAge = (TextView) item.findViewById(R.id.item_age);
			tvIncome = (TextView) item.findViewById(R.id.item_income);
			tvTime = (TextView) item.findViewById(R.id.item_time);
			checkHeart = (CheckedTextView) item.findViewById(R.id.item_checkheart);

			if (headBg == null) {
				headBg = new BitmapDrawable(BitmapUtils.getRoundedRectangleBitmap(R.drawable.ic_head_default, 0));
			}
			ivPhoto.setBackgroundDrawable(headBg);

			// Type 0 hides the heart. Type 1 uses the heart icon and any other value the like
			// icon, drawn below the text.
			if (type == 0) {
				checkHeart.setVisibility(View.GONE);
			} else {
				checkHeart.setVisibility(View.VISIBLE);
				int resId;
				if(type == 1){
					resId = R.drawable.icn_heart_gray;
				} else {
					resId = R.drawable.icn_like_gray;
				}
				Drawable drawable = App.appContext.getResources().getDrawable(resId);
				checkHeart.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
			}
		}
	}

	static class TIPViewHolder extends RecyclerView.ViewHolder{
		
		public TIPViewHolder(View itemView) {
			super(itemView);
		}
	}
}
