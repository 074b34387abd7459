/*
 * Builds the home screen list from HomeItem objects, choosing one of four row layouts by each
 * item's type: seller cards, message rows for the null and more types, blank rows, and a grid of
 * hot service categories. Seller cards carry a voice button. Its taps update currentPosision and
 * lastPosision, flip each item's run-animation flag and start a DownloadVoice. mediaStart then
 * prepares a Player off the UI thread and installs it as the one shared player, but only if the
 * same row is still current. Completion and playerStop clear a row's flag, and every flag change
 * is redrawn through notifyDataSetChanged on the adapter field.
 */
package com.example.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.etc.DownloadVoice;
import com.example.etc.StringOperate;
import com.example.item.HomeItem;
import com.example.my_view.HomeSkillView;
import com.example.my_view.VoiceView;
import com.example.shared_prefs.UserInfoShared;
import com.example.tuier.HomeActivity;
import com.example.tuier.R;

import java.util.ArrayList;

/**
 * 主页的适配器，完成主页的列表
 */
public class HomeAdapter extends BaseAdapter {

	/**
	 * Compared with each item's getGander value to pick the gender icon; any other value hides the
	 * icon.
	 */
	public final String MAN = "男";
	public final String WOMAN = "女";

	public static final int MSG_PLAY = 1;// 播放
	public static final int MSG_STOP = 2;// 停止
	public static final int MSG_VOICE = 3;
	public static final int MSG_END = 4;

	public static final int MSG_START = 5;
	public static final int MSG_CHANGE = 6;
	public static final int MSG_COMPLETE = 7;

	/**
	 * The hot-category clicks write the chosen skill name here.
	 */
	private UserInfoShared userInfoShared;

	private Activity activity;
	private ArrayList<HomeItem> list;

	
	/**
	 * Returns the adapter's own list object, so changes made through it appear after the next
	 * notifyDataSetChanged.
	 */
	public ArrayList<HomeItem> getList() {
		return list;
	}

	/**
	 * Keeps only activity and list; the handler is not stored. With this constructor adapter and
	 * userInfoShared stay null, yet the voice-tap and hot-category code reads both.
	 */
	public HomeAdapter(Activity activity, Handler setHandler,
			ArrayList<HomeItem> list) {
		this.activity = activity;
		this.list = list;
	}

	public HomeAdapter(Activity activity, ArrayList<HomeItem> list) {
		this.activity = activity;
		this.list = list;
		// The click listeners, Player and mediaStart use this self-reference to call
		// notifyDataSetChanged, and DownloadVoice receives it too.
		adapter = this;
		userInfoShared = new UserInfoShared(activity);
	}

	@Override
	public int getCount() {
		if (list != null) {
			return list.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int posision) {
		if (list != null && posision < list.size()) {
			return list.get(posision);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int posision) {
		return posision;
	}

	/**
	 * Each item's own type picks its layout, so ListView hands getView only convertViews inflated
	 * for that same type; types must lie between 0 and HomeItem.TYPE_COUNT minus one. Positions
	 * outside the list fall back to BaseAdapter's type 0.
	 */
	@Override
	public int getItemViewType(int posision) {
		if (list != null && posision < list.size()) {
			return list.get(posision).getType();
		} else {
			return super.getItemViewType(posision);
		}
	}

	@Override
	public int getViewTypeCount() {
		return HomeItem.TYPE_COUNT;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public View getView(final int posision, View convertView, ViewGroup parent) {
		int type = list.get(posision).getType();
		// An item type that matches no case returns convertView unchanged.
		switch (type) {
		case HomeItem.TYPE_SELLER:
			// holder is a field shared across calls; a fresh holder is made each time and then
			// replaced by the recycled row's tag when convertView exists.
			holder = new HomeItemHolder();
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.item_home, null);

				holder.itemLayout = (RelativeLayout) convertView
						.findViewById(R.id.item_layout);

				holder.voiceView = (VoiceView) convertView
						.findViewById(R.id.voice_img);
				holder.ganderImageView = (ImageView) convertView
						.findViewById(R.id.gander_img);

				holder.nickNameTextView = (TextView) convertView
						.findViewById(R.id.nick_name_text);
				holder.priceTextView = (TextView) convertView
						.findViewById(R.id.price_text);
				holder.howPriceTextView = (TextView) convertView
						.findViewById(R.id.how_price_text);
				holder.serviceTextView = (TextView) convertView
						.findViewById(R.id.service_text);
				holder.skillsTextViews[0] = (TextView) convertView
						.findViewById(R.id.skills_text_1);
				holder.skillsTextViews[1] = (TextView) convertView
						.findViewById(R.id.skills_text_2);
				holder.skillsTextViews[2] = (TextView) convertView
						.findViewById(R.id.skills_text_3);
				holder.skillsTextViews[3] = (TextView) convertView
						.findViewById(R.id.more_skills_text);
				holder.describeTextView = (TextView) convertView
						.findViewById(R.id.describe_text);
				holder.distanceTextView = (TextView) convertView
						.findViewById(R.id.distance_text);
				holder.ifVerified = (TextView) convertView
						.findViewById(R.id.if_verified);
				holder.ifOurs = (TextView) convertView
						.findViewById(R.id.if_ours);
				convertView.setTag(holder);
			} else {
				holder = (HomeItemHolder) convertView.getTag();
			}
			if (posision <= list.size()) {
				if (MAN.equals(list.get(posision).getGander())) {
					holder.ganderImageView.setImageResource(R.drawable.man);
					holder.ganderImageView.setVisibility(View.VISIBLE);
				} else if (WOMAN.equals(list.get(posision).getGander())) {
					holder.ganderImageView.setImageResource(R.drawable.woman);
					holder.ganderImageView.setVisibility(View.VISIBLE);
				} else {
					holder.ganderImageView.setVisibility(View.GONE);
				}

				// Names longer than five characters are cut to the first five plus "...", so a
				// seven-character name shows five characters and the dots.
				if (5 < list.get(posision).getNickName().length()) {
					holder.nickNameTextView.setText(list.get(posision)
							.getNickName().substring(0, 5) + "...");
				} else {
					holder.nickNameTextView.setText(list.get(posision)
							.getNickName());
				}

				holder.priceTextView.setText("￥"
						+ list.get(posision).getPrice());

				holder.howPriceTextView.setText(list.get(posision)
						.getHowPrice());

				// The service count arrives as a string and is parsed here; non-numeric text
				// throws NumberFormatException.
				int serviceCount = Integer.valueOf(list.get(posision)
						.getServiceCount());
				// Signed sellers show only the signed label. Otherwise zero services shows "< 10"
				// with no rating, one to nine shows "< 10" with the good rate, and ten or more
				// shows the exact count: 25 gives "已提供25次服务,好评率:" followed by the rate.
				if (list.get(posision).getIfOurs()) {
					holder.serviceTextView.setText("已签约卖家");
				} else if (serviceCount == 0) {
					holder.serviceTextView.setText("已提供 < 10 次服务");
				} else {
					if (10 > serviceCount) {
						holder.serviceTextView.setText("已提供 " + "< 10 次服务,"
								+ "好评率:" + list.get(posision).getGoodRate());
					} else {
						holder.serviceTextView.setText("已提供"
								+ list.get(posision).getServiceCount()
								+ "次服务,"
								+ "好评率:"
								+ list.get(posision).getGoodRate());
					}
				}

				// Skills and their colors are parallel space-separated strings; each shown skill
				// needs a color at the same index, or the lookup below throws.
				String[] skills = list.get(posision).getSkills().split(" ");
				String[] skillsColor = list.get(posision).getSkillsColor()
						.split(" ");
				// All three tags are hidden first because a recycled row may still show tags from
				// a seller with more skills.
				for (int i = 0; i < 3; i++) {
					holder.skillsTextViews[i].setVisibility(View.GONE);
				}
				for (int i = 0; i < skills.length && i < 3; i++) {
					// The "#" is stripped and "ff" is prefixed for full opacity, then the text is
					// parsed as hex: "#3399cc" becomes "ff3399cc", which parses to 0xff3399cc,
					// whose intValue is the ARGB color.
					String color = "ff" + skillsColor[i].replace("#", "");
					Long value = Long.parseLong(color, 16);
					holder.skillsTextViews[i].setVisibility(View.VISIBLE);
					holder.skillsTextViews[i].setText(skills[i]);
					holder.skillsTextViews[i]
							.setBackgroundResource(R.drawable.shap_skill);
					// The background is reset to shap_skill before tinting, and the cast assumes
					// that resource inflates to a GradientDrawable.
					GradientDrawable myGrad = (GradientDrawable) holder.skillsTextViews[i]
							.getBackground();
					myGrad.setColor(value.intValue());
				}
				// The fourth slot is a more-skills marker, shown in a fixed light grey only when
				// there are more than three skills.
				if (skills.length > 3) {
					GradientDrawable myGrad = (GradientDrawable) holder.skillsTextViews[3]
							.getBackground();
					myGrad.setColor(0xffdcdce1);
					holder.skillsTextViews[3].setVisibility(View.VISIBLE);
				} else {
					holder.skillsTextViews[3].setVisibility(View.GONE);
				}

				String desc = StringOperate.replaceBlank(list.get(posision)
						.getDescribe());
				// Text longer than ten characters keeps its first nine plus six dots, so a
				// twelve-character description shows nine characters then "......".
				if (desc.length() > 10) {
					desc = desc.substring(0, 9) + "......";
				}
				holder.describeTextView.setText(desc);

				holder.distanceTextView.setText(list.get(posision)
						.getDistance());

				// 是否实名认证
				if (list.get(posision).getVerified()) {
					holder.ifVerified.setVisibility(View.VISIBLE);
				} else {
					holder.ifVerified.setVisibility(View.GONE);
				}
				// 是否签约
				if (list.get(posision).getIfOurs()) {
					holder.ifOurs.setVisibility(View.VISIBLE);
				} else {
					holder.ifOurs.setVisibility(View.GONE);
				}
				String progress = list.get(posision).getProgress();
				holder.voiceView.setProgress(progress);
				// The listener reads the voice URL at tap time, not at bind time, and does nothing
				// for a row without one.
				holder.voiceView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final String voiceUrl = list.get(posision).getVoice();
						if (StringOperate.notNull(voiceUrl)) {
							// Example: the first tap on row 2 gives last -1 and current 2, so it
							// only downloads. Tapping row 2 again while it plays stops it. Tapping
							// row 5 next gives last 2 and current 5, which stops any player and
							// moves the animation flag before downloading row 5.
							lastPosision = currentPosision;
							currentPosision = posision;
							if (currentPosision == lastPosision
									&& player != null) {
								// Player.stop also clears the player field, so a further tap on
								// this row takes the next branch and downloads again.
								player.stop();
								HomeItem map = list.get(currentPosision);

								map.setRunAnim(false);
								adapter.notifyDataSetChanged();
							} else if (lastPosision >= 0) {
								if (player != null) {
									player.stop();
								}
								HomeItem mapLast = list.get(lastPosision);
								HomeItem mapCurrent = list.get(currentPosision);

								mapLast.setRunAnim(false);
								mapCurrent.setRunAnim(true);
								adapter.notifyDataSetChanged();
								DownloadVoice downloadVoice = new DownloadVoice(
										adapter, list);
								downloadVoice.download(currentPosision);
							} else {
								DownloadVoice downloadVoice = new DownloadVoice(
										adapter, list);
								downloadVoice.download(posision);
							}
						}
					}
				});
				final String url = list.get(posision).getVoice();
				// The flag stored on the item drives the voice animation, so redraws after
				// notifyDataSetChanged start or stop it; rows without a voice URL get the novoice
				// image and no animation call.
				boolean run = Boolean.valueOf(list.get(posision).getRunAnim());
				if (!StringOperate.notNull(url)) {
					holder.voiceView.setBackgroundResource(R.drawable.novoice);
				} else {
					holder.voiceView.setBackgroundResource(R.drawable.voice);
					holder.voiceView.runAnim(run);
				}
			}
			break;
		// Null and more rows share the item_null layout and one holder class, and show only the
		// item's message.
		case HomeItem.TYPE_NULL:
			HomeItemtNullHolder holderNull = new HomeItemtNullHolder();
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.item_null, null);
				holderNull.msgTextView = (TextView) convertView
						.findViewById(R.id.msg_text);
				convertView.setTag(holderNull);
			} else {
				holderNull = (HomeItemtNullHolder) convertView.getTag();
			}
			holderNull.msgTextView.setText(list.get(posision).getMsg());
			break;

		case HomeItem.TYPE_MORE:
			HomeItemtNullHolder holderMore = new HomeItemtNullHolder();
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.item_null, null);
				holderMore.msgTextView = (TextView) convertView
						.findViewById(R.id.msg_text);
				convertView.setTag(holderMore);
			} else {
				holderMore = (HomeItemtNullHolder) convertView.getTag();
			}
			holderMore.msgTextView.setText(list.get(posision).getMsg());
			break;

		case HomeItem.TYPE_BLANK:
			// Blank rows have no views to fill; the empty holder only marks the recycled row.
			HomeItemBlankHolder holderBlank = new HomeItemBlankHolder();
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.bad_item, null);
				convertView.setTag(holderBlank);
			} else {
				holderBlank = (HomeItemBlankHolder) convertView.getTag();
			}
			break;

		case HomeItem.TYPE_HOT:
			HomeItemHotHolder holderTopNews = new HomeItemHotHolder();
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(
						R.layout.item_home_hot, null);
				holderTopNews.furniture = (HomeSkillView) convertView
						.findViewById(R.id.furniture);
				holderTopNews.chat = (HomeSkillView) convertView
						.findViewById(R.id.chat);
				holderTopNews.seeParents = (HomeSkillView) convertView
						.findViewById(R.id.seeParents);
				holderTopNews.all = (HomeSkillView) convertView
						.findViewById(R.id.all);
				convertView.setTag(holderTopNews);
			} else {
				holderTopNews = (HomeItemHotHolder) convertView.getTag();
			}

			// The four hot tiles have fixed labels and icons, so recycled rows need no data from
			// the item.
			holderTopNews.furniture.setText("家具\n安装搬运");
			holderTopNews.chat.setText("家电电脑\n维修");
			holderTopNews.seeParents.setText("跑腿\n办事");
			holderTopNews.all.setText("查看\n全部");

			holderTopNews.furniture.setImgResource(R.drawable.hotfurniture);
			holderTopNews.chat.setImgResource(R.drawable.hotrepair);
			holderTopNews.seeParents.setImgResource(R.drawable.hotdoforsb);
			holderTopNews.all.setImgResource(R.drawable.hotall);

			// Each tile stores its skill name in UserInfoShared before starting HomeActivity.
			holderTopNews.furniture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, HomeActivity.class);
					userInfoShared.setSkillName("家具安装");
					activity.startActivity(intent);
				}
			});

			holderTopNews.chat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, HomeActivity.class);
					userInfoShared.setSkillName("各类维修");
					activity.startActivity(intent);
				}
			});

			holderTopNews.seeParents.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, HomeActivity.class);
					userInfoShared.setSkillName("代办");
					activity.startActivity(intent);
				}
			});

			holderTopNews.all.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, HomeActivity.class);
					userInfoShared.setSkillName("");
					activity.startActivity(intent);
				}
			});
			break;
		}
		return convertView;
	}

	/**
	 * Shared playback state: player is the active Player, currentPosision is the row last tapped
	 * and lastPosision is the row tapped before it; -1 means none yet.
	 */
	private HomeAdapter adapter;// 主页的适配器对象
	private Player player; // 播放器对象
	private int currentPosision = -1;// 当前播放声音的位置
	private int lastPosision = -1;// 上一次播放声音的位置

	/**
	 * The constructor runs on the thread started in mediaStart, because prepare() blocks while the
	 * source loads. Setup errors are printed and the media player is released.
	 */
	class Player implements MediaPlayer.OnCompletionListener,
			MediaPlayer.OnPreparedListener {
		/**
		 * The row whose animation flag is cleared when this player finishes.
		 */
		private int posision;
		private MediaPlayer mediaPlayer; // 媒体播放器对象

		// 构造方法，初始化音频
		public Player(String url, int posision) {
			// On any setup failure mediaPlayer ends up null, which mediaStart treats as a failed
			// load.
			try {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(url);
				mediaPlayer.prepare();
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnCompletionListener(this);
			} catch (Exception e) {
				e.printStackTrace();
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
			}
			this.posision = posision;
		}

		/**
		 * This also clears the adapter's player field when it holds this player, so the next tap
		 * sees no player. Exceptions
		 * are ignored, for instance when mediaPlayer is already null.
		 */
		public void stop() {
			try {
				mediaPlayer.stop();
			} catch (Exception e) {

			}
			try {
				mediaPlayer.release();
			} catch (Exception e) {

			}
			mediaPlayer = null;
			if (player == this) {
				player = null;
			}
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			mediaPlayer.start();// 播放
		}

		@Override
		public void onCompletion(MediaPlayer arg0) {
			// Clears the row's animation before releasing; errors such as the index no longer
			// being in the list are ignored, so stop still runs.
			try {
				list.get(posision).setRunAnim(false);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
			}
			stop();
		}
	}

	/**
	 * Shared by every getView call; it holds whichever seller row was bound last.
	 */
	private HomeItemHolder holder;

	/**
	 * Acts only if posision is still the row last tapped; otherwise the call is dropped. Building
	 * a Player blocks in prepare(), so it runs on a new thread and the result is handed back to
	 * the UI thread, where taps also change player and currentPosision.
	 */
	public void mediaStart(final int posision, final String url,
			boolean isFinish) {
		if (currentPosision == posision) {
			list.get(posision).setRunAnim(true);
			adapter.notifyDataSetChanged();
			new Thread(new Runnable() {
				@SuppressLint("HandlerLeak")
				@Override
				public void run() {
					final Player newPlayer = new Player(url, posision);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The tap may have moved to another row while loading, or setup may
							// have failed; either way the new player is released, and its row's
							// animation is turned off if that row is still current. Example: tap
							// row 3, then row 7 before row 3 loads, and row 3's player is
							// discarded here.
							if (currentPosision != posision
									|| newPlayer.mediaPlayer == null) {
								newPlayer.stop();
								if (currentPosision == posision) {
									list.get(posision).setRunAnim(false);
									adapter.notifyDataSetChanged();
								}
								return;
							}
							// The previous player is stopped before the swap so it does not keep
							// playing alongside the new one.
							if (player != null) {
								player.stop();
							}
							player = newPlayer;
						}
					});
				}
			}).start();
		}

	}

	/**
	 * Stops the active player and clears the current row's flag. With no player or no current row,
	 * the caught exception ends the call early and leaves the flag as it is.
	 */
	public void playerStop() {
		try {
			player.stop();
			list.get(currentPosision).setRunAnim(false);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	class HomeItemtNullHolder {
		public TextView msgTextView;

	}

	class HomeItemBlankHolder {
	}

	class HomeItemHolder {
		public VoiceView voiceView;
		public RelativeLayout itemLayout;
		public ImageView ganderImageView;
		public TextView nickNameTextView;
		public TextView priceTextView;
		public TextView howPriceTextView;
		public TextView serviceTextView;
		/**
		 * Slots 0 to 2 hold skill tags and slot 3 the more-skills marker.
		 */
		public TextView[] skillsTextViews = new TextView[4];
		public TextView describeTextView;
		public TextView distanceTextView;
		public TextView ifVerified;
		public TextView ifOurs;
	}

	class HomeItemHotHolder {
		public HomeSkillView furniture;
		public HomeSkillView chat;
		public HomeSkillView seeParents;
		public HomeSkillView all;
	}

}
