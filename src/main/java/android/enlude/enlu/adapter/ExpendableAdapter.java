/*
 * Drives an expandable list with exactly two groups: group 0 lists videos and group 1 lists
 * comments, each backed by its own list. refresh replaces both lists together. Child rows come
 * from one of two layouts and are tagged with their group index, so a recycled row is kept only
 * when it came from the same group. Group headers are plain TextViews built in code and styled per
 * group. Child ids are child positions and group ids are group indexes.
 */
package android.enlude.enlu.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.enlude.enlu.MyApplication;
import android.enlude.enlu.R;
import android.enlude.enlu.db.CommentModel;
import android.enlude.enlu.db.VideoModel;
import android.enlude.enlu.util.Utils;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class ExpendableAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private List<VideoModel> videoList;
    private List<CommentModel> commentList;
    /**
     * The handler attached to each video row's more button; getChildView hides that button right
     * after attaching it.
     */
    private View.OnClickListener moreOnClickedListener = new View.OnClickListener() { // 视频列表点击事件

		@Override
		public void onClick(View v) {
		}
    };

    public ExpendableAdapter(Context context, List<VideoModel> videoList, List<CommentModel> commentList) {
        this.mContext = context;
        this.videoList = videoList;
        this.commentList = commentList;
    }

    /**
     * Both lists are replaced at once, so a caller updating one must pass the other again; passing
     * null makes that group count as empty.
     */
    public void refresh(List<VideoModel> videoList, List<CommentModel> commentList) {
        this.videoList = videoList;
        this.commentList = commentList;
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Group 0 reads videos and every other group reads comments, the same split used by
        // getChildrenCount and getChildView.
        if (groupPosition == 0) {
            if (videoList == null)
                return 0;
            else
                return videoList.get(childPosition);
        } else {
            if (commentList == null)
                return null;
            else
                return commentList.get(childPosition);
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        if (groupPosition == 0) {
            // The tag holds the group index as an Integer. A row tagged 1 holds the comment
            // layout, so it is dropped and a video layout is inflated instead.
            if (convertView == null || (Integer) convertView.getTag() != 0) {
                // Inflating with a null parent keeps the layout's root but ignores its layout
                // params from the file; the InflateParams lint warning is suppressed for this.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_video_small, null);
                convertView.setTag(groupPosition);
            }
            ImageView iv_video = convertView.findViewById(R.id.iv_video);
            TextView tv_title = convertView.findViewById(R.id.tv_title);
            TextView tv_author = convertView.findViewById(R.id.tv_author);
            TextView tv_desc = convertView.findViewById(R.id.tv_desc);
            ImageView iv_more = convertView.findViewById(R.id.iv_more);

            // Cover, author and view count are set only when their source is non-null. Otherwise
            // they are cleared, so a recycled row keeps nothing of its earlier video.
            VideoModel video = videoList.get(childPosition);
            if (video.cover != null)
                Glide.with(mContext).load(video.cover).into(iv_video);
            else
                Glide.with(mContext).clear(iv_video);
            tv_title.setText(video.title);
            if (video.user != null)
                tv_author.setText(video.user.name);
            else
                tv_author.setText("");
            if (video.count != null) {
                tv_desc.setText(Utils.formatIntValue(video.count.views) + "次观看·"
                        + Utils.formateUploadDateForNickname(video.created));

            } else {
                tv_desc.setText("");
            }
            // The video is stored on the button's tag, so the one shared click handler can read
            // which row's video it belongs to.
            iv_more.setTag(video);
            iv_more.setOnClickListener(moreOnClickedListener);
            iv_more.setVisibility(View.GONE);
            return convertView;
        } else {
            // Mirrors the video check: a row tagged 0 holds the video layout and is replaced by a
            // fresh comment layout.
            if (convertView == null || (Integer) convertView.getTag() != 1) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_comment, null);
                convertView.setTag(groupPosition);
            }
            CircleImageView civ_avatar = convertView.findViewById(R.id.civ_avatar);
            TextView tv_username = convertView.findViewById(R.id.tv_username);
            TextView tv_time = convertView.findViewById(R.id.tv_time);
            TextView tv_content = convertView.findViewById(R.id.tv_content);
            CommentModel model = commentList.get(childPosition);
            // Avatar and name are set only when a commenter is present; a missing avatar URL falls
            // back to the bundled default picture.
            if (model.commenter != null) {
                if (model.commenter.avatar != null)
                    Glide.with(mContext).load(model.commenter.avatar).into(civ_avatar);
                else
                    Glide.with(mContext).load(R.mipmap.avatar).into(civ_avatar);
                tv_username.setText(model.commenter.name);
            }
            tv_time.setText(Utils.formateDateForNickname(model.created));
            tv_content.setText(model.content);
            return convertView;
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null list counts as empty, so that group shows only its header.
        if (groupPosition == 0) {
            if (videoList == null)
                return 0;
            else
                return videoList.size();
        } else {
            if (commentList == null)
                return 0;
            else
                return commentList.size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        // These fixed labels are what getGroup returns; the visible header text is set separately
        // from string resources in getGroupView.
        if (groupPosition == 0)
            return "接下来播放...";
        else
            return "全部评论";
    }

    @Override
    public int getGroupCount() {
        // Always two groups, matching the index split in the child methods.
        return 2;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @SuppressLint("InflateParams")
    @SuppressWarnings("deprecation")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Headers are plain TextViews built in code. Text, size, color, padding, minimum height
        // and typeface are set on every bind because a header may be recycled between the groups.
        if (convertView == null) {
            convertView = new TextView(mContext);
            // Width and height wrap their content; the minimum heights set below keep a short
            // header from shrinking to its text.
            convertView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ((TextView) convertView).setGravity(android.view.Gravity.CENTER_VERTICAL
                    | android.view.Gravity.CENTER_HORIZONTAL);
        }
        // Sizes are in dp scaled by MyApplication.density. At density 3, group 0 gets 36 px left
        // padding, 15 px bottom padding and a 120 px minimum height; group 1 gets 36 px left, 30
        // px top and 150 px. The text sizes 12 and 16 are in sp.
        if (groupPosition == 0) {
            ((TextView) convertView).setText(R.string.play_later);
            ((TextView) convertView).setTextSize(12);
            ((TextView) convertView).setPadding((int) (12 * MyApplication.density), 0, 0,
                                                (int) (5 * MyApplication.density));
            ((TextView) convertView).setTextColor(mContext.getResources().getColor(R.color.gray_color));
            ((TextView) convertView).setMinHeight((int) (40 * MyApplication.density));
            ((TextView) convertView).setTypeface(Typeface.DEFAULT);
        } else {
            ((TextView) convertView).setText(R.string.all_comment);
            ((TextView) convertView).setTextColor(mContext.getResources().getColor(R.color.black_alpha));
            ((TextView) convertView).setPadding((int) (12 * MyApplication.density),
                                                (int) (10 * MyApplication.density), 0, 0);
            ((TextView) convertView).setTextSize(16);
            ((TextView) convertView).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            ((TextView) convertView).setMinHeight((int) (50 * MyApplication.density));
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row is selectable, so taps on videos and comments reach the list's child
        // click listener.
        return true;
    }

}
