package com.galnovio.wonderfie.photo.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ScreenUtils;
import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.photo.loader.AsyncImageLoader;
import com.galnovio.wonderfie.photo.object.AlbumRepository;
import com.galnovio.wonderfie.photo.object.ImageItem;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Binds a sectioned photo grid in which each SectionItem is either a date title or an image, with
 * the view type chosen by whether the item carries a section. Image cells are sized square from
 * the screen width and column count. They show a video badge and duration for videos and load
 * their pictures through the AsyncImageLoader. A long press enters select mode, which shows
 * checkboxes and tracks chosen file paths in selectedPaths; later taps toggle membership while
 * still reporting clicks to the OnItemActionListener. selectMode and selectedPaths are shared by
 * every cell's click handlers, and rebinding through notifyDataSetChanged keeps the checkboxes in
 * step.
 */
public class PhotoEditListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Callbacks the hosting screen uses to react to taps and to the start of multi-selection.
	 */
	public static interface OnItemActionListener {
		/**
		 * Called when an image is clicked.
		 */
		void onItemClick(View view, Bitmap bitmap, String path);

		/**
		 * Called when long pressed.
		 */
		void onSelectionStarted();
	}


	/**
	 * Interface that listens to image clicks in grid view.
	 */
	private OnItemActionListener listener;

	/**
	 * Context.
	 */
	protected Context context;

	/**
	 * Entries with a section become title rows; the rest must carry an image, since image binding
	 * dereferences it.
	 */
	private List<AlbumRepository.SectionItem> items;

	// current year
	private String year;

	/**
	 * paths whose images has been selected
	 */
	private List<String> selectedPaths;
	/**
	 * Select mode.
	 * 1 is select mode, 0 is not.
	 */
	private int selectMode = 0;

	// Current counts of grid.
	private int columns = 4;

	// Size of single item.
	private int itemSize;

	/**
	 * May be null, in which case cells get no picture and clicks pass a null bitmap.
	 */
	private AsyncImageLoader imageLoader;

	// whether or not show Time
	private boolean showDuration = false;
	// whether or not checked
	private boolean checked = false;

	public PhotoEditListAdapter(Context context, List<AlbumRepository.SectionItem> items, int columns, AsyncImageLoader loader) {
		this.items = items;
		this.context = context;
		this.imageLoader = loader;

		// Fixed at construction and compared as a string against SectionInfo.getYear to decide
		// whether title dates include the year.
		this.year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		Logger.debug(this.getClass(),"year:" + year);

		setColumns(columns);
	}

	/**
	 * Returns the live list, not a copy; it is null until a long press or selectAll creates it.
	 */
	public List<String> getSelectedPaths() {
		return selectedPaths;
	}

	public void setColumns(int columns) {
		this.columns = columns;

		// The context must be an Activity, or this cast throws.
		int screenWidth = DeviceUtils.getActivityScreenWidth((Activity) context);
		// Trying to keep item square.
		int padding = AppUtils.dpToPixels(context, 1f);

		// Subtracts one dp of padding on each side of every column. Example: a 1080 pixel screen,
		// 4 columns and a one dp padding of 3 pixels give (1080 - 24) / 4 = 264.
		this.itemSize = (screenWidth - padding * this.columns * 2) / this.columns;

		// Forces the duration-fit test in onBindViewHolder to run again for the new item size.
		this.checked = false;
	}

	public void setListener(OnItemActionListener listener) {
		this.listener = listener;
	}

	public int getSelectedCount() {
		if (selectedPaths != null) {
			return selectedPaths.size();
		} else {
			return 0;
		}
	}

	/**
	 * selectedPaths is left as is; the next long press clears it.
	 */
	public void exitSelectMode() {
		// exit batch edit mode.
		selectMode = 0;
		// Refresh to hide check boxes.
		notifyDataSetChanged();
	}

	/**
	 * Title rows are skipped because they carry no image. This does not switch selectMode on, so
	 * checkboxes appear only if select mode is already active.
	 */
	public void selectAll() {
		if (selectedPaths == null) {
			selectedPaths = new ArrayList<String>();
		} else {
			selectedPaths.clear();
		}

		// Add all paths into selected paths.
		for (int j = 0, length = items.size(); j < length; j++) {
			if (items.get(j).getImage() != null) {
				selectedPaths.add(items.get(j).getImage().getPath());
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Does not call notifyDataSetChanged, so visible checkboxes keep their state until the next
	 * rebind.
	 */
	public void clearSelection() {
		// selectMode = 1, still in select mode.
		if (selectedPaths != null) {
			selectedPaths.clear();
		}
	}

	protected String getCountFormat() {
		return WFApp.getInstance().getString(R.string.wf_myphoto_photo_group_count);
	}

	@Override
	public int getItemCount() {
		int count = items == null ? 0 : items.size();
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		// 1 marks a title row and 2 an image row; onCreateViewHolder treats any type other than 1
		// as an image.
		return items.get(position).getSection() == null ? 2 : 1;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		//ImageView
		AlbumRepository.SectionItem curentItem = items.get(position);
		if (holder instanceof ImageViewHolder) {
			final ImageItem item = curentItem.getImage();
			final String path = item.getPath();
			final ImageViewHolder imageHolder = (ImageViewHolder) holder;

			// The layout params are changed in place to make the cell square.
			ViewGroup.LayoutParams p = imageHolder.itemView.getLayoutParams();
			p.width = itemSize;
			p.height = itemSize;

			// Show checkbox when select mode is set.
			if (selectMode == 1) {
				// selectedPaths is non-null here, because select mode is entered only after a long
				// press creates the list.
				imageHolder.checkBox.setVisibility(View.VISIBLE);

				// Mark as checked if in selected list.
				if (selectedPaths.contains(path)) {
					imageHolder.checkBox.setChecked(true);
				} else {
					imageHolder.checkBox.setChecked(false);
				}
			} else {
				// Not batch edit mode, hide all checkboxes.
				imageHolder.checkBox.setVisibility(View.GONE);
			}

			imageHolder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectMode == 1) {
						// In selection mode.
						imageHolder.checkBox.toggle();

						// Marked in select mode, add to selection list.
						if ( imageHolder.checkBox.isChecked() ) {
							// Membership follows the toggled checkbox, so a second tap removes the
							// path.
							selectedPaths.add(path);
						} else {
							selectedPaths.remove(path);
						}
					}
					if (listener != null) {
						// The bitmap is fetched when the click happens, and the listener is told
						// about the click in both modes.
						Bitmap bitmap = imageLoader != null ? imageLoader.loadBitmap(item) : null;
						listener.onItemClick(imageHolder.image, bitmap, path);
						Logger.verbose(getClass(), "path:" + path);
					}
				}
			});

			imageHolder.image.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The long press clears any earlier selection and starts a new one with this
					// path. Returning true consumes the event, so no click follows it.
					if (selectMode == 0) {
						// Long clicked, show checkbox then.
						if (selectedPaths == null) {
							selectedPaths = new ArrayList<String>();
						} else {
							selectedPaths.clear();
						}

						// Add current path to selected path list.
						selectedPaths.add(path);

						// Not checked yet, reload gridview to show checkbox then.
						selectMode = 1;
						notifyDataSetChanged();

						if (listener != null) {
							listener.onSelectionStarted();
						}

						return true;
					} else {
						// Already in selection mode, then nothing happen.
						return false;
					}
				}
			});

			// Show video icon and time.
			if (item.isVideo()) {
				imageHolder.videoIcon.setVisibility(View.VISIBLE);
				// If not checked, check it first.
				if (!checked) {
					// The fit test runs once per column setting, and its outcome in showDuration
					// applies to every video cell. The duration is hidden when the width of 00:00
					// plus 25 dp exceeds itemSize.
					if (imageHolder.durationText.getPaint().measureText("00:00") + AppUtils.dpToPixels(context, 25.0f) > itemSize) {
						showDuration = false;
					} else {
						showDuration = true;
					}
					checked = true;
				}
				// Show time only when it fits in the item.
				if (showDuration) {
					imageHolder.durationText.setVisibility(View.VISIBLE);

					// Example: a duration of 125000 ms gives 2 minutes and 5 seconds, shown as
					// 2:05.
					int min = (int) (item.getDuration() / (1000 * 60));
					int sec = (int) ((item.getDuration() % (1000 * 60)) / 1000);
					imageHolder.durationText.setText(min + ":" + String.format("%02d", sec));
				} else {
					imageHolder.durationText.setVisibility(View.GONE);
				}
			} else {
				imageHolder.videoIcon.setVisibility(View.GONE);
				imageHolder.durationText.setVisibility(View.GONE);
			}
			if (imageLoader != null) {
				imageLoader.display(imageHolder.image, item);
			}

		}
		//Title
		else if (holder instanceof TitleViewHolder) {
			ViewGroup.LayoutParams p = holder.itemView.getLayoutParams();
			// Title rows span the full screen width and wrap their height.
			p.width = ScreenUtils.getScreenWidth();
			p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			TitleViewHolder titleHolder = (TitleViewHolder) holder;
			String showWeek;
			String weekCount;
			AlbumRepository.SectionInfo entry = curentItem.getSection();
			if (year.equals(entry.getYear())) {
				showWeek = context.getString(
						R.string.wf_myphoto_date_month_day, entry.getMonth(),
						entry.getDay());
				titleHolder.dateText.setText(showWeek);
			} else {
				showWeek = context.getString(
						R.string.wf_myphoto_date_year_month_day,
						entry.getYear(), entry.getMonth(), entry.getDay());
				titleHolder.dateText.setText(showWeek);
			}
			titleHolder.weekText.setText(entry.getWeekday());
			// The count format comes from getCountFormat, which subclasses can override.
			weekCount = String.format(getCountFormat(),
					entry.getCount());
			titleHolder.countText.setText(weekCount);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(context);
		if (viewType == 1) {
			RecyclerView.ViewHolder titleViewHolder;
			// Title rows use the same photo_item_title layout that the header decoration draws
			// over the grid.
			titleViewHolder = new TitleViewHolder(inflater.inflate(R.layout.photo_item_title, parent, false));
			return titleViewHolder;
		} else {
			RecyclerView.ViewHolder imageViewHolder;
			imageViewHolder = new ImageViewHolder(inflater.inflate(R.layout.photo_item, parent, false));
			return imageViewHolder;
		}
	}

	static class ImageViewHolder extends RecyclerView.ViewHolder {
		ImageView image;
		ImageView videoIcon;
		TextView durationText;
		CheckBox checkBox;

		public ImageViewHolder(View view) {
			super(view);
			image = (ImageView) view.findViewById(R.id.image);
			videoIcon = (ImageView) view.findViewById(R.id.iv_video);
			durationText = (TextView) view.findViewById(R.id.tv_time);
			checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		}
	}

	static class TitleViewHolder extends RecyclerView.ViewHolder {
		TextView dateText;
		TextView weekText;
		TextView countText;

		public TitleViewHolder(View view) {
			super(view);
			dateText = (TextView) view.findViewById(R.id.tv_date);
			weekText = (TextView) view.findViewById(R.id.tv_week);
			countText = (TextView) view.findViewById(R.id.tv_count);
		}
	}

}
